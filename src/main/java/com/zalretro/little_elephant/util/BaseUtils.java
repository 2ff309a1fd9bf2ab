package com.zalretro.little_elephant.util;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own (helpers, command
 * callbacks, services). XXApplication calls init first thing in onCreate.
 */
public class BaseUtils {
    /**
     * Two taps closer together than this count as one.
     */
    private static final long FAST_CLICK_INTERVAL = 1000;

    private static Context sContext;
    private static long lastClickTime;

    public static void init(Application application) {
        sContext = application.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    /**
     * True when the previous call was less than a second ago, so a caller can drop a repeated tap.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
