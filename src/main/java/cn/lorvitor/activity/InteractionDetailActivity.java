/*
 * Shows one topic or one vote taken from the launching Intent: a header with the poster, date and
 * title, and a paged comment list where the user can comment, reply to a chosen commenter, or vote
 * once. onCreate runs initData to pick the topic or vote, setupView to fill the header, and
 * getComments to load pages of 10 into the shared list, which setAdapter sorts and binds. Item
 * clicks set the reply target (targetUrid, targetUrName, lastPoi), which addComment reads and a
 * successful post or the delete key clears. A vote goes from onCheckedChanged to vote_, which
 * updates the percentages and hands the updated vote back through setResult.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.CommentListAdapter;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.helper.CjDate;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionComment;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.interaction.entity.VoteItem;
import cn.lorvitor.view.VoteRadioButton;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.callback.Http2UIStringCallback;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pulllistview.PullListView;

/**
 * 话题、投票详情及评论列表界面
 */
public class InteractionDetailActivity extends Activity implements
		PullListView.IListViewListener, View.OnClickListener, CommentListAdapter.OnUrHeadLongClickedListener, View.OnKeyListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, PullListView.KeyboardStateListener {

	/**
	 * Serves as both the log tag and the HttpClient request tag, so onDestroy can cancel every
	 * request issued here.
	 */
	String tag = "InteractionDetailActivity";
	/**
	 * Posts the keyboard-related layout work; onDestroy sets it to null so onKeyboardStateChanged
	 * stops posting.
	 */
	private Handler handler = new Handler();
	/**
	 * The Intent extra under this key must be an InteractionTopic or an InteractionVotes, or the
	 * activity finishes at once.
	 */
	public static final String DATA = "DATA";
	private SimpleDraweeView urHead;// 上传者头像
	private TextView mUrName, mPostdate, mTitle, mContent, mTalkSubTitle;// 话题、投票共用
	private EditText mInput;
	// 特殊的投票专用
	private RadioGroup mRadioGroup;
	private TextView mVotesNum;
	/**
	 * Child index of the option the user voted for, -1 meaning not yet voted. It comes from the
	 * "checkedIndex" extra or a successful vote, and while it is not -1, onCheckedChanged sends
	 * nothing.
	 */
	private int mVotesCheckedIndex = -1;
	// 投票、话题评论共用
	private List<InteractionComment> list;
	private PullListView listview;
	private CommentListAdapter<InteractionComment> adapter;
	private User ur;
	private View mTop;
	private InteractionTopic mTopic;
	private InteractionVotes mVotes;
	/**
	 * Reply target: -1 with an empty targetUrName means a plain comment addressed to the poster.
	 * lastPoi is the adapter position of the comment last picked as the target.
	 */
	private int targetUrid = -1;
	private int lastPoi = -1;
	private String targetUrName = "";
	/**
	 * Bottom coordinate of the list with the keyboard hidden, where 0 means not recorded yet.
	 */
	private int mFirstBottom;
	private boolean voted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must find a topic or vote before any view is built, because setupView and
		// getComments read one of them.
		if (!initData()) {
			finish();
		} else {
			setContentView(R.layout.aty_interaction_detail);
			list = new ArrayList<InteractionComment>();
			ur = User.getUser();
			initView();
			setupView();
			// Loads page 1 with 10 items; onLoadMore and setAdapter assume this same page size.
			getComments(1, 10);
		}
	}

	private boolean initData() {
		boolean suc = true;
		Serializable o = getIntent().getSerializableExtra(DATA);
		if (o instanceof InteractionTopic) {
			mTopic = (InteractionTopic) o;
		} else if (o instanceof InteractionVotes) {
			mVotes = (InteractionVotes) o;
			mVotesCheckedIndex = getIntent().getIntExtra("checkedIndex", -1);// 该用户是否已投过票
		} else {
			suc = false;
		}
		return suc;
	}

	private void initView() {
		mTop = findViewById(R.id.listitem_top);
		mContent = (TextView) findViewById(R.id.detail_title);
		listview = (PullListView) findViewById(R.id.pullview);
		listview.setBackgroundColor(getResources().getColor(R.color.color_chat));
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setListViewListener(this);
		listview.setOnItemClickListener(this);
		listview.setAdapter(null);

		// Registers this activity as the KeyboardStateListener, so keyboard changes reach
		// onKeyboardStateChanged.
		listview.setBelowIsEditText(true, this);// 设置底部是输入框
		mInput = (EditText) findViewById(R.id.edittext);
		mInput.setOnKeyListener(this);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once scrolling starts and the input is empty, the hint goes back to the generic
				// one, which drops any "reply to" hint. The input panel is hidden on every state
				// change.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (mInput.getText().toString().equals("")) {
						mInput.setHint(R.string.hint_say);
					}
				}
				Utils.hideInputPanel(InteractionDetailActivity.this);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		urHead = (SimpleDraweeView) findViewById(R.id.imageview_main);
		mUrName = (TextView) findViewById(R.id.textview_content);
		mPostdate = (TextView) findViewById(R.id.textview_date);
		mVotesNum = (TextView) findViewById(R.id.votes_num);
		mTalkSubTitle = (TextView) findViewById(R.id.talk_subtitle);
	}

	protected void setupView() {
		// initData guarantees exactly one of mTopic and mVotes is set, so a null mVotes means a
		// topic.
		if (mVotes == null) {
			mTitle.setText(R.string.title_talk);
			mContent.setText("" + mTopic.title);
			mUrName.setText(getTop("" + mTopic.urName, "发起"));
			urHead.setImageURI(Uri.parse("" + mTopic.urIcon));
			if (!TextUtils.isEmpty(mTopic.date)) {
				// A 'T' between date and time is turned into a space before parsing with
				// Config.DateFormat, and the field is overwritten in place.
				mTopic.date = mTopic.date.replace("T", " ");
				mPostdate.setText(CjDate.getTime(CjDate.dateFromString(
						mTopic.date, Config.DateFormat)));
			}
			mTalkSubTitle.setVisibility(View.VISIBLE);
			mTalkSubTitle.setText("" + mTopic.subtitle);
		} else {
			mTitle.setText(R.string.title_vote);
			mContent.setText("" + mVotes.title);
			mUrName.setText(getTop("" + mVotes.urName, "发起"));
			urHead.setImageURI(Uri.parse("" + mVotes.urIcon));
			if (!TextUtils.isEmpty(mVotes.date)) {
				mVotes.date = mVotes.date.replace("T", " ");
				mPostdate.setText(CjDate.getTime(CjDate.dateFromString(
						mVotes.date, Config.DateFormat)));
			}
			mRadioGroup.setVisibility(View.VISIBLE);
			int votesNum = mVotes.getVotesNum();
			mVotesNum.setText("" + votesNum);
			mVotesNum.setVisibility(View.VISIBLE);

			if (mVotes.list != null && mVotes.list.size() > 0) {
				// A total of 0 is raised to 1 to avoid dividing by zero; every option then shows
				// 0.00%.
				if (votesNum == 0)
					votesNum = 1;
				// Radio ids start at 1, so onCheckedChanged maps checkedId - 1 back to the list
				// index.
				int id = 1;
				for (VoteItem vi : mVotes.list) {
					VoteRadioButton vrb = (VoteRadioButton) getLayoutInflater()
							.inflate(R.layout.item_vote, null);
					vrb.setText(vi.name);
					RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lps.topMargin = Utils.dip2px(4);
					vrb.setId(id++);
					mRadioGroup.addView(vrb, lps);

					// The share is taken as a percentage with two decimals; for example num 3 of 8
					// total gives 300 / 8.0 = 37.5, shown as "37.50%".
					float f = (vi.num * 100) / (float) votesNum;
					vrb.setPercent(String.format("%.2f", f) + "%");
				}
				// The earlier choice is checked before the group is disabled. The onCheckedChanged
				// this triggers sends no vote, because mVotesCheckedIndex is already set.
				if (mVotesCheckedIndex != -1) {
					((RadioButton) mRadioGroup.getChildAt(mVotesCheckedIndex))
							.setChecked(true);
					disableRadioGroup();
				}
			} else {
				mRadioGroup.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh only ends the indicator and does not reload comments.
		listview.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// A multiple of 10 means the last page was full, so the next page is count / 10 + 1; for
		// example 20 gives page 3, 0 gives page 1, and 23 stops loading.
		int count = list.size();
		if (count % 10 == 0) {
			getComments(count / 10 + 1, 10);
		} else {
			listview.stopLoadMore(true);
		}
	}

	public void getComments(final int pageNum, int pageSize) {
		HttpParams params = null;
		if (mVotes != null) {
			params = UrlUtils.getVoteComments(mVotes.getId(), pageNum, pageSize);
		} else if (mTop != null) {
			params = UrlUtils.getTopicComments(mTopic.getId(), pageNum,
					pageSize);
		}
		if (params != null) {
			HttpClient.getInstance().get(tag, params,
					new Http2UIObjectCallback<List<InteractionComment>>() {

						@Override
						public List<InteractionComment> onHttpSuccess(
								String data) {
							Utils.log(tag, data);
							List<InteractionComment> tmp = null;
							// Comments are parsed with the poster's id and name for this topic or
							// vote; null data yields a null result.
							if (data != null) {
								if (mVotes == null) {
									tmp = InteractionComment
											.parseTopicComments(data,
													mTopic.urId, mTopic.urName);
								} else {
									tmp = InteractionComment.parseVoteComments(
											data, mVotes.urId, mVotes.urName);
								}
							}
							return tmp;
						}

						@Override
						public void onSuccess(List<InteractionComment> data) {
							// Each page is appended to the shared list, and setAdapter re-sorts
							// the whole list.
							list.addAll(data);
							setAdapter();
						}

						@Override
						public void onEmpty() {
							// Empty and failed responses end the refresh, and for pages after the
							// first they also end load-more with true.
							onGetCommentsEmpty(pageNum > 1);
						}

						@Override
						public void onFailure(int errorCode, String errorInfo) {
							onGetCommentsEmpty(pageNum > 1);
						}
					});
		}
	}

	private void onGetCommentsEmpty(boolean loadMore) {
		listview.stopRefresh();
		if (loadMore) {
			listview.stopLoadMore(true);
		}
	}

	private void setAdapter() {
		// Sorts by InteractionComment's natural ordering, so pages arriving out of order still
		// display in order.
		Collections.sort(list);

		// The adapter is created once around the shared list, and later calls only notify it.
		if (adapter == null) {
			adapter = new CommentListAdapter<InteractionComment>(list);
			listview.setAdapter(adapter);
			adapter.setOnUrHeadLongClickedListener(this);
		} else {
			adapter.notifyDataSetChanged();
		}
		int c = adapter.getCount();
		// Passes false when the count is a positive multiple of 10 (for example 20) and true
		// otherwise (for example 0 or 23), the same rule onLoadMore uses to decide whether another
		// page may exist.
		if (c > 0 && c % 10 == 0) {
			listview.stopLoadMore(false);
		} else {
			listview.stopLoadMore(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpClient.getInstance().cancel(tag);
		AtyUtils.release();
		handler = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.send:
			sendReply();
			break;
		default:
			break;
		}
	}

	private void sendReply() {
		// Nothing is sent unless Utils.checkUser accepts the current user.
		if (Utils.checkUser(ur, InteractionDetailActivity.this)) {
			String txt = mInput.getText().toString();
			// A non-zero result is a string resource id shown as a toast instead of sending.
			int sid = Utils.checkAtUr(targetUrid, targetUrName, txt);
			if (sid != 0) {
				AtyUtils.showToast(InteractionDetailActivity.this, sid);
			} else {
				// The target's name is stripped from the text because the target travels
				// separately as toUrId in addComment.
				if (txt.contains(targetUrName)) {
					txt = txt.replace(targetUrName, "");
				}
				Utils.hideInputPanel(InteractionDetailActivity.this);
				addComment(txt);
			}
		}
	}

	private void addComment(String txt) {
		HttpParams params;
		// Without a reply target, the comment is addressed to the topic's or vote's poster.
		int toUrId = targetUrid;
		if (mTopic != null) {
			if (toUrId == -1) {
				toUrId = mTopic.urId;
			}
			params = UrlUtils.addTopicComment(mTopic.getId(), ur.userid, txt,
					toUrId);
		} else {
			if (toUrId == -1) {
				toUrId = mVotes.urId;
			}
			params = UrlUtils.addVoteComment(mVotes.getId(), ur.userid, txt,
					toUrId);
		}

		Utils.log(tag, ur.userid + "toUrId:" + toUrId);
		HttpClient.getInstance().post(tag, params, new Http2UIStringCallback() {
			@Override
			public void onSuccess(String data) {
				// Only the literal body "true" counts as success; "" + data turns null into
				// "null", which fails.
				if ("true".equals("" + data)) {
					addCommentResult(true, txt);
				} else {
					addCommentResult(false, null);
				}
			}

			@Override
			public void onEmpty() {
				addCommentResult(false, null);
			}

			@Override
			public void onFailure(int errorCode, String errorInfo) {
				addCommentResult(false, null);
			}
		});
	}

	protected void addCommentResult(boolean success, String content) {
		if (success) {
			mInput.setText("");
			// On success, a local copy of the comment is appended instead of reloading the list
			// from the server.
			InteractionComment tci = new InteractionComment();// 添加到尾部，即最新上传到最后，最早的在前面
			tci.date = InteractionComment.getCurrentDate();
			tci.content = content;
			tci.userId = ur.userid;
			tci.userName = ur.getUsername();
			tci.userHead = ur.headPic;
			// fromId equal to the user's own id marks a plain comment; a reply replaces it below
			// with the target's id and name.
			tci.fromId = ur.userid;// 不是回复时显示为普通评论
			if (mTopic != null) {
				tci.talkId = mTopic.getId();
			} else if (mVotes != null) {
				tci.talkId = mVotes.getId();
			}
			// The reply target is cleared after a successful post, so the next message is a plain
			// comment.
			if (-1 != targetUrid) {
				tci.fromId = targetUrid;
				tci.fromUrName = targetUrName;
				targetUrName = "";
				targetUrid = -1;
				lastPoi = -1;
			}
			// With no adapter or an empty list, setAdapter builds and binds the adapter around
			// this first entry.
			if (adapter != null && list.size() > 0) {
				list.add(tci);// 最新的在最后
				adapter.notifyDataSetChanged();
			} else {
				list.add(tci);
				setAdapter();// 之前没有，则这是第一条
			}
		} else {
			AtyUtils.showToast(InteractionDetailActivity.this,
					R.string.add_comment_fail);
		}
	}

	@Override
	public void onLongClick(View v, int position) {

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Backspace removes the whole target name at once when the cursor sits right after its
		// first occurrence. For example, text "ab hi" with target "ab" and the cursor at 2 leaves
		// " hi" and clears the target. Returning false lets normal key handling continue.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_DEL) {
			if (targetUrid != -1 && !"".equals(targetUrName)) {
				String text = mInput.getText().toString();
				int len = targetUrName.length();
				int index = text.indexOf(targetUrName);
				int end = mInput.getSelectionEnd();
				if (index + len == end) {
					text = text.replace(targetUrName, "");
					mInput.setText(text);
					targetUrid = -1;
					targetUrName = "";
				}
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts one so the position indexes the adapter, and ignores clicks outside 0 to count
		// - 1.
		position = position - 1;
		if (position >= 0 && position < adapter.getCount()) {
			InteractionComment ic = (InteractionComment) adapter
					.getItem(position);
			// Tapping your own comment clears the target. Tapping the same comment again refocuses
			// if text was typed, or cancels the reply if the input is empty. Tapping any other
			// comment makes its author the new target and clears the input.
			if (ic.userId == ur.userid) {
				mInput.setHint(R.string.hint_leavemsg);
				targetUrid = -1;
				lastPoi = -1;
			} else if (lastPoi == position
					&& !"".equals(mInput.getText().toString())) {
				mInput.setHint("");
				mInput.requestFocus();
				showSoftPanel();
			} else if (targetUrid != -1 && lastPoi == position) {
				mInput.setHint(R.string.hint_leavemsg);
				Utils.hideInputPanel(InteractionDetailActivity.this);
				targetUrid = -1;
				lastPoi = -1;
			} else {
				mInput.setText("");
				mInput.setHint("回复 " + ic.userName + ":");
				mInput.requestFocus();
				showSoftPanel();
				targetUrid = ic.userId;
				targetUrName = ic.userName;
				lastPoi = position;
			}
		}
	}

	private void showSoftPanel() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard right after requestFocus in onItemClick.
		imm.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Acts only before any vote; checkedId - 1 is the list index, because ids were assigned
		// from 1.
		if (mVotesCheckedIndex == -1) {
			int position = checkedId - 1;
			if (mVotes.list == null || mVotes.list.size() <= 0) {
				return;
			}
			vote_(position, this);
		}
	}

	private void disableRadioGroup() {
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
			mRadioGroup.getChildAt(i).setEnabled(false);
		}
	}

	private void updateVotePercent() {
		// Recomputes every percentage from the current total after the chosen option's count has
		// been incremented in vote_.
		int votesNum = mVotes.getVotesNum();
		mVotesNum.setText("" + votesNum);
		VoteItem vi = null;
		VoteRadioButton vrb = null;
		for (int i = 0; i < mVotes.list.size(); i++) {
			vi = mVotes.list.get(i);
			vrb = (VoteRadioButton) mRadioGroup.getChildAt(i);
			float f = (vi.num * 100) / (float) votesNum;
			vrb.setPercent(String.format("%.2f", f) + "%");
		}
	}

	protected void vote_(final int position, final Activity aty) {
		String url = UrlUtils.voteTopic(mVotes.list.get(position).id);
		HttpParams params = new HttpParams(url);
		HttpClient.getInstance().get(tag, params, new Http2UIStringCallback() {

			@Override
			public void onSuccess(String data) {
				// Only the body "true" counts as a successful vote; anything else, an empty
				// response or a failure shows vote_fail.
				if ("true".equals(data)) {
					mVotesCheckedIndex = position;// 投票成功，记录投票成功位置
					mVotes.list.get(position).num++;
					updateVotePercent();
					disableRadioGroup();
					voted = true;
					// Returns the updated vote under "data" so the calling screen can refresh its
					// results.
					setResult(RESULT_OK, new Intent().putExtra("data", mVotes));// 最外层投票列表跳转过来更新投票结果数据
					AtyUtils.showToast(aty, R.string.vote_success);
				} else {
					AtyUtils.showToast(aty, R.string.vote_fail);
				}
			}

			@Override
			public void onEmpty() {
				AtyUtils.showToast(aty, R.string.vote_fail);
			}

			@Override
			public void onFailure(int errorCode, String errorInfo) {
				AtyUtils.showToast(aty, R.string.vote_fail);
			}
		});
	}

	/**
	 * 生成发起人名称及其后说明文字的样式文本
	 * 
	 * @param params 第一个为发起人名称，第二个为其后的文字
	 * @return 带样式的文本
	 */
	private SpannableString getTop(String... params) {
		// For a name "ab", the source text is "ab 发起". The grey span covers index 3 to the end,
		// which is only the suffix, and the size span covers the whole text.
		String source = params[0] + " " + params[1];
		SpannableString ss = new SpannableString(source);
		ss.setSpan(new ForegroundColorSpan(0xFFA2A2A2),
				params[0].length() + 1, source.length(),
				32);
		ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(14.5f)), 0, ss.length(),
				32);
		return ss;
	}

	@Override
	public void onKeyboardStateChanged() {
		if (handler != null && list != null) {
			// Posting delays the work until after the layout change, so getBottom reflects the
			// resized list.
			handler.post(new Runnable() {

				@Override
				public void run() {
					listview.setSelection(list.size() + 1);
					// The first call records the list's bottom. A smaller bottom later means the
					// keyboard has shrunk the list, so the header is hidden; otherwise the record
					// is reset and the header is shown again.
					if (mFirstBottom == 0 && listview.getBottom() != 0) {
						mFirstBottom = listview.getBottom();
					} else if (listview.getBottom() < mFirstBottom) {
						hideInfoLayout();
					} else {
						mFirstBottom = 0;
						showInfoLayout();
					}
				}
			});
		}
	}

	private void hideInfoLayout() {
		mTop.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mTalkSubTitle.setVisibility(View.GONE);
		mVotesNum.setVisibility(View.GONE);
		mRadioGroup.setVisibility(View.GONE);
	}

	private void showInfoLayout() {
		mTop.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.VISIBLE);
		// The subtitle is restored only for topics, matching setupView.
		if (mVotes == null) {
			mTalkSubTitle.setVisibility(View.VISIBLE);
		}
		mVotesNum.setVisibility(View.VISIBLE);
		mRadioGroup.setVisibility(View.VISIBLE);
	}
}
