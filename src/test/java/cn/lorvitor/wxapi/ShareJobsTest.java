/*
 * Drives the share menu of the video screen and of a pictext detail screen through every target,
 * and checks what each target receives. That means the WeChat request recorded by WXAPIFactory,
 * the text handed to the system chooser, the post Weibo gets from the input screen, and the share
 * rows the backend stored. share() taps the screen's share button, builds the menu from the intent
 * that tap started, and taps one item. The item's own screen is then left queued as the next
 * started intent. Because nextIntent() consumes that queue one intent at a time, every share must
 * be followed by exactly one read of its intent, in order, or later reads pick up the wrong
 * screen.
 */
package cn.lorvitor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.talbetra.HttpUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.lorvitor.AppTestBase;
import cn.lorvitor.R;
import cn.lorvitor.Screens;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.ShareInputActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.helper.MD5_16;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a video and a pictext from the share menu: WeChat friends and timeline, Weibo, other apps. */
public class ShareJobsTest extends AppTestBase {

    private static Intent nextIntent() {
        // Robolectric removes the returned intent from the application's queue of started screens,
        // so each call takes the oldest one not yet taken.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the screen's share button and then the menu's item; the screen that item opens (WeChat, the chooser, the Weibo screen) covers the menu. */
    private static void share(Activity screen, int item) {
        screen.findViewById(R.id.share).performClick();
        // The tap only records an intent, since Robolectric does not launch the menu itself; the
        // menu is built from that intent here and taken through its creation.
        ActivityController<ShareActivity> menu = Robolectric.buildActivity(ShareActivity.class, nextIntent()).setup();
        menu.get().findViewById(item).performClick();
        // Runs before the checks so that the tapped item's work, including its calls to the
        // backend, has taken place.
        Screens.settle(1500);
        // Pausing plays the item's screen covering the menu; the menu must already be finishing by
        // then, or it would stay open under that screen.
        menu.pause();
        assertTrue(menu.get().isFinishing());
    }

    /** The text the system chooser offers to other apps. */
    private static String chooserText() {
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, and the shared text is that inner
        // intent's EXTRA_TEXT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The Weibo screen: types the text, taps 分享, and Weibo answers it. */
    private static SendMultiMessageToWeiboRequest weibo(String text) {
        ActivityController<ShareInputActivity> c = Robolectric.buildActivity(ShareInputActivity.class, nextIntent()).setup();
        EditText input = (EditText) c.get().findViewById(R.id.input_text);
        input.setText(text);
        // The counter shows the characters left out of 140: for "好球！", three characters, it must
        // read "137".
        assertEquals("" + (140 - input.length()), ((TextView) c.get().findViewById(R.id.maxtextLength)).getText().toString());
        c.get().findViewById(R.id.toolBar_menu).performClick();
        Screens.settle(300);
        // Hands the intent the 分享 tap started back to the same screen as a new intent, which is
        // how Weibo's answer arrives; only after that does the screen toast 分享成功 and finish.
        c.newIntent(nextIntent());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        // The request the Weibo SDK class recorded last, that is, the one this screen just sent.
        return (SendMultiMessageToWeiboRequest) WeiboShareSDK.lastRequest;
    }

    /** The share the server recorded last: its code and target. */
    private static JsonObject lastShare() {
        JsonArray rows = JsonParser.parseString(Backend.rows("shares")).getAsJsonArray();
        // Rows come back in insertion order, so the last element is the newest share.
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    @Test
    public void shareAVideo() {
        // Logs in as user 10001, whose id appears in every share address below.
        login("alice2016", "alice123");
        VideoActivity v = start(VideoActivity.class, new Intent().putExtra("videoId", 101));
        share(v, R.id.share_weixin);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("进球集锦：周末联赛十佳球", req.message.title);
        assertNotNull(req.message.thumbData);
        // The first share row is the one stored by the share address request. It carries the code
        // that names the address, which is then followed by the user id and the target.
        JsonObject asked = JsonParser.parseString(Backend.rows("shares")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("http://m.videoapp.example/share-" + asked.get("code").getAsString() + ".html?uid=10001&to=WeiXin",
                ((WXVideoObject) req.message.mediaObject).videoUrl);
        // The newest row is the share record, holding video, target and user but no code.
        JsonObject record = lastShare();
        assertEquals(101, record.get("video_id").getAsInt());
        assertEquals("WeiXin", record.get("shareTo").getAsString());
        assertEquals(10001, record.get("userid").getAsInt());
        // WeChat answers through the entry screen, which closes.
        assertTrue(start(WXEntryActivity.class, nextIntent()).isFinishing());

        // A timeline share goes to WXSceneTimeline, and its address names FriendsCircle as the
        // target.
        share(v, R.id.share_friends);
        req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXVideoObject) req.message.mediaObject).videoUrl.endsWith("?uid=10001&to=FriendsCircle"));
        assertEquals("FriendsCircle", lastShare().get("shareTo").getAsString());
        // Takes the WeChat entry intent the timeline share queued, so that chooserText() after the
        // next share finds the chooser.
        nextIntent();

        share(v, R.id.share_more);
        // After share_more the newest row carries the share code, which names the address in the
        // chooser text.
        String code = lastShare().get("code").getAsString();
        assertEquals(v.getString(R.string.sharevideo_noti) + "http://m.videoapp.example/share-" + code + ".html?uid=10001&to=UnKnown",
                chooserText());

        share(v, R.id.share_sina);
        SendMultiMessageToWeiboRequest post = weibo("好球！");
        // Weibo links the plain video page by id, not a coded share address.
        assertEquals("http://m.videoapp.example/video/101.html", post.multiMessage.mediaObject.actionUrl);
        assertEquals("进球集锦：周末联赛十佳球", post.multiMessage.mediaObject.title);
    }

    @Test
    public void shareAPictext() throws Exception {
        // Loads pictext 44 from the backend the way the app does, and turns its "tvo" object into
        // a PicText.
        PicText pt = PicText.fromJson(new JSONObject(HttpUtils.httpGetString(
                "http://service.videoapp.example/getTeletextInfo?teletext_id=44")).getJSONObject("tvo").toString());
        PicText.startDetailActivity(start(MainActivity.class, new Intent()), pt);
        // Takes the detail screen that startDetailActivity started from MainActivity.
        Activity detail = next();
        share(detail, R.id.share_weixin);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The webpage address ends with MD5_16 of the id as text, "44".
        assertEquals("http://m.share-site.example/s/" + MD5_16.md5("44"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("城市夜景摄影指南", req.message.title);
        assertEquals("夜景拍摄的几个小窍门", req.message.description);
        // Takes the WeChat entry intent, so the next read gets the following share's screen.
        nextIntent();

        share(detail, R.id.share_friends);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
        nextIntent();

        share(detail, R.id.share_more);
        // For a pictext the chooser gets only the detail page address, with no share line in
        // front, unlike a video.
        assertEquals("http://m.lorvitor.cn/static/teletext/detail/44.html", chooserText());

        share(detail, R.id.share_sina);
        SendMultiMessageToWeiboRequest post = weibo(detail.getString(R.string.sharepictext_noti) + " 拍得真好");
        assertEquals(detail.getString(R.string.sharepictext_noti) + " 拍得真好", post.multiMessage.textObject.text);
        // A pictext post is text only, with no media object.
        assertNull(post.multiMessage.mediaObject);
    }

    @Test
    public void shareTexts() {
        // Weibo: a pictext starts with its share line; the text stops at 140 characters, the counter shows what is left.
        PicText pt = new PicText();
        // A PicText in "data" with flag 1 makes the input screen open with the pictext share line
        // and a space; an empty PicText is enough for that.
        ActivityController<ShareInputActivity> c = Robolectric.buildActivity(ShareInputActivity.class, new Intent()
                .putExtra("data", new Gson().toJson(pt)).putExtra("flag", 1)).setup();
        EditText input = (EditText) c.get().findViewById(R.id.input_text);
        TextView left = (TextView) c.get().findViewById(R.id.maxtextLength);
        String line = c.get().getString(R.string.sharepictext_noti) + " ";
        assertEquals(line, input.getText().toString());
        assertEquals("" + (140 - line.length()), left.getText().toString());
        // With 150 characters of 好, the field keeps only 140 and the counter falls to "0".
        input.setText(new String(new char[150]).replace('\0', '好'));
        assertEquals(140, input.length());
        assertEquals("0", left.getText().toString());

        // Other apps, logged out: the share line and the bare share address.
        VideoActivity v = start(VideoActivity.class, new Intent().putExtra("videoId", 102));
        // This test never logs in, so the address carries no uid or to query.
        share(v, R.id.share_more);
        assertEquals(v.getString(R.string.sharevideo_noti) + "http://m.videoapp.example/share-" + lastShare().get("code").getAsString() + ".html",
                chooserText());
        // Expects a single row, because the address request stores one and a logged-out share adds
        // no record. This also needs the store to hold no share rows from before this test.
        assertEquals(1, JsonParser.parseString(Backend.rows("shares")).getAsJsonArray().size());
    }
}
