/*
 * A video entry in the local cache list that supplies the shared DBObject list contract with a
 * thumbnail, a duration label, a title and a size label in megabytes. Identity rests on video_id
 * alone: equals and hashCode both compare only that field, so two entries with the same id count
 * as one in sets and maps. Entries round-trip through the application's Gson instance with toJson
 * and fromJson.
 */
package cn.lorvitor.entity;

import android.text.TextUtils;

import cn.lorvitor.app.Converter;
import cn.lorvitor.app.DBApplication;

import com.google.gson.JsonSyntaxException;

public class CacheVideoItem extends DBObject {

    public String videoUrl;

    public String picurl;

    public String video_id;

    public String title = "";

    public int cached;

    public int duration;


    public long fileLength = 0;

    public int isCached = 0;

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only video_id feeds the hash, which keeps it consistent with equals; two null ids both
        // hash to 31.
        result = prime * result + ((video_id == null) ? 0 : video_id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CacheVideoItem other = (CacheVideoItem) obj;
        if (video_id == null) {
            if (other.video_id != null)
                return false;
        } else if (!video_id.equals(other.video_id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CacheItem [fileLength=" + fileLength + ", cached=" + cached + ", isCached="
                + isCached + ", title=" + title + ", duration=" + duration
                + ", video_id=" + video_id + ", videoUrl=" + videoUrl + "]";
    }

    @Override
    public String getPicUrl() {
        return picurl;
    }

    @Override
    public String getPicBoxText() {
        return "" + Converter.durationConvert(duration);
    }

    @Override
    public String getTitle() {
        // Concatenating with "" turns a null title into the text "null" instead of returning null.
        return "" + title;
    }

    @Override
    public String getText1() {
        return null;
    }

    @Override
    public String getText2() {
        // Integer division truncates twice: 5767168 bytes gives 5632 KB and then "5 MB", and
        // anything under 1048576 bytes shows "0 MB".
        return "" + ((fileLength / 1024) / 1024) + " MB";
    }

    public String toJson() {
        return DBApplication.getInstance().gson().toJson(this);
    }

    public static CacheVideoItem fromJson(String json) {
        CacheVideoItem item = null;
        try{
        // A JsonSyntaxException is swallowed and item stays null, so callers must check the
        // result.
        item = DBApplication.getInstance().gson().fromJson(json,
                CacheVideoItem.class);
        }catch (JsonSyntaxException e) {

        }
        return item;
    }

    @Override
    public boolean picUrlIsEmpty() {
        return TextUtils.isEmpty(picurl) || !picurl.startsWith("http://");
    }
}
