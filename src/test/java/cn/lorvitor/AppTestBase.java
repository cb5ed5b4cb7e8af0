/*
 * Robolectric base class that the job tests extend. startBackend runs once per class and
 * resetState before every test. The static helpers start activities the way the app asked for
 * them, then settle the main looper so that replies from worker threads land. Tests chain them:
 * login, start a screen, then next to follow the intents it fires.
 */
package cn.lorvitor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.lorvitor.app.User;
import cn.lorvitor.wxapi.WXEntryActivity;
import stubserver.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app's jobs: the stand-in backend runs for the whole JVM and is
 * re-seeded before each test, and the app starts logged out (User is cached in a static that
 * outlives one test in Robolectric's sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void resetState() throws Exception {
        Backend.reset();
        User.clearUser();
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is loaded from the intent's component name, so the intent must be
            // explicit; a name with no class on the test classpath fails with
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the given screen as the app would and lets its first replies arrive. */
    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup drives create, start, resume and visible, so the views are laid out before the
        // settle.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        Screens.settle(1500);
        return a;
    }

    /** The next screen the app asked to start, started; null when it asked for none. */
    protected static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return start(classOf(intent), intent);
    }

    /** Logs in through the app's own login screen, as a user types it. */
    protected static void login(String name, String password) {
        WXEntryActivity a = start(WXEntryActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.username)).setText(name);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.login).performClick();
        Screens.settle(2000);
        // A userid that is not positive after the settle means the login reply never stored a
        // user.
        if (User.getUser().userid <= 0) {
            throw new AssertionError("login failed for " + name);
        }
        // What the login screen started (e.g. the interest picker) is not the test's concern.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }
}
