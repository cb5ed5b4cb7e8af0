/*
 * Lists private conversations, one row per conversation showing its last message, newest first,
 * taken from the Conversation store rather than fetched over the network. The rows are rebuilt
 * from the store on resume, after a pull-to-refresh delay of one second, and whenever Conversation
 * reports a new message; the fragment listens for that only between onResume and onPause. Tapping
 * a row opens the chat with that conversation, and tapping the avatar opens the other party's
 * profile. Load-more is turned off.
 */
package cn.lorvitor.fragment.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ChatActivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.User;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.helper.CjDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.pulllistview.PullListView;

public class PersonalMsgFragment extends Fragment implements AdapterView.OnItemClickListener,
        PullListView.IListViewListener, View.OnClickListener, Conversation.OnGetNewMessageListener {
    private PullListView listView;
    private Handler handler;
    private TextView mEmptyView;
    private User ur;
    private ArrayAdapter<PersonalMsg> adapter;
    private List<PersonalMsg> personalMsgList;
    private List<Conversation> conversationList;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        ur = User.getUser();
        personalMsgList = new ArrayList<PersonalMsg>();
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Views are looked up in onViewCreated, which runs before onResume, so listView and
        // mEmptyView are set by the time setAdater first runs.
        return inflater.inflate(R.layout.pulllistview, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
        setAdater();
        Conversation.bind(this);
    }

    private void updateData() {
        conversationList = Conversation.getConversationList();
        personalMsgList.clear();
        // Conversations with no last message are skipped, so personalMsgList can be shorter than
        // conversationList and their indexes do not line up.
        for (Conversation conversation : conversationList) {
            PersonalMsg msg = conversation.getLastMsg();
            if (msg != null) {
                personalMsgList.add(msg);
            }
        }
        Collections.sort(personalMsgList, new Cmptor());
    }

    private void setAdater() {
        // The layout id 0 is never used, because getView inflates its own row layout for every
        // position without reusing convertView.
        adapter = new ArrayAdapter<PersonalMsg>(getActivity(),0,personalMsgList){
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_message,null);
                TextView name = (TextView) v.findViewById(R.id.textview_name);
                TextView message = (TextView) v.findViewById(R.id.textview_content);
                TextView postdate = (TextView) v.findViewById(R.id.textview_date);
                TextView indicator = (TextView) v.findViewById(R.id.textview_unreadindicator);
                PersonalMsg msg = getItem(position);
                SimpleDraweeView iv = (SimpleDraweeView)v.findViewById(R.id.imageview);
                iv.setOnClickListener(PersonalMsgFragment.this);
                iv.setTag(position);
                // The row shows whichever party is not the signed-in user: the sender for received
                // messages, the recipient for ones this user sent.
                if (msg.getSender().userid != ur.userid) {
                    name.setText(msg.getSender().getUsername());
                    iv.setImageURI(Uri.parse(""+msg.getSender().headPic));
                } else {
                    name.setText(msg.getRecipient().getUsername());
                    iv.setImageURI(Uri.parse(""+msg.getRecipient().headPic));
                }
                message.setText(msg.getMessageText());
                postdate.setText(CjDate.getTime(CjDate.dateFromString(msg.getAddTime(), Config.DateFormat)));
                // The unread badge reflects only the last message, so it reads "1" at most, never
                // a real unread count.
                if (msg.getIs_read() == 0) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setText("1");
                } else {
                    indicator.setVisibility(View.GONE);
                }
                return v;
            }
        };
        listView.setAdapter(adapter);
        if (adapter.getCount() > 0 ) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setText(R.string._no_leavemsg);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        listView = (PullListView) view.findViewById(R.id.pullview);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setOnItemClickListener(this);
        listView.setListViewListener(this);
        listView.setAdapter(null);
        int dividerHeight = listView.getDividerHeight();
        listView.setDividerHeight(dividerHeight/2);

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions run one ahead of adapter indexes, so position 1 is item 0.
        PersonalMsg msg = adapter.getItem(position - 1);
        Conversation conversation = null;
        // The conversation is matched by user id against both parties of the message, because list
        // indexes do not line up with conversationList.
        for (Conversation tmp : conversationList) {
            tmp.getConversationUid();
            if (tmp.getConversationUid() == msg.getRecipient().userid
                    || tmp.getConversationUid() ==  msg.getSender().userid ) {
                conversation = tmp;
                break;
            }
        }
        if (conversation != null) {
            ChatActivity.startWithId(this, conversation.getConversationUid(), 0);
        }
    }

    @Override
    public void onRefresh() {
        if (handler != null) {
            // The reload is local, so the one-second delay just keeps the refresh indicator
            // visible; the listView check skips work if it is not set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.stopRefresh();
                        updateData();
                        setAdater();
                    }
                }
            },1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the bind in onResume, so new-message callbacks arrive only while the
        // fragment is resumed.
        Conversation.unBind(this);
    }

    @Override
    public void onLoadMore() {
        // Load-more is disabled in onViewCreated; if it is triggered anyway, it just stops after
        // one second.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.stopLoadMore(true);
                    }
                }
            },1000);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blocks new posts from refresh, load-more and message callbacks; runnables already queued
        // still run.
        handler = null;
    }

    private final class Cmptor implements Comparator<PersonalMsg> {
        @Override
        public int compare(final PersonalMsg lhs, final PersonalMsg rhs) {
            // Sorts in descending order of the add-time strings, so the time string that sorts
            // last comes first; the "" + prefix turns a null time into the text "null" instead of
            // throwing.
            return -("" + lhs.getAddTime()).compareTo("" + rhs.getAddTime());
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            // The tag is the row position set in getView, which indexes personalMsgList, the same
            // list behind the adapter.
            int position = (Integer) tag;
            PersonalMsg msg = personalMsgList.get(position);
            DbUser dbUser = msg.getSender();
            // Opens the profile of the other party, as in the row label: the recipient when the
            // signed-in user sent the message.
            if (dbUser.userid == ur.userid) {
                dbUser = msg.getRecipient();
            }
            if (dbUser != null) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("DbUser", dbUser);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onGetNewMesage(final PersonalMsg message) {
        if (handler != null) {
            // Posted through the handler made in onCreate, so the list is rebuilt on that
            // handler's thread rather than the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateData();
                    setAdater();
                }
            });
        }
    }
}
