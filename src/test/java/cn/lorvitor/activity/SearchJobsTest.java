/*
 * Drives the search screen, the search results tabs, the Square page, the interest picker shown
 * after a first sign-in and the related-video picker under Robolectric. Small static helpers build
 * or steer a screen (searchScreen, type, tabSearch, weixin, relateList), and the tests chain them:
 * perform a tap, let Screens.settle run queued work and replies, then check the next started
 * intent or the list rows. Some results are also checked by asking the backend at S directly, so a
 * test proves the server state changed and not just a button. MyRssManager is cleared before each
 * test, so follows made in one test never carry into the next.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetra.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.fragment.square.SquareFragment;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.manager.MyRssManager;
import cn.lorvitor.view.SearchView;
import cn.lorvitor.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: search, the Square tab, the first-login recommendations and the related-video picker. */
public class SearchJobsTest extends Jobs {

    /**
     * Base of the backend calls the tests make themselves to read back what a screen changed, such
     * as a user's follow list.
     */
    static final String S = "http://service.videoapp.example/";

    /**
     * Runs before every test, because follows kept from an earlier test would change which users
     * show as followed or recommended.
     */
    @Before
    public void forgetFollows() {
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs the activity through create, start and resume. The 1500 ms settle then lets the
     * hot words and history load before a caller reads the list.
     */
    static ActivityController<SearchActivity> searchScreen(Intent i) {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
        Screens.settle(1500);
        return c;
    }

    /**
     * Only sets the query text and does not submit. Callers click search_submit themselves, or, as
     * job5 does, settle and let the screen react to the text alone.
     */
    static void type(Activity a, String words) {
        ((SearchView) a.findViewById(R.id.search_view)).setText(words);
    }

    /**
     * Fails unless the intent targets SearchResultActivity, then returns its words extra. Every
     * search path (submit, hot word, history row, Square box) is checked the same way.
     */
    static String words(Intent i) {
        assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("words");
    }

    /**
     * Opens the search screen from the main title button, then submits empty and real words, taps
     * a hot word and a history row, deletes one entry, reopens the screen and clears the history.
     */
    @Test
    public void job1_searchScreenHistoryAndHotWords() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.title_menubtn).performClick();
        Intent i = started();
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<SearchActivity> c = searchScreen(i);
        SearchActivity s = c.get();
        ListView lv = (ListView) s.findViewById(R.id.listview);
        assertTrue(texts(s), texts(s).contains("热门搜索\n进球\n搞笑\n电影\n吉他\n"));  // two a row: the fifth word has no pair
        s.findViewById(R.id.search_submit).performClick();
        assertNull(started());                                       // empty text: nothing
        type(s, "篮球");
        s.findViewById(R.id.search_submit).performClick();
        assertEquals("篮球", words(started()));
        type(s, "进球");
        s.findViewById(R.id.search_submit).performClick();
        assertEquals("进球", words(started()));
        // 进球 was submitted last, so it heads the history even though it is also a hot word. The
        // clear row follows the last entry.
        assertTrue(rows(lv), rows(lv).startsWith("进球\n篮球\n清除搜索记录\n"));
        find(lv, "吉他").performClick();                               // a hot word
        assertEquals("吉他", words(started()));
        tapRow(lv, "篮球");                                           // a history row
        assertEquals("篮球", words(started()));
        viewWith(lv, "进球").findViewById(R.id.delete).performClick();
        assertTrue(rows(lv), rows(lv).startsWith("篮球\n清除搜索记录\n"));
        c.pause().stop().destroy();                                   // back; the next visit keeps the history
        // A new screen built from an empty intent must read the history back from storage, which
        // shows it outlived the destroyed activity.
        lv = (ListView) searchScreen(new Intent()).get().findViewById(R.id.listview);
        assertTrue(rows(lv), rows(lv).startsWith("篮球\n清除搜索记录\n"));
        tapRow(lv, "清除搜索记录");
        // Once cleared, no history rows remain and the list opens straight on the hot-word header.
        assertTrue(rows(lv), rows(lv).startsWith("热门搜索"));
    }

    /**
     * Looked up again on every call. Each tab shows its rows in this same pullview, so the list
     * reflects whichever tab is current.
     */
    static ListView results(Activity r) {
        return (ListView) r.findViewById(R.id.pullview);
    }

    /** Shows a tab of the results screen and searches the words there, as typed and submitted. */
    static String tabSearch(Activity r, int tab, String words) {
        r.findViewById(tab).performClick();
        // The tab switch gets 1000 ms and the search reply 1500 ms before anything is read.
        Screens.settle(1000);
        type(r, words);
        r.findViewById(R.id.search_submit).performClick();
        Screens.settle(1500);
        // Screen texts and list rows are joined so callers can look for either the empty-result
        // message or a row title in one string.
        return texts(r) + rows(results(r));
    }

    /**
     * Goes through all five result tabs. A video row opens the video screen. Picture-text, topic,
     * vote and user rows start their screens with the tapped item serialized in the intent. The
     * fans_status button toggles a follow: the first click adds user 1735 to user 10001's follow
     * list on the backend, and the second removes it.
     */
    @Test
    public void job2_resultsInAllFiveTabsOpenTheirItemsAndFollowUsers() throws Exception {
        login("alice2016", "alice123");
        Activity r = start(SearchResultActivity.class, new Intent().putExtra("words", "进球"));
        tapRow(results(r), "进球集锦：周末联赛十佳球");
        Activity v = next();
        assertEquals("进球集锦：周末联赛十佳球", ((TextView) v.findViewById(R.id.title_video)).getText().toString());
        // The same word finds videos but no picture-text item, so this tab shows the empty-result
        // message.
        assertTrue(tabSearch(r, R.id.search_pictext, "进球").contains("没有找到相关结果"));
        tabSearch(r, R.id.search_pictext, "摄影");
        tapRow(results(r), "城市夜景摄影指南");
        assertEquals(44, ((PicText) started().getSerializableExtra("PicText")).getId());
        assertTrue(tabSearch(r, R.id.search_topic, "进球").contains("你心中最佳进球是哪一个？"));
        tapRow(results(r), "你心中最佳进球是哪一个？");
        assertEquals(1, ((InteractionTopic) started().getSerializableExtra("DATA")).getId());
        assertTrue(tabSearch(r, R.id.search_votes, "视频").contains("最喜欢哪类视频？"));
        tapRow(results(r), "最喜欢哪类视频？");
        assertEquals(1, ((InteractionVotes) started().getSerializableExtra("DATA")).getId());
        assertTrue(tabSearch(r, R.id.search_user, "视频库").contains("视频库"));
        tapRow(results(r), "视频库");
        assertEquals(1735, ((DbUser) started().getSerializableExtra("DbUser")).userid);
        viewWith(results(r), "视频库").findViewById(R.id.fans_status).performClick();
        Screens.settle(1000);
        // The follow is verified on the backend itself, by querying the follow list after a
        // settle.
        assertTrue(call(S + "getUserConcernList?user_id=10001").contains("\"userid\":1735"));
        viewWith(results(r), "视频库").findViewById(R.id.fans_status).performClick();
        Screens.settle(1000);
        assertFalse(call(S + "getUserConcernList?user_id=10001").contains("\"userid\":1735"));
        assertTrue(tabSearch(r, R.id.search_user, "nobody").contains("没有找到相关结果"));
    }

    /**
     * Switches main to its second bottom tab, the Square page. It fetches the page the WebView
     * last loaded, collects its href values and feeds them to the WebView client as taps: video,
     * user, picture-text and vote links each open their screen. The Square box uses the
     * search_view id, so type on main fills it.
     */
    @Test
    public void job3_squarePageLinksOpenTheirItemsAndItsSearchBoxSearches() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.radioButton2).performClick();
        Screens.settle(1000);
        View square = frag(main, SquareFragment.class).getView();
        WebView web = (WebView) square.findViewById(R.id.webview);
        assertEquals("http://m.lorvitor.cn/guangchang/", shadowOf(web).getLastLoadedUrl());
        List<String> links = new ArrayList<String>();
        // Links come from the fetched HTML instead of being written into the test, and link picks
        // one by how it ends.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(call(shadowOf(web).getLastLoadedUrl()));
        while (m.find()) links.add(m.group(1));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the link itself instead of letting the WebView navigate to
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, link(links, "videoId=103")));
        Activity v = next();
        assertEquals("新片预告：夏日大片", ((TextView) v.findViewById(R.id.title_video)).getText().toString());
        client.shouldOverrideUrlLoading(web, link(links, "userId=10002"));
        assertEquals(10002, ((DbUser) started().getSerializableExtra("DbUser")).userid);
        client.shouldOverrideUrlLoading(web, link(links, "picId=47"));
        Activity pt = next();
        assertTrue(texts(pt), texts(pt).contains("一周搞笑图文精选"));
        client.shouldOverrideUrlLoading(web, link(links, "voteId=1"));
        // The vote link is given a settle before its intent is read, unlike the links above, which
        // are checked at once.
        Screens.settle(1000);
        assertEquals("最喜欢哪类视频？", ((InteractionVotes) started().getSerializableExtra("DATA")).title);
        type(main, "吉他");
        square.findViewById(R.id.search_submit).performClick();
        assertEquals("吉他", words(started()));
    }

    /**
     * Returns the first href that ends with part. "videoId=103" matches a link ending in
     * videoId=103 but not one ending in videoId=1030. When nothing matches, the test fails with
     * the whole list in the message.
     */
    static String link(List<String> links, String part) {
        for (String l : links) if (l.endsWith(part)) return l;
        throw new AssertionError(part + " not in " + links);
    }

    /**
     * Signs in with WeChat, as the login panel's 微信 button does; the WeChat app answers for a new
     * account, or with the given earlier answer for that same account (the stand-in tells the
     * account by the code). Returns the answer used.
     */
    static Intent weixin(Intent answer) {
        // Built with login_type weixin, the activity starts its sign-in request, which started()
        // then returns as fresh.
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("login_type", "weixin")).setup();
        Screens.settle(500);
        Intent fresh = started();
        // With no earlier answer, the intent the activity just started is handed back unchanged
        // through newIntent.
        c.newIntent(answer != null ? answer : fresh);
        // 2500 ms lets the sign-in replies arrive and any follow-up screen, such as the interest
        // picker, be started.
        Screens.settle(2500);
        return answer != null ? answer : fresh;
    }

    /** The interest picker, if the sign-in started it. */
    static Intent picker() {
        // Drains started intents until one targets RecommendsActivity. Others started along the
        // way are dropped, and null means the picker was never started.
        for (Intent i; (i = started()) != null; ) {
            if (i.getComponent().getClassName().equals(RecommendsActivity.class.getName())) return i;
        }
        return null;
    }

    /**
     * A first weixin sign-in starts the interest picker. next with no tag only toasts. Picking
     * grid positions 1 and 3 and pressing next lists recommended users and follows them all on the
     * backend, and 完成 then finishes. The same account signing in again never gets the picker. A
     * second new account that leaves by the title button is not asked again either.
     */
    @Test
    public void job4_firstLoginPicksInterestsAndFollowsTheRecommendedUsersOnce() throws Exception {
        Intent account = weixin(null);
        // The new account's id, read right after sign-in, is used later to query its follow list.
        int me = cn.lorvitor.app.User.getUser().userid;
        Activity r = start(RecommendsActivity.class, picker());
        r.findViewById(R.id.next).performClick();
        assertEquals(r.getString(R.string._select_interested_tag), ShadowToast.getTextOfLatestToast());
        GridView grid = (GridView) r.findViewById(R.id.gridview);
        // performItemClick takes the position and the id, here the same index, and no row view is
        // needed.
        grid.performItemClick(null, 1, 1);                            // 搞笑
        grid.performItemClick(null, 3, 3);                            // 音乐
        r.findViewById(R.id.next).performClick();
        Screens.settle(1500);
        String users = rows((ListView) r.findViewById(R.id.listview));
        assertTrue(users, users.contains("视频库") && users.contains("图文精选") && users.contains("Alice") && !users.contains("Bob"));
        String follows = call(S + "getUserConcernList?user_id=" + me);
        // The three users are already followed before 完成 is pressed, so following happens as soon
        // as the list is shown.
        assertTrue(follows, follows.contains("\"userid\":1735") && follows.contains("\"userid\":16420") && follows.contains("\"userid\":10001"));
        r.findViewById(R.id.next).performClick();                     // 完成
        assertTrue(r.isFinishing());
        weixin(account);                                              // the same account again
        // The same id proves the repeated answer signed in the existing account instead of
        // creating another.
        assertEquals(me, cn.lorvitor.app.User.getUser().userid);
        assertNull(picker());
        account = weixin(null);                                       // another new account: skips
        r = start(RecommendsActivity.class, picker());
        r.findViewById(R.id.title_menubtn).performClick();
        assertTrue(r.isFinishing());
        weixin(account);
        assertNull(picker());
    }

    /** The picker's list of chosen videos (0) or its search board's list (1). */
    static ListView relateList(Activity a, int i) {
        // Index 0 is the chosen-videos fragment and 1 the search board, in fragment-manager order.
        // A picker that has not searched holds only one fragment (see
        // recreatedPickersKeepOneListEach), so index 1 is read only after typing.
        Fragment f = ((RelatedContentActivity) a).getSupportFragmentManager().getFragments().get(i);
        return (ListView) f.getView().findViewById(R.id.pullview);
    }

    /**
     * Clicks the relate control in the row showing title. The same control ticks an unchosen video
     * and unticks a chosen one.
     */
    static void tapRelate(ListView lv, String title) {
        viewWith(lv, title).findViewById(R.id.relate).performClick();
    }

    /**
     * Starts the picker with two related videos passed as JSON in the data extra. Unticking 102
     * and ticking 104 from the 吉他 board keeps the count at 2. finish returns the choice in the
     * result intent's data extra.
     */
    @Test
    public void job5_relatedVideoPickerKeepsTheRelatedAndReturnsTheChoice() throws Exception {
        List<VideoItem> related = VideoItem.parseSearchResult(call(S + "getUsersVideoBySearch?user_id=1735&words=&pageNum=1&pageSize=20"));
        related = related.subList(1, 3);                              // 103 and 102, chosen before
        Activity a = start(RelatedContentActivity.class, new Intent().putExtra("data", DBApplication.getInstance().gson().toJson(related)));
        ListView picked = relateList(a, 0);
        assertTrue(rows(picked), rows(picked).matches("(?s).*新片预告：夏日大片.*已关联.*搞笑动物合集.*已关联.*"));
        assertTrue(texts(a).contains("已关联的内容\n已关联2个"));
        tapRelate(picked, "搞笑动物合集");                              // untick 102
        type(a, "吉他");
        Screens.settle(1500);
        ListView board = relateList(a, 1);
        assertTrue(rows(board), rows(board).contains("街头吉他弹唱\n"));
        tapRelate(board, "街头吉他弹唱");
        a.findViewById(R.id.toolBar_menu).performClick();             // close the board
        Screens.settle(500);
        assertTrue(texts(a).contains("已关联2个"));
        a.findViewById(R.id.finish).performClick();
        List<Integer> ids = new ArrayList<Integer>();
        // The result holds a bare JSON array, so it is wrapped as videoList to let the
        // search-reply parser read it.
        for (VideoItem v : VideoItem.parseSearchResult("{\"videoList\":" + shadowOf(a).getResultIntent().getStringExtra("data") + "}")) {
            ids.add(v.getId());
        }
        // Order counts: the kept 103 stays first and the newly ticked 104 follows it.
        assertEquals(Arrays.asList(103, 104), ids);
    }

    @Test
    public void historyKeepsNewestFirstShowsSixThenAll() {
        Context app = RuntimeEnvironment.getApplication();
        // The history lives as one semicolon-separated string under key history in the
        // SearchHistory preferences. commit writes it before the screen is built.
        app.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE).edit()
                .putString("history", "w1;w2;w3;w2;w4;w5;w6;w7").commit(); // from earlier visits
        SearchActivity s = searchScreen(new Intent()).get();
        ListView lv = (ListView) s.findViewById(R.id.listview);
        assertTrue(rows(lv), rows(lv).startsWith("w1\nw2\nw3\nw4\nw5\nw6\n显示全部搜索记录\n"));
        tapRow(lv, "显示全部搜索记录");
        assertTrue(rows(lv), rows(lv).startsWith("w1\nw2\nw3\nw4\nw5\nw6\nw7\n清除搜索记录\n"));
        type(s, "w8");
        s.findViewById(R.id.search_submit).performClick();
        type(s, "w5");                                                // already there: keeps its place
        s.findViewById(R.id.search_submit).performClick();
        // w8 is new and goes to the front. w5 was already listed, so it keeps its place instead of
        // moving up.
        assertTrue(rows(lv), rows(lv).startsWith("w8\nw1\nw2\nw3\nw4\nw5\nw6\nw7\n清除搜索记录\n"));
    }

    @Test
    public void userResultsPageByTwenty() throws Exception {
        for (int i = 10; i <= 30; i++) call(S + "userReg?username=pager" + i + "&password=secret" + i);
        Activity r = start(SearchResultActivity.class, new Intent().putExtra("words", "pager"));
        tabSearch(r, R.id.search_user, "pager");
        ListView lv = results(r);
        // Splitting on pager and subtracting one counts the occurrences: 20 rows on the first
        // page.
        assertEquals(20, rows(lv).split("pager").length - 1);
        assertTrue(rows(lv).endsWith("加载更多\n"));
        loadMore(lv);
        // The second page adds the one remaining user, and the footer changes to 没有更多了.
        assertEquals(21, rows(lv).split("pager").length - 1);
        assertTrue(rows(lv).endsWith("没有更多了\n"));
    }

    @Test
    public void recreatedPickersKeepOneListEach() {
        ActivityController<RelatedContentActivity> c = Robolectric.buildActivity(RelatedContentActivity.class,
                new Intent().putExtra("data", "[]")).setup();
        c.recreate();                                                 // rotated
        Screens.settle(500);
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        ActivityController<SearchMyContentActivity> m = Robolectric.buildActivity(SearchMyContentActivity.class).setup();
        m.recreate();
        Screens.settle(500);
        assertEquals(1, m.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void recommendedUsersOfAnEarlierRoundAreNotShownAgain() {
        login("bob2016", "bob12345");
        Activity r = start(RecommendsActivity.class, new Intent());
        GridView grid = (GridView) r.findViewById(R.id.gridview);
        ListView lv = (ListView) r.findViewById(R.id.listview);
        grid.performItemClick(null, 1, 1);                            // 搞笑
        r.findViewById(R.id.next).performClick();
        Screens.settle(1500);
        assertTrue(rows(lv), rows(lv).contains("图文精选"));
        // Back on the user list returns to the tag grid; the screen stays open.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(r.isFinishing());
        // Tapping position 1 again drops 搞笑, so only 电影 is picked.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);                            // 电影 instead
        r.findViewById(R.id.next).performClick();
        Screens.settle(1500);
        assertTrue(rows(lv), rows(lv).contains("视频库") && !rows(lv).contains("图文精选"));
    }

    /**
     * Types and submits without settling, so two calls in a row send the second search before the
     * first reply arrives.
     */
    static void submit(Activity r, String words) {
        type(r, words);
        r.findViewById(R.id.search_submit).performClick();
    }

    @Test
    public void voteResultsPageByTwentyAndEachTermKeepsItsOwnRows() throws Exception {
        for (int i = 1; i <= 21; i++) {
            HttpUtils.httpPostString(S + "addVote", "user_id=10002&title=pager" + i + "&voteItemsJson=[{'itemName':'A','seatNo':1}]");
        }
        Activity r = start(SearchResultActivity.class, new Intent().putExtra("words", "进球"));
        submit(r, "篮球");
        submit(r, "吉他");                                            // sent before the reply for 篮球 came
        Screens.settle(1500);
        // Only the last term's rows may show. A late reply for 篮球 must neither replace nor join
        // the 吉他 rows.
        assertTrue(rows(results(r)), rows(results(r)).contains("街头吉他弹唱") && !rows(results(r)).contains("篮球"));
        tabSearch(r, R.id.search_votes, "pager");
        ListView lv = results(r);
        assertEquals(20, rows(lv).split("pager").length - 1);
        loadMore(lv);
        assertEquals(21, rows(lv).split("pager").length - 1);
        assertTrue(rows(lv).endsWith("没有更多了\n"));
        // pager1 is followed at once by 视频. The settled list must show only 视频 results, so on the
        // votes tab too a reply for the earlier term does not land.
        submit(r, "pager1");
        submit(r, "视频");
        Screens.settle(1500);
        assertTrue(rows(lv), rows(lv).contains("最喜欢哪类视频？") && !rows(lv).contains("pager"));
    }
}
