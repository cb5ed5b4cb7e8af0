/*
 * Converts between Bitmap and PNG-encoded byte arrays. Both directions pass null through as null.
 */
package com.talbetra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    protected final static String tag = "BitmapUtils";

    /*
     * @param bm 要转换的Bitmap
     * @param quality png/jpeg:0~100
     * @return bitmap字节数组
     */
    public static byte[] bitmap2Bytes(Bitmap bm, int quality) {
        if (bm == null)
            return null;
        ByteArrayOutputStream bp = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument for this format.
        bm.compress(Bitmap.CompressFormat.PNG, quality, bp);
        return bp.toByteArray();
    }

    /*
     * 字节数组转换成Bitamp 
     */
    public static Bitmap bytes2Bitmap(byte[] b) {
        if (b == null)
            return null;
        // BitmapFactory returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(b, 0, b.length);

    }
}
