/*
 * Models one video for list display through the DBObject accessors: its thumbnail as picture, its
 * duration as the picture-box text, and a formatted date and a view count as the two text lines.
 * Most string getters go through getString, so null fields read as empty strings. Items come from
 * the server as Gson-parsed JSON in parseSearchResult. convert copies an item's user and time
 * fields into a FeedListItem that keeps the video itself. Equality and hash use the id alone.
 */
package cn.lorvitor.entity;

import android.text.TextUtils;

import cn.lorvitor.app.Config;
import cn.lorvitor.app.Converter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.helper.CjDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem extends DBObject {

    public static final String tag = "VideoItem";

    /**
     * Initialised by the constructor to the character with code 0, not the digit '0'.
     */
    public char isCollected;

    private String fromSites;
    private String user_name;
    private String addTime;
    private String title;
    private int total_vv;
    private String url;
    private double seconds;
    private String user_pic;
    private int user_id;
    private int id;
    private String thumburl;
    private String createtime, deschead;

    public VideoItem() {
        isCollected = 0;
    }

    /**
     * Null or empty input is ignored; otherwise every T becomes a space.
     */
    public void setCreatetime(String createtime) {
        if(!TextUtils.isEmpty(createtime))
            this.createtime = createtime.replace("T", " ");
    }

    public void setFromSites(String fromSites) {
        this.fromSites = fromSites;
    }

    public void setAddTime(String addTime) {
        if(!TextUtils.isEmpty(addTime))
            this.addTime = addTime.replace("T", " ");
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal_vv(int total_vv) {
        this.total_vv = total_vv;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSeconds(double seconds) {
        this.seconds = seconds;
    }

    public void setUser_pic(String user_pic) {
        this.user_pic = user_pic;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public void setDeschead(String deschead) {
        this.deschead = deschead;
    }

    public String getCreatetime() {
        // getString already maps null to an empty string, so replace is always called on a
        // non-null value.
        return getString(createtime).replace("T", " ");
    }

    public String getFromSites() {
        return getString(fromSites);
    }

    public String getAddTime() {
        return getString(addTime).replace("T", " ");
    }

    public String getUser_name() {
        return getString(user_name);
    }

    @Override
    public String getPicUrl() {
        return getThumburl();
    }

    @Override
    public String getPicBoxText() {
        // Seconds are truncated toward zero before conversion, so 95.7 is passed as 95.
        return "" + Converter.durationConvert((long) seconds);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText1() {
        // addTime wins when set, with createtime as the fallback. The chosen string is parsed with
        // Config.DateFormat and reformatted by CjDate.getTime; an empty result comes only from
        // both being empty.
        String date = TextUtils.isEmpty(addTime) ? createtime : addTime;
        return TextUtils.isEmpty(date) ? "" : CjDate.getTime(CjDate.dateFromString(date, Config.DateFormat));
    }

    @Override
    public String getText2() {
        return "" + Converter.getViewCount(total_vv);
    }

    @Override
    public boolean picUrlIsEmpty() {
        return TextUtils.isEmpty(thumburl) || !thumburl.startsWith("http://");
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    public int getTotal_vv() {
        return total_vv;
    }

    public String getUrl() {
        return url;
    }

    public double getSeconds() {
        return seconds;
    }

    public String getUser_pic() {
        return getString(user_pic);
    }

    public int getUser_id() {
        return user_id;
    }

    public int getId() {
        return id;
    }

    public String getThumburl() {
        return getString(thumburl);
    }

    public String getDeschead() {
        return getString(deschead);
    }

    private String getString(Object v) {
        return v == null ? "" : v.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoItem videoItem = (VideoItem) o;

        return id == videoItem.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * addTime, user name and user picture go through the getters, so a null field arrives as an
     * empty string.
     */
    public static FeedListItem convert(VideoItem vi) {
        FeedListItem fli = new FeedListItem();
        fli.video = vi;
        fli.addTime = vi.getAddTime();
        fli.title = vi.getTitle();
        fli.user_id = vi.getUser_id();
        fli.user_name = vi.getUser_name();
        fli.user_pic = vi.getUser_pic();
        return fli;
    }

    /**
     * Returns null when the "videoList" array is empty or missing. Only JSONException is caught
     * and logged; if an element fails after earlier ones parsed, the list built so far is
     * returned.
     */
    public static List<VideoItem> parseSearchResult(String data) {
        List<VideoItem> list = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONArray jarr = json.getJSONArray("videoList");
            if (jarr != null && jarr.length() > 0) {
                list = new ArrayList<VideoItem>();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject v = jarr.getJSONObject(i);
                    VideoItem vi = DBApplication.getInstance().gson().fromJson(v.toString(), VideoItem.class);
                    list.add(vi);
                }
            }
        } catch (JSONException e) {
            Utils.log("VieoItem", "parseSearchResult:" + e);
        }
        return list;
    }
}
