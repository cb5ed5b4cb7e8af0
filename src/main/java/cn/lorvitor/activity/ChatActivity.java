/*
 * Runs a one-to-one message thread. The activity reads a conversation user id, and optionally a
 * display name, from its launch intent. It finishes at once when the id is missing or 0, and
 * otherwise places a ChatFragment in its container. The fragment shows the conversation's cached
 * messages in a pull list, sends typed text through SendPersonalMsgAsync, and pages in older
 * messages on pull-to-refresh. It also appends pushed messages delivered through the Conversation
 * listener, which it binds in onCreate and unbinds in onDestroy. Callbacks hand their list and
 * view changes to the fragment's Handler, and a null handler after destroy drops late results.
 */
package cn.lorvitor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.adapter.ChatViewHolder;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.PersonalMessageAsync;
import cn.lorvitor.helper.http.SendPersonalMsgAsync;

import com.talbetra.AtyUtils;
import com.talbetra.easyloading.FragmentV4Tool;
import com.talbetra.easyloading.LoadingSupportFragment;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

public class ChatActivity extends SuperTitle2CenterToolbarActivity {

    private FragmentManager fmManager;
    private ChatFragment fragment;
    /**
     * Id of the other user, read from the intent in onCreate. A value of 0 closes the screen, and
     * the fragment reads this value back through getConversationUid.
     */
    private int conversationUid;
    private String conversationName;


    /**
     * Read by ChatFragment.onCreate, which runs only after this activity's onCreate has set the
     * field and committed the fragment.
     */
    public int getConversationUid() {
        return conversationUid;
    }


    /**
     * Starts the chat from a fragment, so the result returns to that fragment. No name is sent, so
     * the title comes from the fragment's first message. A null fragment starts nothing.
     */
    public static void startWithId(Fragment fragment, int ID, int REQUEST_CODE) {
        if (fragment != null) {
            Intent i = new Intent(fragment.getActivity(), ChatActivity.class);
            i.putExtra("conversationUid", ID);
            fragment.startActivityForResult(i, REQUEST_CODE);
        }
    }


