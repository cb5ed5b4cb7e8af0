/*
 * Walks the app's start path under Robolectric, reading each activity the code launches from the
 * shadow application's queue of started intents. The helpers divide the work: nextIntent pops one
 * queued intent, idle advances the paused main looper by virtual time, and shownTab finds the
 * single visible tab fragment. The timed-jump test moves only virtual time, so nothing there waits
 * for real. The back-press test must sleep for real, because advancing the looper does not move
 * the clock the activity reads.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.fragment.message.MessageFragment;
import cn.lorvitor.fragment.mine.MineFragment;
import cn.lorvitor.fragment.rss.SubscribeFragment;
import cn.lorvitor.fragment.square.SquareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start path: LoadingActivity → WelcomeActivity → MainActivity and its four tabs; the
 * feature pages on a first start versus the timed jump on a later one; Back twice to leave.
 */
public class StartTest extends AppTestBase {

    /**
     * Each call consumes one queued intent and returns null when the queue is empty, so two checks
     * on one launch would see different results.
     */
    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Posted delays fire only through this call, by virtual time; a real sleep does not run them.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The one tab fragment MainActivity shows now. */
    private static Class<?> shownTab(MainActivity main) {
        // Stays null when no fragment is visible, and the assertNull inside the loop fails as soon
        // as a second visible one turns up.
        Class<?> shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("one tab at a time", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    @Test
    public void startsToMainScreenAndSwitchesTabs() {
        // Logged out, the Mine tab leads back to Subscribe and its login panel.
        login("alice2016", "alice123");
        start(LoadingActivity.class, new Intent());
        Activity welcome = next();
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.begin).performClick();
        MainActivity main = (MainActivity) next();
        assertEquals(SubscribeFragment.class, shownTab(main));
        // The tabs and expected classes pair by index; the last click returns to the first tab, so
        // switching back to an already created fragment is checked too.
        int[] tabs = {R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton1};
        Class<?>[] shown = {SquareFragment.class, MessageFragment.class, MineFragment.class, SubscribeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // 500 ms lets the posted fragment transaction run before visibility is read.
            idle(500);
            assertEquals(shown[i], shownTab(main));
        }
    }

    @Test
    public void featurePagesOnFirstStartTimedJumpLater() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(2, ((ViewPager) first.findViewById(R.id.index_viewpager)).getAdapter().getCount());
        // Three seconds is well past any start timer, so an empty queue here shows the first-start
        // screen has no timer at all.
        idle(3000);
        assertNull("the feature pages wait for the user", nextIntent());
        first.findViewById(R.id.begin).performClick();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(first.isFinishing());

        WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(((ViewPager) later.findViewById(R.id.index_viewpager)).getAdapter());
        // 900 ms and then 200 ms more bracket the delay: no jump has happened at 900 ms, and the
        // jump is queued by 1100 ms.
        idle(900);
        assertNull(nextIntent());
        idle(200);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the toast and keeps the activity.
        back(main);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_press_oncemore), ShadowToast.getTextOfLatestToast());
        // MainActivity times the presses with the wall clock (System.currentTimeMillis).
        Thread.sleep(2100);
        // More than two seconds after the earlier press, that press no longer counts, so this one
        // is treated as a first press again.
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(Activity a) {
        // Both halves of a real key press are sent, so the handler sees the press whichever half
        // it acts on.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
