package com.zalretro.little_elephant.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.entity.BleDeviceBean;

import java.util.List;
import java.util.Locale;

/**
 * App, locale and device helpers used by several screens.
 */
public class AppUtils {
    /**
     * A second back press within this time exits.
     */
    private static final long EXIT_INTERVAL = 2000;
    private static long lastBackTime;

    /**
     * Back on the home screen: the first press shows the toast press_again_exit, a second press
     * within 2 s finishes every activity. Returns true when the key was handled.
     */
    public static boolean onKeyDownExit(int keyCode, KeyEvent event, Activity activity) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now;
            ToastUtils.getInstance().showDefault(activity, activity.getString(R.string.press_again_exit));
        } else {
            lastBackTime = 0;
            CustomActivityManager.clearAllActivity();
            activity.finish();
        }
        return true;
    }

    /**
     * True when the app runs in a Chinese locale.
     */
    public static boolean isChineseLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * True when the SIM card was issued in China (its country code is "cn").
     */
    public static boolean isChinaSimCard() {
        Context context = BaseUtils.getContext();
        if (context == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        return "cn".equalsIgnoreCase(tm.getSimCountryIso());
    }

    /**
     * The versionName of this package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True for text that is a web address (http://, https:// or www.), false for anything else,
     * which the About screen dials as a phone number.
     */
    public static boolean webUrlStringFilter(String content) {
        if (content == null) {
            return false;
        }
        String lower = content.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
    }

    /**
     * True when the system already exempts this app from battery optimisation.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The first row whose MAC equals mac, or null.
     */
    public static BleDeviceBean getConnectBle(List<BleDeviceBean> list, String mac) {
        if (list == null || mac == null) {
            return null;
        }
        for (BleDeviceBean bean : list) {
            if (mac.equals(bean.getMac())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * True when a row with this MAC is in the list.
     */
    public static boolean isHaveBle(List<BleDeviceBean> list, String mac) {
        return getConnectBle(list, mac) != null;
    }
}