    /**
     * Activity variant that also passes a name, which becomes the title at once. A null or empty
     * name leaves the title to the fragment.
     */
    public static void startWithId(Activity activity, int ID, String name, int REQUEST_CODE) {
        if (activity != null) {
            Intent i = new Intent(activity, ChatActivity.class);
            i.putExtra("conversationUid", ID);
            i.putExtra("conversationName", name);
            activity.startActivityForResult(i, REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_content_fragment2);

        // A missing extra yields 0, the same as an explicit 0, and both finish the activity before
        // any fragment is made.
        conversationUid = getIntent().getIntExtra("conversationUid", 0);
        conversationName = getIntent().getStringExtra("conversationName");
        if (conversationUid == 0) {
            finish();
        } else {
            if (!TextUtils.isEmpty(conversationName)) {
                setTitle(conversationName);
            }
            fmManager = getSupportFragmentManager();
            fragment = new ChatFragment();
            // A new ChatFragment is made on every onCreate, including after recreation, and
            // replace swaps out whatever the container already held.
            fmManager.beginTransaction().replace(R.id.fragment, fragment).commit();
        }


    }


    /**
     * Static nested class, so it holds no implicit activity reference. It casts getActivity() to
     * ChatActivity for the id, so it only works inside ChatActivity.
     */
    @SuppressLint("ValidFragment")
    public static class ChatFragment extends LoadingSupportFragment
            implements View.OnKeyListener,
            View.OnClickListener,
            PullListView.IListViewListener,
            Conversation.OnGetNewMessageListener,
            PullListView.KeyboardStateListener {

        final String tag = "ChatFragment";
        private int conversationUid;
        private PullListView listview;
        private EditText mInput;//发送框
        private View mSend;//发送
        private ArrayAdapter<PersonalMsg> adapter;
        private User ur;
        /**
         * Created in onCreate and set to null in onDestroy. Every callback checks it, so results
         * that arrive after destroy are dropped.
         */
        private Handler handler;

        /**
         * Backing list of the adapter. It starts as the conversation's message list, or a new
         * empty list when that list is null or empty. Later additions run in runnables posted to
         * handler.
         */
        private List<PersonalMsg> list;
        private int senderId;//对方用户id
        /**
         * Avatar click handler given to every ChatViewHolder. It opens the profile of the other
         * party of the first message.
         */
        private View.OnClickListener listener;
        private Conversation conversation;

        @Override


        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ChatActivity aty = (ChatActivity) getActivity();
            ur = User.getUser();
            conversationUid = aty.getConversationUid();
            // The conversation is looked up by the same user id that onGetNewMesage later matches
            // against sender and recipient.
            conversation = Conversation.getConversation(conversationUid);
            list = conversation.getPersonalMsgList();
            // The peer is the side of the first message that is not the current user. Its id is
            // used to page older messages and its name becomes the title. With no messages, the
            // peer is the conversation's user and the list starts empty.
            if (list != null && list.size() > 0) {
                final int id = list.get(0).getSender().userid;
                if (ur.userid != id) {
                    senderId = id;
                    aty.setTitle(list.get(0).getSender().getUsername());
                } else {
                    senderId = list.get(0).getRecipient().userid;
                    aty.setTitle(list.get(0).getRecipient().getUsername());
                }
            } else {
                list = new ArrayList<>();
                senderId = conversationUid;
            }

            handler = new Handler();
            // Registers this fragment to receive onGetNewMesage calls. unBind in onDestroy removes
            // it, and the two calls must stay paired.
            Conversation.bind(this);

        }

        @Override
        protected int contentViewLayoutId() {
            return R.layout.fm_message;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            view.setBackgroundColor(getResources().getColor(R.color.color_chat));

            listview = (PullListView) view.findViewById(R.id.pullview);
            listview.setPullRefreshEnable(true);
            listview.setPullLoadEnable(true);
            listview.setListViewListener(this);
            // No adapter is set yet. setAdapter in onResume installs one, so rows appear only once
            // the fragment is resumed.
            listview.setAdapter(null);
            // Passes this fragment as the keyboard listener, so onKeyboardStateChanged scrolls to
            // the end when the input state changes.
            listview.setBelowIsEditText(true, this);

            mInput = (EditText) view.findViewById(R.id.edittext);
            mInput.setHint("");
            mSend = view.findViewById(R.id.send);
            mSend.setOnClickListener(this);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks come only from rendered rows, so the list holds at least one message
                    // whenever this runs.
                    PersonalMsg msg = list.get(0);
                    DbUser dbUser = null;
                    if (msg.getSender().userid == ur.userid) {
                        dbUser = msg.getRecipient();
                    } else {
                        dbUser = msg.getSender();
                    }

                    startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("DbUser", dbUser));
                }
            };
        }

        @Override
        public void onResume() {
            super.onResume();
            // A fresh adapter is built on every resume, so returning from the profile screen
            // redraws the whole list and scrolls to the newest message.
            setAdapter();
        }

        @Override
        public void onPause() {
            super.onPause();
            // On pause, each message still marked unread (is_read 0) is set to 1 and written
            // through the conversation. The loop is handed to DBApplication.submit rather than run
            // inline.
            DBApplication.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    for (PersonalMsg msg : list) {
                        if (msg.getIs_read() == 0) {
                            msg.setIs_read(1);
                            conversation.updatePersonalMsg(msg);
                        }
                    }

                }
            });
        }

        private void setAdapter() {

            // Layout resource 0 is never inflated by the base class, because getView builds its
            // rows itself.
            adapter = new ArrayAdapter<PersonalMsg>(getActivity(), 0, list) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    PersonalMsg msg = getItem(position);
                    View v = convertView;
                    ChatViewHolder holder;
                    // A recycled view without a ChatViewHolder tag is not reused; a new row is
                    // inflated instead.
                    if (v == null || v.getTag() == null) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_chart, null);
                        holder = new ChatViewHolder(v, listener);
                        v.setTag(holder);
                    } else {
                        holder = (ChatViewHolder) v.getTag();
                    }
                    // A message that fails to bind is logged, and its row is still returned, so
                    // one bad message does not stop the list from drawing.
                    try {

                        holder.setPersonalMsg(msg);
                    } catch (Exception e) {
                        Utils.log(tag, ""+e.getMessage());
                    }
                    return v;
                }
            };
            listview.setAdapter(adapter);
            listview.stopRefresh();
            listview.stopLoadMore(true);
            // Scrolls to the last item, which is the newest message, since older pages are
            // inserted at index 0.
            listview.setSelection(adapter.getCount() - 1);
            showEmptyView();
        }

        private void showEmptyView() {
            // Shows the empty panel when there are no messages and removes the overlay otherwise.
            // It is called after setAdapter, a send and a refresh.
            if (adapter.getCount() == 0) {
                TextView mEmptyText = (TextView) FragmentV4Tool.showEmpty(this, R.layout.panel_emptyview);
            } else {
                FragmentV4Tool.dismiss(this);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning false passes every key event on to default handling.
            return false;
        }

        @Override
        public void onClick(View v) {
            // Only a zero-length string is refused, so text made only of spaces is still sent.
            if (TextUtils.isEmpty(mInput.getText().toString())) {
                AtyUtils.showToast(getActivity(), "请输入消息内容!");
            } else {
                final String text = mInput.getText().toString();
                Utils.hideInputPanel(getActivity());
                // The button stays disabled until the posted runnable re-enables it, so a second
                // tap cannot start another send meanwhile.
                mSend.setEnabled(false);
                new SendPersonalMsgAsync(conversationUid, text, new HttpAsyncCallback<PersonalMsg>() {
                    @Override
                    public void finish(final boolean success, final PersonalMsg personalMsg) {

                        if (success && conversation != null) {
                            // The sent message is stored in the conversation inside the callback,
                            // and the posted runnable then adds it to the displayed list.
                            conversation.savePersonalMsg(personalMsg, false);
                        }

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSend.setEnabled(true);
                                    if (success) {
                                        list.add(personalMsg);
                                        adapter.notifyDataSetChanged();
                                        listview.setSelection(adapter.getCount() - 1);
                                        // The input is cleared only on success, so the text of a
                                        // failed send stays in place for a retry.
                                        mInput.setText("");
                                        showEmptyView();
                                    } else {
                                        AtyUtils.showToast(getActivity(), R.string._sendmsg_fail);
                                    }
                                }
                            });
                        }

                    }
                }).async();
            }
        }


        @Override
        public void onRefresh() {
            // Pages hold 10 messages. A size that is not a multiple of 10 means the last page was
            // short, so pulling is turned off. For example, 23 messages stop here, while 20
            // messages request page 20 / 10 + 1 = 3 and 0 messages request page 1.
            if (list.size() % 10 != 0) {
                listview.setPullRefreshEnable(false);
                listview.stopRefresh();
            } else {
                final int pageNum = list.size() / 10 + 1;
                // Pages are requested by senderId, the peer found in onCreate, which equals
                // conversationUid when the list started empty.
                new PersonalMessageAsync(senderId, pageNum, 10, new HttpAsyncCallback<List<PersonalMsg>>() {
                    @Override
                    public void finish(final boolean success, final List<PersonalMsg> personalMsgs) {
                        if (handler != null) {
                            // The new messages are saved here and join the adapter's list on the
                            // main thread, in the posted runnable.
                            final List<PersonalMsg> older = new ArrayList<>();
                            // Messages already stored are skipped. Each kept message goes to the
                            // front of older, so older ends up in the reverse of the response
                            // order.
                            if (success && personalMsgs.size() > 0) {
                                Conversation conver = Conversation.getConversation(senderId);
                                for (PersonalMsg msg : personalMsgs) {
                                    if (!PersonalMsg.exist(msg.getId())) {
                                        conver.savePersonalMsg(msg, false);
                                        older.add(0, msg);
                                    }
                                }

                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Older messages go before the current ones. This also runs on
                                    // failure, when older is empty.
                                    list.addAll(0, older);
                                    listview.stopRefresh();

                                    if (success) {
                                        if (personalMsgs.size() > 0) {
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                showEmptyView();
                                            }
                                            // The test uses the count returned, not the count
                                            // kept. A page of 7, for example, is taken as the last
                                            // one, even if every message in it was already stored.
                                            if (personalMsgs.size() % 10 != 0) {
                                                listview.setPullRefreshEnable(false);
                                            }
                                        } else {
                                            listview.setPullRefreshEnable(false);
                                            AtyUtils.showToast(getActivity(), R.string._no_more_message);
                                        }
                                    } else {
                                        AtyUtils.showToast(getActivity(), R.string.netrowk_error);
                                    }
                                }
                            });
                        }

                    }
                }).async();
            }
        }

        /**
         * Pulling at the bottom does nothing; newer messages arrive only through sends and
         * onGetNewMesage.
         */
        @Override
        public void onLoadMore() {

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // With handler null, the pending network and push callbacks skip their posts.
            handler = null;
            Conversation.unBind(this);
        }

        @Override
        public void onGetNewMesage(final PersonalMsg message) {
            // Only messages sent to or from the conversation user are shown; all other messages
            // are ignored here.
            if (handler != null && (message.getSender().userid == conversationUid || message.getRecipient().userid == conversationUid)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        list.add(message);
                        adapter.notifyDataSetChanged();
                        listview.setSelection(adapter.getCount() - 1);
                        // The empty panel is dismissed directly, since the list now holds at least
                        // one message.
                        FragmentV4Tool.dismiss(ChatFragment.this);
                    }
                });
            }
        }

        @Override
        public void onKeyboardStateChanged() {
            if (handler != null && list != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the keyboard state changes and selects list.size() + 1,
                        // beyond the last message index, so the list rests at its end.
                        listview.setSelection(list.size() + 1);
                    }
                });
            }
        }
    }
}
