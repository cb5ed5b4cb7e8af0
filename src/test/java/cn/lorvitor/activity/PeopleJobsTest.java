/*
 * Robolectric tests for the people screens: profiles, follow and fan lists, the Mine tab, daily
 * sign-in, collections, my content, profile editing with picture upload, and background sync after
 * login. Data is seeded on the stub server or in shared preferences before a screen opens, and
 * each test then checks both the views and the server state. The Media content provider and the
 * jpeg and pickAndCrop helpers stand in for the gallery and crop app the edit screen calls out to.
 * Media.paths is static, so the picture list carries over between tests until a test clears it.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.pulllistview.PullListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DBObject;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.manager.CollectedManager;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: profile, follow lists, Mine tab, daily sign-in, collections, my content, edit profile, sync. */
public class PeopleJobsTest extends PeopleTestBase {

    private static DbUser user(int id) {
        DbUser u = new DbUser();
        u.userid = id;
        return u;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the next started activity's class and returns its extras as text, or "" if there are
     * none, so callers can look for "key=value" pieces.
     */
    private static String opened(Class<?> c) {
        Intent i = nextIntent();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i.getExtras() == null ? "" : i.getExtras().toString();
    }

    /**
     * Clicks the fourth bottom tab and waits 2 s so the MINE fragment has loaded its counts before
     * its view is read.
     */
    private static View mineTab(MainActivity main) {
        main.findViewById(R.id.radioButton4).performClick();
        Screens.settle(2000);
        return main.getSupportFragmentManager().findFragmentByTag("MINE").getView();
    }

    /** A new user on the server, as registered on another phone; its id. */
    private static int newUser(String name) {
        // The registration call answers with the new user's id as plain text, which is parsed
        // here.
        return Integer.parseInt(api("userReg", "username=" + name + "&password=pass1234"));
    }

    @Test
    public void profileShowsServerDataFollowMovesCounts() throws Exception {
        login("alice2016", "alice123");
        ActivityController<MainActivity> mc = run(MainActivity.class, new Intent());
        View mine = mineTab(mc.get());
        assertEquals("关注 2", text(mine, R.id.user_concerns));
        mc.pause().stop();
        // The profile of 1735 loads its name, intro, level and counts from the server. Each
        // counter button shows "count\nlabel", and the post list has 3 rows.
        ProfileActivity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", user(1735)));
        Screens.settle(1000);
        assertEquals("视频库", text(p, R.id.user_name));
        assertEquals("可关联到话题和投票的视频", text(p, R.id.user_intro));
        assertEquals("Lv.2", text(p, R.id.grade));
        assertEquals("1\n关注", text(p, R.id.user_concerns));
        assertEquals("2\n粉丝", text(p, R.id.user_fans));
        assertEquals("0\n留言", text(p, R.id.user_leavemsg));
        ListView posts = (ListView) p.findViewById(R.id.fragment_detail).findViewById(R.id.pullview);
        assertEquals(3, rows(posts));
        assertTrue(Screens.texts(posts).contains("街头吉他弹唱"));
        assertEquals("关注", text(p, R.id.follow));

        // Following moves the button to its followed label and the fan count from 2 to 3. It also
        // adds 1735 to the local follow list and 10001 to the server's list. The Mine tab shows 3
        // only after the activity restarts.
        p.findViewById(R.id.follow).performClick();
        Screens.settle(1000);
        assertEquals("已关注", text(p, R.id.follow));
        assertEquals("3\n粉丝", text(p, R.id.user_fans));
        assertTrue(MyRssManager.getInstance().contains(user(1735)));
        assertTrue(api("getConcernUserList", "user_id=1735").contains("\"userid\":10001"));
        mc.restart().resume();
        Screens.settle(1000);
        assertEquals("关注 3", text(mine, R.id.user_concerns));
        mc.pause().stop();

        // A second tap on the same button unfollows, and every count returns to its earlier value.
        p.findViewById(R.id.follow).performClick();
        Screens.settle(1000);
        assertEquals("关注", text(p, R.id.follow));
        assertEquals("2\n粉丝", text(p, R.id.user_fans));
        assertFalse(api("getConcernUserList", "user_id=1735").contains("\"userid\":10001"));
        mc.restart().resume();
        Screens.settle(1000);
        assertEquals("关注 2", text(mine, R.id.user_concerns));

        // Each counter opens its screen with its key extra: follows get flag=0, fans get flag=1,
        // and the others get the profile's userid or conversationUid.
        p.findViewById(R.id.user_concerns).performClick();
        assertTrue(opened(FansListActivity.class).contains("flag=0"));
        p.findViewById(R.id.user_fans).performClick();
        assertTrue(opened(FansListActivity.class).contains("flag=1"));
        p.findViewById(R.id.user_interaction).performClick();
        assertTrue(opened(InteractionListActivity.class).contains("userid=1735"));
        p.findViewById(R.id.user_leavemsg).performClick();
        assertTrue(opened(LeaveMsgListAcitivity.class).contains("userid=1735"));
        p.findViewById(R.id.send_personalmsg).performClick();
        assertTrue(opened(ChatActivity.class).contains("conversationUid=1735"));
    }

    @Test
    public void followListsPageFollowFromRowAndOpenProfiles() throws Exception {
        // Twenty-two new users (people10 to people31) are each followed by 10001 and each follow
        // 10002. This fills both lists beyond one page of 20.
        for (int i = 10; i < 32; i++) {
            int id = newUser("people" + i);
            api("addConcernUser", "user_id=10001&touser_id=" + id);
            api("addConcernUser", "user_id=" + id + "&touser_id=10002");
        }
        login("alice2016", "alice123");
        ListView lv = (ListView) start(FansListActivity.class, new Intent().putExtra("flag", 0)).findViewById(R.id.pullview);
        // The follows list holds 22 new users plus 2 existing ones, so 20 rows come first and 24
        // after the next page. No id may repeat or be the viewer's own.
        assertEquals(20, rows(lv));
        pull((PullListView) lv, true);
        assertEquals(24, rows(lv));
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < 24; i++) {
            int id = ((DbUser) row(lv, i)).userid;
            assertFalse("duplicate " + id, ids.contains(id) || id == 10001);
            ids.add(id);
        }

        // The fan list of 10002 holds the 22 new users plus 10001, which is 23 rows, with 10001
        // first.
        FansListActivity others = start(FansListActivity.class, new Intent().putExtra("flag", 1).putExtra("DbUser", user(10002)));
        assertEquals("粉丝", text(others, R.id.toolBar_title));
        lv = (ListView) others.findViewById(R.id.pullview);
        assertEquals(20, rows(lv));
        pull((PullListView) lv, true);
        assertEquals(23, rows(lv));
        assertEquals(10001, ((DbUser) row(lv, 0)).userid);
        int stranger = ((DbUser) row(lv, 22)).userid;
        // Row 22 sits at adapter position 23. Before the tap its button shows
        // R.drawable.unconcern. The tap removes the follow locally and on the server, the button
        // then shows R.drawable.concern, and a second tap follows again.
        View r = lv.getAdapter().getView(23, null, lv);
        assertEquals(R.drawable.unconcern, shadowOf(((android.widget.ImageButton) r.findViewById(R.id.fans_status)).getDrawable()).getCreatedFromResId());
        r.findViewById(R.id.fans_status).performClick();
        Screens.settle(1000);
        assertFalse(MyRssManager.getInstance().contains(user(stranger)));
        // The trailing comma keeps an id from matching as the start of a longer id.
        assertFalse(api("getUserConcernList", "user_id=10001&pageNum=1&pageSize=50").contains("\"userid\":" + stranger + ","));
        r = lv.getAdapter().getView(23, null, lv);
        assertEquals(R.drawable.concern, shadowOf(((android.widget.ImageButton) r.findViewById(R.id.fans_status)).getDrawable()).getCreatedFromResId());
        r.findViewById(R.id.fans_status).performClick();
        Screens.settle(1000);
        assertTrue(MyRssManager.getInstance().contains(user(stranger)));
        // Row 0 is the viewer's own entry, and tapping it opens nothing. Tapping other rows opens
        // that user's profile.
        tapRow(lv, 0);
        assertEquals(null, nextIntent());
        tapRow(lv, 1);
        assertEquals(((DbUser) row(lv, 1)).userid, ((DbUser) nextIntent().getSerializableExtra("DbUser")).userid);

        // A brand-new user's empty fan list names the user in its empty text. The logged-in user's
        // own empty list uses a second-person text.
        start(ProfileActivity.class, new Intent().putExtra("DbUser", user(newUser("lonely01")))).findViewById(R.id.user_fans).performClick();
        Activity empty = next();
        assertTrue(Screens.texts(empty.getWindow().getDecorView()).contains("lonely01还没有粉丝"));
        login("guestfeed", "guestfeed16420");
        empty = start(FansListActivity.class, new Intent().putExtra("flag", 1));
        assertTrue(Screens.texts(empty.getWindow().getDecorView()).contains("你还没有粉丝"));
    }

