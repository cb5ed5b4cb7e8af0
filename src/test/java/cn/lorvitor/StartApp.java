/*
 * Drives the app from a cold start in one test method, with local copies of classOf and next. Each
 * screen is reached by popping the intent the previous screen started, building that activity with
 * setup, and settling the looper so its network replies arrive before shoot writes the files. The
 * steps depend on order, since each one reads the intent queue that the step before it filled.
 */
package cn.lorvitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.lorvitor.activity.LoadingActivity;
import stubserver.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host's part of a tap on the launcher icon. It starts the
 * stand-in backend and FTP server, launches LoadingActivity, follows the app through the welcome
 * pages to the main screen and its four tabs, then starts the app a second time (the timed jump),
 * and writes a screenshot and the texts of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Expects a queued, explicit intent: the next screen is built from the oldest intent the
        // app started.
        Activity a = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        Screens.settle(1500);
        return a;
    }

    @Test
    public void start() throws Exception {
        Backend.start();
        // LoadingActivity is started without an intent, and the screen it starts is picked up by
        // next.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Activity welcome = next();
        Screens.shoot(welcome, "01-welcome-page1");
        ((ViewPager) welcome.findViewById(R.id.index_viewpager)).setCurrentItem(1, false);
        Screens.settle(300);
        Screens.shoot(welcome, "02-welcome-page2");
        welcome.findViewById(R.id.begin).performClick();
        Activity main = next();
        // Another 3 s on top of next's 1.5 s gives the main screen's replies more time before the
        // shot.
        Screens.settle(3000);
        Screens.shoot(main, "03-main-subscribe");
        // tabs and names are paired by index, the last click returning to the first tab, so the
        // two arrays must keep the same length and order.
        int[] tabs = {R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton1};
        String[] names = {"04-main-square", "05-main-message", "06-main-mine", "07-main-subscribe-again"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Screens.settle(2000);
            Screens.shoot(main, names[i]);
        }
        // A later start: the welcome screen jumps to the main screen after one second.
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The intent is popped by hand instead of through next, because the splash needs waiting
        // and a drawn frame before the shot.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        welcome = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        // The splash is shot once its image has arrived and faded in (the screen stays open under
        // Robolectric after the timed jump). The fade starts at the first frame drawn with the image:
        // a phone's display draws one at once, Robolectric only when asked, so one is drawn here.
        GenericDraweeHierarchy splash = ((SimpleDraweeView) welcome.findViewById(R.id.loadingImageView)).getHierarchy();
        // Waits in 100 ms settles for up to 30000 ms; if no image arrives the loop ends and the
        // shot is taken without it.
        for (int t = 0; t < 30000 && !splash.hasImage(); t += 100) {
            Screens.settle(100);
        }
        View decor = welcome.getWindow().getDecorView();
        // The bitmap is thrown away; only the draw pass matters.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // One more second lets the fade run before the shot.
        Screens.settle(1000);
        Screens.shoot(welcome, "08-later-start-welcome");
        // Picks up the main screen that the timed jump started.
        main = next();
        Screens.settle(2000);
        Screens.shoot(main, "09-later-start-main");
    }
}
