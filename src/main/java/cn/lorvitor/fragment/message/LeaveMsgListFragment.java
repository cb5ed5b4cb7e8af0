/*
 * Shows a paged list of leave-messages for one user and lets the signed-in user post a new message
 * or reply to an entry. In own-list mode (argument userid -1), onResume requires a signed-in user
 * and takes that user's id. It then fetches page 1 of 20 through LeaveMsgAsync, and onLoadMore
 * requests later pages based on the list size. Network results are posted through the Handler and
 * dropped once isDetached is set. Tapping an item stores a reply target that onSendClick, onKey
 * and addLeaveMsgResult read and reset. Sending posts the message through DBApplication, then
 * updates listLeaveMsg and the adapter in place without reloading.
 */
package cn.lorvitor.fragment.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.adapter.CommentListAdapter;
import cn.lorvitor.adapter.LeaveMsgListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.LeaveMsg;
import cn.lorvitor.fragment.mine.MineFragment;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.LeaveMsgAsync;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class LeaveMsgListFragment extends Fragment implements View.OnClickListener, PullListView.IListViewListener, AdapterView.OnItemClickListener, StickyLayout.OnGiveUpTouchEventListener, CommentListAdapter.OnUrHeadLongClickedListener, View.OnKeyListener, PullListView.KeyboardStateListener {
    final String tag = "LeaveMessageListFragment";

    /**
     * In own-list mode onResume replaces this with the signed-in user's id, and it is the id sent
     * with page requests and new messages.
     */
    private int userId = 0;//留言的对象userId，0表示自己
    private boolean isMine; //是否自己的留言列表
    /**
     * Set in onDetach; callbacks check it before posting UI work, so results that arrive after
     * detach are ignored.
     */
    private boolean isDetached;
    private String userName;
    private View mRoot;
    private PullListView listview;
    private EditText mInput; //留言输入框
    private View mSend;
    private TextView mEmpty;
    /**
     * Backing list shared with the adapter. Pages are appended here, and its size drives paging in
     * multiples of 20.
     */
    private List<LeaveMsg> listLeaveMsg;

    private LeaveMsgListAdapter adapter;
    private Handler handler;

    /**
     * -1 sends a new top-level message; any other value makes onSendClick send a reply instead.
     */
    private int targetUrid = -1; //@的用户ID
    private int targetMsgid = -1; //回复留言的ID
    /**
     * Adapter position of the entry being replied to, with the header row already subtracted; -1
     * when there is none.
     */
    private int lastPoi = -1;
    /**
     * Empty string means no target. onSendClick strips this name from the text, and onKey removes
     * it on backspace.
     */
    private String targetUrName = "";
    /**
     * Re-read on every onResume, so a login or logout in between is picked up.
     */
    private User ur;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A userid of -1 selects own-list mode. The real id is not known until onResume reads the
        // signed-in user, so userId stays 0 here; other ids come with a display name for the
        // empty-list text.
        if (getArguments() != null) {
            userId = getArguments().getInt("userid");
            if (-1 == userId) {
                isMine = true;
                userId = 0;
            } else {
                userName = getArguments().getString("username");

            }
        }
        listLeaveMsg = new ArrayList<LeaveMsg>();
        // Created in onCreate, so its posts run on the main looper that the lifecycle callbacks
        // use.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fm_message, null);
        initView();
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        ur = User.getUser();
        if (isMine) {
            // Not signed in: any list kept from an earlier login is dropped, and the login prompt
            // is shown instead of loading.
            if (ur.userid == 0) //没有登陆
            {
                listview.setPullRefreshEnable(false);
                if (listLeaveMsg.size() > 0) {
                    listview.setAdapter(null);
                    adapter = null;
                    listLeaveMsg.clear();
                }
                showEmptyView(true, true);
                return;
            }
            userId = ur.userid;
        }
        listview.setPullRefreshEnable(true);
        showEmptyView(false, false);
        // An empty list means nothing is loaded yet, so page 1 of 20 is fetched. Otherwise the
        // kept data is reattached if the list view has no adapter.
        if (listLeaveMsg.isEmpty()) {
            listview.setAdapter(null);
            getLeaveMsgs(1, 20);
        } else {
            if (listview.isDataEmpty()) {
                setAdapter();
            } else {
                showEmptyView(false, false);
            }
        }
    }

    //pageNum 从1开始

    private void getLeaveMsgs(final int pageNum, int pageSize) {
        // pageSize goes only to the request; the paging checks elsewhere assume 20 per page.
        new LeaveMsgAsync(userId, pageNum, pageSize, new HttpAsyncCallback<List<LeaveMsg>>() {
            @Override
            public void finish(final boolean success, final List<LeaveMsg> leaveMsgs) {
                // The check happens when the result arrives; the posted runnable does not check
                // again.
                if (!isDetached) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!success) {
                                AtyUtils.showToast(getActivity(), R.string.netrowk_error);
                                showEmptyView(true, false);
                                listview.stopRefresh();
                                listview.stopLoadMore(false);
                            } else {
                                boolean hasData = leaveMsgs.size() > 0;
                                // Page 1 replaces the whole list, for a first load or a refresh;
                                // later pages are appended.
                                if (pageNum == 1) {
                                    listview.setAdapter(null);
                                    listLeaveMsg.clear();
                                    listLeaveMsg.addAll(leaveMsgs);
                                    setAdapter();
                                } else {
                                    listLeaveMsg.addAll(leaveMsgs);
                                    // A pull-to-refresh made since this page was asked for has
                                    // dropped the adapter; its page 1 builds the new one.
                                    if (adapter != null) adapter.updateList();
                                    // Passes true when the total is not a multiple of 20, the same
                                    // case onLoadMore treats as the end of the data. For example,
                                    // 20 + 13 = 33 items gives 33 % 20 = 13, so true is passed; 40
                                    // items gives false.
                                    listview.stopLoadMore(listLeaveMsg.size() % 20 != 0);
                                    // An empty page also ends loading even though the count is
                                    // still a multiple of 20, e.g. 40 items followed by an empty
                                    // page 3.
                                    if (!hasData) listview.stopLoadMore(true);
                                }
                            }
                        }
                    });
                }
            }
        }).async();

    }

    /**
     * Builds a fresh adapter over the shared listLeaveMsg. When the list is empty it shows the
     * empty text instead and leaves the adapter field unchanged.
     */
    private void setAdapter() {
        if (!isDetached) {
            if (listLeaveMsg.isEmpty()) {
                listview.stopRefresh();
                showEmptyView(true, false);
                return;
            }
            adapter = new LeaveMsgListAdapter(listLeaveMsg);
            listview.setAdapter(adapter);
            listview.stopRefresh();
            // Same end-of-data rule as for later pages: true unless the count is a multiple of 20.
            listview.stopLoadMore(listLeaveMsg.size() % 20 != 0);
            adapter.setOnUrHeadLongClickedListener(this);
            showEmptyView(false, false);
        }
    }

    /**
     * 显示或隐藏空列表提示
     *
     * @param warnLogin 是否提示没有登陆
     */
    private void showEmptyView(boolean show, boolean warnLogin) {
        if (show) {
            if (isMine) {
                if (warnLogin) {
                    mEmpty.setText(R.string.leave_msg_no_login);
                } else {
                    mEmpty.setText(R.string.leave_msg_empty);
                }
            } else {
                // When the opener gave no name, it is read from a hosting ProfileActivity and kept
                // in userName for later calls.
                if (userName == null && getActivity() instanceof ProfileActivity) {
                    ProfileActivity pa = (ProfileActivity) getActivity();
                    userName = pa.getUserName();
                }
                mEmpty.setText(getString(R.string.leave_msg_empty_ur, userName));
            }
            mEmpty.setVisibility(View.VISIBLE);
        } else mEmpty.setVisibility(View.GONE);
    }

    private void initView() {
        listview = (PullListView) mRoot.findViewById(R.id.pullview);
        listview.setOnItemClickListener(this);
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(true);
        listview.setListViewListener(this);
        listview.setAdapter(null);
        listview.setBackgroundColor(0xffebebeb);
        // Registers this fragment as the keyboard-state listener, whose onKeyboardStateChanged
        // scrolls the list to its end.
        listview.setBelowIsEditText(true, this);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The if covers only the hint reset; hideInputPanel runs on every scroll-state
                // change, including the change back to idle.
                if (scrollState != SCROLL_STATE_IDLE)
                    if (mInput.getText().toString().equals("")) {
                        mInput.setHint(R.string.hint_leavemsg);
                    }
                Utils.hideInputPanel(getActivity());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mInput = (EditText) mRoot.findViewById(R.id.edittext);
        mInput.setHint(R.string.hint_leavemsg);
        mInput.setOnKeyListener(this);
        mEmpty = (TextView) mRoot.findViewById(R.id.empty_view);

        mSend = mRoot.findViewById(R.id.send);
        mSend.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                onSendClick();
                break;

            default:
                break;
        }
    }

    /**
     * 发送留言
     */
    protected void onSendClick() {
        // Uses the user read in the last onResume and stops if checkUser rejects it.
        if (!Utils.checkUser(ur, getActivity())) return;
        String str = mInput.getText().toString();
        // A nonzero result rejects the text and nothing is sent.
        int sid = Utils.checkAtUr(targetUrid, targetUrName, str);
        if (sid != 0) {

            AtyUtils.showToast(getActivity(), getString(R.string._please_input_leavemsg));
        } else {
            // Removes every occurrence of the reply target's name from the text before sending.
            if (str.contains(targetUrName)) str = str.replace(targetUrName, "");
            // Send stays disabled until addLeaveMsgResult re-enables it, so one post is in flight
            // at a time.
            mSend.setEnabled(false);
            Utils.hideInputPanel(getActivity());
            if (targetUrid == -1) addLeaveMsg(str);
            else replyLeaveMsg(str);
        }
    }

    /**
     * 给他人add留言或者自己add留言
     */
    private void addLeaveMsg(final String str) {
        // UrlUtils returns the request URL at index 0 and the post body at index 1.
        String[] args = UrlUtils.addLeaveMsg(ur.userid, userId, str);
        addMsg(args[0], args[1], str, false);

    }

    /**
     * reply 留言或者自己reply自己的留言
     */
    private void replyLeaveMsg(final String str) {
        String[] args = UrlUtils.replyLeaveMsgs(ur.userid, targetMsgid, targetUrid, str);
        addMsg(args[0], args[1], str, true);
    }

    private void addMsg(final String url, final String content, final String str, final boolean reply) {
        Runnable runa = new Runnable() {
            @Override
            public void run() {
                String rs = HttpUtils.httpPostString(url, content);
                // Only the exact reply "true" counts as success; null or any other text is
                // reported as a failure.
                if (rs != null && "true".equals(rs)) addLeaveMsgResult(true, str, reply);
                else addLeaveMsgResult(false, str, reply);
            }
        };
        // The runnable does the post and hands the outcome to addLeaveMsgResult, which moves UI
        // work onto the handler.
        DBApplication.getInstance().submit(runa);

    }


    /**
     * Builds a local copy of the just-posted message so it can be shown without reloading. The
     * author is the signed-in user, and from is the list owner userId with userName.
     */
    private LeaveMsg newLeaveMsg(String content) {
        LeaveMsg lm = new LeaveMsg();
        lm.addTime = LeaveMsg.getDate();
        lm.content = content;
        lm.user = ur.convert();
        lm.from = new DbUser();
        lm.from.userid = userId;
        lm.from.setUsername(userName);

        return lm;
    }

    /**
     * Local copy of a just-posted reply; from keeps userId as its id but carries targetUrName as
     * its name.
     */
    private LeaveMsg.LeaveMsgComment newLeaveMsgComment(String content) {
        LeaveMsg.LeaveMsgComment lmc = new LeaveMsg.LeaveMsgComment();
        lmc.addTime = LeaveMsg.getDate();
        lmc.content = content;
        lmc.user = ur.convert();
        lmc.from = new DbUser();
        lmc.from.userid = userId;
        lmc.from.setUsername(targetUrName);

        return lmc;
    }

    /**
     * 留言结果
     *
     * @param success
     */
    private void addLeaveMsgResult(final boolean success, final String content, final boolean reply) {
        if (!isDetached) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mSend.setEnabled(true);
                        if (!success) AtyUtils.showToast(getActivity(), R.string.add_leave_msg_fail);
                        else {
                            mInput.setText("");
                            mInput.setHint(R.string.hint_leavemsg);
                            // With no adapter or an empty one, the message becomes the first list
                            // item and setAdapter builds the adapter. This path adds a top-level
                            // message even when reply is true.
                            if (adapter == null || adapter.getCount() == 0) //第一条留言
                            {
                                listview.setAdapter(null);
                                listLeaveMsg.add(newLeaveMsg(content));
                                setAdapter();
                                AtyUtils.showToast(getActivity(), R.string.add_leave_msg_success);
                            } else {
                                if (reply) {
                                    // A reply is appended to the comments of the entry at lastPoi,
                                    // creating the comment list when hasComments is false.
                                    LeaveMsg lm = adapter.getLeaveMsgItem(lastPoi);
                                    if (lm != null) {
                                        if (!lm.hasComments()) lm.comments = new ArrayList<LeaveMsg.LeaveMsgComment>();
                                        lm.comments.add(newLeaveMsgComment(content));
                                    }

                                } else adapter.addLeaveMsg(newLeaveMsg(content));
                                adapter.updateList();
                                // Clears the reply target so the next send is a new top-level
                                // message.
                                lastPoi = targetUrid = -1;
                                targetUrName = "";

                                AtyUtils.showToast(getActivity(), R.string.add_leave_msg_success);

                            }

                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    @Override
    public void onRefresh() {
        // Nulling the adapter makes a later-page result that is still pending skip updateList, and
        // page 1 builds the new adapter.
        listview.setAdapter(null);
        listLeaveMsg.clear();
        adapter = null;
        getLeaveMsgs(1, 20);
    }

    @Override
    public void onLoadMore() {
        int c = listLeaveMsg.size();
        // The next page is derived from the count: 40 items request page 3, while 33 items make no
        // request and end loading.
        if (c % 20 == 0) {
            int pageNum = c / 20;
            getLeaveMsgs(pageNum + 1, 20);
        } else {
            listview.stopLoadMore(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view has one header row, so position 1 is the first data entry.
        position -= 1; //控件都自带header_view_size = 1
        if ((position < 0) || (position >= adapter.getCount())) return;
        final LeaveMsg.LeaveMsgComment lmc = (LeaveMsg.LeaveMsgComment) adapter.getItem(position);
        // Tapping one's own entry clears any reply target.
        if (lmc.user.userid == ur.userid) { //点击自己的留言
            mInput.setHint(R.string.hint_leavemsg);
            targetUrid = -1;
            lastPoi = -1;
            Utils.log(tag, "id:" + lmc.id);
        } else
        if ((lastPoi == position) && !"".equals(mInput.getText().toString())) {  //重复点击一个item
            mInput.setHint("回复 " + lmc.user.getUsername() + ":");
            mInput.requestFocus();
            showSoftPanel();

        } else
        if ((targetUrid != -1) && (lastPoi == position)) {  //重复点击一个item 且没有内容
            mInput.setHint(R.string.hint_leavemsg);
            Utils.hideInputPanel(getActivity());
            targetUrid = -1;
            lastPoi = -1;
        } else { //回复别人的留言
            mInput.setText("");
            mInput.setHint("回复 " + lmc.user.getUsername() + ":");
            mInput.requestFocus();
            showSoftPanel();
            targetMsgid = lmc.id;
            targetUrid = lmc.user.userid;
            targetUrName = lmc.user.getUsername();
            lastPoi = position;
        }
    }

    /**
     * 弹出软键盘
     */
    public void showSoftPanel() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, e.g. by
        // Utils.hideInputPanel on scroll.
        imm.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public boolean giveUpTouchEvent(MotionEvent event, int dy) {
        Fragment frag = getParentFragment();
        if (frag != null) {
            if (frag instanceof MineFragment) {
            }
        }
        return false;
    }

    @Override
    public void onLongClick(View v, int position) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Backspace while a reply target is set. If the cursor sits right after the first
            // occurrence of the name, every occurrence is removed and the target is dropped. For
            // example, with name "Tom", text "Tom hi" and the cursor at 3, the text becomes " hi".
            if ((keyCode == KeyEvent.KEYCODE_DEL) && (targetUrid != -1) && (!"".equals(targetUrName))) {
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
        // Returning false lets the EditText still handle the key itself.
        return false;
    }

    @Override
    public void onKeyboardStateChanged() {
        if ((handler != null) && (listLeaveMsg != null)) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Position size + 1 counts the header row, so the list scrolls to its last
                    // entry when the keyboard state changes.
                    listview.setSelection(listLeaveMsg.size() + 1);
                }
            });
        }
    }
}