    @Test
    public void mineTabShowsUserCountsAndShortcuts() throws Exception {
        // When logged out, the fourth tab shows the SUBSCRIBE fragment with a login prompt instead
        // of MINE.
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.radioButton4).performClick();
        Screens.settle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("SUBSCRIBE").isVisible());
        assertTrue(Screens.texts(main.getWindow().getDecorView()).contains("登录后查看更多内容"));

        login("alice2016", "alice123");
        // The follow list is cleared before and after the main activity starts, so the 2 entries
        // counted afterwards must come from the Mine tab's own load.
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
        main = start(MainActivity.class, new Intent());
        Screens.settle(1000);
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
        View mine = mineTab(main);
        assertEquals("Alice", text(mine, R.id.user_name));
        assertEquals("Lv.1", text(mine, R.id.grade));
        assertEquals("关注 2", text(mine, R.id.user_concerns));
        assertEquals("粉丝 1", text(mine, R.id.user_fans));
        assertEquals(2, MyRssManager.getInstance().size());

        // Each shortcut is matched by index to the activity it must open; the title-bar return
        // button opens ModifyInfoActivity.
        int[] ids = {R.id.mine_collect, R.id.mine_interaction, R.id.mine_content, R.id.mine_leavemsg, R.id.title_menubtn,
                R.id.user_concerns, R.id.user_fans, R.id.titlebar_return};
        Class<?>[] opens = {CollectListActivity.class, InteractionListActivity.class, ContentListActivity.class,
                LeaveMsgListAcitivity.class, SettingsActivity.class, FansListActivity.class, FansListActivity.class, ModifyInfoActivity.class};
        for (int i = 0; i < ids.length; i++) {
            mine.findViewById(ids[i]).performClick();
            opened(opens[i]);
        }
    }

    @Test
    public void dailySignInScoresTheStreakOnceADay() throws Exception {
        login("alice2016", "alice123");
        // The sign records cover the 40 days before today. Each record holds year, month
        // (1-based), day and a millisecond stamp, and they are stored under a key that includes
        // the user id.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("[");
        for (int k = 40; k >= 1; k--) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(now - k * day);
            sb.append(k == 40 ? "" : ",").append("{\"year\":").append(c.get(java.util.Calendar.YEAR)).append(",\"month\":")
                    .append(c.get(java.util.Calendar.MONTH) + 1).append(",\"day\":").append(c.get(java.util.Calendar.DAY_OF_MONTH))
                    .append(",\"stamp\":").append(now - k * day).append("}");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("signdata10001", sb.append("]").toString()).commit();
        MainActivity main = start(MainActivity.class, new Intent());
        View mine = mineTab(main);
        // A 40-day streak with 35 points is shown. Signing today adds 210, so 35 + 210 = 245, the
        // streak becomes 41, and the level goes to Lv.3. The server must hold the same 245.
        assertEquals("已连续签到40天，当前积分35", text(mine, R.id.hint_sign_days));
        mine.findViewById(R.id.sign).performClick();
        Screens.settle(300);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.sign_upgrade).getVisibility());
        assertEquals("恭喜升级到Lv.3", text(mine, R.id.sign_upgrade_grade));
        assertEquals("+210", text(mine, R.id.hint_sign_fly));
        assertEquals("已连续签到41天，当前积分245", text(mine, R.id.hint_sign_days));
        assertEquals("Lv.3", text(mine, R.id.grade));
        assertEquals(245, new JSONObject(api("getUsersInfo", "user_id=10001")).getJSONObject("usersVO").getInt("point"));
        // The upgrade banner is hidden again within 3.5 s.
        Screens.settle(3500);
        assertEquals(View.GONE, mine.findViewById(R.id.sign_upgrade).getVisibility());

        // A second sign on the same day disables the button and leaves the server points at 245.
        mine.findViewById(R.id.sign).performClick();
        Screens.settle(1000);
        assertFalse(mine.findViewById(R.id.sign).isEnabled());
        assertEquals(245, new JSONObject(api("getUsersInfo", "user_id=10001")).getJSONObject("usersVO").getInt("point"));

        // Bob logs in on the same phone: his own signs, not Alice's.
        login("bob2016", "bob12345");
        mine = mineTab(start(MainActivity.class, new Intent()));
        // User 10002 has no records under his own key, so he starts from 120 points. One sign
        // gives 130, a 1-day streak, and exactly one stored record.
        assertEquals("快来签到吧，当前积分120", text(mine, R.id.hint_sign_days));
        mine.findViewById(R.id.sign).performClick();
        Screens.settle(1000);
        assertEquals("已连续签到1天，当前积分130", text(mine, R.id.hint_sign_days));
        assertEquals(1, new org.json.JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).getString("signdata10002", "")).length());
    }

    @Test
    public void collectionsRefreshOpenAndEmptyWhenLoggedOut() throws Exception {
        api("addCollect", "userid=10001&video_id=102");
        login("alice2016", "alice123");
        Screens.settle(1000);
        MainActivity main = start(MainActivity.class, new Intent());
        mineTab(main).findViewById(R.id.mine_collect).performClick();
        ActivityController<CollectListActivity> cc = run(CollectListActivity.class, nextIntent());
        PullListView lv = (PullListView) cc.get().findViewById(R.id.pullview);
        // One server collection shows one row. After two more are added, a refresh shows 3 rows
        // and must end the refreshing state.
        assertEquals(1, rows(lv));

        api("addTeletextCollect", "user_id=10001&teletext_id=45");
        api("addCollect", "userid=10001&video_id=104");
        pull(lv, false);
        assertEquals(3, rows(lv));
        assertFalse((Boolean) field(PullListView.class, "mRefreshing", lv));
        List<String> titles = new ArrayList<String>();
        // Collections mix video and picture-text items, so titles are read by type. Taps open the
        // video by videoId or pass the PicText itself.
        for (int i = 0; i < 3; i++) {
            DBObject o = (DBObject) row(lv, i);
            titles.add(o instanceof VideoItem ? ((VideoItem) o).getTitle() : ((PicText) o).getTitle());
        }
        assertTrue(titles.toString(), titles.contains("搞笑动物合集") && titles.contains("街头吉他弹唱")
                && titles.contains("周末郊游随拍，分享几张照片"));
        tapRow(lv, titles.indexOf("街头吉他弹唱"));
        assertEquals(104, nextIntent().getIntExtra("videoId", 0));
        tapRow(lv, titles.indexOf("周末郊游随拍，分享几张照片"));
        assertEquals(45, ((PicText) nextIntent().getSerializableExtra("PicText")).getId());

        cc.pause().stop();
        // If the user is logged out while the screen is stopped, the list is empty on resume and
        // the empty view is visible.
        User.clearUser();
        cc.restart().resume();
        Screens.settle(500);
        assertEquals(0, rows(lv));
        assertEquals(View.VISIBLE, cc.get().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void collectionSyncReplacesLocalStoreOncePerProcess() throws Exception {
        login("alice2016", "alice123");
        Screens.settle(1000);
        // The sync that runs at login finds nothing collected yet. The stale local entry 999 is
        // added after it.
        assertEquals(0, CollectEntity.queryAll().size());
        VideoItem stale = new VideoItem();
        stale.setId(999);
        CollectEntity.saveFromVideoItem(stale, 77);
        api("addCollect", "userid=10001&video_id=103");
        api("addTeletextCollect", "user_id=10001&teletext_id=44");
        // isSynced is already set by that sync, so this init changes nothing and only the stale
        // entry remains. Resetting the flag lets the next init replace the store with exactly the
        // server's 2 items. The picture-text item is typed TYPE_PICTEXT.
        new CollectedManager().init(10001);
        Screens.settle(1500);
        assertEquals(1, CollectEntity.queryAll().size());
        CollectedManager.isSynced = false;
        new CollectedManager().init(10001);
        Screens.settle(1500);
        List<CollectEntity> l = CollectEntity.queryAll();
        assertEquals(2, l.size());
        assertTrue(CollectEntity.exists(103) && CollectEntity.exists(44));
        assertEquals(CollectEntity.TYPE_PICTEXT, CollectEntity.query(44).getType());
    }

    @Test
    public void myContentListsMyPostsAndForwards() throws Exception {
        api("addShareVideo", "user_id=10001&video_id=105");
        login("alice2016", "alice123");
        MainActivity main = start(MainActivity.class, new Intent());
        mineTab(main).findViewById(R.id.mine_content).performClick();
        ActivityController<ContentListActivity> cc = run(ContentListActivity.class, nextIntent());
        ContentListActivity c = cc.get();
        // The screen lists the user's own posts and the shared video 105 together.
        assertEquals("我的内容", text(c, R.id.toolBar_title));
        String t = Screens.texts(c.findViewById(R.id.fragment));
        assertTrue(t, t.contains("今天做的甜点") && t.contains("篮球训练小技巧"));
        cc.pause().stop();
        User.clearUser(); // logged out elsewhere: the login hint, not a blank screen
        cc.restart().resume();
        Screens.settle(500);
        assertTrue(Screens.texts(c.findViewById(R.id.fragment)).contains("登录后才能查看你发布的内容"));
    }

    /** The phone's media store: the pictures the picker lists. */
    public static class Media extends ContentProvider {
        /**
         * The picture paths the provider returns. The field is static and survives between tests
         * until cleared.
         */
        static List<String> paths = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query returns one DATA row per path, whatever the uri, projection or
            // selection.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static File jpeg(File f, int color, int w, int h) throws Exception {
        // Writes a solid-colour w×h bitmap as a JPEG at quality 90, creating the parent folders
        // first.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** Picks the newest picture in PickImageActivity and crops it as the crop app does (color 0: writes nothing). */
    private static void pickAndCrop(ActivityController<ModifyInfoActivity> mc, int button, int color) throws Exception {
        // Picks the item at grid position 1, confirms, and delivers the picker's result to the
        // edit screen. That screen must then send a crop intent with an output uri. The crop is
        // answered with RESULT_OK either way, but the picture file of the requested
        // outputX×outputY size is written only when color is non-zero.
        mc.get().findViewById(button).performClick();
        Intent pick = nextIntent();
        PickImageActivity picker = start(PickImageActivity.class, pick);
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_select).performClick();
        ((Button) picker.findViewById(R.id.titlebar_ok)).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(mc.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent crop = nextIntent();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (color != 0) jpeg(new File(out.getPath()), color, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0));
        shadowOf(mc.get()).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Screens.settle(1100);
    }

    @Test
    public void editProfileUploadsPicturesAndKeepsEmptyFields() throws Exception {
        // One 400×300 picture is served by the fake media provider on mounted storage so the
        // picker has a newest image to choose.
        Media.paths.add(jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"), 0xff3366cc, 400, 300).getPath());
        Robolectric.setupContentProvider(Media.class, "media");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login("alice2016", "alice123");
        ActivityController<MainActivity> main = run(MainActivity.class, new Intent());
        View mine = mineTab(main.get());
        mine.findViewById(R.id.titlebar_return).performClick();
        Intent edit = nextIntent();
        main.pause().stop();
        ActivityController<ModifyInfoActivity> mc = run(ModifyInfoActivity.class, edit);
        // The head and the background each go through pick and crop with their own colour. Saving
        // must then upload two different pictures and set the new name and intro on the server.
        pickAndCrop(mc, R.id.user_head, 0xffcc3333);
        pickAndCrop(mc, R.id.edit_users_background, 0xff33cc33);
        ((EditText) mc.get().findViewById(R.id.user_name)).setText("爱丽丝");
        ((EditText) mc.get().findViewById(R.id.user_intro)).setText("周末烘焙");
        mc.get().findViewById(R.id.send).performClick();
        Screens.settle(3000);
        assertTrue(mc.get().isFinishing());
        JSONObject u = new JSONObject(api("getUsersInfo", "user_id=10001")).getJSONObject("usersVO");
        assertEquals("爱丽丝", u.getString("nickName"));
        assertEquals("周末烘焙", u.getString("selfIntro"));
        String head = u.getString("headPic"), bg = u.getString("users_bg");
        assertTrue(head, head.startsWith("http://media.example/imgserver/userupload/"));
        assertTrue(bg, bg.startsWith("http://media.example/imgserver/userupload/") && !bg.equals(head));
        assertTrue(HttpGet.bytes(head) > 0);

        mc.pause().stop().destroy();
        // The edit result is delivered to the main activity before it resumes, so the Mine tab
        // shows the new name.
        shadowOf(main.get()).receiveResult(edit, Activity.RESULT_OK, null);
        main.restart().resume();
        Screens.settle(500);
        assertEquals("爱丽丝", text(mine, R.id.user_name));

        // A second edit leaves the name empty, and its hint shows the current name. Saving then
        // changes only the intro and keeps the name, head and background.
        mc = run(ModifyInfoActivity.class, new Intent());
        assertEquals("爱丽丝", ((EditText) mc.get().findViewById(R.id.user_name)).getHint().toString());
        ((EditText) mc.get().findViewById(R.id.user_intro)).setText("也喜欢音乐");
        mc.get().findViewById(R.id.send).performClick();
        Screens.settle(2000);
        u = new JSONObject(api("getUsersInfo", "user_id=10001")).getJSONObject("usersVO");
        assertEquals("爱丽丝", u.getString("nickName"));
        assertEquals("也喜欢音乐", u.getString("selfIntro"));
        assertEquals(head, u.getString("headPic"));
        assertEquals(bg, u.getString("users_bg"));
    }

    @Test
    public void pickerWithoutStorageAFolderThatCantBeListedAndACropWithoutPicture() throws Exception {
        // With no storage mounted the picker lists nothing, and OK with no picture shows a toast
        // and keeps the picker open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PickImageActivity p = start(PickImageActivity.class, new Intent());
        p.findViewById(R.id.id_bottom_ly).performClick();
        p.findViewById(R.id.titlebar_ok).performClick();
        assertEquals(p.getString(R.string._select_aslist_oneimage), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        Media.paths.clear();
        // A path whose parent cannot be listed, next to a real picture. The line's own note gives
        // the folder it falls under.
        Media.paths.add("/x.y/b.jpg");                                // merged into the folder ""
        Media.paths.add(jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"), 0xff3366cc, 40, 30).getPath());
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ModifyInfoActivity> mc = run(ModifyInfoActivity.class, new Intent());
        // With color 0 no cropped file exists, so the edit screen must stay open.
        pickAndCrop(mc, R.id.user_head, 0);
        assertFalse(mc.get().isFinishing());
        p = start(PickImageActivity.class, new Intent());
        p.findViewById(R.id.id_bottom_ly).performClick();
        ListView dirs = (ListView) ((PopupWindow) field(PickImageActivity.class, "mListImageDirPopupWindow", p))
                .getContentView().findViewById(R.id.id_list_dir);
        // Choosing the second folder in the popup shows a count of 0 pictures.
        dirs.performItemClick(null, 1, 1);
        assertEquals("0张", text(p, R.id.id_total_count));
        Media.paths.clear();
    }

    @Test
    public void recreatedScreensKeepOneFragmentEach() throws Exception {
        login("alice2016", "alice123");
        ActivityController<MainActivity> main = run(MainActivity.class, new Intent());
        mineTab(main.get());
        // After rotation the main activity holds exactly two tab fragments: SUBSCRIBE hidden and
        // MINE visible. The list screens each keep a single fragment.
        main.recreate();                                              // rotated
        Screens.settle(1500);
        String tabs = "";
        for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            tabs += f.getTag() + (f.isVisible() ? "+ " : "- ");
        }
        assertEquals("SUBSCRIBE- MINE+ ", tabs);
        ActivityController<CollectListActivity> cc = run(CollectListActivity.class, new Intent());
        ActivityController<ContentListActivity> tc = run(ContentListActivity.class, new Intent());
        cc.recreate();
        tc.recreate();
        Screens.settle(1000);
        assertEquals(1, cc.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, tc.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void profileHeaderDraggedAfterItSnapsShutOpensByTheFingersWay() {
        ProfileActivity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", user(10002)));
        View layout = p.findViewById(R.id.minelayout);
        int h = layout.findViewById(R.id.mineheader).getHeight();
        // Releasing halfway up snaps the header past -h/2. A 20-pixel drag that is not released
        // must then move it by exactly 20 from that position.
        int shut = VideoJobsTest.drag(layout, -h / 2, true);          // let go half-way up: shut to the title bar
        assertTrue(shut < -h / 2);
        assertEquals(shut + 20, VideoJobsTest.drag(layout, 20, false));
    }

    /** A GET of an uploaded picture from the media host. */
    static class HttpGet {
        /**
         * Counts the bytes in the response body by reading one at a time until end of stream.
         */
        static int bytes(String url) throws Exception {
            java.io.InputStream in = new java.net.URL(url).openStream();
            int n = 0;
            while (in.read() >= 0) n++;
            in.close();
            return n;
        }
    }

    @Test
    public void backgroundSyncAfterLoginAndStart() throws Exception {
        api("addCollect", "userid=10001&video_id=101");
        login("alice2016", "alice123");
        Screens.settle(1500);
        // Login alone must fill the follow list with 10002 and 2387, set one fan, store collection
        // 101, and write the follows to preferences.
        assertTrue(MyRssManager.getInstance().contains(user(10002)) && MyRssManager.getInstance().contains(user(2387)));
        assertTrue(MyFansManager.getInstance().size() == 1);
        assertTrue(CollectEntity.exists(101));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("prefs_concerns", 0).getString("concerns", "").contains("10002"));

        // After the lists are cleared and a new follower is added on the server, starting the main
        // screen must reload 2 fans and 2 follows.
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
        MyFansManager.getInstance().clear(RuntimeEnvironment.getApplication());
        api("addConcernUser", "user_id=16420&touser_id=10001");
        start(MainActivity.class, new Intent());
        Screens.settle(1000);
        assertEquals(2, MyFansManager.getInstance().size());
        assertEquals(2, MyRssManager.getInstance().size());
        int alias = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("BindAlias".equals(i.getAction())) alias++;
        }
        // A BindAlias broadcast is sent twice, once after login and once after the start.
        assertEquals(2, alias);
    }
}
