/*
 * Runs the login screen WXEntryActivity and the register screen through name and password, WeChat
 * and Weibo. For each path it checks the logged-in User, the next screen started and what the
 * backend then holds. Static fields on WXAPIFactory and SsoHandler choose the outcome of the
 * WeChat and Weibo flows; tests set them and the After method puts them back to success.
 * MyRssManager is emptied before every test, so subscriptions found later were synced during that
 * test. nextIntent consumes the next started intent, so each call yields a different start.
 */
package cn.lorvitor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.talbetra.HttpUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.RecommendsActivity;
import cn.lorvitor.activity.RegisterActivity;
import cn.lorvitor.activity.WelcomeActivity;
import cn.lorvitor.app.User;
import cn.lorvitor.manager.MyRssManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the login screen: name and password, register, WeChat and Weibo sign-in. */
public class AccountJobsTest extends AppTestBase {

    @Before
    public void nothingSyncedYet() {
        // Emptying here means the size check after log-in proves a sync happened within that test.
        MyRssManager.getInstance().clear(RuntimeEnvironment.getApplication());
    }

    @After
    public void userAgreesAgain() {
        // These fields are static and would otherwise carry a failure answer into later tests.
        WXAPIFactory.errCode = 0;
        SsoHandler.answer = "complete";
    }

    private static String server(String call) {
        return HttpUtils.httpGetString("http://service.videoapp.example/" + call);
    }

    /**
     * Fills both fields before tapping the given button, so one helper drives both log-in and
     * register, whose screens share these field ids.
     */
    private static void type(Activity a, String name, String password, int button) {
        ((EditText) a.findViewById(R.id.username)).setText(name);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(button).performClick();
        Screens.settle(1500);
    }

    private static Intent nextIntent() {
        // getNextStartedActivity removes the intent it returns, so two calls give two different
        // starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a button of the main screen's login panel; the login screen it opens, running. */
    private static ActivityController<WXEntryActivity> panel(int button) {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(button).performClick();
        // The login screen is built from the intent the panel button started and taken through
        // setup, so its full creation runs.
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, nextIntent()).setup();
        Screens.settle(1000);
        return c;
    }

    @Test
    public void logInWithNameAndPasswordFromTheMainScreen() {
        // Unfollowing first means the later follow check can only pass if log-in follows 2387
        // again.
        server("cancelConcernUser?user_id=10001&touser_id=2387");
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.login).performClick();
        Activity login = next();
        // A five-letter name fails the local format check, so only a toast shows.
        type(login, "alice", "alice123", R.id.login);
        assertEquals(login.getString(R.string.login_input_error), ShadowToast.getTextOfLatestToast());
        type(login, "alice2016", "alice321", R.id.login);
        assertEquals("用户名或密码错误,请重新输入!", ((TextView) login.findViewById(R.id.login_error_info)).getText().toString());
        // A userid of 0 means nobody is logged in after the wrong password.
        assertEquals(0, User.getUser().userid);
        type(login, "alice2016", "alice123", R.id.login);
        Screens.settle(1500);
        assertEquals(10001, User.getUser().userid);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(server("getUserConcernList?user_id=10001&pageNum=1&pageSize=20").contains("\"userid\":2387"));
        // The sync runs beside that follow request, so it may or may not see 2387 yet.
        assertTrue(MyRssManager.getInstance().size() > 0);

        // From the welcome page's link: after log-in the app goes on to the main screen.
        User.clearUser();
        Activity welcome = start(WelcomeActivity.class, new Intent());
        ((ViewPager) welcome.findViewById(R.id.index_viewpager)).setCurrentItem(1, false);
        welcome.findViewById(R.id.begin_).performClick();
        type(next(), "bob2016", "bob12345", R.id.login);
        assertEquals(10002, User.getUser().userid);
        // Unlike log-in from the main screen, this path starts MainActivity after success.
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void nameAndPasswordGoOverHttps() {
        // Plain http reaches nothing here; the log-in still goes through.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            login("alice2016", "alice123");
        } finally {
            // The previous port is put back even if log-in throws, so later tests reach the
            // backend again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void registerANewAccount() {
        WXEntryActivity login = start(WXEntryActivity.class, new Intent());
        login.findViewById(R.id.register).performClick();
        // Register starts RegisterActivity for a result; that same intent starts it here and later
        // identifies the returned result.
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity reg = start(RegisterActivity.class, asked);
        type(reg, "carol", "carol123", R.id.do_register);
        assertEquals(reg.getString(R.string.register_input_error), ShadowToast.getTextOfLatestToast());
        type(reg, "alice2016", "carol123", R.id.do_register);
        assertEquals("用户名已经存在,请重新输入!", ((TextView) reg.findViewById(R.id.register_error_info)).getText().toString());
        type(reg, "carol2016", "carol123", R.id.do_register);
        int id = User.getUser().userid;
        // New accounts get ids above the existing 10001 and 10002.
        assertTrue(id > 10002);
        assertEquals("carol2016", User.getUser().getRealUsername());
        assertTrue(reg.isFinishing());
        // The register screen's result code comes back with no data; the login screen then
        // finishes and opens RecommendsActivity.
        shadowOf(login).receiveResult(asked, shadowOf(reg).getResultCode(), null);
        Screens.settle(1000);
        assertTrue(login.isFinishing());
        assertEquals(RecommendsActivity.class.getName(), nextIntent().getComponent().getClassName());
        // A newly registered account already follows user 2387.
        assertTrue(server("getUserConcernList?user_id=" + id + "&pageNum=1&pageSize=20").contains("\"userid\":2387"));
    }

