package com.zalretro.little_elephant.util;

import android.content.Context;

/**
 * Screen density conversion used for paddings set in code.
 */
public class DisplayUtils {

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
