/*
 * Sets up the app's application for JVM tests. SoLoader goes into test mode, the app's own startup
 * runs, and Fresco is set up again with heap buffers as its memory chunk type. One bitmap encode
 * and decode then runs on the calling thread.
 */
package cn.lorvitor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import java.io.ByteArrayOutputStream;

/**
 * The host's part under Robolectric: a device has Fresco's native libraries, the JVM has not, so
 * SoLoader runs in test mode and the image pipeline uses Java heap buffers. The app's own
 * DBApplication runs unchanged.
 */
public class TestDBApplication extends DBApplication {

    @Override
    public void onCreate() {
        // Must come before super.onCreate(), so that any native loading during the app's startup
        // already sees test mode.
        SoLoader.setInTestMode();
        super.onCreate();
        // Runs after super.onCreate(), so this configuration comes after whatever the app set up.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // Robolectric's native graphics load their JNI classes on the first decode, which can abort
        // the JVM when it happens on several worker threads at once: one decode runs here first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // Both the encode and the decode paths run once here.
        BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }
}
