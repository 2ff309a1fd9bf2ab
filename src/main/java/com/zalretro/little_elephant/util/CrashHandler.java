/*
 * Builds one plain-text report per uncaught exception and chains to whatever handler was installed
 * before it. The constructor captures that earlier handler and then puts itself in place. On a
 * crash, uncaughtException first builds the report, logs it and writes it to a file, and then
 * passes the exception on.
 */
package com.zalretro.little_elephant.util;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught exception handler installed by XXApplication. It writes the stack trace, with the app
 * version and the device, to cache/log/crash-&lt;time&gt;.txt under SdcardUtil.getAppPath, then hands
 * the exception to the handler that was installed before it (the system one, which ends the
 * process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Volatile so the double-checked locking in instance() publishes a fully constructed handler
     * to other threads.
     */
    private static volatile CrashHandler mInstance;

    private final Application application;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Application application) {
        this.application = application;
        // Read before setDefaultUncaughtExceptionHandler: in the other order previousHandler would
        // be this object and the chain would call itself without end.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Installs the handler once per process and returns it.
     */
    public static CrashHandler instance(Application application) {
        // Once installed, later calls ignore their application argument and return the first
        // handler.
        if (mInstance == null) {
            synchronized (CrashHandler.class) {
                if (mInstance == null) {
                    mInstance = new CrashHandler(application);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            saveCrashInfo(thread, throwable);
        } catch (Throwable e) {
            Log.e(TAG, "saving the crash report failed", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable throwable) throws Exception {
        StringWriter trace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(trace);
        throwable.printStackTrace(printWriter);
        printWriter.flush();

        // One timestamp serves the report line and the file name; its pattern has no colons or
        // spaces, so it is usable as a file name.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        StringBuilder report = new StringBuilder();
        report.append("time: ").append(time).append('\n');
        report.append("app version: ").append(AppUtils.getVersionName(application)).append('\n');
        report.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("thread: ").append(thread.getName()).append("\n\n");
        report.append(trace);
        // Logged before any file work, so logcat keeps the report even when no folder is
        // available.
        Log.e(TAG, report.toString());

        String appPath = SdcardUtil.getAppPath(application);
        if (appPath == null) {
            return;
        }
        // Same folder as AppConfig.getLogPath().
        File dir = new File(appPath + "/cache/log/");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Two crashes in the same second share this name, and the second one overwrites the first
        // file.
        File file = new File(dir, "crash-" + time + ".txt");
        // An IOException here propagates to the catch in uncaughtException; try-with-resources
        // still closes the stream.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(report.toString());
        }
    }
}
