package com.zalretro.little_elephant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the app over one SharedPreferences file. XXApplication calls init; the
 * keys are listed in Constant_xx (SP_KEY_*), plus "<BLE MAC>" for the saved first-level password
 * of that device and a download URL for its saved length.
 */
public class SPUtils {
    private static final String SP_NAME = "little_elephant_sp";
    /**
     * Path of the firmware file last chosen on the OTA screen.
     */
    private static final String KEY_OTA_FILE = "ota_file_path";

    private static volatile SPUtils mInstance;
    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (mInstance == null) {
            synchronized (SPUtils.class) {
                if (mInstance == null) {
                    mInstance = new SPUtils(context);
                }
            }
        }
    }

    public static SPUtils getInstance() {
        if (mInstance == null) {
            // Not yet initialised (e.g. a service started before the application): fall back to
            // the context kept by BaseUtils.
            init(BaseUtils.getContext());
        }
        return mInstance;
    }

    public static SPUtils getInstance(Context context) {
        init(context);
        return mInstance;
    }

    /**
     * Stores String, Boolean, Integer, Long and Float as their own types; anything else as its
     * toString(). A null value removes the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * "" when the key is missing.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    /**
     * false when the key is missing.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * The firmware file path last used for OTA, or null when none was saved.
     */
    public static String getFile(Context context) {
        return getInstance(context).sp.getString(KEY_OTA_FILE, null);
    }
}
