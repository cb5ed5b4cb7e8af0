/*
 * Tests for posting a picture-text and for the two picture-text detail screens. Each test reaches
 * them from the main feed through FeedJobsTest helpers and starts every next screen from the
 * intent the app queued. Results are checked both on screen and in what the backend stores, read
 * back through server queries. The local collect cache is emptied before each test, because this
 * class does not inherit the reset in PeopleTestBase.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.fragment.pictext.PicTextCommentFragment;
import cn.lorvitor.fragment.pictext.PicTextRecommandFragment;
import cn.lorvitor.wxapi.ShareActivity;
import cn.lorvitor.wxapi.WXEntryActivity;

import static cn.lorvitor.fragment.FeedJobsTest.click;
import static cn.lorvitor.fragment.FeedJobsTest.feedOf;
import static cn.lorvitor.fragment.FeedJobsTest.http;
import static cn.lorvitor.fragment.FeedJobsTest.list;
import static cn.lorvitor.fragment.FeedJobsTest.main;
import static cn.lorvitor.fragment.FeedJobsTest.row;
import static cn.lorvitor.fragment.FeedJobsTest.rows;
import static cn.lorvitor.fragment.FeedJobsTest.server;
import static cn.lorvitor.fragment.FeedJobsTest.started;
import static cn.lorvitor.fragment.FeedJobsTest.str;
import static cn.lorvitor.fragment.FeedJobsTest.tap;
import static cn.lorvitor.fragment.FeedJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, jobs 7-12: posting a picture-text and the picture-text screens, reached from the main
 * screen against the stand-in backend and FTP server; plus the comment reply target rule.
 */
public class PicTextJobsTest extends AppTestBase {

    @Before
    public void clearLocalCollects() {
        // collectAndShareFromDetail asserts on CollectEntity.exists, which would otherwise see
        // entries left by an earlier test.
        CollectEntity.clear();
    }

