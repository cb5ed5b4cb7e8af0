/*
 * Test base that resets the app's static caches before every test and supplies static helpers. The
 * helpers post requests as another user, deliver a push broadcast, drive pull lists and read back
 * notifications, started intents and list rows. Each helper that sets app work going ends with
 * Screens.settle, so the caller's assertions see its finished result. The row helpers assume an
 * adapter with one header entry before the data rows.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.pulllistview.PullListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.Screens;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.manager.CollectedManager;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;

import com.talbetra.HttpUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the message and people job tests: other users act on the stand-in server as their
 * own phones would, a push arrives as the broadcast GtReceiver is registered for, and a pull on a
 * list is what its gesture calls. The app's caches that outlive a test are emptied before each.
 */
public abstract class PeopleTestBase extends AppTestBase {

    static final String U = "http://service.videoapp.example/";

    /**
     * Static caches live as long as the JVM, so one test's users, conversations and collects would
     * leak into the next unless each is emptied here.
     */
    @Before
    public void resetCaches() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MyFansManager.getInstance().clear(c);
        MyRssManager.getInstance().clear(c);
        Conversation.clear();
        CollectEntity.clear();
        CollectedManager.isSynced = false;
        Conversation.unBind(null);
        ((List<?>) field(Conversation.class, "listeners", null)).clear();
        // The class is looked up by name and its static field is set on a null target, which drops
        // the cached sign dates.
        Field f = Class.forName("cn.lorvitor.helper.SignUtils").getDeclaredField("listSignDate");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Reads a field declared on c itself, whatever its access; inherited fields are not found.
     * Pass null for o to read a static field.
     */
    static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A POST to the stand-in server, as another user's phone makes it. */
    static String api(String path, String form) {
        // The form string is sent as the request body. The URL is the base above with the path
        // appended.
        return HttpUtils.httpPostString(U + path, form);
    }

    /** The broadcast the push service sends GtReceiver for a pushed message. */
    static void push(String type, int from, String name) throws Exception {
        // The JSON is built by concatenation, and the head picture URL is derived from the sender
        // id.
        String json = "{\"type\":\"" + type + "\",\"niceName\":\"" + name + "\",\"fromuser_id\":" + from
                + ",\"headPic\":\"http://media.example/pic/head/" + from + ".png\"}";
        // The payload goes in as UTF-8 bytes under the extras the receiver reads, next to fixed
        // task and message ids.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID")
                .putExtra("action", 10001).putExtra("payload", json.getBytes("UTF-8"))
                .putExtra("taskid", "task1").putExtra("messageid", "msg1"));
        // Lets the receiver's work, such as posting the notification, finish before the caller
        // checks it.
        Screens.settle(1000);
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification the app posted under id 12.
        return shadowOf(nm).getNotification(12);
    }

    static String text(Notification n) {
        // Reads the body line shown under the title.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The screen a tap on the notification opens. */
    static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Pull down (refresh) or up past the end (load more), as the list's gesture does. */
    static void pull(PullListView lv, boolean more) throws Exception {
        if (more) {
            Method m = PullListView.class.getDeclaredMethod("startLoadMore");
            m.setAccessible(true);
            // Calls the list's private load-more step directly, the same step its end-of-list
            // gesture reaches.
            m.invoke(lv);
        } else if ((Boolean) field(PullListView.class, "mRefreshEnable", lv)) {
            ((PullListView.IListViewListener) field(PullListView.class, "mListener", lv)).onRefresh();
        }
        Screens.settle(1500);
    }

    /** A tap on data row i of a list with one header row. */
    static void tapRow(ListView lv, int i) {
        // Position i + 1 skips the header, so i = 0 taps the first data row.
        lv.performItemClick(null, i + 1, 0);
        Screens.settle(1500);
    }

    static Object row(ListView lv, int i) {
        return lv.getAdapter().getItem(i + 1);
    }

    static int rows(ListView lv) {
        // Two adapter entries are not data: the header that i + 1 skips, and one more. A count of
        // 5 gives 3 rows, and a list with no adapter yet gives 0.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - 2;
    }

    /** The next screen the app asked for, or its class only when it is not to be started. */
    static Intent nextIntent() {
        // Each call takes the next queued intent, so calling it again returns the one after it, or
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> run(Class<T> c, Intent i) {
        // setup() runs the activity through create, start and resume with its window visible, like
        // a user opening the screen.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        Screens.settle(1500);
        return ac;
    }
}