    @Test
    public void enterOnThePasswordRegistersOnce() {
        RegisterActivity reg = start(RegisterActivity.class, new Intent());
        ((EditText) reg.findViewById(R.id.username)).setText("dave2016");
        EditText password = (EditText) reg.findViewById(R.id.password);
        password.setText("dave1234");
        // Enter is sent as a down and an up event, the pair a hardware key produces.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.settle(2500);
        assertTrue(reg.isFinishing());
        // The error line still shows its initial rule text, so no failure message, such as the
        // duplicate-name one a second submission would give, has replaced it.
        assertEquals("限A-Z大小写英文以及0-9数字", ((TextView) reg.findViewById(R.id.register_error_info)).getText().toString());
    }

    @Test
    public void logInWithWeChat() {
        // errCode -2 makes the WeChat answer a failure.
        WXAPIFactory.errCode = -2;
        ActivityController<WXEntryActivity> c = panel(R.id.login_weixin);
        // The panel click started the WeChat request; the next started intent is delivered to the
        // running login screen through newIntent, the way the WeChat callback arrives.
        c.newIntent(nextIntent());
        Screens.settle(500);
        assertEquals(c.get().getString(R.string.weixin_login_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        assertEquals(0, User.getUser().userid);

        WXAPIFactory.errCode = 0;
        c = panel(R.id.login_weixin);
        c.newIntent(nextIntent());
        Screens.settle(2500);
        User u = User.getUser();
        // Success creates a new account whose username starts with weixin and whose backend
        // nickname is 微信用户.
        assertTrue(u.userid > 10002);
        assertTrue(u.getRealUsername().startsWith("weixin"));
        assertTrue(server("getUsersInfo?user_id=" + u.userid).contains("微信用户"));
        assertTrue(c.get().isFinishing());
        assertEquals(RecommendsActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void logInWithWeibo() {
        // "cancel" closes the login screen without logging in; "error" does the same but also
        // shows the Weibo exception toast.
        SsoHandler.answer = "cancel";
        ActivityController<WXEntryActivity> c = panel(R.id.login_weibo);
        assertTrue(c.get().isFinishing());
        SsoHandler.answer = "error";
        c = panel(R.id.login_weibo);
        assertTrue(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.weibo_login_expection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, User.getUser().userid);

        SsoHandler.answer = "complete";
        // With "complete" no extra callback is needed; the answer arrives during setup.
        c = panel(R.id.login_weibo);
        Screens.settle(1500);
        User u = User.getUser();
        assertTrue(u.userid > 10002);
        assertTrue(u.getRealUsername().startsWith("sina"));
        assertTrue(server("getUsersInfo?user_id=" + u.userid).contains("微博用户"));
        assertTrue(c.get().isFinishing());
        assertEquals(RecommendsActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void nameAndPasswordAre6To16LettersOrDigits() {
        WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class).get();
        // The limits 6 and 16 are inclusive: "abc123" has 6 characters and "ABCdef0123456789" has
        // 16, while "abc12" has 5 and the next has 17. Underscore, space, non-ASCII letters and
        // null are all rejected.
        assertTrue(a.checkString("abc123") && a.checkString("ABCdef0123456789"));
        assertFalse(a.checkString("abc12") || a.checkString("abcdef01234567890") || a.checkString("abc_123")
                || a.checkString("abc 123") || a.checkString("密码abc123") || a.checkString(null));
    }
}
