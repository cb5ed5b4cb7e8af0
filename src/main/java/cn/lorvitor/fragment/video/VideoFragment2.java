/*
 * Shows the comment thread for the video that the hosting VideoActivity is playing, and lets the
 * user post comments or reply to other commenters. Comments are fetched in pages of ten through
 * VideoCommentsAsync and appended to one shared list that backs a CommentListAdapter. Posting runs
 * an HTTP GET on the application's executor and hands the result back to the UI thread through the
 * Handler created in onCreate. Tapping a row sets targetUrid, targetUrName and lastPoi, which turn
 * the next post into a reply to that row's author. Posting is skipped once the fragment is
 * detached.
 */
package cn.lorvitor.fragment.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.adapter.CommentListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CommonItem;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.VideoCommentsAsync;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class VideoFragment2 extends Fragment implements View.OnClickListener,
		View.OnKeyListener, PullListView.IListViewListener, AdapterView.OnItemClickListener,
		StickyLayout.OnGiveUpTouchEventListener, PullListView.KeyboardStateListener {

	final String tag = "VideoFragment2";
	private View mLayout;
	private PullListView listView;
	private CommentListAdapter<CommonItem> adapter;
	private EditText mInput;
	private View mSend;

	private TextView mEmpty;
	private VideoActivity mAc;
	private Handler handler;
	/**
	 * Set in onDetach and cleared in onAttach; while true, background results are dropped instead
	 * of being posted to the UI.
	 */
	private boolean isDetached;
	/**
	 * True once a fetched page comes back shorter than the page size; onLoadMore then stops
	 * without another request.
	 */
	private boolean noMoreData = false;
	private List<CommonItem> list = new ArrayList<CommonItem>();
	/**
	 * Bottom edge of the list as first recorded after a keyboard state change, or 0 when nothing
	 * is recorded.
	 */
	private int mFirstBottom;
	/**
	 * Index of the row being replied to, or -1; used to tell a repeat tap on the same row from a
	 * tap on a new one.
	 */
	private int lastPoi = -1;
	/**
	 * User id the next comment is addressed to as a reply; -1 means a plain comment to the video's
	 * owner.
	 */
	private int targetUrid = -1;
	private String targetUrName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAc = (VideoActivity) getActivity();
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.playvideo_tab2, null);
		initView();
		return mLayout;
	}

	private void initView() {
		mLayout.setBackgroundColor(getResources()
				.getColor(R.color.color_chat));
		listView = (PullListView) findViewById(R.id.pullview);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setListViewListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(null);
		// Registers this fragment as the KeyboardStateListener, so onKeyboardStateChanged is
		// called when the keyboard state changes.
		listView.setBelowIsEditText(true, this);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Any touch that starts on the list closes the keyboard; returning false still
					// lets the list scroll and handle clicks.
					Utils.hideInputPanel(getActivity());
				}
				return false;
			}
		});
		mInput = (EditText) findViewById(R.id.edittext);
		mInput.setOnKeyListener(this);
		mInput.setCursorVisible(false);
		mSend = findViewById(R.id.send);
		mSend.setOnClickListener(this);
		
		mEmpty = (TextView) findViewById(R.id.empty_view);
	}

	private View findViewById(int id) {
		return mLayout.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When comments are already held, a new adapter is built over them instead of requesting
		// again; otherwise page 1 of 10 is fetched.
		if (!"".equals(mAc.getVideoId()) && list.size() > 0) {
			setAdapter();
		} else
			getVideoComments(1, 10);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			Utils.hideInputPanel(getActivity());
			addComment();
			break;
		default:
			// click comment item from nickname
			Object obj = v.getTag();
			// Only an Integer tag inside the list's bounds is used as a comment index; any other
			// click is ignored.
			if (obj != null && obj instanceof Integer) {
				int index = Integer.parseInt(obj.toString());
				if (index >= 0 && index < list.size()) {
					CommonItem item = list.get(index);
					// The avatar is the commenter's, so the commenter's profile opens.
					if (item.userId <= 0)
						return;
					DbUser ur = new DbUser();
					ur.userid = item.userId;
					startActivity(new Intent(getActivity(),
							ProfileActivity.class)
							.putExtra("DbUser", ur));
				}
			}
			break;
		}
	}

	/**
	 * Resets the thread to empty and re-allows paging, but fetches nothing itself; onRefresh
	 * requests page 1 right after.
	 */
	public void update() {
		if (listView != null)
			listView.setAdapter(null);
		if (list != null)
			list.clear();
		noMoreData = false;
	}

	private void addComment() {
		final String msg = mInput.getText().toString();
		// Blank or whitespace-only input posts nothing.
		if ("".equals(msg.trim()))
			return;
		if (Utils.checkUser(mAc.getUr(), getActivity())) {
			// Send stays disabled until addCommentResult re-enables it, which stops a second post
			// while one is pending.
			mSend.setEnabled(false);
			mInput.setText("");
			mInput.setCursorVisible(false);
			
			// Without a reply target, the comment is addressed to the owner of the video.
			int toId = targetUrid;
			if (toId == -1)
				toId = mAc.getVideoUrId();
			
			final String[] arr = UrlUtils.addVideoComment(mAc.getUr().userid,
					mAc.getVideoId(), msg, toId);
			Runnable runa = new Runnable() {
				@Override
				public void run() {
					// The URL and its query string arrive as two parts and are joined into one
					// GET.
					String rs = HttpUtils.httpGetString(arr[0] + "?" + arr[1]);
					// Reads targetUrid as it stands when the response arrives, on the executor
					// thread.
					boolean reply = targetUrid != -1;
					// Only the exact body "true" counts as success; the new comment is then built
					// locally from the current user and date, not re-fetched.
					if (rs != null && "true".equals(rs)) {
						CommonItem item = new CommonItem(
								CommonItem.getCurrentDate(), msg, mAc.getUr().userid);
						item.userName = mAc.getUr().getUsername();
						item.userIcon = mAc.getUr().headPic;
						if (reply) {
							item.toUrName = targetUrName;
							item.toUrId = targetUrid;
						}
						addCommentResult(true, item, reply);
					} else
						addCommentResult(false, null, reply);
				}
			};
			DBApplication.getInstance().submit(runa);
		}
	}

	private void addCommentResult(final boolean success, final CommonItem item,
			boolean reply) {
		// Runs on the UI thread through the Handler; the send button is re-enabled on both success
		// and failure.
		if (handler != null && !isDetached) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mSend.setEnabled(true);
					if (success && item != null) {
						// Once an adapter exists, the item goes through it; before the first
						// adapter, it is added to the list and an adapter is built.
						if (adapter != null)
							adapter.addAComment(item);
						else {
							list.add(item);
							setAdapter();
						}
						checkEmpty();
						mInput.setHint(R.string.send_mycomment);
						mInput.setText("");
						// A finished post clears the reply target, so the next comment is a plain
						// one again.
						lastPoi = targetUrid = -1;
						targetUrName = "";
					} else
						AtyUtils.showToast(getActivity(),
								R.string.reply_fail);
				}
			});
		}
	}

	private void getVideoComments(final int pageNum, final int pageSize) {
		int vid = mAc.getVideoId();
		new VideoCommentsAsync(vid, pageNum, pageSize,
				new HttpAsyncCallback<List<CommonItem>>() {

					@Override
					public void finish(boolean success,
							List<CommonItem> commonItems) {
						// A page asked for the video shown before a switch is dropped.
						if (vid != mAc.getVideoId())
							return;
						// A short page ends paging: with a page size of 10, 7 results give 7 % 10
						// = 7, so noMoreData is true. Exactly 10 results give false, so the next
						// load-more may return an empty page that then sets it.
						noMoreData = commonItems.isEmpty()
								|| (commonItems.size() % pageSize != 0);
						if (handler != null && !isDetached) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									list.addAll(commonItems);
									// Page 1 rebuilds the adapter, which also stops the refresh
									// indicator; later pages only notify the existing adapter.
									if (pageNum == 1)
										setAdapter();
									else {
										adapter.notifyDataSetChanged();
										listView.stopLoadMore(noMoreData);
									}
								}
							});
						}
					}
				}).async();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// enter or d-pad center sends the comment
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			addComment();
			return true;
		}
		return false;
	}

	private void setAdapter() {
		// The old adapter is detached first, then a new one is attached over the same list.
		listView.setAdapter(null);
		adapter = new CommentListAdapter<CommonItem>(list, this);
		listView.setAdapter(adapter);
		listView.stopRefresh();

		checkEmpty();
	}

	private void checkEmpty() {
		// Both branches end the load-more state with the current noMoreData; only the empty-text
		// visibility differs.
		if (list.size() == 0) {
			listView.stopLoadMore(noMoreData);
			mEmpty.setText(R.string.no_comments);
			mEmpty.setVisibility(View.VISIBLE);
		} else {
			mEmpty.setVisibility(View.GONE);
			listView.stopLoadMore(noMoreData);
		}
	}

	@Override
	public void onRefresh() {
		update();
		getVideoComments(1, 10);
	}

	@Override
	public void onLoadMore() {
		if (noMoreData)
			listView.stopLoadMore(true);
		else {
			// The next page is derived from rows held: 20 comments give 20 / 10 + 1 = page 3.
			int pageNum = list.size() / 10 + 1;
			getVideoComments(pageNum, 10);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isDetached = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isDetached = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are offset by one against adapter indexes, so position 1 is item 0 and
		// position 0 is ignored.
		final int i = position - 1;
		if (i >= 0 && i < adapter.getCount()) {
			CommonItem item = (CommonItem) adapter.getItem(i);
			// Tapping one's own comment cancels any reply and restores the normal hint.
			if (item.userId == mAc.getUr().userid) {
				mInput.setHint(R.string.send_mycomment);
				targetUrid = -1;
				lastPoi = -1;
				return;
			}
			
			// A repeat tap on the row being replied to, with text typed, keeps the reply and
			// brings the keyboard back.
			if (lastPoi == i && !"".equals(mInput.getText().toString())) {
				mInput.setHint("");
				mInput.requestFocus();
				showSoftPanel();
			} else if (targetUrid != -1 && lastPoi == i) {
				mInput.setHint(R.string.send_mycomment);
				Utils.hideInputPanel(getActivity());
				targetUrid = -1;
				lastPoi = -1;
			} else {
				// A tap on another user's row discards typed text and starts a reply to that user.
				mInput.setText("");
				mInput.setHint("回复 " + item.userName + ":");
				mInput.requestFocus();
				showSoftPanel();
				targetUrid = item.userId;
				targetUrName = item.userName;
				lastPoi = i;
			}
		}
	}

	private void showSoftPanel() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onKeyboardStateChanged() {
		if (handler != null & list != null) {
			// Posted to the Handler, so the list's bottom edge is read later, not inside the
			// callback itself.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The first non-zero bottom is stored; once the bottom grows back to at least
					// that value, it is reset to 0.
					if (mFirstBottom == 0 && listView.getBottom() != 0) {
						mFirstBottom = listView.getBottom();
					} else if (listView.getBottom() >= mFirstBottom) {
						mFirstBottom = 0;
					}
				}
			});
		}
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		// Only when the layout is collapsed, and only when the list is scrolled fully to the top, is
		// the touch given up to the enclosing StickyLayout.
		if (mAc.getStatus() == MineLayout.STATUS_COLLAPSED) {
			if (listView != null
					&& listView.getFirstVisiblePosition() == 0
					&& listView.getFirstVisiblePosition() == 0) {
				// The first child's top at 0 means the top row is not partly scrolled out of view.
				View v = listView.getChildAt(0);
				if (v != null && v.getTop() == 0)
					return true;
			}
		}
		return false;
	}

}