    /** A picture saved to the gallery as a camera app does: a MediaStore row, then its bytes. */
    private static void image(String name, Bitmap.CompressFormat f, int color) throws Exception {
        // The MediaStore row is inserted first to obtain a content URI, and only then are the
        // compressed bytes written through that URI.
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The MIME type follows the compress format, so a PNG file is never labelled as JPEG.
        v.put(MediaStore.Images.Media.MIME_TYPE, f == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        // A 320 by 240 bitmap filled with one colour gives the picker a real decodable image of
        // known format.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        Uri uri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        OutputStream out = r.openOutputStream(uri);
        // PNG output is lossless and ignores the quality of 90, which only affects the JPEG file.
        b.compress(f, 90, out);
        out.close();
        // A real picture on disk. Decoding it here, on the main thread, also keeps the picker's worker
        // threads from being the first to decode in this JVM: done concurrently there, Robolectric's
        // native runtime may abort the JVM ("JniConstants: Class not found: java/nio/FloatBuffer").
        Cursor c = r.query(uri, null, null, null, null);
        c.moveToFirst();
        assertNotNull(BitmapFactory.decodeFile(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))));
        c.close();
    }

    /** Opens the pictext shown in the logged-out/own feed by its title. */
    private static <T extends Activity> T open(Class<T> c, String title) {
        // The target class is checked before starting, so a row that opens the wrong screen fails
        // with a clear message instead of a cast error.
        Intent i = tap(list(main()), title);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return start(c, i);
    }

    private static <F extends Fragment> F page(PicTextDetailActivity d, Class<F> c) {
        // Returns the first attached fragment of class c. If that tab's fragment was never
        // created, the search fails with an AssertionError naming the class.
        for (Fragment f : d.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError(c.getName());
    }

    private static String texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    private static int icon(View v) {
        // Gives the resource id the ImageView's drawable was created from, so star states can be
        // compared to R.drawable ids. The view must be an ImageView.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void postPicText() throws Exception {
        // The device's part: a mounted card and the media provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the fake media provider under the MediaStore authority, so the resolver calls
        // in image and in the picker reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // One JPEG and one PNG exercise both file extensions that the upload URL pattern below
        // accepts.
        image("a.jpg", Bitmap.CompressFormat.JPEG, 0xff3366cc);
        image("b.png", Bitmap.CompressFormat.PNG, 0xffcc3333);
        login("alice2016", "alice123");
        MainActivity m = main();
        m.findViewById(R.id.uploadPictext).performClick();
        Intent pickIntent = started();
        PickImageActivity pick = start(PickImageActivity.class, pickIntent);
        GridView grid = (GridView) pick.findViewById(R.id.id_gridView);
        assertEquals(3, grid.getAdapter().getCount());     // the camera tile and the two pictures
        // Pressing OK with nothing selected shows a toast, and the picker stays open.
        pick.findViewById(R.id.titlebar_ok).performClick();
        assertEquals(str(R.string._select_aslist_oneimage), toast());
        assertFalse(pick.isFinishing());
        // Positions 1 and 2 are the two pictures, because position 0 is the camera tile. Each tile
        // is built fresh from the adapter and its select view is tapped.
        for (int p = 1; p <= 2; p++) grid.getAdapter().getView(p, null, grid).findViewById(R.id.id_item_select).performClick();
        // The title counts the selection against a maximum of nine.
        assertEquals("已选择 2/9 张", ((TextView) pick.findViewById(R.id.titlebar_text)).getText().toString());
        pick.findViewById(R.id.titlebar_ok).performClick();
        assertTrue(pick.isFinishing());
        // The picker's result goes back to the main screen, which then queues the add screen read
        // next.
        shadowOf(m).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        Intent addIntent = started();
        AddPictextActivity add = start(AddPictextActivity.class, addIntent);
        assertEquals(2, addIntent.getStringArrayExtra("data").length);
        // Sending with no description is refused with a toast, and the screen stays open.
        add.findViewById(R.id.send).performClick();
        assertEquals(str(R.string.pictext_description), toast());
        ((EditText) add.findViewById(R.id.input_text)).setText("两张新照片");
        add.findViewById(R.id.send).performClick();
        // A longer settle than elsewhere gives the photo upload and the post request time to
        // finish.
        Screens.settle(3000);
        assertEquals(str(R.string._upload_img_succ), toast());
        assertTrue(add.isFinishing());
        shadowOf(m).receiveResult(addIntent, Activity.RESULT_OK, null);

        // A pull on the feed shows it on top with both photos, served from where the FTP upload put them.
        feedOf(m).onRefresh();
        Screens.settle(1500);
        View top = row(list(m), 1);
        assertTrue(Screens.texts(top).contains("两张新照片") && Screens.texts(top).contains("Alice"));
        assertEquals(3, ((ViewGroup) top.findViewById(R.id.listitem_centerframelayout)).getChildCount());
        // The server's newest item for the user, with pageSize=1, must carry two uploaded photo
        // URLs. Each is fetched, and a body of over 100 characters shows real bytes were stored.
        Matcher photo = Pattern.compile("http://media.example/imgserver/userupload/\\w+\\.(jpg|png)")
                .matcher(server("getMyContent?user_id=10001&pageNum=1&pageSize=1"));
        for (int n = 0; n < 2; n++) {
            assertTrue(photo.find());
            assertTrue(http(photo.group()).length() > 100);
        }
    }

    @Test
    public void readNativePicText() throws Exception {
        PicTextDetailActivity d = open(PicTextDetailActivity.class, "周末郊游随拍");
        assertTrue(texts(d).contains("官方小编") && texts(d).contains("周末郊游随拍，分享几张照片"));
        FrameLayout imgs = (FrameLayout) d.findViewById(R.id.imgs);
        assertEquals(3, imgs.getChildCount());
        // Tapping the second thumbnail opens the full-screen viewer at page 1, matching the tapped
        // index.
        imgs.getChildAt(1).performClick();
        ViewPager photos = (ViewPager) d.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(1, photos.getCurrentItem());
        Screens.settle(300);
        // A tap on the viewer's page closes it again.
        photos.getChildAt(0).performClick();
        assertEquals(View.GONE, photos.getVisibility());

        ViewPager tabs = (ViewPager) d.findViewById(R.id.pager);
        // The first radio button stands for tab page 0 and is checked on entry; the other selects
        // page 1.
        assertTrue(((RadioButton) d.findViewById(R.id.radioButton2)).isChecked());
        assertEquals(0, tabs.getCurrentItem());
        d.findViewById(R.id.radioButton3).performClick();
        assertEquals(1, tabs.getCurrentItem());
        d.findViewById(R.id.radioButton2).performClick();
        assertEquals(0, tabs.getCurrentItem());
    }

    @Test
    public void readWebPicText() throws Exception {
        PicTextDetailWebActivity w = open(PicTextDetailWebActivity.class, "城市夜景摄影指南");
        // The detail page is the first child of the header view, and the URL checked is the one it
        // last loaded.
        WebView web = (WebView) ((ViewGroup) w.findViewById(R.id.header)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://m.lorvitor.cn/static/teletext/detail/44.html", url);
        assertTrue(texts(w).contains("城市夜景摄影指南"));
        // Fetching the same URL confirms the served page carries the title.
        assertTrue(http(url).contains("<title>城市夜景摄影指南</title>"));
    }

    @Test
    public void commentAndReply() throws Exception {
        // Seeds a comment on picture-text 45 from user 10002 before the screen loads, so the list
        // starts with one row, Bob's.
        server("addTeleComment?user_id=10002&teletext_id=45&toUsers_id=2387&content=%E5%A5%BD%E6%99%AF%E8%89%B2");
        Intent i = tap(list(main()), "周末郊游随拍");
        // The controller is built directly rather than through open, because the test needs pause
        // and resume around the login.
        ActivityController<PicTextDetailActivity> c = Robolectric.buildActivity(PicTextDetailActivity.class, i).setup();
        Screens.settle(1500);
        PicTextCommentFragment f = page(c.get(), PicTextCommentFragment.class);
        ListView l = (ListView) f.getView().findViewById(R.id.pullview);
        EditText input = (EditText) f.getView().findViewById(R.id.edittext);
        View send = f.getView().findViewById(R.id.send);
        assertTrue(rows(l).get(0).contains("Bob : 好景色"));

        // Logged out: the send asks to log in (the page shows its login panel).
        input.setText("真好看");
        send.performClick();
        assertEquals(WXEntryActivity.class.getName(), started().getComponent().getClassName());
        // Pausing, logging in and resuming mimics a return from the login screen, so the page sees
        // the session on resume.
        c.pause();
        login("alice2016", "alice123");
        c.resume();

        input.setText("");
        send.performClick();
        assertEquals(str(R.string.please_input_comment), toast());
        input.setText("真好看");
        assertEquals(str(R.string.addcomment_success), click(send));
        assertTrue(rows(l).toString(), rows(l).get(0).contains("Alice : 真好看"));
        // A tap on Bob's comment makes the next one a reply to him.
        l.performItemClick(null, 2, 2);
        assertEquals("回复 Bob:", input.getHint().toString());
        input.setText("同意");
        assertEquals(str(R.string.addcomment_success), click(send));
        assertTrue(rows(l).get(0).contains("Alice 回复 Bob : 同意"));
        String stored = server("getTeleCommentList?teletext_id=45&pageNum=1&pageSize=20");
        // The reply must be stored with the sender in users and Bob, user 10002, in toUsers.
        assertTrue(stored, stored.matches(".*\"content\":\"同意\",\"users\":\\{\"userid\":10001.*\"toUsers\":\\{\"userid\":10002.*"));
        // The first comment was sent with no tap before it, so it is stored with no reply target.
        assertTrue(stored, stored.contains("\"content\":\"真好看\",\"users\":{\"userid\":10001") && stored.contains("\"toUsers\":null"));
    }

    @Test
    public void replyTargetFollowsTheTappedComment() throws Exception {
        server("addTeleComment?user_id=10002&teletext_id=45&toUsers_id=2387&content=%E5%A5%BD%E6%99%AF%E8%89%B2");
        login("alice2016", "alice123");
        PicTextDetailActivity d = open(PicTextDetailActivity.class, "周末郊游随拍");
        PicTextCommentFragment f = page(d, PicTextCommentFragment.class);
        ListView l = (ListView) f.getView().findViewById(R.id.pullview);
        EditText input = (EditText) f.getView().findViewById(R.id.edittext);
        // Tapping the same comment twice with nothing typed drops the reply again.
        l.performItemClick(null, 1, 1);
        assertEquals("回复 Bob:", input.getHint().toString());
        l.performItemClick(null, 1, 1);
        assertEquals(str(R.string.send_mycomment), input.getHint().toString());
        input.setText("第一条");
        click(f.getView().findViewById(R.id.send));
        assertTrue(rows(l).get(0).contains("Alice : 第一条"));
        // One's own comment, even the one just sent, is no reply target.
        l.performItemClick(null, 1, 1);
        assertEquals(str(R.string.send_mycomment), input.getHint().toString());
        input.setText("第二条");
        click(f.getView().findViewById(R.id.send));
        assertTrue(rows(l).get(0), rows(l).get(0).contains("Alice : 第二条"));
        // Neither new comment may be stored as a reply to the sender.
        assertFalse(server("getTeleCommentList?teletext_id=45").contains("\"toUsers\":{\"userid\":10001"));
    }

    @Test
    public void collectAndShareFromDetail() throws Exception {
        PicTextDetailActivity d = open(PicTextDetailActivity.class, "周末郊游随拍");
        // The star is tapped while logged out, which sends the user to login instead of
        // collecting.
        d.findViewById(R.id.interest).performClick();
        assertEquals(WXEntryActivity.class.getName(), started().getComponent().getClassName());

        login("alice2016", "alice123");
        // The screen is reopened after login so that it loads with the session.
        d = open(PicTextDetailActivity.class, "周末郊游随拍");
        View star = d.findViewById(R.id.interest);
        // The first tap collects the item: it changes the icon, adds 45 to the server's list and
        // adds it to the local cache.
        assertEquals(str(R.string._add_collect_success), click(star));
        assertEquals(R.drawable.store02, icon(star));
        assertTrue(server("getCTeleByuser?user_id=10001").contains("\"id\":45"));
        assertTrue(CollectEntity.exists(45));
        assertEquals(str(R.string._delete_collect_success), click(star));
        assertEquals(R.drawable.store01, icon(star));
        // Removal leaves the server list exactly empty, not just without id 45.
        assertEquals("{\"tvoList\":[]}", server("getCTeleByuser?user_id=10001"));
        assertFalse(CollectEntity.exists(45));

        d.findViewById(R.id.share).performClick();
        Intent i = started();
        assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
        // The share_direction extra tells the share screen what kind of item it is sharing.
        assertEquals("share_pictext", i.getStringExtra("share_direction"));
        ShareActivity s = start(ShareActivity.class, i);
        // The share screen stays open and offers WeChat as a target.
        assertFalse(s.isFinishing());
        assertEquals(View.VISIBLE, s.findViewById(R.id.share_weixin).getVisibility());
    }

    @Test
    public void relatedPicTexts() throws Exception {
        // Adds a second picture-text from user 10001 with a single image, whose title the related
        // tab should match.
        server("addTeletext?users_id=10001&title=%E6%97%85%E8%A1%8C%E7%9A%84%E8%B7%AF%E4%B8%8A&imgList=[{'url':'http://media.example/pic/pt/46a.png'}]");
        PicTextDetailActivity d = open(PicTextDetailActivity.class, "周末郊游随拍");
        d.findViewById(R.id.radioButton3).performClick();
        // Switching tabs makes the related fragment load its list, which needs this settle.
        Screens.settle(1000);
        ListView l = (ListView) page(d, PicTextRecommandFragment.class).getView().findViewById(R.id.pullview);
        // Tag 旅行: the new one (title) and this one (tag).
        assertEquals(rows(l).toString(), 2, rows(l).size());
        Intent i = tap(l, "旅行的路上");
        assertEquals(PicTextDetailActivity.class.getName(), i.getComponent().getClassName());
        // The tapped row passes the whole PicText entity as a serializable extra, not just its id.
        assertEquals("旅行的路上", ((PicText) i.getSerializableExtra("PicText")).getTitle());
        assertTrue(texts(start(PicTextDetailActivity.class, i)).contains("旅行的路上"));
    }
}
