/*
 * Drives each interaction job through the real activities under Robolectric, then checks both what
 * the screens draw and what the backend stores afterwards. Small helpers handle the recurring
 * steps. http reaches the backend directly, bypassing the UI. row and tapRow address list items
 * past the list's leading header, and result replays an activity result into the screen that asked
 * for it. Screens.settle is called after every action before anything is read, and all checks rely
 * on that ordering.
 */
package cn.lorvitor.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talbetra.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.activity.AddInteractionActivity;
import cn.lorvitor.activity.InteractionDetailActivity;
import cn.lorvitor.activity.InteractionListActivity;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.SearchResultActivity;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.fragment.message.MessageFragment;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.interaction.fragment.CreateVoteFragment;
import cn.lorvitor.interaction.fragment.InteractionListFragment;
import cn.lorvitor.view.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: topics ("talk") and polls ("vote") run through the app's own screens against the
 * stand-in backend; requests of other users are sent to the backend as their clients would.
 */
public class InteractionJobsTest extends AppTestBase {

    /** A request to the stand-in backend (form null: GET). */
    static String http(String path, String form) {
        // Every path is appended to the same base URL; a null form selects GET, and any other
        // string, even an empty one, is posted as the body.
        String url = "http://service.videoapp.example/" + path;
        return form == null ? HttpUtils.httpGetString(url) : HttpUtils.httpPostString(url, form);
    }

    /**
     * Collects the text of the whole window from the decor view down, so title bar labels such as
     * 返回 come first, as the startsWith checks expect.
     */
    static String texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    /**
     * Only the most recent toast is returned, so a check made after several actions sees just the
     * last message.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Row i of a list (0 = first item) as the list draws it. */
    static String row(ListView lv, int i) {
        // Adapter position 0 is a header, so item i is drawn at position i + 1; a null convertView
        // builds a fresh row. Counts below subtract 2 from getCount for that header and one more
        // extra row.
        return Screens.texts(lv.getAdapter().getView(i + 1, null, lv)).trim();
    }

    static void tapRow(ListView lv, int i) {
        // Position and id are both shifted past the header, and a null view is passed, so the item
        // click listener works from the adapter position alone.
        lv.performItemClick(null, i + 1, i + 1);
        Screens.settle(500);
    }

