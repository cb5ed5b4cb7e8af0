package org.litepal;

import android.content.Context;

/**
 * Stand-in for LitePal's LitePalApplication: keeps the application context that
 * {@link org.litepal.crud.DataSupport} opens its SQLite database with.
 */
public class LitePalApplication {

    private static Context sContext;

    /**
     * Must run before any DataSupport use, because this class is not an Application subclass to
     * name in the manifest, as LitePal's is.
     */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        return sContext;
    }
}
