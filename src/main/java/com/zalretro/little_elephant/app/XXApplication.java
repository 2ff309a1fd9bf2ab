/*
 * Application entry point that, in onCreate, stores the singleton instance, runs shared setup
 * (utilities, saved log flag, debug flag, crash handling, Bugly crash reporting), configures the
 * FastBle manager and registers a receiver for connectivity changes. The receiver asks the Netty
 * socket client to connect whenever a network becomes available and toasts the network type. Other
 * classes reach this object through getInstance, which returns null until onCreate has run.
 */
package com.zalretro.little_elephant.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.util.BaseUtils;
import com.zalretro.little_elephant.util.CrashHandler;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

public class XXApplication extends Application {

    private static final String TAG = "XXApplication";
    private static XXApplication APP_INSTANCE;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;

    public void onCreate() {
        super.onCreate();
        // Must be set before initApplication, which hands getInstance() to CrashHandler.instance.
        APP_INSTANCE = this;
        initApplication(this);
        BleManager.getInstance().init(this);
        // One BLE reconnect attempt after 5000 ms, and a 5000 ms timeout on each BLE operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    public static XXApplication getInstance() {
        return APP_INSTANCE;
    }

    public String getLogPath(){
        LogUtils.v(TAG, "getLogPath()");
        return AppConfig.getLogPath();
    }

    public void onKillProcess() {
        MobclickAgent.onKillProcess(APP_INSTANCE);
    }

    /**
     * Any lookup exception is swallowed and null is returned.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {

        }
        return pi;
    }

    public String getVersionName() {
        return getPackageInfo(this).versionName;
    }

    public int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private void initApplication(Context context) {
        BaseUtils.init(this);
        // SPUtils is set up before its instance is read on the next line.
        SPUtils.init(getApplicationContext());
        // The My tab's log switch is kept in SP_KEY_Log across starts.
        IdsLog.DEBUG_SAVE = SPUtils.getInstance().getBoolean(Constant_xx.SP_KEY_Log);
        AppConfig.onAppInit(context);
        initDB(context);
        CrashHandler.instance(getInstance());
        // The override URL is applied before initCrashReport so reports go to it from the first
        // upload.
        if (System.getProperty(Constant_xx.KEY_CRASH_SERVER) != null) {
            CrashReport.setServerUrl(System.getProperty(Constant_xx.KEY_CRASH_SERVER));
        }
        // The false argument keeps Bugly out of debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Every broadcast with an available network calls doConnect, including repeats;
            // network types other than Wi-Fi and mobile connect without a toast.
            if (networkInfo != null && networkInfo.isAvailable()) {
                NettyClient.getInstance().doConnect();
                int networkType = networkInfo.getType();
                switch (networkType) {
                    case ConnectivityManager.TYPE_WIFI:
                        Toast.makeText(context, R.string.using_wifi,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        Toast.makeText(context, R.string.using_data, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                Toast.makeText(context, getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initDB(Context mContext) {
    }
}
