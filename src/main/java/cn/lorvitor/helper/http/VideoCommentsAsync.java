/*
 * Collects one page of comments for a video from two sources in sequence and hands the merged list
 * to a callback. async() submits a Runnable that posts the local request from
 * ServiceUtils.getCommentByVideo(..., true), then the open-API one (false). Each reply goes to
 * parseComments, which appends to the shared list and records parse failures in geterror.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CommonItem;
import cn.lorvitor.https.ServiceUtils;

import com.talbetra.HttpUtils;
import com.talbetra.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCommentsAsync {

    final String tag = "VideoCommentsAsync";

    private HttpAsyncCallback<List<CommonItem>> callback;

    /**
     * Set by parseComments when either reply cannot be parsed and never reset, so one flag covers
     * both requests.
     */
    private boolean geterror;

    /**
     * Filled across both requests, local comments first and open-API ones after. It is created
     * once per instance, so each async() call appends to the same list.
     */
    private List<CommonItem> list;

    private int videoid;

    private int pageNum;

    private int pageSize;

    public VideoCommentsAsync(int videoid, int pageNum, int pageSize, HttpAsyncCallback<List<CommonItem>> callback) {
        this.videoid = videoid;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.callback = callback;
        this.list = new ArrayList<>();
    }

    public void async() {
        Runnable runa = new Runnable() {
            @Override
            public void run() {
                String[] arr = ServiceUtils.getCommentByVideo(videoid, pageNum, pageSize, true);
                InputStream ins = HttpUtils.httpPost(arr[0], arr[1]);
                // A null stream skips parsing without touching geterror, so the flag reflects
                // parse failures only.
                if (ins != null) {
                    String rs = StreamUtils.stream2String(ins);
                    parseComments(rs);
                }
                arr = ServiceUtils.getCommentByVideo(videoid, pageNum, pageSize, false);
                ins = HttpUtils.httpPost(arr[0], arr[1]);
                if (ins != null) {
                    String rs = StreamUtils.stream2String(ins);
                    parseComments(rs);
                }
                if (callback != null) {
                    callback.finish(!geterror, list);
                }
            }
        };
        DBApplication.getInstance().submit(runa);
    }

    /**
     * Expects a comList array; items parsed before a JSONException stay in the list.
     */
    private void parseComments(String json) {
        if (json != null) {
            try {
                JSONArray jarr = new JSONObject(json).getJSONArray("comList");
                for (int i = 0; i < jarr.length(); i++) {
                    CommonItem item = CommonItem.parseVideoComment(jarr.getJSONObject(i));
                    list.add(item);
                }
            } catch (JSONException e) {
                Utils.log(tag, "parseComments:" + e);
                geterror = true;
            }
        }
    }

}
