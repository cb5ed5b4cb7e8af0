package net.bither.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for bither's NativeUtil (libjpeg through JNI): writes a bitmap as JPEG with
 * Bitmap.compress, and the two bitmap helpers the app calls.
 */
public class NativeUtil {

    private static final int QUALITY = 80;

    /** Writes bitmap to outPath as a JPEG (optimize, a libjpeg option, has no counterpart here). */
    public static void compressBitmap(Bitmap bitmap, String outPath, boolean optimize) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Memory the bitmap's pixels take, in MB. */
    public static float getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount() / 1024f / 1024f;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
