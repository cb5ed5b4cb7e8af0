/*
 * Drives the settings screen reached from the Mine tab of the main screen. It checks that logout
 * empties the user and local stores, that the switches and video quality are saved in the settings
 * preferences, that feedback is validated and stored on the backend, and that the update check
 * downloads, notifies and offers to install a newer build. settings() keeps the main controller in
 * a field so mine() and logOut can reach and resume that same screen. Before each test the
 * collect-sync flag and the follow and fan managers are reset.
 */
package cn.lorvitor.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbetra.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.manager.CollectedManager;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the settings screen: log out, the switches, feedback, the update check; the web page and dialog screens. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Set by settings(). mine() and logOut read it, so settings() must run first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void notSyncedYet() {
        // Cleared so a login in this test syncs collects again instead of finding the flag set by
        // an earlier test.
        CollectedManager.isSynced = false;
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
        MyFansManager.getInstance().clear(RuntimeEnvironment.getApplication());
    }

    /** Main screen, Mine tab, its settings button: the settings screen, running. */
    private ActivityController<SettingsActivity> settings() {
        // Opens main, switches to its fourth bottom tab and clicks that tab's title button. The
        // settings screen is built from the intent that click started.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.settle(1000);
        main.get().findViewById(R.id.radioButton4).performClick();
        Screens.settle(1000);
        mine().findViewById(R.id.title_menubtn).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, i).setup();
        Screens.settle(500);
        return c;
    }

    private SettingsActivity openSettings() {
        return settings().get();
    }

    private View mine() {
        return main.get().getSupportFragmentManager().findFragmentByTag(main.get().TAB_MINE).getView();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. Returns null when
     * none matches.
     */
    private static View byText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = byText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void logOut() {
        HttpUtils.httpGetString("http://service.videohub.example/addCollect?userid=10001&video_id=101");
        login("alice2016", "alice123");
        SettingsActivity s = openSettings();
        Conversation.getConversation(10002);
        assertEquals(1, CollectEntity.queryAll().size());
        assertTrue(MyRssManager.getInstance().size() > 0 && MyFansManager.getInstance().size() > 0);
        s.findViewById(R.id.user_loginout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.exit_notice), ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.findViewById(R.id.ok).performClick();
        Screens.settle(300);
        assertEquals(0, User.getUser().userid);
        // Sizes are never negative, so each sum is 0 only when every store in it is empty.
        assertEquals(0, CollectEntity.queryAll().size() + Conversation.getConversationList().size());
        assertEquals(0, MyRssManager.getInstance().size() + MyFansManager.getInstance().size());
        assertEquals(View.GONE, s.findViewById(R.id.user_loginout).getVisibility());
        s.finish();
        // Pausing and resuming main makes it pick up the logout: it goes back to the first tab and
        // shows the login prompt.
        main.pause().resume();
        Screens.settle(500);
        // Logged out, the main screen goes back to the feed with its login panel.
        assertTrue(((RadioButton) main.get().findViewById(R.id.radioButton1)).isChecked());
        assertTrue(Screens.texts(main.get().getWindow().getDecorView()).contains("登录后查看更多内容"));
    }

    @Test
    public void switchesQualityAndVersion() {
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        assertEquals("关于豆比欢乐多\r\n版本: 1.0", ((TextView) s.findViewById(R.id.user_version)).getText().toString());
        s.findViewById(R.id.user_settings1).performClick();
        s.findViewById(R.id.user_settings3).performClick();
        s.findViewById(R.id.settings_videodp_2).performClick();
        // The checked quality button gets white text and the other a different colour.
        assertEquals(0xffffffff, ((RadioButton) s.findViewById(R.id.settings_videodp_2)).getCurrentTextColor());
        assertEquals(0xffdb620d, ((RadioButton) s.findViewById(R.id.settings_videodp_1)).getCurrentTextColor());
        s.findViewById(R.id.toolBar_return).performClick();
        assertTrue(s.isFinishing());
        c.pause().stop().destroy();
        // Values are stored as the strings true and false. settings2 was never clicked and still
        // reads false.
        assertEquals("true", s.getSharedPreferences("settings", 0).getString("settings1", ""));
        assertEquals("false", s.getSharedPreferences("settings", 0).getString("settings2", ""));
        s = openSettings();
        boolean[] on = {true, false, true, false};
        int[] ids = {R.id.user_settings1, R.id.user_settings2, R.id.user_settings3, R.id.user_settings4};
        for (int i = 0; i < 4; i++) {
            assertEquals(on[i], ((CheckBox) s.findViewById(ids[i])).isChecked());
        }
        assertTrue(((RadioButton) s.findViewById(R.id.settings_videodp_1)).isChecked());
    }

    @Test
    public void feedback() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.user_feedback).performClick();
        FeedbackActivity f = (FeedbackActivity) next();
        ((EditText) f.findViewById(R.id.feedback_content)).setText("播放时没有声音");
        f.findViewById(R.id.feedback_submit).performClick();
        assertEquals("请输入正确的反馈信息!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) f.findViewById(R.id.feedback_contact)).setText("alice@example.com");
        f.findViewById(R.id.feedback_submit).performClick();
        assertEquals("", ((EditText) f.findViewById(R.id.feedback_content)).getText().toString());
        Screens.settle(1500);
        assertTrue(f.isFinishing());
        String rows = Backend.rows("feedback");
        assertTrue(rows, rows.contains("\"problem\":\"播放时没有声音\"") && rows.contains("\"email\":\"alice@example.com\"")
                && rows.contains("\"d_key\":\"\""));
    }

    @Test
    public void updateOnlyForAHigherVersionCode() {
        SettingsActivity s = openSettings();
        for (int key : new int[]{0, 1}) {
            Backend.offerUpdate(key);
            byText(s.getWindow().getDecorView(), "检查更新").performClick();
            Screens.settle(1000);
            assertEquals(s.getString(R.string.version_mostnew), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void updateDownloadAndInstallPrompt() throws Exception {
        SettingsActivity s = openSettings();
        // Removes any earlier archive so this check must download instead of going straight to the
        // confirm dialog.
        new File(Utils.SAVE_DIR + "relaxtv2.apk").delete();
        Backend.offerUpdate(2);
        byText(s.getWindow().getDecorView(), "检查更新").performClick();
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = null;
        // Polls in 20 ms steps, at most 150 times (3 s), for notification 1024, to catch it while
        // the download is running.
        for (int i = 0; i < 150 && progress == null; i++) {
            Screens.settle(20);
            progress = shadowOf(nm).getNotification(1024);
        }
        assertEquals(s.getString(R.string.version_getnew), ShadowToast.getTextOfLatestToast());
        assertNotNull(progress);
        // The notification's content view is inflated to read its progress bar. A value strictly
        // between 0 and 100 proves it was shown mid-download.
        int done = ((ProgressBar) progress.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.noti_pb)).getProgress();
        assertTrue("" + done, done > 0 && done < 100);
        Screens.settle(1500);
        // Once done, the notification is removed and the full 4096-byte archive is on disk.
        assertNull(shadowOf(nm).getNotification(1024));
        File apk = new File(Utils.SAVE_DIR + "relaxtv2.apk");
        assertEquals(4096, apk.length());

        DialogActivity d = (DialogActivity) next();
        assertEquals("新版本(2)已下载完成，是否安装？\n修复了一些问题\n取消\n确定\n", Screens.texts(d.getWindow().getDecorView()));
        // The host's package manager: the downloaded archive is this app, signed as it is.
        Signature sig = new Signature("0102");
        // The installed package and the archive get the same name and signature. ok then starts a
        // view intent with the archive MIME type for the file.
        shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName()).signatures = new Signature[]{sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = s.getPackageName();
        archive.signatures = new Signature[]{sig};
        shadowOf(s.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        d.findViewById(R.id.ok).performClick();
        assertTrue(d.isFinishing());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        // The archive gone since: a later check downloads it again.
        apk.delete();
        // The same version is offered but its file is missing, so the check downloads it again and
        // reopens the confirm dialog.
        byText(s.getWindow().getDecorView(), "检查更新").performClick();
        Screens.settle(2500);
        assertEquals(4096, apk.length());
        assertTrue(next() instanceof DialogActivity);
    }

    @Test
    public void webPageAndConfirmDialog() throws Exception {
        VideoActivity v = start(VideoActivity.class, new Intent().putExtra("videoId", 101));
        v.findViewById(R.id.card_video).performClick();
        WebViewActivity w = (WebViewActivity) next();
        View close = w.findViewById(R.id.titlebar_return);
        assertEquals(View.INVISIBLE, w.findViewById(R.id.share).getVisibility());
        assertEquals("http://m.videoapp.example/video/101.html",
                shadowOf((WebView) ((ViewGroup) close.getParent().getParent()).getChildAt(1)).getLastLoadedUrl());
        close.performClick();
        assertTrue(w.isFinishing());

        // An update downloaded before: the check goes straight to the confirm dialog; 取消 only closes it.
        SettingsActivity s = openSettings();
        Backend.offerUpdate(2);
        // A full 4096-byte archive written beforehand lets the check skip the download and open
        // the confirm dialog directly, showing the update notes.
        FileOutputStream out = new FileOutputStream(Utils.SAVE_DIR + "relaxtv2.apk");
        out.write(new byte[4096]);
        out.close();
        byText(s.getWindow().getDecorView(), "检查更新").performClick();
        Screens.settle(1000);
        DialogActivity d = (DialogActivity) next();
        assertEquals("修复了一些问题", ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.findViewById(R.id.cancle).performClick();
        assertTrue(d.isFinishing());
        // No intent is queued afterwards, so neither an install nor another dialog followed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
