/*
 * Drives the Subscribe feed end to end: it starts MainActivity, reads the pull list's rows through
 * the adapter, taps rows and row buttons, and checks the toasts, star drawables and started
 * intents. It also queries the service over HTTP to see what was stored. The static helpers are
 * shared with other test classes: they start screens, read texts and positions, click and wait for
 * replies, and pop recorded intents. started() consumes one intent per call, so tests call drain()
 * before an action whose intent they want to read. Collect state lives both on the server and in
 * the local CollectEntity store, and the tests check both.
 */
package cn.lorvitor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talbetra.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.activity.ContentListActivity;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.PicTextDetailActivity;
import cn.lorvitor.activity.PicTextDetailWebActivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, jobs 1-6: the Subscribe feed and its rows, run from the main screen against the
 * stand-in backend; plus the rules they rest on (feed paging, collect state, forward throttle).
 */
public class FeedJobsTest extends AppTestBase {

    @Before
    public void clearLocalCollects() {
        // The local collect store would otherwise carry stars and exists() results over from an
        // earlier test.
        CollectEntity.clear();
    }

    // ------------------------------------------------------------ helpers (also used by PicTextJobsTest)

    /** A GET through the stand-in as another client would send it: setup, or what it stored or serves. */
    public static String http(String url) {
        // Calls HttpUtils directly, so requests go to the service without passing through any
        // screen.
        return HttpUtils.httpGetString(url);
    }

    public static String server(String query) throws IOException {
        // Prefixes the service base address; used both for setup calls (addShare…) and for reading
        // stored state (getCollectVideos, getMyContent…).
        return http("http://service.videoapp.example/" + query);
    }

    public static MainActivity main() {
        // start comes from AppTestBase; an empty Intent opens the main screen on its default tab.
        return start(MainActivity.class, new Intent());
    }

