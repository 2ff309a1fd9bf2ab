package com.zalretro.little_elephant.util;

import android.content.Context;

/**
 * dp/sp to pixel conversions for views and dialogs sized in code.
 */
public class DimenUtils {

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * sp to px (follows the user's font scale), rounded to the nearest pixel.
     */
    public static int sp2px(Context context, float spValue) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scaledDensity + 0.5f);
    }
}
