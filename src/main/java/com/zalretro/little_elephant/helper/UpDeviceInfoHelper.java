/*
 * Reports device data to the server in the background. Both upDeviceInfo overloads post a changed
 * parameter to submitCmdInfo, with its field name, old and new value, the stored Bluetooth MAC and
 * the current time. upBaseInfo posts a Gson-serialized BaseInfoBean to realInfo. Each call builds
 * a JSON body, runs the request on the IO scheduler and handles results on the main thread, where
 * success is only logged. Any failure is logged, and an HTTP 401 also opens LoginActivity as a new
 * task from the application context.
 */
package com.zalretro.little_elephant.helper;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.net.Network;
import com.zalretro.little_elephant.ui.activity.LoginActivity;
import com.zalretro.little_elephant.util.BaseUtils;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.SPUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class UpDeviceInfoHelper {

    /**
     * Holds the disposable of the latest request only; each call replaces it.
     */
    private Disposable subscribe;
    private static volatile UpDeviceInfoHelper upDeviceInfoHelper;

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built
     * instance, and the second check inside the lock stops two threads from each creating one.
     */
    public static UpDeviceInfoHelper getInstance() {

        if (upDeviceInfoHelper == null) {

            synchronized (UpDeviceInfoHelper.class) {
                if (upDeviceInfoHelper == null) {
                    upDeviceInfoHelper = new UpDeviceInfoHelper();
                }
            }
        }
        return upDeviceInfoHelper;
    }


    /**
     * @param paramField  域
     * @param paramBefore 修改前值
     * @param paramAfter  修改后值
     */
    public void upDeviceInfo(String paramField, String paramBefore, String paramAfter) {

        // A null or empty field name ends the call before any request is made.
        if (TextUtils.isEmpty(paramField)) {
            IdsLog.d("xzx", "paramField为空,不调用上传接口");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The MAC is read from shared preferences under BluetoothMac rather than passed in, so
            // it is whatever address is stored at call time.
            String bluetoothMac = SPUtils.getInstance().
                    getString("BluetoothMac");
            if (paramField.equals("shortcircuiProtect")) {
                jsonObject.put("paramBefore", paramBefore);
                jsonObject.put("paramAfter", paramAfter);
            }

            jsonObject.put("macAddr", bluetoothMac);
            jsonObject.put("paramField", paramField);
            jsonObject.put("paramBefore", paramBefore);
            jsonObject.put("paramAfter", paramAfter);
            // upTime is the client clock in epoch milliseconds at the moment the body is built.
            jsonObject.put("upTime", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IdsLog.d("xzx", "设置参数成功后上传json : " + jsonObject);
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
        // Network work runs on the IO scheduler, and both callbacks are delivered on the main
        // thread.
        subscribe = Network.workOrderOperate()
                .submitCmdInfo(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseBean -> {
                    IdsLog.d("xzx", "有响应: " + baseBean.toString());
                }, e -> {
                    // Only status 401 opens the login screen; NEW_TASK is needed because it is
                    // started from the application context rather than an activity. Other
                    // failures, including network errors, are just logged.
                    if (e instanceof HttpException) {
                        HttpException httpException = (HttpException) e;
                        int code = httpException.code();
                        if (code == 401) {
                            IdsLog.d("xzx", "token disable goto login");
                            Intent loginIntent = new Intent(BaseUtils.getContext(), LoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseUtils.getContext().startActivity(loginIntent);
                        }
                    }
                    IdsLog.d("xzx", "http响应失败: " + e.toString());
                });
    }


    /**
     * Same flow as the three-string overload, but every value comes from the command entity.
     */
    public void upDeviceInfo(BMSCommandEntity commandEntity) {

        if (TextUtils.isEmpty(commandEntity.paramField)) {
            IdsLog.d("xzx", "paramField为空,不调用上传接口");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            String bluetoothMac = SPUtils.getInstance().
                    getString("BluetoothMac");
            // For these four protection fields the before and after remarks are sent as well;
            // other fields send only the raw values.
            if (commandEntity.paramField.equals("shortcircuiProtect")
                    || commandEntity.paramField.equals("level2OvercurrentProtect")
                    || commandEntity.paramField.equals("leve2OvercurrentDelay")
                    || commandEntity.paramField.equals("shortcircuiProtectDelay")
            ) {
                jsonObject.put("beforeRemark", commandEntity.beforeRemark);
                jsonObject.put("afterRemark",  commandEntity.afterRemark);
            }
            jsonObject.put("macAddr", bluetoothMac);
            jsonObject.put("paramField", commandEntity.paramField);
            jsonObject.put("paramBefore", commandEntity.paramBefore);
            jsonObject.put("paramAfter", commandEntity.paramAfter);
            jsonObject.put("upTime", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IdsLog.d("xzx", "设置参数成功后上传json : " + jsonObject);
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
        subscribe = Network.workOrderOperate()
                .submitCmdInfo(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseBean -> {
                    IdsLog.d("xzx", "有响应: " + baseBean.toString());
                }, e -> {
                    if (e instanceof HttpException) {
                        HttpException httpException = (HttpException) e;
                        int code = httpException.code();
                        if (code == 401) {
                            IdsLog.d("xzx", "token disable goto login");
                            Intent loginIntent = new Intent(BaseUtils.getContext(), LoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseUtils.getContext().startActivity(loginIntent);
                        }
                    }
                    IdsLog.d("xzx", "http响应失败: " + e.toString());
                });
    }

    /**
     * Serializes the whole bean with Gson, using its field names as JSON keys, then posts it to
     * realInfo with the same scheduling and 401 handling as the other calls.
     */
    public void upBaseInfo(BaseInfoBean baseInfo) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(baseInfo);

        IdsLog.d("xzx_http", "上报实时信息: " + jsonStr);

        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonStr);

        subscribe = Network.workOrderOperate()
                .realInfo(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseBean -> {
                    IdsLog.d("xzx_http", "有响应: " + baseBean.toString());
                }, e -> {
                    if (e instanceof HttpException) {
                        HttpException httpException = (HttpException) e;
                        int code = httpException.code();
                        if (code == 401) {
                            IdsLog.d("xzx_http", "token disable goto login");
                            Intent loginIntent = new Intent(BaseUtils.getContext(), LoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseUtils.getContext().startActivity(loginIntent);
                        }
                    }
                    IdsLog.d("xzx_http", "http响应失败: " + e.toString());
                });
    }

}
