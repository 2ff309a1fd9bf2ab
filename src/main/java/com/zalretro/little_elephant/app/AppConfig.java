/*
 * Holds app-wide flags and builds cache directory paths under the app storage path from
 * SdcardUtil. Each path getter first recomputes the base cache directory, then appends its own
 * subfolder, returning null while no storage path exists. onAppInit passes the debug flag on to
 * LogUtils.
 */
package com.zalretro.little_elephant.app;

import android.content.Context;

import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SdcardUtil;

public class AppConfig {
    /**
     * Private and not reassigned anywhere in this class, so isDebug always returns true.
     */
    private static boolean DEBUG = true;
    public static boolean BleIsCanBind = false;
    public static boolean BleBindStatus = false;

    public static final boolean HardwarePressure = true;
    public static final boolean HardwareTempPressure = false;

    private static String CACHE_APP;


    /**
     * A null storage path leaves CACHE_APP untouched, so a value set by an earlier successful call
     * is kept.
     */
    private static void initAppPath() {
        String path = SdcardUtil.getAppPath(XXApplication.getInstance());
        if (path == null)
            return;
        CACHE_APP = path + "/cache/";
    }

    /**
     * log文件存储路径
     */
    public static String getLogPath() {
        initAppPath();
        if (CACHE_APP == null)
            return null;
        // For a storage path "/x" this gives "/x/cache/log/"; the image and data getters use
        // hidden ".image/" and ".data/" folders the same way.
        return CACHE_APP + "log/";
    }

    /**
     * @方法描述：图片缓存路径
     */
    public static String getImagePath() {
        initAppPath();
        if (CACHE_APP == null)
            return null;
        return CACHE_APP + ".image/";
    }

    /**
     * @方法描述：数据缓存路径
     */
    public static String getDataPath() {
        initAppPath();
        if (CACHE_APP == null)
            return null;
        return CACHE_APP + ".data/";
    }

    /**
     * @方法描述：应用启动时需要初始化的东西
     */
    public static void onAppInit(Context ctx) {
        LogUtils.setDebug(isDebug());
    }


    /**
     * 是否是Debug模式
     */
    public static boolean isDebug() {
        return DEBUG;
    }

}
