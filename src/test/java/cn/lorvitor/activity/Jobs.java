/*
 * Static helpers that the video and search job tests combine. find and frag locate views and
 * fragments. rows, row, tapRow and viewWith read list rows by asking the adapter for fresh views,
 * not the on-screen ones. started, clearStarted and nextLaidOutFirst work the queue of intents the
 * app fires, and each helper that hands work to the app ends in Screens.settle, so a caller can
 * read the result right after.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.talbetra.HttpUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.Screens;
import stubserver.Backend;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests of the video and search screens share: finding rows and fragments, reading the stand-in. */
abstract class Jobs extends AppTestBase {

    /** A GET to the stand-in through the proxy, as another user's app would send it (setup only). */
    static String call(String url) {
        // Blocks the test thread until the reply has been read.
        return HttpUtils.httpGetString(url);
    }

    static String texts(View v) {
        return Screens.texts(v);
    }

    static String texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments()) {
            // The first match in the manager's list wins, so of two fragments of one class the
            // second is never returned.
            if (c.isInstance(f)) return (T) f;
        }
        return null;
    }

    static <T extends Fragment> T frag(Activity a, Class<T> c) {
        // The cast throws ClassCastException for an activity that is not a FragmentActivity.
        return frag(((FragmentActivity) a).getSupportFragmentManager(), c);
    }

    /** Texts of every row of a list, laid out or not, one a line. */
    static String rows(ListView lv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, which is
            // how rows scrolled off screen still get read.
            b.append(texts(lv.getAdapter().getView(i, null, lv)));
        }
        return b.toString();
    }

    /** The first view of the class in the tree. */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The first TextView (button included) in the tree that shows exactly the text, for a tap. */
    static View find(View v, String text) {
        // The whole text must match: "Buy" does not match a view showing "Buy now".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the list's footer ("加载更多"), as pulling up past the end does. */
    static void loadMore(ListView lv) {
        // The footer is taken as the adapter's last position and built anew; if no view there
        // shows the footer's text, the lookup returns null and the click throws
        // NullPointerException.
        View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        find(footer, "加载更多").performClick();
        Screens.settle(1000);
    }

    /** The row view of a list that shows the text. */
    static View viewWith(ListView lv, String text) {
        return lv.getAdapter().getView(row(lv, text), null, lv);
    }

    /** List position (header row included) of the first row whose texts contain the given text; -1 when none. */
    static int row(ListView lv, String text) {
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, lv);
            // A substring test: a row matches when the joined texts of any of its views contain
            // the given text.
            if (v != null && texts(v).contains(text)) return i;
        }
        return -1;
    }

    /** Taps the row that shows the text, as a finger on it would. */
    static void tapRow(ListView lv, String text) {
        int i = row(lv, text);
        if (i < 0) throw new AssertionError("no row with " + text + " in\n" + texts(lv));
        // performItemClick calls the list's OnItemClickListener directly with the freshly built
        // row, with no touch involved.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Screens.settle(500);
    }

    /**
     * Starts the screen the app asked for with the stand-in's replies held back until its first
     * frames are laid out, as on a phone, where the network is slower than the first layout.
     */
    static Activity nextLaidOutFirst() throws Exception {
        Intent i = started();
        Field f = Backend.class.getDeclaredField("api");
        // The field is private, so reflection with setAccessible reads it; get(null) works because
        // the field is static.
        f.setAccessible(true);
        Activity a;
        // The activity is built and the looper advances 100 ms while this lock is held, so Backend
        // work that waits on the same lock cannot answer until the block exits; settle then lets
        // the held replies arrive.
        synchronized (f.get(null)) {
            a = Robolectric.buildActivity(classOf(i), i).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Screens.settle(1500);
        return a;
    }

    /** The intent of the next screen the app asked for, not started. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clearStarted() {
        // Each call pops one intent, so looping until null leaves the queue empty.
        while (started() != null) {
        }
    }
}
