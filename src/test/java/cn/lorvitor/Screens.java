/*
 * settle is the only way the tests move time forward. It alternates idling Robolectric's paused
 * main looper with real sleeps, so worker threads get wall-clock time to answer while the
 * callbacks they post run. texts and shoot read a view tree after that; shoot draws the decor view
 * into a bitmap and writes the image and the text file side by side.
 */
package cn.lorvitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side helpers that do the host's part: let the main looper run what the app's worker
 * threads post to it, and save what a screen shows (a PNG and its visible texts) under
 * target/screens/.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper for about the given time, the app's clock going on with the real one,
     * so replies from worker threads arrive and delayed messages run.
     */
    public static void settle(long millis) {
        // Steps of 20 ms: settle(1500) makes 75 rounds, each advancing the looper clock 20 ms and
        // sleeping 20 ms, about 1.5 s on both clocks.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the settle ends early, leaving the final idle
                // undone.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // The last idle runs whatever is due now without moving the clock, catching posts made
        // during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the visible TextViews (buttons included) of a view tree, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible skips its whole subtree, since its children are not on screen
        // either.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png and writes its texts to NAME.txt. */
    public static void shoot(Activity a, String name) throws IOException {
        View v = a.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        // Before the first layout the decor view has no size and createBitmap would throw, so then
        // only the text file is written.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            OutputStream out = new FileOutputStream(new File(dir, name + ".png"));
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        }
        OutputStream out = new FileOutputStream(new File(dir, name + ".txt"));
        try {
            out.write(texts(v).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
