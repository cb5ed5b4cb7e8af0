/*
 * Shows the comment thread of one PicText entry and lets the signed-in user post comments or
 * replies. onResume fetches the first page of 20 on DBApplication's worker pool. Parsed items are
 * posted back through the main-thread handler, which appends them to list and creates or refreshes
 * the adapter; an empty or failed first page shows the empty text instead. Tapping a comment sets
 * targetUrid, targetUrName and lastPoi, so the next post becomes a reply to that user. The send
 * button posts through a Volley StringRequest, and addCommentResult appends the new comment
 * locally and resets the reply state. updateData and onRefresh clear everything and fetch page 1
 * again.
 */
package cn.lorvitor.fragment.pictext;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.PicTextDetailActivity;
import cn.lorvitor.adapter.CommentListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CommonItem;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pulllistview.PullListView;

public class PicTextCommentFragment extends Fragment implements StickyLayout.OnGiveUpTouchEventListener, View.OnClickListener,
		AdapterView.OnItemClickListener, PullListView.IListViewListener, PullListView.KeyboardStateListener {
	protected final String tag = "PicTextCommentFragment";

	private PullListView listview;
	private CommentListAdapter<CommonItem> adapter;
	private List<CommonItem> list;
	private User ur;
	private Handler handler;
	/**
	 * Teletext id sent with every fetch and post; taken from picText on the first load or replaced
	 * by updateData.
	 */
	private int id;
	private TextView mEmpty;
	private PicText picText;
	/**
	 * 
	 * @var lastPoi			点击ListView的某个item的position
	 * @var targetUrid		点击ListView的某个item的评论者的用户ID
	 */
	private int lastPoi = -1;
	/**
	 * -1 means "not replying". getParams then addresses the comment to the entry's author, and
	 * addCommentResult leaves toUrId unset.
	 */
	private int targetUrid = -1;
	private String targetUrName = "";
	private View mRoot, mReply;
	private EditText mInput;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ur = User.getUser();
		// Built on the UI thread, so the worker-thread fetch can post list and view changes back
		// to it.
		handler = new Handler();
		list = new ArrayList<CommonItem>();
		// The "PicText" argument must be set, because onResume reads its id.
		picText = (PicText) getArguments().getSerializable("PicText");
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.aty_pictext_detail_page2_fm1, null);
		mRoot.setBackgroundColor(this.getResources().getColor(R.color.color_chat));
		listview = (PullListView) findViewById(R.id.pullview);
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setOnItemClickListener(this);
		listview.setListViewListener(this);
		listview.setAdapter(null);
		// Registers this fragment as the keyboard listener, which drives onKeyboardStateChanged.
		listview.setBelowIsEditText(true, this);
		listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Utils.hideInputPanel(getActivity());
				}
				// Returning false lets the list still scroll and deliver item clicks after the
				// keyboard is hidden on touch-down.
				return false;
			}
		});

		mEmpty = (TextView) findViewById(R.id.empty_view);
		mReply = findViewById(R.id.send);
		mReply.setOnClickListener(this);
		mInput = (EditText) findViewById(R.id.edittext);
		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		ur = User.getUser();
		// First visit: fetch from the server. Later visits: rebuild the adapter from the cached
		// comments.
		if (list == null || list.isEmpty()) {
			id = picText.getId();
			getCommentList(1, 20);
		} else {
			setAdapter();
		}
	}

	private void showEmptyView() {
		listview.stopRefresh();
		// Passes true, the same value setAdapter uses when the last page was short.
		listview.stopLoadMore(true);
		mEmpty.setVisibility(View.VISIBLE);
		mEmpty.setText(R.string._pictext_nocomments);
	}

	private void getCommentList(final int pageNum, final int pageSize) {
		Runnable runa = new Runnable() {

			@SuppressWarnings("unused")
			public void run() {
				String url = UrlUtils.getPicTextCommons();
				// For example, id 42 on the first page gives
				// "teletext_id=42&pageNum=1&pageSize=20".
				String content = String.format("teletext_id=%d&pageNum=%d&pageSize=%d", id, pageNum, pageSize);
				String rs = HttpUtils.httpPostString(url, content);
				try {
					// A null response, malformed JSON or a missing comList all throw, are
					// swallowed, and fall through to the empty-view check below.
					JSONArray arr = new JSONObject(rs).getJSONArray("comList");
					if (arr != null && arr.length() > 0) {
						final List<CommonItem> tmp_ = new ArrayList<CommonItem>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject tmp = arr.getJSONObject(i);
							tmp_.add(CommonItem.parseVideoComment(tmp));
						}
						if (handler != null)
							handler.post(new Runnable() {

								@Override
								public void run() {
									// The list is changed only inside this posted runnable, so it
									// is always touched on the handler's thread.
									list.addAll(tmp_);
									if (adapter == null)
										setAdapter();
									else
										adapter.notifyDataSetChanged();
								}
							});
						// Returning here skips the empty-view post meant for a page with no items.
						return;
					}
				} catch (Exception e) {

				}
				// Only an empty first page shows the empty text; an empty later page leaves the
				// shown comments alone.
				if (pageNum == 1 && handler != null)
					handler.post(new Runnable() {

						@Override
						public void run() {
							showEmptyView();
						}
					});
			}
		};
		DBApplication.getInstance().submit(runa);
	}

	private void setAdapter() {
		listview.stopRefresh();
		// A new adapter is built on every call, wrapping the same list object.
		if (list != null && !list.isEmpty()) {
			adapter = new CommentListAdapter<CommonItem>(list);
			listview.setAdapter(adapter);
			int j = list.size();
			// A size that is a whole multiple of 20 suggests another page may exist. For example,
			// 20 comments pass false and 13 pass true.
			if (j % 20 == 0)
				listview.stopLoadMore(false);
			else
				listview.stopLoadMore(true);
			mEmpty.setVisibility(View.GONE);
		} else {
			listview.setAdapter(null);
			showEmptyView();
		}
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		if (getActivity() instanceof PicTextDetailActivity) {
			PicTextDetailActivity aty = (PicTextDetailActivity) getActivity();
			// Gives the touch to the outer layout only when the host activity's layout is
			// collapsed and the list sits exactly at its top.
			if (aty.getLayout().getStatus() == MineLayout.STATUS_COLLAPSED && listview != null && listview.getFirstVisiblePosition() == 0) {
				if (listview.getFirstVisiblePosition() == 0) {
					View v = listview.getChildAt(0);
					if (v != null && v.getTop() == 0)
						return true;
				}
			}
		}
		return false;
	}

	View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	/**
	 * Switches the fragment to another entry: drops the current comments and adapter, then loads
	 * page 1 for the new id.
	 */
	public void updateData(int id) {
		list.clear();
		listview.setAdapter(null);
		adapter = null;
		this.id = id;
		getCommentList(1, 20);
	}

	@Override
	public void onClick(View v) {
		Utils.hideInputPanel(getActivity());
		addComment();
	}

	protected void addComment() {
		// The comment is sent only if Utils.checkUser accepts the current user.
		if (Utils.checkUser(ur, getActivity())) {
			final String content = mInput.getText().toString();
			if (TextUtils.isEmpty(content)) {
				AtyUtils.showToast(getActivity(), R.string.please_input_comment);
			} else {
				mInput.setText("");
				// The input is cleared and send disabled before the request; both callbacks
				// re-enable send, so only one post is in flight at a time.
				mReply.setEnabled(false);
				String url = UrlUtils.addCommonPicText();
				StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// content is captured before the input was cleared, so the local copy
						// shows exactly the text that was sent.
						addCommentResult(content, response);
						mReply.setEnabled(true);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AtyUtils.showToast(getActivity(), R.string.addcomment_fail);
						mReply.setEnabled(true);
					};
				}) {

					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						// Volley asks for these parameters when it builds the request body, so
						// targetUrid and id are read at that moment.
						Map<String, String> map = new HashMap<String, String>();
						map.put("user_id", "" + ur.userid);
						map.put("teletext_id", "" + id);
						map.put("content", "" + content);
						if (targetUrid != -1) {
							map.put("toUsers_id", "" + targetUrid);
						} else {
							map.put("toUsers_id", "" + picText.getUser_id());
						}
						return map;
					}
				};
				DBApplication.getInstance().getRequestQueue().add(request);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Undoes the header offset; taps on the header (now -1) or past the last item are ignored.
		position = position - 1;
		if (position < 0 || position >= adapter.getCount())
			return;
		CommonItem item = (CommonItem) adapter.getItem(position);
		// Tapping your own comment cancels any reply and restores the normal hint.
		if (item.userId == ur.userid) {
			mInput.setHint(R.string.send_mycomment);
			targetUrid = -1;
			lastPoi = -1;
		} else if (lastPoi == position && !"".equals(mInput.getText().toString())) {
			mInput.setHint("");
			mInput.requestFocus();
			showSoftPanel();
		} else if (targetUrid != -1 && lastPoi == position) {
			mInput.setHint(R.string.send_mycomment);
			Utils.hideInputPanel(getActivity());
			targetUrid = -1;
			lastPoi = -1;
		} else {
			// Any other comment starts a fresh reply to its author and discards the typed text.
			mInput.setText("");
			mInput.setHint("回复 " + item.userName + ":");
			mInput.requestFocus();
			showSoftPanel();
			targetUrid = item.userId;
			targetUrName = item.userName;
			lastPoi = position;
		}
	}

	/** 显示一个现成的输入法界面 */
	private void showSoftPanel() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even though no explicit user request for it was made.
		imm.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Reloads the entry shown now: the id that onResume or updateData set.
	 */
	@Override
	public void onRefresh() {
		list.clear();
		listview.setAdapter(null);
		// With the adapter set to null, the fetch callback builds a new adapter instead of
		// notifying the detached one.
		adapter = null;
		getCommentList(1, 20);
	}

	@Override
	public void onLoadMore() {
	}

	protected void addCommentResult(String content, String response) {
		// Local id holds the toast's string resource and shadows the teletext id field.
		int id = R.string.addcomment_fail;
		// Success is judged only by the response body containing "success".
		if (!TextUtils.isEmpty(response) && response.contains("success")) {
			id = R.string.addcomment_success;
			mInput.setText("");

			CommonItem item = new CommonItem(CommonItem.getCurrentDate(), content, ur.userid);
			item.userId = ur.userid;
			item.userName = ur.getUsername();
			item.userIcon = ur.headPic;

			if (targetUrid != -1) {
				// A reply keeps its target, so the locally added item shows whom it answers.
				item.toUrId = targetUrid;
				item.toUrName = targetUrName;
			}
			if (adapter != null) {
				adapter.addAComment(item);
			} else {
				// With no adapter yet (no comments before), the item goes straight into list and
				// setAdapter creates the adapter.
				list.add(item);
				setAdapter();
			}
			lastPoi = -1;
			targetUrid = -1;
			targetUrName = "";
		}
		// The keyboard is hidden and a toast is shown for both success and failure.
		Utils.hideInputPanel(getActivity());
		AtyUtils.showToast(getActivity(), id);
	}

	@Override
	public void onKeyboardStateChanged() {
		if (handler != null && list != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// With the header at position 0 and comments at 1..n, position n+1 is the row
					// after the last comment, so the list scrolls to its end. Posting defers this
					// until after the layout change.
					listview.setSelection(list.size() + 1);
				}
			});
		}
	}
}
