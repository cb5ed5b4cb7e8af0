/*
 * Runs the video screen's jobs end to end from the main screen. Each test first seeds the service
 * with call() on URLs built from S, logs in where the job needs a user, and opens VideoActivity
 * from a feed row. It then reads header text, tab texts, toasts and intents. Tab reading always
 * goes through a radio click and Screens.settle before page and list are searched, so the tab's
 * fragment has loaded. Server state is checked again through call(), and local collect state
 * through CollectEntity.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.fragment.message.MessageFragment;
import cn.lorvitor.fragment.message.MineMsgListFragment;
import cn.lorvitor.fragment.video.VideoFragment1;
import cn.lorvitor.fragment.video.VideoFragment2;
import cn.lorvitor.fragment.video.VideoFragment3;
import cn.lorvitor.wxapi.ShareActivity;
import cn.lorvitor.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the video screen's jobs, run from the main screen against the stand-in backend. */
public class VideoJobsTest extends Jobs {

    /**
     * Rows are found by these titles through contains checks. The info-tab poll is present for the
     * first video only, which job5 uses to tell the two screens apart.
     */
    static final String GOALS = "进球集锦：周末联赛十佳球", DRILLS = "篮球训练小技巧"; // videos 101 (poll 1, topic 1) and 105

    /** The video screen opened from the Subscribe feed's row that shows the title. */
    static VideoActivity fromFeed(String title) {
        // A fresh MainActivity is started each time, so the screen reflects the login state of
        // that moment; tests reopen after logging in for this reason.
        MainActivity main = start(MainActivity.class, new Intent());
        tapRow((ListView) main.findViewById(R.id.pullview), title);
        return (VideoActivity) next();
    }

    /** The view of the tab that the radio button shows. */
    static View page(VideoActivity v, int radio) {
        // Any radio id other than radioButton1 or radioButton2 maps to VideoFragment3.
        Class<? extends Fragment> c = radio == R.id.radioButton1 ? VideoFragment1.class
                : radio == R.id.radioButton2 ? VideoFragment2.class : VideoFragment3.class;
        return frag(v, c).getView();
    }

    static ListView list(VideoActivity v, int radio) {
        // Every tab has its own list under the same id, so the lookup is scoped to that tab's
        // view.
        return (ListView) page(v, radio).findViewById(R.id.pullview);
    }

    /** Shows a tab as a tap on its radio button does and returns the texts on it, all list rows included. */
    static String tab(VideoActivity v, int radio) {
        v.findViewById(radio).performClick();
        Screens.settle(800);
        // Page texts and list rows are joined, so one contains check covers both.
        return texts(page(v, radio)) + rows(list(v, radio));
    }

    /** Header, info, comments and related tab all show video 101 (one comment by Alice on it). */
    static void showsGoals(VideoActivity v) {
        assertEquals(GOALS, ((TextView) v.findViewById(R.id.title_video)).getText().toString());
        String info = tab(v, R.id.radioButton1);
        assertTrue(info, info.contains("本周联赛最精彩的十个进球") && info.contains("最喜欢哪类视频？") && info.contains("你心中最佳进球是哪一个？"));
        assertTrue(tab(v, R.id.radioButton2).contains("Alice : 好球！"));
        String related = tab(v, R.id.radioButton3);
        // The related tab must list the other video and never the one on screen.
        assertTrue(related, related.contains(DRILLS) && !related.contains(GOALS));
    }

