/*
 * Shows a share panel for either a video or a picture-text post. onCreate reads the kind from the
 * intent, loads the item (the video from DBApplication's extras, the post as a serializable extra)
 * and picks a layout, or finishes at once if the item is missing or the kind is unknown. The
 * share_sina button opens ShareInputActivity, the others send to WeChat through the IWXAPI
 * instance or open the system chooser. Video shares first register with the server on a background
 * thread that builds the link from the reply. The panel closes on pause, on a second resume, or on
 * a touch in its empty areas.
 */
package cn.lorvitor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.lorvitor.R;
import cn.lorvitor.activity.ShareInputActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Util;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.helper.MD5_16;
import cn.lorvitor.https.ServiceUtils;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.StreamUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ShareActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    public static final String DIRECTION = "share_direction";//分享的内容类型：视频或图文
    public static final String PICTEXT = "share_pictext";//分享图文
    public static final String VIDEO = "share_video";//分享视频
    public static final String VIDEO_EXTRA = "video_extra";//视频的key
    public static final String PICTEXT_FROM_LIST = "pictext_from_list";//分享是来自分享按钮还是来自列表的按钮“视频“

    String tag = "ShareActivity";
    private View mRoot;
    private IWXAPI mWXAPI;
    /**
     * onCreate sets only one of player and pt, depending on the direction; onClick checks player
     * first to choose its branch.
     */
    private VideoItem player;
    private PicText pt;
    private String shareDirection;
    /**
     * Refreshed in every onResume and read by the video share code to add the user id.
     */
    private User user;//当前用户

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        shareDirection = getIntent().getStringExtra(DIRECTION);
        if (VIDEO.equals(shareDirection)) {
            Object obj = DBApplication.getExtra(VIDEO_EXTRA, true);
            if (obj == null || !(obj instanceof VideoItem)) {
                finish();
                return;
            }
            player = (VideoItem) obj;
            setContentView(R.layout.aty_share_righttop);
        } else if (PICTEXT.equals(shareDirection)) {
            pt = (PicText) getIntent().getSerializableExtra("PicText");
            if (pt == null) {
                finish();
                return;
            }

            boolean fromList = getIntent().getBooleanExtra(PICTEXT_FROM_LIST, false);//分享是来自分享按钮还是来自列表的按钮“视频“
            if (fromList) {
                setContentView(R.layout.aty_share_bottom);
            } else {
                setContentView(R.layout.aty_share_righttop);
            }
        } else {
            finish();
            return;
        }

        mRoot = findViewById(R.id.aty_share);
        findViewById(R.id.aty_share_empty1).setOnTouchListener(this);
        findViewById(R.id.aty_share_empty2).setOnTouchListener(this);
        findViewById(R.id.share_sina).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_friends).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);
    }

    /**
     * A touch on either empty area hides the panel and closes the activity; returning false lets
     * the event go on to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mRoot.setVisibility(View.GONE);
        finish();
        return false;
    }

    @Override
    public void onClick(View v) {
        // For video, every button closes the activity right after its action. The WeChat and
        // chooser shares keep running on their own thread and call finish again when done.
        if (player != null) {//分享视频
            mRoot.setVisibility(View.GONE);
            switch (v.getId()) {
                case R.id.share_sina:
                    startActivity(new Intent(this, ShareInputActivity.class).putExtra("data",
                            DBApplication.getInstance().gson().toJson(player)));
                    break;
                case R.id.share_weixin:
                    shareVideo(SharePlatform.WeiXin);
                    break;
                case R.id.share_friends:
                    shareVideo(SharePlatform.FriendsCircle);
                    break;
                case R.id.share_more:
                    shareVideo(SharePlatform.UnKnown);
                    break;
            }

            finish();
        } else if (pt != null) {//分享图文
            mRoot.setVisibility(View.GONE);
            String appName = getString(R.string.app_name);
            switch (v.getId()) {
                case R.id.share_sina:
                    // Adds flag 1, which the video branch omits, next to the JSON of the post.
                    startActivity(new Intent(this, ShareInputActivity.class)
                            .putExtra("data", DBApplication.getInstance().gson().toJson(pt))
                            .putExtra("flag", 1));
                    break;
                case R.id.share_weixin:
                    sharePicTextToWx(false);
                    break;
                case R.id.share_friends:
                    sharePicTextToWx(true);
                    break;
                case R.id.share_more:
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, pt.getContentUrl());
                    i.setType("text/plain");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(i, appName));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        user = User.getUser();
        // The first resume only sets resumed; any later resume, such as coming back from another
        // app, closes the panel.
        if (resumed)
            finish();
        else
            resumed = true;
    }

    private boolean resumed = false;

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void sharePicTextToWx(boolean shareToFriends) {
        WXWebpageObject obj = new WXWebpageObject();
        // The link ends in MD5_16 of the post id as text.
        obj.webpageUrl = "http://m.share-site.example/s/" + MD5_16.md5(pt.getId() + "");

        WXMediaMessage msg = new WXMediaMessage(obj);

        msg.title = pt.getTitle() + "";
        String des = pt.getMemo();
        // A memo that is null or the literal text "null" falls back to the tag; appending "" turns
        // a null title or tag into "null".
        if (des == null || des.equals("null"))
            des = pt.getTag() + "";
        msg.description = des + "";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp keeps each transaction string distinct; the scene is the timeline for the
        // friends circle and a chat session otherwise.
        req.transaction = "picText" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareToFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXAPI.sendReq(req);
    }

    private void shareVideo(final SharePlatform platform) {
        // Network reads run on this separate thread: it posts the video id and the platform's enum
        // name, then builds the share from the reply.
        new Thread(){
            private Bitmap mThumb;
            @Override
            public void run() {
                String ct = "video_id=" + player.getId() + "&shareTo=" + platform.toString();
                InputStream ins = Util.getInputStream(UrlUtils.shareVideo(), ct);
                if (ins != null) {
                    String response = StreamUtils.stream2String(ins);
                    // A reply of at least five characters counts as success; anything else just
                    // finishes.
                    if (response != null && response.length() >= 5) {

                        boolean wx = platform.equals(SharePlatform.WeiXin) || platform.equals(SharePlatform.FriendsCircle);
                        if (!TextUtils.isEmpty(player.getThumburl()) && wx) {
                            ins = Util.getInputStream(player.getThumburl());
                            try {
                                int available = ins.available();
                                // One sample step per 10,000 available bytes: 45,000 bytes give
                                // inSampleSize 4, a quarter of the width and height; under 10,000
                                // gives 0, which BitmapFactory treats as 1.
                                int simpleSize = available / (10 * 1000);
                                BitmapFactory.Options ops = new BitmapFactory.Options();
                                ops.inSampleSize = simpleSize;
                                mThumb = BitmapFactory.decodeStream(ins, null, ops);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        String pre = getString(R.string.sharevideo_noti);
                        String url = ServiceUtils.generateShareUrl(response);
                        // A non-zero user id gets uid and to query parameters appended to the
                        // link.
                        if (user.userid != 0)
                            url = url + "?uid=" + user.userid + "&to=" + platform.toString();
                        // Sina has no case here, so it only reaches finish.
                        switch (platform) {
                            case WeiXin:
                                shareVideoToWeiXin(url, false, mThumb);
                                break;
                            case FriendsCircle:
                                shareVideoToWeiXin(url, true, mThumb);
                                break;
                            case UnKnown:
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, pre + url);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
                                break;
                        }
                        finish();
                        return;
                    }
                }
                finish();
            }
        }.start();
    }

    private void shareVideoToWeiXin(String url, boolean shareToFriends, Bitmap mThumb) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = url;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = player.getTitle();
        String des = player.getDeschead();
        msg.description = des;
        if (mThumb != null) {
            // Scales the thumbnail to 100px wide and keeps its aspect ratio, e.g. 400x300 becomes
            // 100x75; the scaled copy is recycled once encoded.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(mThumb, 100, mThumb.getHeight() * 100 / mThumb.getWidth(), true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareToFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXAPI.sendReq(req);
        // A share record is saved only for positive user ids.
        if (user.userid > 0)
            ServiceUtils.saveShareRecord(player.getId() + "", user.userid + "", shareToFriends ? "FriendsCircle"
                    : "WeiXin", null, null);
    }


    /**
     * Encodes as PNG, which ignores the quality value, and returns null for a null or already
     * recycled bitmap. With needRecycle the bitmap is recycled after compressing, so callers must
     * not use it afterwards.
     */
    protected static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        byte[] bs = null;
        if (bmp != null && !(bmp.isRecycled())) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 50, output);
            if (needRecycle) {
                bmp.recycle();
            }
            bs = output.toByteArray();
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
        return bs;
    }

    /**
     * The constant name is what toString sends to the server and appends to the link.
     */
    public enum SharePlatform {
        Sina, WeiXin, FriendsCircle, UnKnown
    }


}
