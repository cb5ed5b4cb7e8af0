/*
 * Shows the signed-in user's server-side message feed (replies, comments, follows) in a
 * pull-to-refresh list, fetched in pages of 20. onResume decides whether to show a not-logged-in
 * notice, drop another user's data, or fetch page 1. getMineMsg runs the request and posts its
 * result through the shared handler, which either replaces the list (page 1) or appends to it.
 * Tapping a row maps the item's type string to a push-message type and opens the matching screen,
 * sometimes after fetching the target entity first. The handler is nulled in onDetach, so results
 * that arrive afterwards are dropped.
 */
package cn.lorvitor.fragment.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.InteractionDetailActivity;
import cn.lorvitor.activity.LeaveMsgListAcitivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.adapter.MessageListAdapter;
import cn.lorvitor.app.GtReceiver;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.MyMessageItem;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.InteractionTopicAsync;
import cn.lorvitor.helper.http.InteractionVotesAsync;
import cn.lorvitor.helper.http.MyMessageListAsync;
import cn.lorvitor.helper.http.PicTextAsync;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.AtyUtils;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

/*
* 我的消息
 */
public class MineMsgListFragment extends Fragment implements PullListView.IListViewListener,
        StickyLayout.OnGiveUpTouchEventListener, AdapterView.OnItemClickListener {

    final String tag = "MineMsgListFragment";
    private PullListView listview;
    private List<MyMessageItem> list;
    private MessageListAdapter adapter;
    private Handler handler;
    private View mRoot;
    private TextView mEmpty;
    private User ur;
    /**
     * True while no topic, vote or picture-text lookup is in flight; it blocks repeated taps from
     * starting a second lookup and is reset in every lookup's finish callback, success or not.
     */
    private boolean onItemClickOver = true;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ArrayList<MyMessageItem>();
        handler = new Handler();
        ur = User.getUser();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // mRoot outlives the view, so on a later call it is detached from its old FrameLayout
        // parent before being returned again, since Android refuses to add a view that still has a
        // parent.
        if (mRoot != null) {
            final FrameLayout parentLayout = (FrameLayout) mRoot.getParent();
            if (parentLayout != null) {
                parentLayout.removeView(mRoot);
            }
        } else {
            mRoot = inflater.inflate(R.layout.pulllistview, null);
            mEmpty = (TextView) mRoot.findViewById(R.id.empty_view);
            listview = (PullListView) mRoot.findViewById(R.id.pullview);
            listview.setPullLoadEnable(true);
            listview.setPullRefreshEnable(true);
            listview.setListViewListener(this);
            int dividerHeight = listview.getDividerHeight();
            // Halves the list's current divider height, e.g. 2 px becomes 1.
            listview.setDividerHeight(dividerHeight/2);
            listview.setOnItemClickListener(this);
            listview.setAdapter(null);
        }
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        User tmp = User.getUser();
        // A userid of 0 means no one is signed in: cached items are dropped, the no-login text is
        // shown and pull-to-refresh is turned off.
        if (tmp.userid == 0) {//没有登录
            if (list.size() > 0) {
                adapter = null;
                listview.setAdapter(adapter);
                list.clear();
            }
            showEmptyView(true, true);
            listview.setPullRefreshEnable(false);
        } else {
            // A different account is now signed in, so the previous user's items are discarded
            // before anything is shown.
            if (ur.userid != tmp.userid) {
                list.clear();
                listview.setAdapter(null);
            }
            ur = tmp;
            listview.setPullRefreshEnable(true);
            // Only an empty list view triggers work: with no items, page 1 is fetched; with items
            // kept from earlier, a fresh adapter is built over them.
            if (listview.isDataEmpty()) {
                if (list.size() == 0) {
                    getMineMsg(1, 20);
                } else {
                    adapter = null;
                    setAdapter();
                }
            }
        }
    }

    private void getMineMsg(final int pageNum, final int pageSize) {
        MyMessageListAsync aync = new MyMessageListAsync(pageNum, pageSize, new HttpAsyncCallback<List<MyMessageItem>>() {
            @Override
            public void finish(final boolean success, final List<MyMessageItem> myMessageItems) {
                if (handler != null) {
                    // Posted so that list and view changes run on the handler's thread; after
                    // onDetach the handler is null and the result is ignored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listview.stopRefresh();
                            if (!success) {
                                showEmptyView(true, false);
                            }
                            // An empty page 1 that the server did send replaces the list too.
                            if (myMessageItems.size() > 0 || (success && pageNum == 1)) {
                                // Page 1 replaces the whole list, even when it is empty, while
                                // later pages are appended to the existing adapter's list.
                                if (pageNum == 1) {
                                    listview.setAdapter(null);
                                    list.clear();
                                    list.addAll(myMessageItems);
                                    setAdapter();
                                } else {
                                    list.addAll(myMessageItems);
                                    adapter.notifyDataSetChanged();
                                    int count = list.size();
                                    // Passes true when the total is not a multiple of 20, e.g. 47
                                    // items after a short third page, and false at 40, where
                                    // another page may still exist.
                                    listview.stopLoadMore(count % 20 == 0 ? false : true);
                                }
                            } else {
                                listview.stopLoadMore(true);
                            }
                            // Runs after the failure branch above, so a failed fetch still hides
                            // the empty text when earlier items remain.
                            if (list.size() == 0) {
                                mEmpty.setVisibility(View.VISIBLE);
                                mEmpty.setText(R.string.msg_empty);
                            } else {
                                mEmpty.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        aync.async();
    }

    /**
     * Builds a new adapter over the shared list each time and sets the load-more flag from the
     * item count, using the same multiple-of-20 rule as getMineMsg.
     */
    private void setAdapter() {
        listview.stopRefresh();
        if (list.size() > 0) {
            adapter = new MessageListAdapter(list);
            listview.setAdapter(adapter);
            int count = list.size();
            listview.stopLoadMore(count % 20 == 0 ? false : true);
            showEmptyView(false, false);
        } else {
            listview.stopLoadMore(true);
            showEmptyView(true, false);
        }
    }

    /**
     * b chooses whether the empty text is shown; nologin picks the not-logged-in wording over the
     * no-messages wording.
     */
    private void showEmptyView(boolean b, boolean nologin) {
        if (b) {
            if (nologin) {
                mEmpty.setText(R.string.msg_no_login);
            } else {
                mEmpty.setText(R.string.msg_empty);
            }
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        getMineMsg(1, 20);
    }

    @Override
    public void onLoadMore() {
        // The page number is derived from the item count: 40 items gives 40 / 20 + 1 = 3, and 0
        // items gives page 1; any other count means the last page came back short, so loading
        // stops.
        int count = list.size();
        if (count % 20 == 0) {
            getMineMsg(count / 20 + 1, 20);
        } else {
            listview.stopLoadMore(true);
        }
    }

    @Override
    public boolean giveUpTouchEvent(MotionEvent event, int intDistance) {
        if (getParentFragment() != null) {
            getParentFragment();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // List positions run one ahead of list indexes, so position 1 is item 0; position 0 and
        // positions past the adapter's count are ignored.
        int index = position - 1;
        if (index >= 0 && index < adapter.getCount()) {
            MyMessageItem mmi = list.get(index);
            // Items whose type string maps to no known push-message type are ignored.
            final GtReceiver.PushMessageType type = GtReceiver.PushMessageType.fromString(mmi.type);
            if (type == null) {
                return;
            }
            Utils.log(tag, mmi.toString());
            switch (type) {
                case leaveMsg: // 留言列表
                    startActivity(new Intent(getActivity(), LeaveMsgListAcitivity.class));
                    break;
                case leaveMsgReply: // 有人回复了我的留言
                    // Shows the other party of the exchange: if the item's user is the signed-in
                    // user, the sender in from is shown instead.
                    DbUser ur = mmi.user;
                    if (ur.userid == User.getUser().userid) {
                        ur = mmi.from;
                    }
                    Intent intent = new Intent(getActivity(), ProfileActivity.class)
                            .putExtra("DbUser", ur)
                            .putExtra("flag", 1); // 我的留言列表
                    startActivity(intent);
                    break;
                case talkcomment:
                    if (onItemClickOver) {
                        onItemClickOver = false;
                        // The topic is fetched by element id before the detail screen can open; a
                        // failed fetch shows the not-found toast.
                        new InteractionTopicAsync(mmi.elementId, new HttpAsyncCallback<InteractionTopic>() {
                            @Override
                            public void finish(boolean success, final InteractionTopic interactionTopic) {
                                onItemClickOver = true;
                                if (success) {
                                    // Opened on the main thread, and only while this page is
                                    // still attached to the screen the user tapped in.
                                    if (handler != null) handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The detail screen opens only if the fragment still
                                            // has an activity when the posted runnable runs.
                                            if (getActivity() == null) return;
                                            Intent intent = new Intent(getActivity(),
                                                    InteractionDetailActivity.class);
                                            intent.putExtra("DATA", interactionTopic);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    syncEntityFail();
                                }
                            }
                        }).async();
                    }
                    break;
                case voteComment:
                    if (onItemClickOver) {
                        onItemClickOver = false;
                        // Votes follow the same fetch-then-open flow as topics, sharing the same
                        // tap guard.
                        new InteractionVotesAsync(mmi.elementId, new HttpAsyncCallback<InteractionVotes>() {
                            @Override
                            public void finish(boolean success, final InteractionVotes interactionVotes) {
                                onItemClickOver = true;
                                if (success) {
                                    // As for a topic: on the main thread, while still attached.
                                    if (handler != null) handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;
                                            Intent intent = new Intent(getActivity(),
                                                    InteractionDetailActivity.class);
                                            intent.putExtra("DATA", interactionVotes);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    syncEntityFail();
                                }
                            }
                        }).async();
                    }
                    break;
                case concernUsers:
                    // Follow notices open the follower's profile unless the follower is the
                    // signed-in user; intent is the variable declared in the leaveMsgReply case,
                    // since all cases share one switch scope.
                    if (mmi.from.userid != User.getUser().userid) {
                        intent = new Intent(getActivity(), ProfileActivity.class)
                                .putExtra("DbUser", mmi.from);
                        startActivity(intent);
                    }
                    break;
                case teletextComment: {
                    if (onItemClickOver) {
                        onItemClickOver = false;
                        new PicTextAsync(mmi.elementId, new HttpAsyncCallback<PicText>() {
                            @Override
                            public void finish(boolean success, PicText picText) {
                                onItemClickOver = true;
                                // This branch is chosen by whether picText is non-null rather than
                                // by success, and the detail screen is started directly from the
                                // callback.
                                if (picText != null) {
                                    PicText.startDetailActivity(
                                            getActivity(),
                                            picText,
                                            true);
                                } else {
                                    syncEntityFail();
                                }
                            }
                        }).async();
                    }
                }
                break;
                case videoComment:
                    // Videos open straight from the element id, with no lookup and no tap guard.
                    VideoActivity.startWithJustId(getActivity(), mmi.elementId, 1);
                    break;
            }
        }
    }

    /**
     * Shows the not-found toast on the handler's thread; nothing is shown once the handler has
     * been cleared by onDetach.
     */
    private void syncEntityFail() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AtyUtils.showToast(getActivity(), R.string.msg_canot_find);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the handler is the signal every callback checks before posting UI work.
        handler = null;
    }


}
