/*
 * Defines what every comment entry must supply to be drawn in a comment row, so comments from
 * different sources can share one adapter. The static helper gives comments created locally a date
 * in the same format the server uses.
 */
package cn.lorvitor.entity;

import android.text.SpannableString;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A comment row as CommentListAdapter / ChatViewHolder show it.
 */
public abstract class SuperCommentItem {

    /**
     * Commenter's head picture URL, "" when none.
     */
    public abstract String getBitmapUrl();

    /**
     * "name : text", or "name 回复 other : text" for a reply.
     */
    public abstract SpannableString getContent();

    /**
     * Date as shown in the row.
     */
    public abstract String getDate();

    public abstract int getUrId();

    public abstract String getUrName();

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", the form the server sends, so getDate can cut it the same way.
     */
    public static String getCurrentDate() {
        // Formats in the device's default time zone, with a new formatter made on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