    static int icon(Activity a) {
        // Reads the resource the collect button's drawable was built from: store01 when not
        // collected and store02 when collected, as jobs 5 and 6 assert.
        return shadowOf(((ImageButton) a.findViewById(R.id.button1)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void comment(String user, int video, String text, int to) throws Exception {
        // The text is appended to the query unencoded; to fills toUsers_id.
        call(S + "addComment?userid=" + user + "&video_id=" + video + "&content=" + text + "&toUsers_id=" + to);
    }

    static final String S = "http://service.videoapp.example/";

    @Test
    public void job1_opensFromFeedRowCommentButtonCollectionsMessageAndById() throws Exception {
        // Seeded before the screen opens, so the comments tab finds it on its first load.
        comment("10001", 101, "好球！", 2387);
        login("lorvitor", "lorvitor2387");
        MainActivity main = start(MainActivity.class, new Intent());
        ListView feed = (ListView) main.findViewById(R.id.pullview);
        tapRow(feed, GOALS);
        VideoActivity v = (VideoActivity) next();
        showsGoals(v);
        // This collect is what later puts the row into the Mine collections list.
        v.findViewById(R.id.button1).performClick(); // collected, for the collections list
        Screens.settle(1000);
        // The feed row is built again through its adapter to reach its button4, which opens the
        // screen directly on the comments tab.
        feed.getAdapter().getView(row(feed, GOALS), null, feed).findViewById(R.id.button4).performClick();
        v = (VideoActivity) next();
        assertEquals(GOALS, ((TextView) v.findViewById(R.id.title_video)).getText().toString());
        assertTrue(texts(frag(v, VideoFragment2.class).getView()).contains("Alice : 好球！")); // opens on the comments
        showsGoals(v);
        // Mine -> collections -> the row; by id, the reply coming after the first layout
        main.findViewById(R.id.radioButton4).performClick();
        Screens.settle(1000);
        main.findViewById(R.id.mine_collect).performClick();
        tapRow((ListView) next().findViewById(R.id.pullview), GOALS);
        showsGoals((VideoActivity) nextLaidOutFirst());
        // Messages -> my messages -> Alice's comment
        main.findViewById(R.id.radioButton3).performClick();
        Screens.settle(1000);
        MessageFragment msg = frag(main, MessageFragment.class);
        msg.getView().findViewById(R.id.radioButton2).performClick();
        Screens.settle(1500);
        // The message list lives in MessageFragment's child fragment manager, so it is looked up
        // there and not in the activity's.
        tapRow((ListView) frag(msg.getChildFragmentManager(), MineMsgListFragment.class).getView().findViewById(R.id.pullview), "好球");
        showsGoals((VideoActivity) nextLaidOutFirst());
    }

    @Test
    public void aLinkToAVideoNoLongerThereClosesTheScreen() {
        // No video 999 exists on the server; the screen toasts and finishes right after it starts.
        VideoActivity v = start(VideoActivity.class, new Intent().putExtra("videoId", 999));
        assertEquals("视频不存在或已被删除", toast());
        assertTrue(v.isFinishing());
    }

    @Test
    public void job2_playOpensTheVideoUrlInTheWebView() {
        fromFeed(DRILLS).findViewById(R.id.card_video).performClick();
        Activity web = next();
        // The web view is found by type in the new activity's window, and its shadow keeps the
        // last URL loaded, built from video 105's id.
        assertEquals("http://m.videoapp.example/video/105.html", shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void job3_infoTabShowsTheVideoItsPollAndTopicAndVotesInline() throws Exception {
        VideoActivity v = fromFeed(GOALS);
        String info = tab(v, R.id.radioButton1);
        // Each text is checked on its own, so a failure names the missing one.
        for (String s : new String[]{GOALS, "1250次观看", "2016-05-20 10:00:00", "本周联赛最精彩的十个进球", "最喜欢哪类视频？", "投票人数：45", "你心中最佳进球是哪一个？"}) {
            assertTrue(s + " in\n" + info, info.contains(s));
        }
        View poll = viewWith(list(v, R.id.radioButton1), "最喜欢哪类视频？");
        find(poll, "搞笑").performClick();
        Screens.settle(1500);
        assertEquals(v.getString(R.string.vote_success), toast());
        assertTrue(texts(poll), texts(poll).contains("投票人数：46"));
        assertFalse(find(poll, "体育").isEnabled());
        // The server's count for the voted item shows the vote reached the backend and not only
        // the screen.
        assertTrue(call(S + "getVoteInfo?vote_id=1").contains("\"itemName\":\"搞笑\",\"seatNo\":2,\"voteNum\":21"));
    }

    @Test
    public void job4_commentsListRefreshMorePostReplyLoginAndAvatar() throws Exception {
        // Odd i are posted by user 10001 and even i by user 10002, so the tenth comment is by user
        // 10002.
        for (int i = 1; i <= 11; i++) comment(i % 2 == 0 ? "10002" : "10001", 101, "评论" + i, 2387);
        VideoActivity v = fromFeed(GOALS);
        ListView lv = list(v, R.id.radioButton2);
        // Splitting on the marker gives one more piece than there are occurrences, hence minus
        // one: ten rows give eleven pieces.
        assertEquals(10, rows(lv).split("评论").length - 1);          // newest ten: 评论11 .. 评论2
        assertTrue(rows(lv).startsWith("下拉刷新Alice : 评论11") || rows(lv).contains("Alice : 评论11"));
        // A refresh reloads only the first page, so the count stays at 10; loadMore then fetches
        // page 2 with the one remaining comment, for 11.
        frag(v, VideoFragment2.class).onRefresh();                    // pull down
        Screens.settle(1000);
        assertEquals(10, rows(lv).split("评论").length - 1);
        loadMore(lv);                                                 // pull up
        assertEquals(11, rows(lv).split("评论").length - 1);
        // logged out: send leads to the login screen
        ((EditText) v.findViewById(R.id.edittext)).setText("我也说一句");
        v.findViewById(R.id.send).performClick();
        assertEquals(WXEntryActivity.class.getName(), started().getComponent().getClassName());
        // a commenter's avatar opens that commenter's profile
        View bob = lv.getAdapter().getView(row(lv, "Bob : 评论10"), null, lv);
        bob.findViewById(R.id.chart_head).performClick();
        assertEquals(10002, ((DbUser) started().getSerializableExtra("DbUser")).userid);
        // logged in: a comment to the video, then a reply to Bob
        login("alice2016", "alice123");
        // Reopened because the earlier screen was created while logged out.
        v = fromFeed(GOALS);
        lv = list(v, R.id.radioButton2);
        ((EditText) v.findViewById(R.id.edittext)).setText("我也说一句");
        v.findViewById(R.id.send).performClick();
        Screens.settle(1000);
        assertTrue(rows(lv), rows(lv).contains("Alice : 我也说一句"));
        // Tapping a row makes its author the reply target, which the edit field's hint then shows.
        tapRow(lv, "Bob : 评论10");
        assertEquals("回复 Bob:", ((EditText) v.findViewById(R.id.edittext)).getHint().toString());
        ((EditText) v.findViewById(R.id.edittext)).setText("同意");
        v.findViewById(R.id.send).performClick();
        Screens.settle(1000);
        assertTrue(rows(lv), rows(lv).contains("Alice 回复 Bob : 同意"));
        // pageSize=2 returns the two newest comments. The pattern requires the reply first, from
        // 10001 to 10002, and the plain comment after it, from 10001 with toUsers null.
        String stored = call(S + "getCommentList?video_id=101&pageNum=1&pageSize=2");
        assertTrue(stored, stored.matches(".*\"content\":\"同意\",\"users\":\\{\"userid\":10001.*\"toUsers\":\\{\"userid\":10002.*\"content\":\"我也说一句\",\"users\":\\{\"userid\":10001.*\"toUsers\":null.*"));
    }

    @Test
    public void job5_relatedVideoSwitchesTheWholeScreen() throws Exception {
        comment("10002", 105, "运球不错", 2387);
        login("alice2016", "alice123");
        VideoActivity v = fromFeed(DRILLS);
        v.findViewById(R.id.button1).performClick();                  // 105 collected
        Screens.settle(1000);
        // The first video was never collected, so its icon is store01.
        v = fromFeed(GOALS);
        assertEquals(R.drawable.store01, icon(v));
        // The related row switches the same activity in place; v is never replaced through next(),
        // yet it shows the other video afterwards.
        tapRow(list(v, R.id.radioButton3), DRILLS);
        Screens.settle(1000);
        assertEquals(DRILLS, ((TextView) v.findViewById(R.id.title_video)).getText().toString());
        assertTrue(texts(v.findViewById(R.id.mineheader)).contains("官方小编\n2016-05-22\n" + DRILLS));
        assertEquals(R.drawable.store02, icon(v));
        String related = tab(v, R.id.radioButton3);
        assertTrue(related, related.contains(GOALS) && !related.contains(DRILLS));
        assertTrue(tab(v, R.id.radioButton2).contains("Bob : 运球不错"));
        String info = tab(v, R.id.radioButton1);
        // The new info tab lacks the first video's poll text, so no old content is left.
        assertTrue(info, info.contains("提高运球的五个练习") && !info.contains("最喜欢哪类视频？"));
    }

    @Test
    public void job6_forwardCollectAndTheHeaderProfiles() throws Exception {
        // The seeded forward gives the feed a row that starts with the sharing user's name.
        call(S + "addShareVideo?user_id=10002&video_id=102");         // Bob forwards 102 of videolib
        login("alice2016", "alice123");
        VideoActivity v = fromFeed("Bob 分享了");
        v.findViewById(R.id.button2).performClick();
        Screens.settle(1000);
        assertEquals(v.getString(R.string.forward_success), toast());
        assertTrue(call(S + "getMyContent?user_id=10001").contains("\"state\":\"share\",\"user_id\":10001"));
        v.findViewById(R.id.button1).performClick();
        Screens.settle(1000);
        assertEquals(v.getString(R.string._add_collect_success), toast());
        assertEquals(R.drawable.store02, icon(v));
        assertTrue(call(S + "getCollectVideos?userid=10001").contains("\"video_id\":102"));
        // Collecting writes the server and the local store alike; un-collecting empties both, as
        // the next checks show.
        assertTrue(CollectEntity.exists(102));
        v.findViewById(R.id.button1).performClick();
        Screens.settle(1000);
        assertEquals(v.getString(R.string._delete_collect_success), toast());
        assertEquals(R.drawable.store01, icon(v));
        assertEquals("{\"collectList\":[]}", call(S + "getCollectVideos?userid=10001"));
        assertFalse(CollectEntity.exists(102));
        // textview_content opens the profile of forwarding user 10002, and textview_content_sub
        // opens that of user 1735.
        v.findViewById(R.id.textview_content).performClick();
        assertEquals(10002, ((DbUser) started().getSerializableExtra("DbUser")).userid);
        v.findViewById(R.id.textview_content_sub).performClick();
        assertEquals(1735, ((DbUser) started().getSerializableExtra("DbUser")).userid);
    }

    @Test
    public void job7_shareOpensTheShareMenuWithThisVideo() {
        fromFeed(DRILLS).findViewById(R.id.share).performClick();
        Intent i = started();
        assertEquals("share_video", i.getStringExtra("share_direction"));
        // started() only reports the intent, so the share menu is started from it separately.
        Activity share = start(ShareActivity.class, i);
        assertFalse(share.isFinishing());
        share.findViewById(R.id.share_sina).performClick();
        assertTrue(started().getStringExtra("data").contains("\"id\":105"));
    }

    @Test
    public void job8_loginPanelShowsWhileLoggedOutAndLeadsToLogin() {
        VideoActivity v = fromFeed(DRILLS);
        View panel = v.findViewById(R.id.login_weibo);
        assertTrue(texts(v).contains("登录后查看更多内容"));
        v.findViewById(R.id.login).performClick();
        assertEquals(WXEntryActivity.class.getName(), started().getComponent().getClassName());
        panel.performClick();
        assertEquals("weibo", started().getStringExtra("login_type"));
        login("alice2016", "alice123");
        assertFalse(texts(fromFeed(DRILLS)).contains("登录后查看更多内容"));
    }

    @Test
    public void commentPagingEndsOnAShortPage() throws Exception {
        // Exactly ten comments fill the first page.
        for (int i = 1; i <= 10; i++) comment("10001", 104, "评论" + i, 1735);
        VideoActivity v = fromFeed("街头吉他弹唱");
        ListView lv = list(v, R.id.radioButton2);
        assertTrue(rows(lv).endsWith("加载更多\n"));                   // a full page: more may follow
        loadMore(lv);
        assertTrue(rows(lv).endsWith("没有更多了\n"));                 // page 2 was empty
        for (int i = 11; i <= 13; i++) comment("10002", 104, "评论" + i, 1735);
        frag(v, VideoFragment2.class).onRefresh();
        Screens.settle(1000);
        // The refresh resets paging, so page 2 now holds the three new comments: 10 + 3 = 13.
        loadMore(lv);
        assertEquals(13, rows(lv).split("评论").length - 1);
        assertTrue(rows(lv).endsWith("没有更多了\n"));                 // 13 is not a multiple of 10
    }

    @Test
    public void forwardIsRefusedWithinTenSecondsOfTheLastOne() throws Exception {
        login("alice2016", "alice123");
        VideoActivity v = fromFeed(DRILLS);
        v.findViewById(R.id.button2).performClick();
        Screens.settle(1000);
        // The second press comes about one second after the first and is refused.
        v.findViewById(R.id.button2).performClick();
        Screens.settle(1000);
        assertEquals(v.getString(R.string.has_forward), toast());
        assertEquals(1, call(S + "getMyContent?user_id=10001").split("\"state\":\"share\"").length - 1);
        // With the earlier waits, 1000 + 1000 + 8500 ms, the third press comes more than ten
        // seconds after the first accepted forward.
        Screens.settle(8500);
        v.findViewById(R.id.button2).performClick();
        Screens.settle(1000);
        assertEquals(v.getString(R.string.forward_success), toast());
        assertEquals(2, call(S + "getMyContent?user_id=10001").split("\"state\":\"share\"").length - 1);
    }

    @Test
    public void collectTogglesBetweenServerAndLocalStore() throws Exception {
        login("alice2016", "alice123");
        VideoActivity v = fromFeed(DRILLS);
        v.findViewById(R.id.button1).performClick();
        Screens.settle(1000);
        // The local entry keeps the collect id the server gave it.
        int first = CollectEntity.query(105).getCollectedId();
        v = fromFeed(DRILLS);                                         // opened again: still collected
        assertEquals(R.drawable.store02, icon(v));
        v.findViewById(R.id.button1).performClick();
        Screens.settle(1000);
        assertFalse(call(S + "getCollectVideos?userid=10001").contains("\"video_id\":105"));
        // Collecting again gets a new collect id from the server, and the local entry is updated
        // to it, as the last two checks show.
        v.findViewById(R.id.button1).performClick();
        Screens.settle(1000);
        assertEquals(R.drawable.store02, icon(v));
        assertTrue(call(S + "getCollectVideos?userid=10001").contains("\"collectId\":" + CollectEntity.query(105).getCollectedId()));
        assertTrue(CollectEntity.query(105).getCollectedId() != first);
    }

    /** A finger on the collapsing header moved by dy, lifted or not; the header's top margin then. */
    static int drag(View layout, int dy, boolean lift) {
        // Press at y=400 and move by dy; the time arguments are zero because only positions matter
        // here.
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 400, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400 + dy, 0));
        if (lift) layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400 + dy, 0));
        Screens.settle(600);
        // The top margin tells how far the header is collapsed: 0 when open and -h when shut.
        return ((ViewGroup.MarginLayoutParams) layout.findViewById(R.id.mineheader).getLayoutParams()).topMargin;
    }

    @Test
    public void headerDraggedAfterItSnapsShutOpensByTheFingersWay() {
        VideoActivity v = fromFeed(DRILLS);
        View layout = v.findViewById(R.id.minelayout);
        int h = layout.findViewById(R.id.mineheader).getHeight();
        assertTrue(h > 0);
        assertEquals(-h, drag(layout, -h / 2, true));                 // let go half-way up: shut
        // From shut, a 20-pixel drag down without lifting follows the finger: 20 - h.
        assertEquals(20 - h, drag(layout, 20, false));
    }
}
