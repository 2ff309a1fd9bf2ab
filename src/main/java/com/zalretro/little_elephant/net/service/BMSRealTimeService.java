/*
 * Foreground service that polls the battery management system over Bluetooth and stores one
 * real-time record per cycle. The handler sends a base-info command and then a cell-voltage
 * command through BluetoothUtil. The base-info response starts a new BMSRealTimeDataBean. The
 * voltage response completes that bean, inserts a copy through BMSRealTimeController and schedules
 * the next cycle after handleTime seconds. onStartCommand triggers the first cycle, and onDestroy
 * stops the loop and saves the latest bean with insertOrReplace.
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
import android.text.TextUtils;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.db.BMSRealTimeController;
import com.zalretro.little_elephant.db.BMSRealTimeDataBean;
import com.zalretro.little_elephant.entity.BMSBaseInfoCMDEntity;
import com.zalretro.little_elephant.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.KeyValEntity;
import com.zalretro.little_elephant.entity.VoltageDataStruct;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;

import java.util.ArrayList;

public class BMSRealTimeService extends Service {

    public static int serials;
    private static final String TAG = BMSRealTimeService.class.getName();
    public static final String CHANNEL_ID_STRING = "service_bms";
    public static final int CHANNEL_ID_STRING_ID = 103;

    private NotificationManager notificationManager;
    private Notification notification;

    private Context mContext;

    /**
     * Created once in onCreate and reused for every cycle; their replies arrive in
     * baseInfoResponse and voltageResponse.
     */
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity batteryVoltageCMDEntity;
    private BMSRealTimeDataBean realTimeDataBean;

    /**
     * The last temperature string in which every reading was below 100; getTempStr returns it when
     * a new list has a reading at or above 100.
     */
    private String lastTemp;
    /**
     * Seconds between cycles, multiplied by 1000 for the handler delay, so 60 gives 60000 ms.
     */
    private int handleTime =60;
    private BMSRealTimeDataBean preBean;
    Handler BletimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing every queued message first keeps at most one cycle pending, even when
            // onStartCommand and a voltage response both schedule one.
            BletimeHandler.removeCallbacksAndMessages(null);
            LogUtils.i(TAG, "===定时存储数据==000==");
            if (msg.what == Constant_xx.MSG_SERVICE_RECORD) {
                // Base info is sent first because the voltage response stores a record only when
                // baseInfoResponse has already built realTimeDataBean.
                BluetoothUtil.getInstance().send(baseInfoCMDEntity);
                BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
            }

        }
    };


    private ICMDResponse baseInfoResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entry, int status) {
            if (status == BMSCommandEntity.RESPONSE_SUCCESS) {
                baseInfoCMDEntity = (BMSBaseInfoCMDEntity) entry;
                realTimeDataBean = new BMSRealTimeDataBean();
                realTimeDataBean.setBleMacAddress(BluetoothUtil.getInstance().getBleDevice().getMac());
                realTimeDataBean.setSurplusCapacity(baseInfoCMDEntity.remaindPower);
                realTimeDataBean.setTotalVoltage(baseInfoCMDEntity.totalVoltage);
                realTimeDataBean.setElectricity(baseInfoCMDEntity.current);
                realTimeDataBean.setCycleIndex(baseInfoCMDEntity.cycleTimes);
                // Derived values: a total of 48 over 16 cells gives an average of 3, and 48 times
                // a current of 2 gives a power of 96.
                realTimeDataBean.setAvgVoltage(baseInfoCMDEntity.totalVoltage / baseInfoCMDEntity.serial);
                realTimeDataBean.setPower(baseInfoCMDEntity.totalVoltage * baseInfoCMDEntity.current);
                realTimeDataBean.setSoc(baseInfoCMDEntity.RSOC);
                realTimeDataBean.setChargeSwitch(baseInfoCMDEntity.chargeSwithOnOff ? 1 : 0);
                realTimeDataBean.setDischargeSwitch(baseInfoCMDEntity.outputSwitchOnOff ? 1 : 0);
                realTimeDataBean.setTemperatures(getTempStr(baseInfoCMDEntity.tempList));
            }
        }

        @Override
        public void fail(BMSCommandEntity entry, int status) {
        }
    };

    private ICMDResponse voltageResponse = new ICMDResponse() {
        @Override
        public void success(com.zalretro.little_elephant.entity.BMSCommandEntity entry, int status) {
            // Scheduled before the status check, so polling continues whether or not this response
            // succeeded; fail does the same.
            BletimeHandler.sendEmptyMessageDelayed(Constant_xx.MSG_SERVICE_RECORD, handleTime*1000);
            if (status == BMSCommandEntity.RESPONSE_SUCCESS && realTimeDataBean != null) {

                BMSBatteryVoltageCMDEntity bean = (BMSBatteryVoltageCMDEntity) entry;
                realTimeDataBean.setCeilingVoltage(bean.maxVoltage);
                realTimeDataBean.setMinimumVoltage(bean.minVoltage);
                realTimeDataBean.setVoltageSeries(getVoltagesStr(bean.getVoltageList()));
                realTimeDataBean.setId(null);
                preBean = realTimeDataBean;
                // A clone with a cleared id is inserted, while realTimeDataBean itself stays in
                // use until the next base-info response replaces it.
                BMSRealTimeController.getInstance(getApplicationContext()).insert(realTimeDataBean.clone());

            }
        }

        @Override
        public void fail(com.zalretro.little_elephant.entity.BMSCommandEntity entry, int status) {
            BletimeHandler.sendEmptyMessageDelayed(Constant_xx.MSG_SERVICE_RECORD, handleTime*1000);

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // createNotification reuses the channel and the notification it builds, so calling it
        // again from onStartCommand only repeats startForeground.
        createNotification();
        mContext = this;
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        batteryVoltageCMDEntity = new BMSBatteryVoltageCMDEntity();
        baseInfoCMDEntity.setCmdResponse(baseInfoResponse);
        batteryVoltageCMDEntity.setCmdResponse(voltageResponse);

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotification();
        if (BletimeHandler != null) {
            // A zero delay starts the first cycle on the next main-looper pass; voltageResponse
            // schedules each later cycle.
            BletimeHandler.sendEmptyMessageDelayed(Constant_xx.MSG_SERVICE_RECORD,0);//使handler发送消息
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * notificationManager is set only by createNotification on Android O and later, so on older
     * versions this does nothing.
     */
    private void closeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(CHANNEL_ID_STRING_ID);
            stopForeground(true);
        }
    }

    private void createNotification() {
        // Below Android O no channel or notification is created and the service is not moved to
        // the foreground.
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
        // Saves the last bean, which may hold only base-info values if its voltage response has
        // not arrived.
        if(realTimeDataBean!=null){
            BMSRealTimeController.getInstance(getApplicationContext()).insertOrReplace(realTimeDataBean);
        }
        if (BletimeHandler != null) {
            BletimeHandler.removeCallbacksAndMessages(null);
        }
    }

    //判断是否登录
    public boolean isLogin(){
        SPUtils spUtils= SPUtils.getInstance();
        String token=spUtils.getString("sp_key_user_token");
        // A user counts as logged in when the token stored under "sp_key_user_token" is not empty.
        return !TextUtils.isEmpty(token);
    }



    /**
     * Joins cell voltages with commas: 3.2 and 3.3 give "3.2,3.3", and an empty list gives an
     * empty string.
     */
    public String getVoltagesStr(ArrayList<VoltageDataStruct> list){
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for(int i = 0 ; i < size ; ++i){
            sb.append(Float.toString(list.get(i).voltage));
            if(i  < size - 1){
                sb.append(",");
            }

        }
        return sb.toString();
    }

    private String getTempStr(ArrayList<KeyValEntity> list){
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for(int i = 0 ; i < size ; ++i){
            sb.append(list.get(i).val.toString());
            if(i < size - 1){
                sb.append(",");
            }
            // A reading at or above 100 drops the whole list: [25, 30] gives "25,30", but [25,
            // 120] returns the earlier lastTemp, which is null until one list has passed.
            if ((float)list.get(i).val>=100){
                return lastTemp;
            }
        }
        lastTemp = sb.toString();
        return sb.toString();
    }


}
