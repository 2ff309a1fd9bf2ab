/*
 * Downloads the file named in each intent on the IntentService worker thread and reports it
 * through one notification. onHandleIntent reads the URL, notification id and file name from the
 * extras, removes any earlier copy in the app's external files directory, posts a 0% notification
 * and hands the download to Network.downloadFile. Its callbacks reuse the same id, so each
 * progress, completion or error update replaces the previous one instead of adding another.
 */
package com.zalretro.little_elephant.net.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.net.DownloadCallBack;
import com.zalretro.little_elephant.net.Network;
import com.zalretro.little_elephant.util.LogUtils;

import java.io.File;

/**
 * 下载新版本安装包：extras download_url / download_id / download_file，文件存到应用的外部文件目录，
 * 进度和结果显示在 id 为 download_id 的通知里。
 */
public class DownloadIntentService extends IntentService {

    private static final String TAG = "DownloadIntentService";
    public static final String CHANNEL_ID_STRING = "service_download";

    public DownloadIntentService() {
        // The name labels the worker thread IntentService creates for onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra("download_url");
        // A missing id falls back to 0; every update for this download is posted under the id read
        // here.
        final int id = intent.getIntExtra("download_id", 0);
        final String fileName = intent.getStringExtra("download_file");
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it for each intent
            // just makes sure it is there on Android 8 and later.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_STRING,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // 每次都从头下载
        File old = new File(getExternalFilesDir(null), fileName);
        if (old.exists()) {
            old.delete();
        }
        manager.notify(id, notification(getString(R.string.downloading), 0));
        Network.downloadFile(0, url, fileName, new DownloadCallBack() {
            @Override
            public void onProgress(int progress) {
                manager.notify(id, notification(getString(R.string.downloading), progress));
            }

            @Override
            public void onCompleted() {
                LogUtils.i(TAG, "download completed: " + new File(getExternalFilesDir(null), fileName));
                // On success the text becomes the file name and the bar is filled to 100.
                manager.notify(id, notification(fileName, 100));
            }

            @Override
            public void onError(String errormsg) {
                LogUtils.i(TAG, "download failed: " + errormsg);
                // String.valueOf turns a null message into "null"; -1 makes notification leave the
                // bar out.
                manager.notify(id, notification(String.valueOf(errormsg), -1));
            }
        });
    }

    private Notification notification(String text, int progress) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID_STRING) : new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.bluetooth_ic)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);
        // A negative progress shows text only; 0 to 100 draws a determinate bar out of 100, so 37
        // fills it to 37%.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }
}
