/*
 * Foreground service that keeps a self-rescheduling handler loop running. onStartCommand posts
 * MSG_SEND_HEART_BEAT. Each time the handler sees that message, it logs a line and schedules the
 * same message again 30 seconds later. onDestroy removes the pending message and the foreground
 * notification, which ends the loop.
 */
package com.zalretro.little_elephant.net.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.util.LogUtils;

public class HeartbeatService extends Service {


    public static final String CHANNEL_ID_STRING = "service_Heartbeat";
    public static final int CHANNEL_ID_STRING_ID = 102;

    private NotificationManager notificationManager;
    private Notification notification;
    private Context mContext;


    /**
     * Created during construction on the main thread, so the loop runs on the main looper.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == Constant_xx.MSG_SEND_HEART_BEAT) {
                LogUtils.i("--socket:", "=service==定时发送心跳==");

                // Clearing before rescheduling keeps a single pending heartbeat, so repeated
                // onStartCommand calls do not start parallel loops.
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler.sendEmptyMessageDelayed(Constant_xx.MSG_SEND_HEART_BEAT, 30000);//使handler发送消息
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i("--socket:", "===onCreate=心跳服务创建==");
        createNotification();
        mContext = this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i("--socket:", "===onStartCommand=心跳服务开启==");
        createNotification();
        if (timeHandler != null) {
            // Sent without delay, so the first heartbeat fires on the next main-looper pass.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_SEND_HEART_BEAT);//使handler发送消息
        }


        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Does nothing below Android O, because createNotification never sets notificationManager
     * there.
     */
    private void closeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(CHANNEL_ID_STRING_ID);
            stopForeground(true);
        }
    }

    private void createNotification() {
        // The channel and the notification are built once and reused; startForeground is repeated
        // on every call from onCreate and onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                //只在Android O之上需要渠道
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            if (notification == null) {
                Notification.Builder builder = new Notification.Builder(
                        getApplicationContext(), CHANNEL_ID_STRING)
                        .setContentText(getResources().getString(R.string.app_name) + " Service")
                        .setSmallIcon(R.drawable.ic_xx_logo);
                notification = builder.build();
            }
            startForeground(CHANNEL_ID_STRING_ID, notification);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeNotification();
        if (timeHandler != null) {
            // Without this step the message would keep rescheduling itself after the service is
            // destroyed.
            timeHandler.removeCallbacksAndMessages(null);
        }

    }
}
