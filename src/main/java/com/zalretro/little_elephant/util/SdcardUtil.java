package com.zalretro.little_elephant.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its own files (logs, caches, crash reports).
 */
public class SdcardUtil {

    /**
     * The app's directory on external storage (Android/data/&lt;package&gt;/files) when it is
     * mounted, otherwise the internal files directory; null without a context.
     */
    public static String getAppPath(Context context) {
        if (context == null) {
            return null;
        }
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir == null ? null : dir.getAbsolutePath();
    }
}
