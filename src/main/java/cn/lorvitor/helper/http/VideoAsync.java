/*
 * Loads one video's details: async() submits a Runnable that posts video_id to the getVideoInfo
 * endpoint, takes the first entry of the videoInfoList array and maps it to a VideoItem with the
 * application's Gson instance. The callback receives that item, or null with a false flag when
 * there is no reply or the JSON lacks that shape.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.VideoItem;

import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取单个视频
 */
public class VideoAsync {

    final String tag = "VideoAsync";

    private HttpAsyncCallback<VideoItem> callback;

    private int videoId;

    public VideoAsync(int value, HttpAsyncCallback<VideoItem> callback) {
        this.videoId = value;
        this.callback = callback;
    }

    public void async() {
        Runnable runa = new Runnable() {
            @Override
            public void run() {
                String url = "http://service.videoapp.example/getVideoInfo";
                String params = "video_id=" + videoId;
                String rs = HttpUtils.httpPostString(url, params);
                boolean error = false;
                VideoItem mVideo = null;
                if (rs != null) {
                    try {
                        JSONObject obj = new JSONObject(rs);
                        // Only element 0 is used; an empty array makes getJSONObject(0) throw
                        // JSONException, which is handled as an error with mVideo left null.
                        obj = obj.getJSONArray("videoInfoList").getJSONObject(0);
                        mVideo = DBApplication.getInstance().gson().fromJson(obj.toString(), VideoItem.class);
                    } catch (JSONException e) {
                        Utils.log(tag, "" + e);
                        error = true;
                    }
                } else {
                    error = true;
                }
                if (callback != null) {
                    callback.finish(!error, mVideo);
                }
            }
        };
        DBApplication.getInstance().submit(runa);
    }

}
