package com.zhy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the image picker library's ImageLoader: decodes local picture files on worker
 * threads, sampled down to the size of the ImageView, keeps them in a memory cache and shows
 * each in its view unless the view has asked for another picture since. LIFO serves the most
 * recent request first (the cells now on screen).
 */
public class ImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    private static ImageLoader sInstance;

    private final LruCache<String, Bitmap> mCache;
    private final ThreadPoolExecutor mPool;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /** The path each view asked for last (touched on the main thread only). */
    private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

    private ImageLoader(int threads, Type type) {
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        BlockingQueue<Runnable> queue = type == Type.LIFO ? new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable r) {
                return offerFirst(r);
            }
        } : new LinkedBlockingQueue<Runnable>();
        mPool = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ImageLoader");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized ImageLoader getInstance(int threads, Type type) {
        if (sInstance == null) {
            sInstance = new ImageLoader(Math.max(threads, 1), type);
        }
        return sInstance;
    }

    public void loadImage(final String path, final ImageView imageView) {
        mWanted.put(imageView, path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        final int width = size(imageView.getWidth(), imageView.getLayoutParams() == null ? 0 : imageView.getLayoutParams().width, imageView);
        final int height = size(imageView.getHeight(), imageView.getLayoutParams() == null ? 0 : imageView.getLayoutParams().height, imageView);
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, width, height);
                if (bitmap == null) {
                    return;
                }
                mCache.put(path, bitmap);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(mWanted.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** The view's size if known, else its layout size, else the screen width. */
    private static int size(int measured, int layout, ImageView view) {
        if (measured > 0) return measured;
        if (layout > 0) return layout;
        return view.getResources().getDisplayMetrics().widthPixels;
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
