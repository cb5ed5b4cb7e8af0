/*
 * Models one picture-and-text post as shown in lists through the DBObject accessors, with the
 * first photo as its picture and the creation date as its first text line. Instances travel as
 * JSON through the application's shared Gson and as Serializable intent extras, so
 * startDetailActivity can hand a post to a detail screen chosen by its type. Equality and hash use
 * the id alone. Several getters substitute defaults for empty fields, and getContentUrl and
 * getPhotos write their defaults back into the object.
 */
package cn.lorvitor.entity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorvitor.activity.PicTextDetailActivity;
import cn.lorvitor.activity.PicTextDetailWebActivity;
import cn.lorvitor.app.DBApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PicText extends DBObject implements Serializable {

    public static final String TAG = "PicText";
    /**
     * Fixes the serialized form's version so posts passed in intents deserialize against this
     * class; changing it makes previously serialized copies unreadable.
     */
    private static final long serialVersionUID = 4830408654087881801L;
    private String fromWebsite;
    private String user_name;
    private int count;
    private String createdate;
    private String memo;
    private String title;
    private int type;
    private List<String> photos;
    private String contentUrl;
    private String user_pic;
    private int user_id;
    private int id;
    private String tag;
    private boolean collected;
    private boolean down;

    public void setFromWebsite(String fromWebsite) {
        this.fromWebsite = fromWebsite;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Null or empty input is ignored and keeps the previous value; otherwise every T becomes a
     * space.
     */
    public void setCreatedate(String createdate) {
        if (!TextUtils.isEmpty(createdate))
            this.createdate = createdate.replace("T", " ");
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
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

    public void setTag(String tag){
        this.tag = tag;
    }

    public String getFromWebsite() {
        return fromWebsite;
    }

    public String getUser_name() {
        return user_name == null ? "" : user_name;
    }

    public int getCount() {
        return count;
    }

    public String getCreatedate() {
        return TextUtils.isEmpty(createdate) ? "" : createdate.replace("T", " ");
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String getPicUrl() {
        // Only the first photo is used; null when there are none.
        return photos != null && !photos.isEmpty() ? photos.get(0) : null;
    }

    @Override
    public String getPicBoxText() {
        return "";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText1() {
        // Strings longer than 12 characters are cut to their first 10, so a 19-character
        // "yyyy-MM-dd HH:mm:ss" value keeps only its date part; lengths 11 and 12 pass whole.
        String d = createdate == null ? "" : createdate;
        if (d.length() > 12) d = d.substring(0, 10);
        return d;
    }

    @Override
    public String getText2() {
        return "";
    }

    @Override
    public boolean picUrlIsEmpty() {
        return photos == null || photos.isEmpty();
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    public int getType() {
        return type;
    }

    public List<String> getPhotos() {
        // Creates and stores an empty list on first access, so callers may add to the returned
        // list and later calls see the same object.
        if (photos == null) photos = new ArrayList<String>();
        return photos;
    }

    public String getContentUrl() {
        // A relative value is turned into an absolute address by prefixing the fixed detail-page
        // base, and the result is stored back in the field. Values already starting with http are
        // returned as they are, so repeated calls do not prefix twice.
        if (contentUrl != null && !contentUrl.startsWith("http"))
            contentUrl = "http://m.lorvitor.cn/static/teletext/detail/" + contentUrl;
        return contentUrl;
    }

    public String getUser_pic() {
        return TextUtils.isEmpty(user_pic) ? "" : user_pic;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        // Empty or null tags fall back to a fixed default label.
        return TextUtils.isEmpty(tag) ? "神吐槽" : tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PicText picText = (PicText) o;

        return id == picText.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    public static PicText fromJson(String json) {
        return DBApplication.getInstance().gson().fromJson(json, PicText.class);
    }

    public String toJson() {
        return DBApplication.getInstance().gson().toJson(this);
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isCollected() {
        return collected;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public String toString() {
        return "PicText{" +
                "fromWebsite='" + fromWebsite + '\'' +
                ", user_name='" + user_name + '\'' +
                ", count=" + count +
                ", createdate='" + createdate + '\'' +
                ", memo='" + memo + '\'' +
                ", title='" + title + '\'' +
                ", type=" + type +
                ", photos=" + photos +
                ", contentUrl='" + contentUrl + '\'' +
                ", user_pic='" + user_pic + '\'' +
                ", user_id=" + user_id +
                ", id=" + id +
                ", tag='" + tag + '\'' +
                ", collected=" + collected +
                ", down=" + down +
                '}';
    }

    /**
     * Does nothing when either argument is null. Type 0 opens the web-based detail screen and any
     * other type the native one; the post itself goes in the "PicText" extra.
     */
    public static void startDetailActivity(Context context, PicText picText) {
        if (context == null || picText == null) return;
        if (picText.getType() != 0)
            context.startActivity(new Intent(context, PicTextDetailActivity.class).putExtra("PicText", picText));
        else
            context.startActivity(new Intent(context, PicTextDetailWebActivity.class).putExtra("PicText", picText));
    }

    /**
     * Same routing as the two-argument form, additionally passing addComment under the
     * "addComment" extra.
     */
    public static void startDetailActivity(Context context, PicText picText, boolean addComment) {
        if (context == null || picText == null) return;
        if (picText.getType() != 0)
            context.startActivity(new Intent(context, PicTextDetailActivity.class).putExtra("PicText", picText).putExtra("addComment", addComment));
        else
            context.startActivity(new Intent(context, PicTextDetailWebActivity.class).putExtra("PicText", picText).putExtra("addComment", addComment));
    }
}
