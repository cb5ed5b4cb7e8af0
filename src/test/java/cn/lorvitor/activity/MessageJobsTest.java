/*
 * Robolectric tests for the message centre, private chat, notifications, message boards and push
 * handling, all run against the stubserver Backend. Each test seeds server data through api calls
 * and simulated pushes first, and only then starts activities and reads their lists. This order
 * matters because screens load what the server holds when they open. The private helpers reach the
 * two pages of MessageFragment through its ViewPager adapter and read row text from their
 * PullListViews. The Backend, the logged-in user and the local Conversation store are shared by
 * the screens and the assertions. One test stops the Backend, and its finally block restarts it.
 */
package cn.lorvitor.activity;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.pulllistview.PullListView;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;

import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.app.GtReceiver.PushMessageType;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.LeaveMsg;
import cn.lorvitor.entity.MyMessageItem;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.fragment.message.MessageFragment;
import cn.lorvitor.manager.MyFansManager;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 10: message centre, private chat, notifications, message boards and push. */
public class MessageJobsTest extends PeopleTestBase {

    /**
     * Query-string prefix for a private message from user 10002 to the logged-in user 10001;
     * callers append the message text.
     */
    static final String BOB = "sender_id=10002&recipient_id=10001&messageText=";

    /**
     * Clicks the third bottom tab, waits 1.5 s for the fragment transaction, and finds the
     * fragment by its "MESSAGE" tag; it is null if the tab never attached.
     */
    private static MessageFragment messageTab(MainActivity main) {
        main.findViewById(R.id.radioButton3).performClick();
        Screens.settle(1500);
        return (MessageFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGE");
    }

    /**
     * Asks the pager's adapter for page i: 0 is the private-message list and 1 the notifications
     * list, as the tests below use them.
     */
    private static Fragment page(MessageFragment f, int i) {
        return ((cn.lorvitor.adapter.ViewPagerFragmentAdapter) ((ViewPager) f.getView().findViewById(R.id.pager))
                .getAdapter()).getItem(i);
    }

    private static PullListView list(Fragment f) {
        return (PullListView) f.getView().findViewById(R.id.pullview);
    }

    /**
     * Adapter positions run one ahead of row indexes, so row i is built from position i + 1; the
     * image tap further down uses position 1 for row 0 in the same way. A hidden view yields null,
     * which lets callers assert that an unread badge is gone.
     */
    private static String rowText(ListView lv, int i, int id) {
        View v = lv.getAdapter().getView(i + 1, null, lv).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static int currentPage(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void messageTabPagesByButtonsAndPushType() throws Exception {
        // Page 0 is checked first, then the second button moves to page 1, and the first button
        // moves back without a settle, which shows the page switch happens at once.
        login("alice2016", "alice123");
        MainActivity main = start(MainActivity.class, new Intent());
        MessageFragment f = messageTab(main);
        assertEquals(0, currentPage(main));
        assertEquals("暂无私信", ((TextView) page(f, 0).getView().findViewById(R.id.empty_view)).getText().toString());
        f.getView().findViewById(R.id.radioButton2).performClick();
        Screens.settle(1500);
        assertEquals(1, currentPage(main));
        assertEquals("暂无消息", ((TextView) page(f, 1).getView().findViewById(R.id.empty_view)).getText().toString());
        f.getView().findViewById(R.id.radioButton1).performClick();
        assertEquals(0, currentPage(main));

        // A "type" extra in the launch intent picks the tab and page: "lmessage" opens MESSAGE
        // page 1, "privateMessage" opens page 0, and "videoComment" opens the MINE tab.
        main = start(MainActivity.class, new Intent().putExtra("type", "lmessage"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MESSAGE").isVisible());
        assertEquals(1, currentPage(main));
        main = start(MainActivity.class, new Intent().putExtra("type", "privateMessage"));
        assertEquals(0, currentPage(main));
        main = start(MainActivity.class, new Intent().putExtra("type", "videoComment"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MINE").isVisible());
    }

    @Test
    public void conversationsNewestFirstUnreadUntilOpened() throws Exception {
        login("alice2016", "alice123");
        api("sendMessage", BOB + "周末去打球吗");
        push("privateMessage", 10002, "Bob");
        // Sleeping past a second gives the two messages different times, so the later sender,
        // 1735, must be row 0 in a list ordered newest first.
        Thread.sleep(1100);
        api("sendMessage", "sender_id=1735&recipient_id=10001&messageText=新视频上线了");
        push("privateMessage", 1735, "视频库");

        ActivityController<MainActivity> mc = run(MainActivity.class, new Intent());
        ListView lv = list(page(messageTab(mc.get()), 0));
        // Two senders give two conversation rows, each with an unread count of "1".
        assertEquals(2, rows(lv));
        assertEquals("视频库", rowText(lv, 0, R.id.textview_name));
        assertEquals("新视频上线了", rowText(lv, 0, R.id.textview_content));
        assertEquals("1", rowText(lv, 0, R.id.textview_unreadindicator));
        assertEquals("Bob", rowText(lv, 1, R.id.textview_name));
        assertEquals("1", rowText(lv, 1, R.id.textview_unreadindicator));

        // Row 1 is user 10002. Opening its chat and then resuming the main screen must clear only
        // that row's badge, while 1735 keeps its "1".
        tapRow(lv, 1);
        Intent chat = nextIntent();
        assertEquals(10002, chat.getIntExtra("conversationUid", 0));
        ActivityController<ChatActivity> cc = run(ChatActivity.class, chat);
        assertEquals("Bob", ((TextView) cc.get().findViewById(R.id.toolBar_title)).getText().toString());
        // The chat is destroyed before the main activity resumes, so the read state it wrote is in
        // place when the list redraws.
        cc.pause().stop().destroy();
        Screens.settle(500);
        mc.pause().resume();
        Screens.settle(500);
        assertNull(rowText(lv, 1, R.id.textview_unreadindicator));
        assertEquals("1", rowText(lv, 0, R.id.textview_unreadindicator));

        // Position 1 is row 0 (user 1735); tapping its avatar opens a profile carrying that user
        // as a DbUser extra.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.imageview).performClick();
        assertEquals(1735, ((DbUser) nextIntent().getSerializableExtra("DbUser")).userid);
    }

    @Test
    public void chatFromProfileSendsPagesHistoryAndKeepsOtherPushesOut() throws Exception {
        login("alice2016", "alice123");
        // Twelve messages from 10002 give one full page of 10 and a remainder of 2 for the paging
        // checks below.
        for (int i = 1; i <= 12; i++) {
            api("sendMessage", BOB + "消息" + i);
        }
        ProfileActivity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", bob()));
        p.findViewById(R.id.send_personalmsg).performClick();
        ChatActivity chat = start(ChatActivity.class, nextIntent());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.toolBar_title)).getText().toString());
        Fragment f = chat.getSupportFragmentManager().findFragmentById(R.id.fragment);
        PullListView lv = list(f);
        // The chat opens empty and shows its empty text until the first pull loads the history.
        assertEquals(0, rows(lv));
        assertTrue(Screens.texts(f.getView()).contains("暂无内容"));

        // The first pull brings the newest 10, 消息3 to 消息12, oldest at the top. The second pull
        // adds the older 2, giving 12 rows, with 消息1 at row 0.
        pull(lv, false);
        assertEquals(10, rows(lv));
        assertFalse(Screens.texts(f.getView()).contains("暂无内容"));
        assertEquals("消息3", msg(lv, 0));
        assertEquals("消息12", msg(lv, 9));
        pull(lv, false);
        assertEquals(12, rows(lv));
        assertEquals("消息1", msg(lv, 0));
        assertEquals("消息12", msg(lv, 11));

        ((EditText) f.getView().findViewById(R.id.edittext)).setText("好的，周六见");
        // Sending appends row 12 locally, and the query with pageSize=1 confirms the server stored
        // it as the newest message from 10001 to 10002.
        f.getView().findViewById(R.id.send).performClick();
        Screens.settle(1500);
        assertEquals(13, rows(lv));
        assertEquals("好的，周六见", msg(lv, 12));
        assertTrue(api("findPrivateMessage", "sender_id=10001&recipient_id=10002&pageNum=1&pageSize=1")
                .contains("好的，周六见"));

        // A push from another sender (1735) must leave the open chat at 13 rows and only update
        // that sender's Conversation. A push from 10002 appends row 13.
        api("sendMessage", "sender_id=1735&recipient_id=10001&messageText=别的会话");
        push("privateMessage", 1735, "视频库");
        assertEquals(13, rows(lv));
        assertEquals("别的会话", Conversation.getConversation(1735).getLastMsg().getMessageText());
        api("sendMessage", BOB + "收到");
        push("privateMessage", 10002, "Bob");
        assertEquals(14, rows(lv));
        assertEquals("收到", msg(lv, 13));
    }

    @Test
    public void historyJoinsTheChatOnTheMainThreadAndStaysAfterARecreate() throws Exception {
        login("alice2016", "alice123");
        for (int i = 1; i <= 3; i++) {
            api("sendMessage", BOB + "消息" + i);
        }
        // The chat is opened by uid alone, with no profile in between. The listener is called
        // directly so the refresh runs without a pull gesture.
        ActivityController<ChatActivity> cc = run(ChatActivity.class, new Intent().putExtra("conversationUid", 10002));
        PullListView lv = list(cc.get().getSupportFragmentManager().findFragmentById(R.id.fragment));
        ((PullListView.IListViewListener) field(PullListView.class, "mListener", lv)).onRefresh();
        // Polls up to 50 times at 100 ms (5 s) until all three replies are in the local
        // Conversation store.
        List<PersonalMsg> stored = null;
        for (int t = 0; t < 50 && (stored == null || stored.size() < 3); t++) {
            Thread.sleep(100);                                        // until the reply is stored
            stored = Conversation.getConversation(10002).getPersonalMsgList();
        }
        Thread.sleep(300);
        // The ListView's cached count must already match its adapter. Android's ListView rejects a
        // layout pass in which the adapter count changed without a data-set notification, which
        // would happen if the rows were added off the main thread.
        assertEquals(lv.getCount(), lv.getAdapter().getCount());      // a frame drawn now goes by both
        Screens.settle(500);
        assertEquals(3, rows(lv));
        // After recreation the activity must hold a single chat fragment, not a restored one plus
        // a new one, and the history must still show 消息3 at row 2.
        cc.recreate();                                                // rotated
        Screens.settle(1000);
        assertEquals(1, cc.get().getSupportFragmentManager().getFragments().size());
        assertEquals("消息3", msg(list(cc.get().getSupportFragmentManager().findFragmentById(R.id.fragment)), 2));
    }

    /**
     * Reads the message text of row i, which must be a PersonalMsg.
     */
    private static String msg(ListView lv, int i) {
        return ((PersonalMsg) row(lv, i)).getMessageText();
    }

    private static DbUser bob() {
        DbUser u = new DbUser();
        u.userid = 10002;
        return u;
    }

    @Test
    public void notificationsPageOpenEachKind() throws Exception {
        // Without a login, the notifications page shows its login prompt instead of a list.
        MainActivity main = start(MainActivity.class, new Intent());
        MessageFragment f = messageTab(main);
        f.getView().findViewById(R.id.radioButton2).performClick();
        Screens.settle(1000);
        assertEquals("登录后才能查看消息", ((TextView) page(f, 1).getView().findViewById(R.id.empty_view)).getText().toString());

        // Twenty board messages plus six other kinds (one board reply, a follow, and talk, vote,
        // picture-text and video comments) give 26 items for 10001. That is a first page of 20
        // plus 6 more.
        for (int i = 0; i < 20; i++) {
            api("addLMessage", "user_id=10002&toUser_id=10001&content=留言" + i);
        }
        api("addLMessage", "user_id=10001&toUser_id=10002&content=来看看");
        // getLMessages lists newest first, so index 0 is the message 10001 just left for 10002,
        // which the reply attaches to.
        int lm = new JSONObject(api("getLMessages", "user_id=10002")).getJSONArray("lMessageVOs").getJSONObject(0).getInt("id");
        api("addLMessageComment", "user_id=10002&toUser_id=10001&lm_id=" + lm + "&content=谢谢");
        api("addConcernUser", "user_id=16420&touser_id=10001");
        api("addTalkComment", "user_id=10002&talk_id=1&fromuser_id=10001&content=同意");
        api("addVoteComment", "user_id=10002&vote_id=1&toUser_id=10001&content=投了");
        api("addTeleComment", "user_id=10002&teletext_id=46&content=看起来好吃");
        api("addComment", "userid=10002&video_id=101&toUsers_id=10001&content=好球");

        login("alice2016", "alice123");
        main = start(MainActivity.class, new Intent().putExtra("type", "lmessage"));
        ListView lv = list(page((MessageFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGE"), 1));
        // The first page holds 20 items, newest first, so the video comment added last is row 0.
        // Loading more gives 26, with the first board message at row 25.
        assertEquals(20, rows(lv));
        assertEquals("Bob", rowText(lv, 0, R.id.textview_name));
        assertEquals("好球", rowText(lv, 0, R.id.textview_content));
        pull((PullListView) lv, true);
        assertEquals(26, rows(lv));
        assertEquals("留言0", ((MyMessageItem) row(lv, 25)).content);

        String[] kinds = {"lmessage", "lmessageComment", "concernUsers", "talkcomment", "voteComment", "teletextComment", "videoComment"};
        Class<?>[] opens = {LeaveMsgListAcitivity.class, ProfileActivity.class, ProfileActivity.class,
                InteractionDetailActivity.class, InteractionDetailActivity.class, PicTextDetailActivity.class, VideoActivity.class};
        // For each kind the first row of that type is tapped, and the next intent must target the
        // matching activity. Kind 1 opens 10002's profile with flag 1, kind 2 opens the follower
        // 16420 and its row shows the follower's name, and kind 6 passes videoId 101.
        for (int k = 0; k < kinds.length; k++) {
            int i = 0;
            while (!((MyMessageItem) row(lv, i)).type.equals(kinds[k])) i++;
            tapRow(lv, i);
            Intent open = nextIntent();
            assertEquals(kinds[k], opens[k].getName(), open.getComponent().getClassName());
            if (k == 1) {
                assertEquals(10002, ((DbUser) open.getSerializableExtra("DbUser")).userid);
                assertEquals(1, open.getIntExtra("flag", 0));
            } else if (k == 2) {
                assertEquals(16420, ((DbUser) open.getSerializableExtra("DbUser")).userid);
                assertEquals("图文精选 关注了你", rowText(lv, i, R.id.textview_content));
            } else if (k == 6) {
                assertEquals(101, open.getIntExtra("videoId", 0));
            }
        }
    }

    @Test
    public void boardsReadPagePostAndReply() throws Exception {
        // Twenty-five messages to 10002, plus one reply to the newest, are flattened into 26 board
        // rows: a first page of 21 and then 5 more.
        for (int i = 1; i <= 25; i++) {
            api("addLMessage", "user_id=10001&toUser_id=10002&content=第" + i + "条");
        }
        int lm = new JSONObject(api("getLMessages", "user_id=10002")).getJSONArray("lMessageVOs").getJSONObject(0).getInt("id");
        api("addLMessageComment", "user_id=10002&toUser_id=10001&lm_id=" + lm + "&content=收到啦");

        ProfileActivity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", bob()));
        p.findViewById(R.id.user_leavemsg).performClick();
        LeaveMsgListAcitivity board = start(LeaveMsgListAcitivity.class, nextIntent());
        Fragment f = board.getSupportFragmentManager().findFragmentByTag("leaveMsg");
        PullListView lv = list(f);
        // Row 0 is the newest message (第25条) and row 1 its reply, formatted as "replier 回复 author
        // : text".
        assertEquals(21, rows(lv));
        assertEquals("第25条", ((LeaveMsg.LeaveMsgComment) row(lv, 0)).content);
        assertEquals("Bob 回复 Alice : 收到啦", rowText(lv, 1, R.id.chart_content));
        pull(lv, true);
        assertEquals(26, rows(lv));
        assertEquals("第1条", ((LeaveMsg.LeaveMsgComment) row(lv, 25)).content);

        // Sending while logged out opens WXEntryActivity instead of posting.
        f.getView().findViewById(R.id.send).performClick();
        assertEquals(WXEntryActivity(), nextIntent().getComponent().getClassName());

        login("bob2016", "bob12345");
        board = start(LeaveMsgListAcitivity.class, new Intent());
        assertEquals("我的留言板", ((TextView) board.findViewById(R.id.toolBar_title)).getText().toString());
        f = board.getSupportFragmentManager().findFragmentByTag("leaveMsg");
        lv = list(f);
        EditText in = (EditText) f.getView().findViewById(R.id.edittext);
        // On the owner's own board, sending an empty input adds nothing and the count stays 21.
        f.getView().findViewById(R.id.send).performClick();
        Screens.settle(500);
        assertEquals(21, rows(lv));

        // Tapping row 0 turns the input into a reply to that row's author, shown in the hint. The
        // new reply lands at row 2, after the reply already at row 1.
        tapRow(lv, 0);
        assertEquals("回复 Alice:", in.getHint().toString());
        in.setText("谢谢你的留言");
        f.getView().findViewById(R.id.send).performClick();
        Screens.settle(1500);
        assertEquals(22, rows(lv));
        assertEquals("Bob 回复 Alice : 谢谢你的留言", rowText(lv, 2, R.id.chart_content));

        // Text sent with no row tapped becomes a new top-level message at row 0, shown as "name :
        // text".
        in.setText("大家好");
        f.getView().findViewById(R.id.send).performClick();
        Screens.settle(1500);
        assertEquals("Bob : 大家好", rowText(lv, 0, R.id.chart_content));

        login("alice2016", "alice123");
        board = start(LeaveMsgListAcitivity.class, new Intent().putExtra("userid", 10002).putExtra("username", "Bob"));
        f = board.getSupportFragmentManager().findFragmentByTag("leaveMsg");
        lv = list(f);
        // Finds the row holding the owner's reply, so the next reply goes to that reply's author.
        int i = 0;
        while (!"谢谢你的留言".equals(((LeaveMsg.LeaveMsgComment) row(lv, i)).content)) i++;
        tapRow(lv, i);
        ((EditText) f.getView().findViewById(R.id.edittext)).setText("不客气");
        f.getView().findViewById(R.id.send).performClick();
        Screens.settle(1500);
        // The owner's top-level post is now index 0 on the server, which moves 第25条 to index 1.
        // The new reply is its third comment and is shown just below the tapped row.
        JSONObject first = new JSONObject(api("getLMessages", "user_id=10002")).getJSONArray("lMessageVOs").getJSONObject(1);
        assertEquals("第25条", first.getString("content"));
        assertEquals("不客气", first.getJSONArray("lMessageCommentVOs").getJSONObject(2).getString("content"));
        assertEquals("Alice 回复 Bob : 不客气", rowText(lv, i + 1, R.id.chart_content));
    }

    /** A pull down let go past the threshold, as the gesture ends: the header refreshes until stopRefresh. */
    private static void pullDown(PullListView lv) throws Exception {
        ((View) field(PullListView.class, "mHeader", lv)).getLayoutParams().height = 1000;
        // The header height of 1000 exceeds the refresh threshold, so calling the private release
        // behaves like a finger lifted after a long pull.
        Method m = PullListView.class.getDeclaredMethod("release");
        m.setAccessible(true);
        m.invoke(lv);
        Screens.settle(1500);
    }

    /**
     * Reads one of PullListView's private boolean flags by name; the tests use mRefreshing and
     * mLoading.
     */
    private static boolean busy(PullListView lv, String state) throws Exception {
        return (Boolean) field(PullListView.class, state, lv);
    }

    @Test
    public void boardPullsEndWhateverTheyBring() throws Exception {
        // User 16420 has an empty board, and a refresh of an empty result must still clear
        // mRefreshing.
        login("guestfeed", "guestfeed16420");
        PullListView lv = list(start(LeaveMsgListAcitivity.class, new Intent()).getSupportFragmentManager().findFragmentByTag("leaveMsg"));
        pullDown(lv); // an empty board
        assertFalse(busy(lv, "mRefreshing"));
        for (int i = 1; i <= 20; i++) api("addLMessage", "user_id=10001&toUser_id=16420&content=第" + i + "条");
        pullDown(lv);
        assertEquals(20, rows(lv));
        // page 2 has come but is not shown yet when the user pulls down
        Method more = PullListView.class.getDeclaredMethod("startLoadMore");
        more.setAccessible(true);
        more.invoke(lv);
        Thread.sleep(2000);
        pullDown(lv);
        assertEquals(20, rows(lv));
        // With the Backend stopped, both a load-more and a refresh must fail and reset their busy
        // flags. The finally block restarts the Backend for the tests that follow.
        Backend.stop(); // the network is gone
        try {
            pull(lv, true);
            assertFalse(busy(lv, "mLoading"));
            pullDown(lv);
            assertFalse(busy(lv, "mRefreshing"));
        } finally {
            Backend.start();
        }
    }

    @Test
    public void myMessagesFollowTheUserTheServerAndTheScreen() throws Exception {
        api("addComment", "userid=10002&video_id=101&toUsers_id=10001&content=好球");
        api("addLMessage", "user_id=10001&toUser_id=10002&content=来看看");
        login("alice2016", "alice123");
        ActivityController<MainActivity> mc = run(MainActivity.class, new Intent());
        MessageFragment f = messageTab(mc.get());
        f.getView().findViewById(R.id.radioButton2).performClick();
        Screens.settle(1500);
        PullListView lv = list(page(f, 1));
        assertEquals("Bob", rowText(lv, 0, R.id.textview_name));
        // Each pass logs another account in while the activity is stopped. On resume, row 0 must
        // show the other party of that account's notification: 10001 has the comment from 10002,
        // and 10002 has the board message from 10001.
        for (String[] u : new String[][]{{"bob2016", "bob12345", "Alice"}, {"alice2016", "alice123", "Bob"}}) {
            mc.pause().stop();
            login(u[0], u[1]);
            mc.restart().resume();
            Screens.settle(1500);
            assertEquals(u[2], rowText(lv, 0, R.id.textview_name));
        }
        // After the server is reset, a refresh must empty the list and show the empty view rather
        // than keep old rows.
        Backend.reset(); // her messages are gone from the server
        pull(lv, false);
        assertEquals(0, rows(lv));
        assertEquals(View.VISIBLE, page(f, 1).getView().findViewById(R.id.empty_view).getVisibility());

        // a topic comment tapped, and the screen left before the topic arrives
        api("addTalkComment", "user_id=10002&talk_id=1&fromuser_id=10001&content=同意");
        pull(lv, false);
        // The default uncaught-exception handler is swapped so that a crash on any thread is
        // recorded. It is restored in finally.
        final Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // The tap and the destroy run while this thread holds the monitor of Backend's private
            // static api field. Any backend work that locks the same object therefore waits until
            // the activity is destroyed, and the 2 s sleep lets it finish afterwards.
            synchronized (field(Backend.class, "api", null)) {
                tapRow(lv, 0);
                mc.pause().stop().destroy();
            }
            Thread.sleep(2000);
            Screens.settle(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(h);
        }
        // Finishing the request after the screen is gone must neither crash nor open the detail
        // activity.
        assertNull(crash[0]);
        assertNull(nextIntent());
    }

    private static String WXEntryActivity() {
        return cn.lorvitor.wxapi.WXEntryActivity.class.getName();
    }

    @Test
    public void pushesNotifyAndOpenTheirScreens() throws Exception {
        login("alice2016", "alice123");
        // The fan list is saved and then cleared in memory, and the stored preference is
        // overwritten to hold only 10002. A new-follower push must add 16420 to that stored list
        // and keep 10002.
        DbUser bob = bob();
        MyFansManager.getInstance().add(bob);
        MyFansManager.getInstance().save(org.robolectric.RuntimeEnvironment.getApplication());
        MyFansManager.getInstance().clear(org.robolectric.RuntimeEnvironment.getApplication());
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs_fans", 0).edit()
                .putString("fans", "[{\"userid\":10002,\"nickName\":\"Bob\"}]").commit();

        push("concernUsers", 16420, "图文精选");
        Notification n = notification();
        assertEquals("你有一个新的粉丝!", text(n));
        // Tapping the follow notification opens FansListActivity with flag 1.
        assertEquals(FansListActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(1, tap(n).getIntExtra("flag", 0));
        String stored = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs_fans", 0).getString("fans", "");
        assertTrue(stored, stored.contains("10002") && stored.contains("16420"));

        // Each case gives a push type, the notification text, and the tab its tap must open. Board
        // pushes must also land on page 1 of the MESSAGE tab.
        String[][] cases = {{"talkcomment", "你有一条新的消息回复!", "MINE"}, {"videoComment", "你有一条新的消息回复!", "MINE"},
                {"lmessage", "你有一条新的留言!", "MESSAGE"}, {"lmessageComment", "你有一条新的留言回复!", "MESSAGE"}};
        for (String[] c : cases) {
            push(c[0], 10002, "Bob");
            n = notification();
            assertEquals(c[1], text(n));
            ActivityController<MainActivity> mc = run(MainActivity.class, tap(n));
            assertTrue(c[0], mc.get().getSupportFragmentManager().findFragmentByTag(c[2]).isVisible());
            if (c[2].equals("MESSAGE")) assertEquals(1, currentPage(mc.get()));
            mc.pause().stop();
        }

        // A private-message push shows its own text, stores the message in the sender's
        // Conversation, and opens page 0 with the sender at row 0.
        api("sendMessage", BOB + "在吗");
        push("privateMessage", 10002, "Bob");
        n = notification();
        assertEquals("您有一条新的私信!", text(n));
        assertEquals("在吗", Conversation.getConversation(10002).getLastMsg().getMessageText());
        MainActivity main = start(MainActivity.class, tap(n));
        assertEquals(0, currentPage(main));
        assertEquals("Bob", rowText(list(page((MessageFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGE"), 0)), 0, R.id.textview_name));
    }

    @Test
    public void payloadTypesAndIgnoredPushes() throws Exception {
        // The type codes run from 1 to 8 in this array's order. The lookup is case-sensitive, and
        // an empty name gives null.
        String[] names = {"concernUsers", "lmessage", "lmessageComment", "teletextComment", "videoComment", "talkcomment", "voteComment", "privateMessage"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(i + 1, PushMessageType.fromString(names[i]).getType());
        }
        assertNull(PushMessageType.fromString("LMESSAGE"));
        assertNull(PushMessageType.fromString(""));
        login("alice2016", "alice123");
        // Three pushes must leave no notification: one naming the logged-in user's own id, one of
        // an unknown type, and a broadcast with a different action and an action extra of 10002.
        push("lmessage", 10001, "Alice");
        push("somethingNew", 10002, "Bob");
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID")
                .putExtra("action", 10002).putExtra("payload", "{\"type\":\"lmessage\"}".getBytes()));
        Screens.settle(500);
        assertNull(notification());
    }

    @Test
    public void conversationOrderAndReadStateAreKept() throws Exception {
        login("alice2016", "alice123");
        Conversation c = Conversation.getConversation(10002);
        // Messages are saved out of id order (7, 3, 5). The list must come back by id, with m3
        // first, and the last message must be m7, the highest id.
        for (int id : new int[]{7, 3, 5}) {
            PersonalMsg m = new PersonalMsg();
            m.setId(id);
            m.setMessageText("m" + id);
            m.setSender(bob());
            m.setRecipient(new DbUser());
            assertTrue(c.savePersonalMsg(m, false));
        }
        List<PersonalMsg> l = Conversation.getConversation(10002).getPersonalMsgList();
        assertEquals("m3", l.get(0).getMessageText());
        assertEquals("m7", c.getLastMsg().getMessageText());
        assertTrue(PersonalMsg.exist(5));
        assertFalse(PersonalMsg.exist(6));
        PersonalMsg last = c.getLastMsg();
        // Marking only the last message read must change that stored row and leave the first at 0.
        last.setIs_read(1);
        c.updatePersonalMsg(last);
        assertEquals(1, c.getLastMsg().getIs_read());
        assertEquals(0, c.getPersonalMsgList().get(0).getIs_read());
    }

    @Test
    public void boardFlattensMessagesAndTheirReplies() throws Exception {
        // Message 9 (A) has two replies and message 8 (B) none. The first addTime uses a "T"
        // separator while the rest use a space.
        String json = "{\"lMessageVOs\":[{\"id\":9,\"content\":\"A\",\"addTime\":\"2016-05-20T10:00:00\",\"usersVO\":{\"userid\":1},"
                + "\"fromUsersVO\":{\"userid\":2},\"lMessageCommentVOs\":[{\"id\":11,\"content\":\"A1\",\"addTime\":\"2016-05-20 10:01:00\","
                + "\"usersVO\":{\"userid\":2},\"fromUsersVO\":{\"userid\":1}},{\"id\":12,\"content\":\"A2\",\"addTime\":\"2016-05-20 10:02:00\","
                + "\"usersVO\":{\"userid\":1},\"fromUsersVO\":{\"userid\":2}}]},{\"id\":8,\"content\":\"B\",\"addTime\":\"2016-05-19 10:00:00\","
                + "\"usersVO\":{\"userid\":3},\"fromUsersVO\":{\"userid\":2},\"lMessageCommentVOs\":[]}]}";
        List<LeaveMsg> l = LeaveMsg.parse(json);
        cn.lorvitor.adapter.LeaveMsgListAdapter a = new cn.lorvitor.adapter.LeaveMsgListAdapter(l);
        // The adapter flattens each message followed by its replies, which gives 4 rows. Each
        // row's flag is 0 for a message and 1 for a reply, hence "A0 A11 A21 B0".
        assertEquals(4, a.getCount());
        String order = "";
        for (int i = 0; i < 4; i++) {
            LeaveMsg.LeaveMsgComment c = (LeaveMsg.LeaveMsgComment) a.getItem(i);
            order += c.content + c.flag + " ";
        }
        assertEquals("A0 A11 A21 B0 ", order);
        // The "T" form is normalised to the space form on parse. getLeaveMsgItem maps a reply row
        // back to its parent (row 2 to id 9) and a message row to itself (row 3 to id 8).
        assertEquals("2016-05-20 10:00:00", l.get(0).addTime);
        assertEquals(9, a.getLeaveMsgItem(2).id);
        assertEquals(8, a.getLeaveMsgItem(3).id);
        // A response with no messages parses to null, not to an empty list.
        assertNull(LeaveMsg.parse("{\"lMessageVOs\":[]}"));
    }
}