    /**
     * Every list screen here uses the pullview id, so this finds the interaction list, the search
     * results and the detail comments alike.
     */
    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.pullview);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(View v) {
        v.performClick();
        Screens.settle(1500);
    }

    /** Main screen, Mine tab, "my topics and polls". */
    static InteractionListActivity openMine() {
        Activity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.radioButton4).performClick();
        Screens.settle(500);
        main.findViewById(R.id.mine_interaction).performClick();
        // next yields the screen the click started, so each call builds a fresh list reflecting
        // the login at that moment; listMine calls it again after each login for that reason.
        return (InteractionListActivity) next();
    }

    /** The detail screen of a topic or poll built from the server's info reply, as the Square page and messages do. */
    static InteractionDetailActivity detail(boolean vote, int id) throws Exception {
        // For vote true and id 2 the request is getVoteInfo?vote_id=2 and the entity is parsed
        // from the reply's voteVO object; for a topic the key is talkVO.
        JSONObject o = new JSONObject(http(vote ? "getVoteInfo?vote_id=" + id : "getTalkInfo?talk_id=" + id, null));
        Intent i = new Intent().putExtra("DATA", vote ? InteractionVotes.fromJson(o.getJSONObject("voteVO"))
                : InteractionTopic.fromJson(o.getJSONObject("talkVO")));
        return start(InteractionDetailActivity.class, i);
    }

    /** Hands a finished screen's result to the one that started it, as the system does. */
    static void result(Activity from, Activity to) {
        // from.getIntent() serves as the request intent, followed by the code and data from
        // setResult, so the receiving screen's onActivityResult runs as if the system delivered
        // it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Screens.settle(500);
    }

    /** Option texts and the percentages the poll's VoteRadioButtons draw. */
    static String options(Activity a) {
        // Options are the radio group's children in order, each a TextView whose label is its text
        // while the percentage is only painted.
        RadioGroup g = (RadioGroup) a.findViewById(R.id.radiogroup);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            final TextView v = (TextView) g.getChildAt(i);
            final StringBuilder drawn = new StringBuilder();
            // The view is drawn into a Canvas subclass that records every drawText call, so text
            // painted in onDraw becomes readable; size is clamped to at least 1 because
            // Bitmap.createBitmap rejects zero width or height, which unlaid views report.
            v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.append(text);
                }
            });
            // One line per option: label, a space, whatever was drawn, and " (locked)" when the
            // option is disabled, e.g. "搞笑 45.65% (locked)".
            sb.append(v.getText()).append(' ').append(drawn).append(v.isEnabled() ? "" : " (locked)").append('\n');
        }
        return sb.toString();
    }

    /** The host's soft keyboard under adjustResize: the window is laid out shorter by px while it shows. */
    static void keyboard(Activity a, int px) {
        View d = a.getWindow().getDecorView();
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        // Measuring and laying out the decor view with exact specs at the screen height minus px
        // reproduces the shrink; passing 0 restores the full height, which is how the keyboard is
        // hidden again.
        d.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels - px, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, m.widthPixels, m.heightPixels - px);
        Screens.settle(200);
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        // Only the activity's top-level support fragments are searched, not child managers. The
        // first instance of the class wins, and finding none fails the test with the class's
        // simple name.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError(c.getSimpleName());
    }

    // ------------------------------------------------------------------ jobs

    /** Job 1: Mine → my topics and polls: login text, empty text, the list, pull to reload. */
    @Test
    public void listMine() throws Exception {
        InteractionListActivity a = openMine();
        // Logged out, the empty view shows the login prompt instead of an empty-list text.
        assertEquals("登录后才能查看你的话题和投票", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());
        login("alice2016", "alice123");
        a = openMine();
        assertEquals("你还没有发起话题或投票", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());
        login("lorvitor", "lorvitor2387");
        a = openMine();
        ListView lv = list(a);
        // Two items once header and extra row are removed: a poll as item 0, then a topic.
        assertEquals(2, lv.getAdapter().getCount() - 2);
        assertTrue(row(lv, 0), row(lv, 0).startsWith("最喜欢哪类视频？"));
        assertTrue(row(lv, 0).contains("投票人数：45"));
        assertTrue(row(lv, 1), row(lv, 1).startsWith("你心中最佳进球是哪一个？"));
        // Posted from another device, then the list is pulled down.
        http("addTalk", "user_id=2387&title=周末看球&subHeadString=约起来&visible=1&display=1");
        // onRefresh is called on the fragment directly instead of a pull gesture; afterwards the
        // count goes from 2 to 3 and the new topic is item 1.
        fragment(a, InteractionListFragment.class).onRefresh();
        Screens.settle(1500);
        assertEquals(3, lv.getAdapter().getCount() - 2);
        assertTrue(row(lv, 1), row(lv, 1).startsWith("周末看球"));
    }

    /** Job 2: a profile's topics and polls (used to crash on the missing edit button). */
    @Test
    public void listOthers() {
        DbUser u = new DbUser();
        u.userid = 2387;
        // Only userid is set on the DbUser; the checks show the list still titles itself with that
        // user's name and lists that user's two items.
        Activity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", u));
        tap(p.findViewById(R.id.user_interaction));
        InteractionListActivity a = (InteractionListActivity) next();
        assertTrue(texts(a), texts(a).startsWith("返回\n官方小编的话题/投票"));
        assertEquals(2, list(a).getAdapter().getCount() - 2);
        // The same DbUser is reused with id 10001, a user with no items, to check the empty text
        // that names the viewed user.
        u.userid = 10001;
        p = start(ProfileActivity.class, new Intent().putExtra("DbUser", u));
        tap(p.findViewById(R.id.user_interaction));
        a = (InteractionListActivity) next();
        assertEquals("Alice还没有发起话题或投票", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());
    }

    /** Job 3: detail from the list, search results, a message and the Square page; also without "users". */
    @Test
    public void openDetail() throws Exception {
        // A poll comment is added first, so the poll detail and the message list both have a
        // comment to show and to tap.
        http("addVoteComment", "vote_id=1&user_id=10001&toUser_id=2387&content=我选搞笑");
        login("lorvitor", "lorvitor2387");
        InteractionListActivity l = openMine();
        // Item 1 is the topic and item 0 the poll; the list screen l stays open, so both rows can
        // be tapped in turn.
        tapRow(list(l), 1);
        String t = texts(next());
        assertTrue(t, t.startsWith("返回\n话题\nlorvitor 发起\n"));
        assertTrue(t, t.contains("你心中最佳进球是哪一个？\n聊聊本周联赛的进球"));
        tapRow(list(l), 0);
        Activity d = next();
        assertTrue(texts(d), texts(d).startsWith("返回\n投票\nlorvitor 发起\n2016-05-20\n最喜欢哪类视频？\n45\n"));
        // Percentages come from the stored counts over 45 voters, e.g. 搞笑 with 20 votes gives 20 /
        // 45 = 44.44%.
        assertEquals("体育 26.67%\n搞笑 44.44%\n电影 17.78%\n音乐 11.11%\n", options(d));
        assertTrue(texts(d), texts(d).contains("Alice : 我选搞笑"));

        Activity s = start(SearchResultActivity.class, new Intent().putExtra("words", "哪类"));
        // The votes tab of the search results must be selected before its list is read.
        tap(s.findViewById(R.id.search_votes));
        tapRow(list(s), 0);
        assertTrue(texts(next()).contains("最喜欢哪类视频？"));

        MainActivity main = start(MainActivity.class, new Intent());
        tap(main.findViewById(R.id.radioButton3));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        Screens.settle(1500);
        // The messages are child fragment 1 of MessageFragment, which the fragment helper cannot
        // reach because it only scans top-level fragments.
        ListView msgs = (ListView) fragment(main, MessageFragment.class).getChildFragmentManager().getFragments().get(1)
                .getView().findViewById(R.id.pullview);
        assertTrue(row(msgs, 0), row(msgs, 0).contains("我选搞笑"));
        tapRow(msgs, 0);
        Screens.settle(1000);
        assertTrue(texts(next()).contains("最喜欢哪类视频？"));

        tap(main.findViewById(R.id.radioButton2));
        WebView web = (WebView) main.findViewById(R.id.webview);
        String page = HttpUtils.httpGetString("http://m.lorvitor.cn/guangchang/");
        // With (?s), the greedy leading .* makes the group capture the last href on the page that
        // ends in voteId=1, and the whole page is replaced by it; without a match the page would
        // come back unchanged.
        String link = page.replaceAll("(?s).*href=\"([^\"]*voteId=1)\".*", "$1");
        // The link is fed straight to the WebView's client, so only how the client intercepts that
        // URL is exercised, not loading the page in the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Screens.settle(1500);
        assertTrue(texts(next()).contains("最喜欢哪类视频？"));

        JSONObject o = new JSONObject(http("getTalkInfo?talk_id=1", null)).getJSONObject("talkVO");
        // Removing users checks that a topic whose info lacks the users object still opens and
        // shows its title.
        o.remove("users");
        d = start(InteractionDetailActivity.class, new Intent().putExtra("DATA", InteractionTopic.fromJson(o)));
        assertTrue(texts(d), texts(d).contains("你心中最佳进球是哪一个？"));
    }

    /** Job 4: vote on the detail screen; counts, percentages and lock; the list shows it on return. */
    @Test
    public void vote() throws Exception {
        // The poll is reached through its owner's profile while logged in as user 10001.
        login("alice2016", "alice123");
        DbUser u = new DbUser();
        u.userid = 2387;
        Activity p = start(ProfileActivity.class, new Intent().putExtra("DbUser", u));
        tap(p.findViewById(R.id.user_interaction));
        InteractionListActivity l = (InteractionListActivity) next();
        tapRow(list(l), 0);
        InteractionDetailActivity d = (InteractionDetailActivity) next();
        // Child 1 is the second option, seatNo 2; tapping it both votes and locks every option.
        tap(((RadioGroup) d.findViewById(R.id.radiogroup)).getChildAt(1));
        assertEquals("投票成功", toast());
        assertEquals("46", ((TextView) d.findViewById(R.id.votes_num)).getText().toString());
        // The total rises from 45 to 46 and every share is taken again over it: 搞笑 21 / 46 =
        // 45.65%, 体育 12 / 46 = 26.09%.
        assertEquals("体育 26.09% (locked)\n搞笑 45.65% (locked)\n电影 17.39% (locked)\n音乐 10.87% (locked)\n", options(d));
        assertTrue(http("getVoteInfo?vote_id=1", null).contains("\"itemName\":\"搞笑\",\"seatNo\":2,\"voteNum\":21"));
        d.findViewById(R.id.titlebar_return).performClick();
        // Returning hands the detail's result to the list, whose row then shows the new count and
        // the list format with a space before %.
        result(d, l);
        assertTrue(row(list(l), 0), row(list(l), 0).contains("45.65 %") && row(list(l), 0).contains("投票人数：46"));
    }

    /** Job 5: comment on a topic, reply to a commenter, load more comments. */
    @Test
    public void commentAndReply() throws Exception {
        // Eleven comments are posted so they fill more than one page of ten.
        for (int i = 1; i <= 11; i++) {
            http("addTalkComment", "talk_id=1&user_id=10002&fromuser_id=2387&content=c" + i);
        }
        login("alice2016", "alice123");
        InteractionDetailActivity d = detail(false, 1);
        ListView lv = list(d);
        assertEquals(10, lv.getAdapter().getCount() - 2);
        assertTrue(row(lv, 0).startsWith("Bob : c1\n"));
        // onLoadMore is called directly; the next page appends c11 as item 10.
        d.onLoadMore();
        Screens.settle(1500);
        assertEquals(11, lv.getAdapter().getCount() - 2);
        assertTrue(row(lv, 10).startsWith("Bob : c11\n"));

        type(d, R.id.edittext, "我也说两句");
        tap(d.findViewById(R.id.send));
        assertTrue(row(lv, 11).startsWith("Alice : 我也说两句\n"));
        // Sending clears the input, and the new comment appears after all loaded ones, as item 11.
        assertEquals("", ((EditText) d.findViewById(R.id.edittext)).getText().toString());
        // Tapping another user's comment turns the next send into a reply, and the hint names that
        // user.
        tapRow(lv, 10);
        assertEquals("回复 Bob:", ((EditText) d.findViewById(R.id.edittext)).getHint().toString());
        type(d, R.id.edittext, "同意");
        tap(d.findViewById(R.id.send));
        assertTrue(row(lv, 12).startsWith("Alice 回复 Bob : 同意\n"));
        // With page size 10, the reply is the 13th comment and lands on page 2; its from_id is
        // 10002, the user whose comment was tapped.
        String stored = http("getTalkCommentList?talk_id=1&pageNum=2&pageSize=10", null);
        assertTrue(stored, stored.matches("(?s).*\"content\":\"同意\",\"niceName\":\"Alice\",\"userHeadPic\":\"[^\"]*\",\"from_id\":10002.*"));
    }

    /** Job 6: create a topic (with a related video) and a poll (options, end time) from my list. */
    @Test
    public void create() throws Exception {
        login("lorvitor", "lorvitor2387");
        InteractionListActivity l = openMine();
        l.findViewById(R.id.addInteraction).performClick();   // hidden in the code; its click as is
        AddInteractionActivity a = (AddInteractionActivity) next();
        type(a, R.id.title, "最佳扑救");
        type(a, R.id.description, "说说你看过的扑救");
        // The related-content picker is its own screen; the chosen video comes back through
        // result.
        tap(a.findViewById(R.id.addRelatedContent));
        Activity r = next();
        ((SearchView) r.findViewById(R.id.search_view)).setText("吉他");
        Screens.settle(1500);
        ListView found = (ListView) r.findViewById(R.id.fragment1).findViewById(R.id.pullview);
        String video = row(found, 0);
        // Position 1 is the first hit past the header; its relate button marks the video, then
        // toolBar_menu and finish confirm the choice.
        found.getAdapter().getView(1, null, found).findViewById(R.id.relate).performClick();
        tap(r.findViewById(R.id.toolBar_menu));
        tap(r.findViewById(R.id.finish));
        result(r, a);
        assertTrue(video, video.contains("街头吉他弹唱"));
        assertTrue(texts(a), texts(a).contains("街头吉他弹唱"));
        tap(a.findViewById(R.id.send));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("发起成功"));
        // menu_ on the success dialog opens the new item's detail screen.
        tap(dialog.findViewById(R.id.menu_));
        assertTrue(texts(next()).contains("最佳扑救\n说说你看过的扑救"));
        result(a, l);
        assertTrue(row(list(l), 0), row(list(l), 0).startsWith("最佳扑救"));
        assertTrue(http("getTalkListByVideo?video_id=104&pageNum=1&pageSize=10", null).contains("最佳扑救"));

        l.findViewById(R.id.addInteraction).performClick();
        a = (AddInteractionActivity) next();
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        Screens.settle(500);
        CreateVoteFragment f = fragment(a, CreateVoteFragment.class);
        View v = f.getView();
        ((EditText) v.findViewById(R.id.title)).setText("周末看什么");
        ((EditText) v.findViewById(R.id.description)).setText("选一个");
        tap(v.findViewById(R.id.timePicker));
        // The date and time picker is a DialogFragment tagged SlideDateTimePicker in the vote
        // fragment's child manager; its pickers are found by type inside its dialog.
        AlertDialog picker = (AlertDialog) ((DialogFragment) f.getChildFragmentManager().findFragmentByTag("SlideDateTimePicker")).getDialog();
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class)).updateDate(2030, 5, 1);
        ((TimePicker) find(picker.getWindow().getDecorView(), TimePicker.class)).setCurrentHour(20);
        ((TimePicker) find(picker.getWindow().getDecorView(), TimePicker.class)).setCurrentMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        // DatePicker months count from 0, so month 5, day 1 shows as 06月01日.
        assertEquals("2030年06月01日 20:30", ((TextView) v.findViewById(R.id.timePicker)).getText().toString());
        ViewGroup boxes = (ViewGroup) v.findViewById(R.id.frameVotes);
        EditText box = (EditText) boxes.getChildAt(0);
        box.requestFocus();
        // Typing into the focused first box while the window is shrunk, then restoring the height,
        // must leave exactly one new empty box, two in all.
        keyboard(a, 600);
        box.setText("球赛");
        keyboard(a, 0);
        assertEquals(2, boxes.getChildCount());
        box = (EditText) boxes.getChildAt(1);
        box.requestFocus();
        // The second option is typed with the keyboard still up and sent without hiding it.
        keyboard(a, 600);
        box.setText("电影");
        tap(v.findViewById(R.id.send));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("发起成功"));
        tap(dialog.findViewById(R.id.menu_));
        Activity d = next();
        // A new poll has no votes, so every option shows 0.00%.
        assertEquals("球赛 0.00%\n电影 0.00%\n", options(d));
        result(a, l);
        // In the list row, an option label and its percentage sit on separate lines, as in
        // "电影\n0.00 %".
        assertTrue(row(list(l), 0), row(list(l), 0).startsWith("周末看什么") && row(list(l), 0).contains("电影\n0.00 %"));
        assertTrue(http("getVoteByUsers?user_id=2387", null).contains("周末看什么"));
    }

    /** A list row drawn again for another poll: that poll's options alone, and the hint when not all are drawn. */
    @Test
    public void recycledPollRow() throws Exception {
        // voteItemsJson uses single-quoted keys and values; P gets three options and Q one, and
        // both exist before the list loads.
        http("addVote", "user_id=2387&title=P&subHeading=S&visible=1&display=1&voteItemsJson=[{'itemName':'X','seatNo':1,'visible':1},"
                + "{'itemName':'Y','seatNo':2,'visible':1},{'itemName':'Z','seatNo':3,'visible':1}]");
        http("addVote", "user_id=2387&title=Q&subHeading=S&visible=1&display=1&voteItemsJson=[{'itemName':'A','seatNo':1,'visible':1}]");
        login("lorvitor", "lorvitor2387");
        ListView lv = list(openMine());
        // getView(3) builds a fresh row; passing it as convertView for positions 2 and 1 checks
        // that a recycled row is rebuilt for each poll.
        View v = lv.getAdapter().getView(3, null, lv);
        String r = Screens.texts(lv.getAdapter().getView(2, v, lv)).trim();
        assertTrue(r, r.startsWith("P") && r.contains("Y\n0.00 %") && r.contains("更多选项"));
        r = Screens.texts(lv.getAdapter().getView(1, v, lv)).trim();
        // Q's single option must replace P's: no Y left from the recycled row and no 更多选项 hint.
        assertTrue(r, r.startsWith("Q") && r.contains("A\n0.00 %") && !r.contains("Y") && !r.contains("更多选项"));
    }

    static View find(View v, Class<?> c) {
        // Depth-first in child order, the view itself before its children; the first match is
        // returned, or null when none matches.
        if (c.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), c);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Job 7: delete my topic and poll in the list's edit mode. */
    @Test
    public void deleteInEditMode() throws Exception {
        login("lorvitor", "lorvitor2387");
        InteractionListActivity l = openMine();
        Button edit = (Button) l.findViewById(R.id.toolBar_menu);
        edit.performClick();   // hidden in the code; its click as is
        // Entering edit mode relabels the edit button 完成.
        assertEquals("完成", edit.getText().toString());
        tapRow(list(l), 0);
        tapRow(list(l), 1);
        // In edit mode the add button acts as delete and is labelled with the number of selected
        // rows: two taps give 删除(2).
        Button del = (Button) l.findViewById(R.id.addInteraction);
        assertEquals("删除(2)", del.getText().toString());
        tap(del);
        // Afterwards the list is empty, the label drops back to 删除(0), and the backend lists
        // neither item for user 2387.
        assertEquals(0, list(l).getAdapter().getCount() - 2);
        assertEquals("删除(0)", del.getText().toString());
        assertFalse(http("getVoteByUsers?user_id=2387", null).contains("最喜欢哪类视频"));
        assertFalse(http("getTalkListByUsers?user_id=2387&pageNum=1&pageSize=10", null).contains("最佳进球"));
    }

    // ------------------------------------------------------------------ rules

    /** Percentages of all votes with two decimals, a 0 total shown as 0.00%, one vote per screen. */
    @Test
    public void votePercentages() throws Exception {
        http("addVote", "user_id=10002&title=T&subHeading=S&visible=1&display=1"
                + "&voteItemsJson=[{'itemName':'A','seatNo':1,'visible':1},{'itemName':'B','seatNo':2,'visible':1},{'itemName':'C','seatNo':3,'visible':1}]");
        // Poll 2 has no votes yet, so the total is 0 and every share shows 0.00% instead of
        // dividing by zero.
        InteractionDetailActivity d = detail(true, 2);
        assertEquals("0", ((TextView) d.findViewById(R.id.votes_num)).getText().toString());
        assertEquals("A 0.00%\nB 0.00%\nC 0.00%\n", options(d));
        RadioGroup g = (RadioGroup) d.findViewById(R.id.radiogroup);
        // Voting for C makes the total 1, so C shows 1 / 1 = 100.00%, the rest 0.00%, and all
        // options lock.
        tap(g.getChildAt(2));
        assertEquals("A 0.00% (locked)\nB 0.00% (locked)\nC 100.00% (locked)\n", options(d));
        // A tap on the locked option A changes nothing: the total stays 1 and A's stored count
        // stays 0.
        tap(g.getChildAt(0));
        assertEquals("1", ((TextView) d.findViewById(R.id.votes_num)).getText().toString());
        assertTrue(http("getVoteInfo?vote_id=2", null).contains("\"itemName\":\"A\",\"seatNo\":1,\"voteNum\":0"));
    }

    /** Poll comments: oldest first, a new one at the end; a reply goes to and names the tapped commenter. */
    @Test
    public void commentOrderAndReplyTarget() throws Exception {
        http("addVoteComment", "vote_id=1&user_id=10002&toUser_id=2387&content=first");
        login("alice2016", "alice123");
        InteractionDetailActivity d = detail(true, 1);
        ListView lv = list(d);
        EditText in = (EditText) d.findViewById(R.id.edittext);
        // Tapping the other user's comment sets reply mode; tapping the same row again with empty
        // input cancels it and restores the default hint.
        tapRow(lv, 0);
        assertEquals("回复 Bob:", in.getHint().toString());
        tapRow(lv, 0);   // the same row again with nothing typed: no reply
        assertEquals("写下你想说的话…", in.getHint().toString());
        // A third tap turns reply mode back on before typing.
        tapRow(lv, 0);
        in.setText("ok");
        tap(d.findViewById(R.id.send));
        assertTrue(row(lv, 1), row(lv, 1).startsWith("Alice 回复 Bob : ok\n"));
        tapRow(lv, 1);   // my own row: no reply
        assertEquals("写下你想说的话…", in.getHint().toString());
        in.setText("again");
        tap(d.findViewById(R.id.send));
        assertTrue(row(lv, 2), row(lv, 2).startsWith("Alice : again\n"));
        String stored = http("getVoteCommentByVote?vote_id=1&pageNum=1&pageSize=10", null);
        // In the stored reply, 10001 is recorded under toUsers and 10002 under users.
        assertTrue(stored, stored.matches("(?s).*\"content\":\"ok\",\"toUsers\":\\{\"userid\":10001.*\"users\":\\{\"userid\":10002.*"));
        // Reopening the detail reloads from the backend, so the order first, reply, plain comment
        // must also hold in stored data.
        d = detail(true, 1);
        lv = list(d);
        assertTrue(row(lv, 0).startsWith("Bob : first\n") && row(lv, 1).startsWith("Alice 回复 Bob : ok\n") && row(lv, 2).startsWith("Alice : again\n"));
    }

    /** A poll option with an apostrophe is published as typed. */
    @Test
    public void optionWithApostrophe() throws Exception {
        login("lorvitor", "lorvitor2387");
        AddInteractionActivity a = start(AddInteractionActivity.class, new Intent());
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        Screens.settle(500);
        View v = fragment(a, CreateVoteFragment.class).getView();
        ((EditText) v.findViewById(R.id.title)).setText("T");
        ((EditText) v.findViewById(R.id.description)).setText("D");
        ((EditText) ((ViewGroup) v.findViewById(R.id.frameVotes)).getChildAt(0)).setText("Tom's");
        // The apostrophe must survive into the stored itemName exactly as typed.
        tap(v.findViewById(R.id.send));
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发起成功"));
        assertTrue(http("getVoteByUsers?user_id=2387", null).contains("\"itemName\":\"Tom's\""));
    }

    /** Title and description are required for both, and a poll needs an option; nothing is sent otherwise. */
    @Test
    public void requiredFields() throws Exception {
        login("lorvitor", "lorvitor2387");
        AddInteractionActivity a = start(AddInteractionActivity.class, new Intent());
        // With both fields empty, the toast asks for title and description; the title alone is
        // still rejected.
        tap(a.findViewById(R.id.send));
        assertEquals("请输入主题和简介", toast());
        type(a, R.id.title, "T");
        tap(a.findViewById(R.id.send));
        assertEquals("请输入主题和简介", toast());
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        Screens.settle(500);
        View v = fragment(a, CreateVoteFragment.class).getView();
        ((EditText) v.findViewById(R.id.title)).setText("T");
        ((EditText) v.findViewById(R.id.description)).setText("D");
        // The vote page has its own title and description fields; with both filled but no option
        // text, the toast asks for an option.
        tap(v.findViewById(R.id.send));
        assertEquals("请添加投票选项", toast());
        ((EditText) v.findViewById(R.id.description)).setText("");
        ((EditText) ((ViewGroup) v.findViewById(R.id.frameVotes)).getChildAt(0)).setText("A");
        // Clearing the description while an option is filled falls back to the title and
        // description message.
        tap(v.findViewById(R.id.send));
        assertEquals("请输入主题和简介", toast());
        // No success dialog ever appeared, and the backend has no topic or poll titled T.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(http("getTalkListByUsers?user_id=2387&pageNum=1&pageSize=10", null).contains("\"title\":\"T\""));
        assertFalse(http("getVoteByUsers?user_id=2387", null).contains("\"title\":\"T\""));
    }
}