    public static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.pullview);
    }

    /** The feed list's fragment on the Subscribe tab (its pull gestures call it). */
    public static FeedListFragment feedOf(FragmentActivity m) {
        // A two-step lookup: the tab fragment by the tag "SUBSCRIBE", then the list fragment by id
        // in that tab's child manager.
        return (FeedListFragment) m.getSupportFragmentManager().findFragmentByTag("SUBSCRIBE")
                .getChildFragmentManager().findFragmentById(R.id.fragment_detail);
    }

    /** Texts of each row of a pull list (header and footer left out). */
    public static List<String> rows(ListView l) {
        List<String> r = new ArrayList<String>();
        // Adapter positions 1 to count−2 skip the header at 0 and the footer at the end; newlines
        // are flattened so contains() matches text split over lines.
        for (int p = 1; p < l.getAdapter().getCount() - 1; p++) r.add(Screens.texts(row(l, p)).replace('\n', ' '));
        return r;
    }

    /** List position of the first row showing the text. */
    public static int pos(ListView l, String text) {
        List<String> r = rows(l);
        // Adds 1 to turn a row index into an adapter position, since the header sits at 0. Failing
        // lookups list all rows in the error.
        for (int i = 0; i < r.size(); i++) if (r.get(i).contains(text)) return i + 1;
        throw new AssertionError(text + " not in " + r);
    }

    public static View row(ListView l, int p) {
        // Passes no view to reuse, so the adapter builds the row again; button clicks on it still
        // run the row's listeners.
        return l.getAdapter().getView(p, null, l);
    }

    public static View row(ListView l, String text) {
        return row(l, pos(l, text));
    }

    /** A tap on the row showing the text; returns the screen the app asked for. */
    public static Intent tap(ListView l, String text) {
        int p = pos(l, text);
        // The position is passed as the item id as well, and the intent recorded by the tap is
        // returned.
        l.performItemClick(row(l, p), p, p);
        return started();
    }

    public static Intent started() {
        // getNextStartedActivity pops the next recorded intent, or returns null, so each call
        // consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void drain() {
        // Pops until nothing is left, so the next started() sees only what the following action
        // starts.
        while (started() != null) {
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static int drawable(View v) {
        // The view must be an ImageButton. getCreatedFromResId gives the resource the drawable
        // came from, so star states compare as R.drawable ids.
        return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
    }

    static String name(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Taps the view, lets the reply arrive and returns the toast shown. */
    public static String click(View v) {
        v.performClick();
        // 1500 ms lets the asynchronous reply and its toast arrive before the toast is read.
        Screens.settle(1500);
        return toast();
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void browseFeed() throws Exception {
        MainActivity m = main();
        List<String> r = rows(list(m));
        // Logged out: the feed of user 2387 (own posts and those of 1735 it follows), newest first, and the login panel.
        assertEquals(7, r.size());
        assertTrue(r.get(0), r.get(0).contains("周末郊游随拍，分享几张照片") && r.get(0).contains("官方小编"));
        assertTrue(r.toString().contains("搞笑动物合集") && !r.toString().contains("今天做的甜点"));
        assertTrue(Screens.texts(m.getWindow().getDecorView()).contains("登录后查看更多内容"));

        login("alice2016", "alice123");
        m = main();
        ListView l = list(m);
        r = rows(l);
        assertFalse(Screens.texts(m.getWindow().getDecorView()).contains("登录后查看更多内容"));
        // Alice follows 2387 and Bob: her own pictext shows, 1735's videos do not.
        assertTrue(r.toString(), r.toString().contains("今天做的甜点") && !r.toString().contains("搞笑动物合集"));
        int before = r.size();

        // A new server-side share shows only after onRefresh reloads the feed; it lands on top,
        // one more row than before.
        server("addShareTeletext?user_id=10002&teletext_id=45");
        feedOf(m).onRefresh();
        Screens.settle(1500);
        r = rows(l);
        assertEquals(before + 1, r.size());
        assertTrue(r.get(0), r.get(0).contains("Bob") && r.get(0).contains("分享了"));
    }

    @Test
    public void feedPagesByOffset() throws Exception {
        // 18 shares cycle through videos 101 to 105 (i % 5); with the 7 existing posts, that makes
        // 25 in all.
        for (int i = 0; i < 18; i++) server("addShareVideo?user_id=1735&video_id=" + (101 + i % 5));
        MainActivity m = main();
        ListView l = list(m);
        // The first load shows 20 rows.
        assertEquals(20, rows(l).size());
        feedOf(m).onLoadMore();
        Screens.settle(1500);
        List<String> r = rows(l);
        // 20 then page 3 of 10 (items 21-30): the five oldest posts follow, none repeated.
        assertEquals(25, r.size());
        String[] oldest = {"街头吉他弹唱", "城市夜景摄影指南", "新片预告", "搞笑动物合集", "进球集锦"};
        for (int i = 0; i < 5; i++) assertTrue(r.get(20 + i), r.get(20 + i).contains(oldest[i]));
        // 25 is no multiple of 10: no further page is asked for.
        feedOf(m).onLoadMore();
        Screens.settle(1000);
        assertEquals(25, rows(l).size());
    }

    @Test
    public void openFeedItem() throws Exception {
        MainActivity m = main();
        ListView l = list(m);
        // A video row opens VideoActivity with flag 0.
        Intent i = tap(l, "篮球训练小技巧");
        assertEquals(VideoActivity.class.getName(), name(i));
        assertEquals(0, i.getIntExtra("flag", -1));
        Activity v = start(VideoActivity.class, i);
        assertTrue(Screens.texts(v.getWindow().getDecorView()).contains("篮球训练小技巧"));

        i = tap(l, "周末郊游随拍");
        assertEquals(PicTextDetailActivity.class.getName(), name(i));
        v = start(PicTextDetailActivity.class, i);
        assertTrue(Screens.texts(v.getWindow().getDecorView()).contains("周末郊游随拍"));

        // This pictext opens the web detail screen instead of the native one.
        i = tap(l, "城市夜景摄影指南");
        assertEquals(PicTextDetailWebActivity.class.getName(), name(i));
        v = start(PicTextDetailWebActivity.class, i);
        assertTrue(Screens.texts(v.getWindow().getDecorView()).contains("城市夜景摄影指南"));
    }

    @Test
    public void collectFeedItems() throws Exception {
        MainActivity m = main();
        row(list(m), "篮球训练小技巧").findViewById(R.id.button1).performClick();
        // Logged out, the star does not collect; it opens WXEntryActivity.
        assertEquals(WXEntryActivity.class.getName(), name(started()));

        login("alice2016", "alice123");
        m = main();
        ListView l = list(m);
        View star = row(l, "篮球训练小技巧").findViewById(R.id.button1);
        // The star changes to store02 only once the reply has come, and the server list and the
        // local store both gain the video id.
        assertEquals(str(R.string._add_collect_success), click(star));
        assertEquals(R.drawable.store02, drawable(star));
        assertTrue(server("getCollectVideos?userid=10001").contains("\"video_id\":105"));
        assertTrue(CollectEntity.exists(105));
        assertEquals(str(R.string._delete_collect_success), click(star));
        assertEquals(R.drawable.store01, drawable(star));
        assertFalse(server("getCollectVideos?userid=10001").contains("\"video_id\":105"));
        assertFalse(CollectEntity.exists(105));

        star = row(l, "周末郊游随拍").findViewById(R.id.button1);
        // Collecting a pictext goes to the pictext collect list, which getCTeleByuser returns.
        assertEquals(str(R.string._add_collect_success), click(star));
        assertEquals(R.drawable.store02, drawable(star));
        assertTrue(server("getCTeleByuser?user_id=10001").contains("\"id\":45"));
        assertTrue(CollectEntity.exists(45));
        assertEquals(str(R.string._delete_collect_success), click(star));
        assertEquals(R.drawable.store01, drawable(star));
        assertFalse(server("getCTeleByuser?user_id=10001").contains("\"id\":45"));
        assertFalse(CollectEntity.exists(45));
    }

    @Test
    public void collectStateComesFromLocalStore() throws Exception {
        login("alice2016", "alice123");
        ListView l = list(main());
        click(row(l, "篮球训练小技巧").findViewById(R.id.button1));
        click(row(l, "今天做的甜点").findViewById(R.id.button1));
        // A new start of the feed stars exactly the collected rows; un-collecting there uses the stored collect id.
        l = list(main());
        assertEquals(R.drawable.store02, drawable(row(l, "篮球训练小技巧").findViewById(R.id.button1)));
        assertEquals(R.drawable.store02, drawable(row(l, "今天做的甜点").findViewById(R.id.button1)));
        assertEquals(R.drawable.store01, drawable(row(l, "周末郊游随拍").findViewById(R.id.button1)));
        assertEquals(str(R.string._delete_collect_success), click(row(l, "篮球训练小技巧").findViewById(R.id.button1)));
        // The exact empty-list reply shows that the delete removed the stored collect on the
        // server.
        assertEquals("{\"collectList\":[]}", server("getCollectVideos?userid=10001"));
        l = list(main());
        assertEquals(R.drawable.store01, drawable(row(l, "篮球训练小技巧").findViewById(R.id.button1)));
    }

    @Test
    public void forwardFeedItem() throws Exception {
        login("alice2016", "alice123");
        MainActivity m = main();
        ListView l = list(m);
        View fwd = row(l, "篮球训练小技巧").findViewById(R.id.button2);
        assertEquals(str(R.string.forward_success), click(fwd));
        // A second forward of the same row right away is refused with has_forward, and nothing new
        // is stored.
        assertEquals(str(R.string.has_forward), click(fwd));
        // Stored once; it shows in her own posts (Mine -> content) and on top of Bob's feed (he follows her).
        assertEquals(2, server("getMyContent?user_id=10001&pageNum=1&pageSize=20").split("\"state\":\"share\"").length);
        // radioButton4 switches to the Mine tab. drain() drops intents from that switch, so
        // started() then returns the ContentListActivity intent from mine_content.
        m.findViewById(R.id.radioButton4).performClick();
        Screens.settle(1000);
        drain();
        m.findViewById(R.id.mine_content).performClick();
        String own = rows(list(start(ContentListActivity.class, started()))).get(0);
        assertTrue(own, own.contains("Alice") && own.contains("分享了") && own.contains("篮球训练小技巧"));
        login("bob2016", "bob12345");
        String top = rows(list(main())).get(0);
        assertTrue(top, top.contains("Alice") && top.contains("分享了") && top.contains("篮球训练小技巧"));
    }

    @Test
    public void forwardThrottlePerItemForTenSeconds() throws Exception {
        login("alice2016", "alice123");
        ListView l = list(main());
        // Each click waits 1500 ms. Three clicks plus the 9000 ms wait make 13500 ms since this
        // row's first forward, past the 10-second window, so the fourth click succeeds.
        assertEquals(str(R.string.forward_success), click(row(l, "篮球训练小技巧").findViewById(R.id.button2)));
        assertEquals(str(R.string.has_forward), click(row(l, "篮球训练小技巧").findViewById(R.id.button2)));
        // The throttle is per item, so another row forwards at once.
        assertEquals(str(R.string.forward_success), click(row(l, "周末郊游随拍").findViewById(R.id.button2)));
        Screens.settle(9000);
        assertEquals(str(R.string.forward_success), click(row(l, "篮球训练小技巧").findViewById(R.id.button2)));
        String mine = server("getMyContent?user_id=10001&pageNum=1&pageSize=20");
        // Subtracting 1 from the split length counts occurrences: two forwards of the first row
        // and one of the other make 3.
        assertEquals(3, mine.split("\"state\":\"share\"").length - 1);
    }

    @Test
    public void openAuthorProfile() throws Exception {
        // Adds a share by user 10002, so a row naming Bob exists in Alice's feed.
        server("addShareVideo?user_id=10002&video_id=105");
        login("alice2016", "alice123");
        ListView l = list(main());
        View r = row(l, "Bob");
        // Tapping the author text opens ProfileActivity with the row's user as the serialized
        // "DbUser" extra.
        r.findViewById(R.id.textview_content).performClick();
        Intent i = started();
        assertEquals(ProfileActivity.class.getName(), name(i));
        assertEquals(10002, ((DbUser) i.getSerializableExtra("DbUser")).userid);
        Activity p = start(ProfileActivity.class, i);
        assertTrue(Screens.texts(p.getWindow().getDecorView()).contains("Bob"));
        // imageview_sub opens the profile of the shared item's author, here user 2387.
        r.findViewById(R.id.imageview_sub).performClick();
        assertEquals(2387, ((DbUser) started().getSerializableExtra("DbUser")).userid);
        // One's own row opens nothing.
        row(l, "今天做的甜点").findViewById(R.id.imageview_main).performClick();
        assertNull(started());
    }

    @Test
    public void viewOnesPostsAndOwnPosts() throws Exception {
        login("alice2016", "alice123");
        MainActivity m = main();
        row(list(m), "篮球训练小技巧").findViewById(R.id.textview_content).performClick();
        Activity p = start(ProfileActivity.class, started());
        List<String> r = rows(list(p));
        // The author's profile lists 4 posts of their own and nothing from the accounts they
        // follow.
        assertEquals(r.toString(), 4, r.size());
        assertTrue(r.toString().contains("城市夜景摄影指南") && !r.toString().contains("搞笑动物合集"));

        m.findViewById(R.id.radioButton4).performClick();
        Screens.settle(1000);
        drain();
        m.findViewById(R.id.mine_content).performClick();
        Activity c = start(ContentListActivity.class, started());
        r = rows(list(c));
        assertEquals(1, r.size());
        assertTrue(r.get(0).contains("今天做的甜点"));
        // In one's own content list, the forward button is hidden.
        assertEquals(View.GONE, row(list(c), 1).findViewById(R.id.button2).getVisibility());
    }
}
