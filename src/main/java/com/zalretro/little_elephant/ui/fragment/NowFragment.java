/*
 * Shows live readings from a Bluetooth battery management system and lets the user connect to or
 * switch between devices. A SendCMDThread created in onCreate sends a base-info command and a
 * cell-voltage command every 2000 ms while a device is set. Their ICMDResponse callbacks copy the
 * parsed values into fields and post MSG_UPDATE_UI to BletimeHandler, whose setUIDatas fills the
 * views; every 30th voltage response also uploads a JSON snapshot through BleInfoUpdateHelper.
 * Lifecycle and visibility callbacks, event-bus messages and the password flow pause and resume
 * that thread, and onDestroy ends it. Connecting runs through checkPermissions and
 * onPermissionGranted, which act on connectBleType, and bleGattCallback stores the connected
 * device in BluetoothUtil and SPUtils, then sends the app key.
 */
package com.zalretro.little_elephant.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.SingleVoltageAdapter;
import com.zalretro.little_elephant.adapter.TemperatureLeftAdapter;
import com.zalretro.little_elephant.adapter.TemperatureRightAdapter;
import com.zalretro.little_elephant.app.AppConfig;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBaseInfoCMDEntity;
import com.zalretro.little_elephant.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.KeyValEntity;
import com.zalretro.little_elephant.entity.SingleVoltageBean;
import com.zalretro.little_elephant.entity.TemperatureBean;
import com.zalretro.little_elephant.entity.VoltageDataStruct;
import com.zalretro.little_elephant.eventbus.EventBusBMSMsg;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.SocketClineListener;
import com.zalretro.little_elephant.thread.SendCMDThread;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.ui.base.BaseLazyFragment;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CauseUtils;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.DialogUtils;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.RxTimeTool;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.zalretro.little_elephant.view.CircleArcView;
import com.zalretro.little_elephant.view.DialogHelper;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowFragment extends BaseLazyFragment {
    private static final String TAG = NowFragment.class.getName();
    private TextView now_voltage_name, v2_now_Residualcapacity;
    /**
     * Rows for the three-column cell-voltage grid. setUIDatas rebuilds this list from scratch on
     * every refresh, and setInitData empties it when no device is connected.
     */
    private List<SingleVoltageBean> singleVoltageBeanList = new ArrayList<>();
    /**
     * Rows of the two temperature columns. initData and formatTemp refill them: the left column
     * starts with a MOS row and the right column with a humidity row, then readings alternate
     * between them by even and odd index.
     */
    private List<TemperatureBean> temperatureBeanListLeft = new ArrayList<>();
    private List<TemperatureBean> temperatureBeanListRight = new ArrayList<>();
    public static byte fetState;
    public String productDate;
    public String version;
    public int ntcNum;
    public int RSOC;
    public ArrayList<KeyValEntity> protectionStateList;
    /**
     * Humidity shown in the first right-hand temperature row and sent as "humidity" in the upload.
     * No code in this class assigns it after initialization, so it stays 0.
     */
    public int humiditynum = 0;
    /**
     * Copied from the base-info balanceState on each success and uploaded as "equilibriumStatus".
     */
    public int equilibriumState;
    public ArrayList<KeyValEntity> tempList;
    public boolean[] balanceStates;
    /**
     * True for the 3 seconds after the five-tap gesture on the device name, while the send loop is
     * paused.
     */
    public boolean isCheckSecond = false;
    private int blePos = 0;//ble位置
    /**
     * Selects what onPermissionGranted does once Bluetooth permissions and GPS are in place: 1
     * opens the scan screen, 2 opens it in scan-code mode, and 3 or 4 drop the current device and
     * connect to bleDeviceListBean. It is reset to 0 after acting, so a later permission pass with
     * no new click does nothing.
     */
    private int connectBleType = 0;
    /**
     * Device to connect to next. The arrow buttons set it from BleUtils.changeBle, and both
     * handler message 1 and connect types 3/4 connect to its MAC.
     */
    private BleDevice bleDeviceListBean;
    private int mTotalNum;
    private CircleArcView nowTopCircle;
    private TemperatureLeftAdapter temperatureAdapterLeft;
    private TemperatureRightAdapter temperatureAdapterRight;
    private RecyclerView rvTemperatureLeft, rvTemperatureRight;
    private SingleVoltageAdapter singleVoltageAdapter;
    private RecyclerView rvSignleVoltage;
    private TextView tv_now_total_voltage_a,
            tv_now_electric_a,
            tv_now_voltage_a,
            tv_now_max_voltage_a,
            tv_now_min_voltage_a,
            tv_now_pressure_a,
            tv_now_number_cycles_a,
            tv_now_voltage_average_a,
            tv_charging_voltage,
            tv_charging_current,
            tv_discharge_current,
            tv_discharge_power,
            tv_nominal_capacity,
            tv_mac,
            tv_power_time_title,
            tvVoltageTitle,
            tvNowprotectionname;
    private TextView tvDischargeTime;
    private LinearLayout now_voltage_layout;
    private LinearLayout llyNowRemaindPowerLayout;
    private LinearLayout llyDischargeTime;
    private LinearLayout llVoltageStatus;
    private TextView mTvLeftTitle;
    private ImageView mImgRightTitle;
    private ImageView ivChargeLineLeft, ivChargeLineRight, ivChargeLightning;
    private ImageButton ivLeftCheckBle, ivRightCheckBle;
    private TextView tvNowCharge, tvNowEqualization, tvNowDischarge, tvNowProtection;
    private View now_voltage_view;
    public int protectionStateIndex = -1;
    public byte[] protectionState = new byte[2];
    private String AcceptedCommand = "";
    private float totalVoltage,
            Chargingtime, remaindPower,
            nominalPower, pressureVoltage, balanceState,
            maxVoltage, minVoltage;
    private int cycleTimes;
    private TextView bind_ble_text;
    /**
     * Cell list from the latest voltage response. getVoltageSeries reads it and returns null while
     * it is still null, before the first response.
     */
    private ArrayList<VoltageDataStruct> mVoltageList;
    /**
     * Last visibility reported by onFragmentVisibleChange. onResume resumes the send loop only
     * while this is true, so a hidden fragment stays paused across pause and resume.
     */
    private boolean isVisible = true;//fragment 是否可见
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Number of cells in series from the latest base-info reply. It is static, so every instance
     * shares it. MSG_UPDATE_UI only refreshes the views while it is above 0, and the average cell
     * voltage divides by it.
     */
    public static int serial;
    private final int MSG_SEND_CMD = 10000;
    private final int MSG_UPDATE_UI = 10001;
    private final int MSG_BATTERYINFO_CMD = 10002;
    private final int MSG_OV_CMD = 10003;
    /**
     * The message that ends the loading state in BletimeHandler.
     */
    private final int hideLoadingMsg = 0x00000064;

    Gson gson = new Gson();
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity batteryVoltageCMDEntity;

    private String BMS_model;
    /**
     * Background loop that sends the two polling commands. Code on the main thread, the event bus
     * and the password flow pause and resume it through onPause and onResume.
     */
    private SendCMDThread sendThread;
    /**
     * Written on the main thread in onDestroy and read by the send thread. volatile makes that
     * write visible to the loop, which then leaves on its next check.
     */
    private volatile boolean isDestroyed = false;
    SPUtils spUtils;

    /**
     * Handler() takes the Looper of the thread that creates the fragment, and setUIDatas,
     * showLoading and hideLoading run there.
     */
    Handler BletimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message first clears all pending messages and callbacks on this handler. For
            // example, a delayed hideLoadingMsg queued by sendAppKey is dropped if an
            // MSG_UPDATE_UI is handled before it fires.
            BletimeHandler.removeCallbacksAndMessages(null);
            switch (msg.what) {
                case 1:
                    // Connects to the stored target device. If bleDeviceListBean is null, nothing
                    // happens and no loading indicator is shown.
                    if (bleDeviceListBean != null) {
                        showLoading();
                        BleManager.getInstance().connect(NowFragment.this.bleDeviceListBean.getMac(), bleGattCallback);
                    }
                    break;
                case hideLoadingMsg:
                    // Ends the password or app-key wait: hides the loading indicator and lets the
                    // send loop send again.
                    hideLoading();
                    if (sendThread != null) {
                        sendThread.onResume();
                    }
                    break;
                case MSG_SEND_CMD:
                    // Sends one base-info and one voltage command at once, outside the 2000 ms
                    // loop, then refreshes the device name and MAC text.
                    BluetoothUtil.getInstance().send(baseInfoCMDEntity);
                    BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
                    initConnectName();
                    break;
                case MSG_UPDATE_UI:
                    // isAdded guards against touching views after the fragment is detached. serial
                    // > 0 skips replies that carry no cell count.
                    if (serial > 0 && isAdded()) {
                        setUIDatas();
                        IdsLog.i(TAG, "DD 更新数据，当前电流" + baseInfoCMDEntity.current);
                    }
                    break;
            }
        }
    };

    /**
     * 数据更新
     */
    public static float current;
    /**
     * Runs when a base-info command succeeds. It snapshots the entity's fields into the fragment
     * (and into the static current and serial, plus BleUtils.learnCapacity), then defers all view
     * work to the handler.
     */
    private ICMDResponse baseInfoResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int errorCode) {
            totalVoltage = baseInfoCMDEntity.totalVoltage;//电池总电压
            current = baseInfoCMDEntity.current;//电池当前电流
            remaindPower = baseInfoCMDEntity.remaindPower;//电池剩余容量
            BleUtils.learnCapacity = baseInfoCMDEntity.learnCapacity;//电池学习容量
            serial = baseInfoCMDEntity.serial;//串联
            nominalPower = baseInfoCMDEntity.nominalPower;//电池标称容量
            cycleTimes = baseInfoCMDEntity.cycleTimes;//循环次数
            equilibriumState = baseInfoCMDEntity.balanceState;//均衡状态
            balanceState = baseInfoCMDEntity.balanceState;
            RSOC = baseInfoCMDEntity.RSOC;
            // The view update is posted rather than done here, so setUIDatas runs on the handler's
            // thread, after the fields above are set.
            BletimeHandler.sendEmptyMessage(MSG_UPDATE_UI);

            try {
                // isCheckOta is set true by onConnectSuccess and cleared here, so the IC type is
                // queried once per connection, on the first successful base-info reply, and only
                // for devices whose MAC begins with BleUtils.macStart.
                if (BleUtils.isCheckOta) {
                    BleUtils.isCheckOta = false;
                    if(BluetoothUtil.getInstance().getBleDevice()!=null && BluetoothUtil.getInstance().getBleDevice().getMac().startsWith(BleUtils.macStart)){
                        BleUtils.getICType( );
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                IdsLog.e("xzx", "获取版本ota_error: "+e.toString() );
            }
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int errorCode) {
            // A failed reply still posts an update, so setUIDatas redraws from whatever the
            // entities last held.
            BletimeHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    };


    /**
     * Runs when a voltage command succeeds. It stores the cell list and extremes and throttles
     * uploads with counter.
     */
    private ICMDResponse voltageResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int errorCode) {
            mVoltageList = batteryVoltageCMDEntity.getVoltageList();//单体电压
            maxVoltage = batteryVoltageCMDEntity.maxVoltage;//最高电压
            minVoltage = batteryVoltageCMDEntity.minVoltage;
            // counter starts at 0, so the 1st, 31st, 61st and later 30th responses upload a
            // snapshot through UpdateNowData.
            if (counter % 30 == 0) {
                UpdateNowData();
            }
            counter++;
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int errorCode) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The response callbacks are attached before the thread starts, so the first command the
        // loop sends already reports back into this fragment.
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        batteryVoltageCMDEntity = new BMSBatteryVoltageCMDEntity();
        baseInfoCMDEntity.setCmdResponse(baseInfoResponse);//实时数据返回
        batteryVoltageCMDEntity.setCmdResponse(voltageResponse);//实时数据返回
        BleInfoUpdateHelper.getInstance().sendHeartPkg();
        // Each pass calls pauseThread before sending, so onPause/onResume on sendThread decide
        // whether the next pair of commands goes out. Commands are sent only while a device is
        // set, then the loop sleeps 2000 ms. The loop ends once the fragment is destroyed.
        sendThread = new SendCMDThread(() -> {
            while (!isDestroyed) {
                sendThread.pauseThread();
                if (isDestroyed) {
                    break;
                }
                if (BluetoothUtil.getInstance().getBleDevice() != null) {
                    BluetoothUtil.getInstance().send(baseInfoCMDEntity);
                    BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
                }
                SystemClock.sleep(2000);
            }
        });
        // The thread starts once per fragment in onCreate. Whether it sends is then governed only
        // by onPause/onResume and isDestroyed.
        sendThread.start();
    }

    @Override
    public void onResume() {
        // On resume the device name is refreshed and the loop resumes, but only if the fragment is
        // visible, the loop is paused and a device is connected.
        super.onResume();
        StartTime();
        initConnectName();
        if (isVisible) {
            if (sendThread != null && sendThread.isPause() && BluetoothUtil.getInstance().getBleDevice() != null) {
                sendThread.onResume();
            }
        }
        // With no connected device, all readings are reset to zero placeholders so values from an
        // earlier device do not linger.
        if (BluetoothUtil.getInstance().getBleDevice() == null) {
            setInitData();
        }

    }

    @Override
    public void onPause() {
        // Pausing the fragment always pauses the send loop. It resumes in onResume or when the
        // fragment becomes visible again.
        super.onPause();
        CloseTime();
        if (sendThread != null) {
            sendThread.onPause();
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        this.isVisible = isVisible;
        if (isVisible) {
            if (BluetoothUtil.getInstance().getBleDevice() == null) {
                setInitData();
            }
            StartTime();
            if (sendThread != null && sendThread.isPause() && BluetoothUtil.getInstance().getBleDevice() != null) {
                sendThread.onResume();
            }
            // The bind button is shown only when AppConfig.BleIsCanBind is set and the user is
            // logged in.
            if (AppConfig.BleIsCanBind && isLogin()) {
                bind_ble_text.setVisibility(View.VISIBLE);
            } else {
                bind_ble_text.setVisibility(View.GONE);
            }
            changeVoltageStatus(BleUtils.displayVoltage);
        } else {
            if (sendThread != null) {
                sendThread.onPause();
            }
            CloseTime();
        }
        // Runs in both branches, so the name and MAC text match the connection state after every
        // visibility change.
        initConnectName();
    }

    private void StartTime() {
    }

    private void CloseTime() {
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_now;
    }

    @Override
    protected void initView(View view) {
        // Looks up all views and attaches the click handlers for binding and for the five-tap
        // gesture. It must run before initData, setInitData and setUIDatas, which use these view
        // fields.
        spUtils = SPUtils.getInstance(getActivity());
        //连接蓝牙名称
        now_voltage_name = view.findViewById(R.id.now_voltage_name);
        tv_mac = view.findViewById(R.id.tv_mac);
        //电池余存
        v2_now_Residualcapacity = view.findViewById(R.id.v2_now_Residualcapacity);
        //电池总电压
        tv_now_total_voltage_a = view.findViewById(R.id.tv_now_total_voltage_a);
        //电池当前电流
        tv_now_electric_a = view.findViewById(R.id.tv_now_electric_a);
        //电池当前功率
        tv_now_voltage_a = view.findViewById(R.id.tv_now_voltage_a);
        //电池最高电压
        tv_now_max_voltage_a = view.findViewById(R.id.tv_now_max_voltage_a);
        //电池最低电压
        tv_now_min_voltage_a = view.findViewById(R.id.tv_now_min_voltage_a);
        //压差
        tv_now_pressure_a = view.findViewById(R.id.tv_now_pressure_a);
        //循环次数
        tv_now_number_cycles_a = view.findViewById(R.id.tv_now_number_cycles_a);
        //平均电压
        tv_now_voltage_average_a = view.findViewById(R.id.tv_now_voltage_average_a);

        now_voltage_layout = view.findViewById(R.id.now_voltage_layout);
        now_voltage_view = view.findViewById(R.id.now_voltage_view);
        tv_charging_voltage = view.findViewById(R.id.tv_charging_voltage);//充电电压
        tv_charging_current = view.findViewById(R.id.tv_charging_current);//充电电流
        tv_discharge_current = view.findViewById(R.id.tv_discharge_current);//放电电流
        tv_discharge_power = view.findViewById(R.id.tv_discharge_power);//放电功率
        tv_nominal_capacity = view.findViewById(R.id.tv_nominal_capacity);//额定容量
        tv_power_time_title = view.findViewById(R.id.tv_power_time_title);//充放电剩余时间标题

        mTvLeftTitle = (TextView) view.findViewById(R.id.tv_top_title_left);
        mImgRightTitle = (ImageView) view.findViewById(R.id.iv_top_title_right);
        mTvLeftTitle.setText(getActivity().getResources().getString(R.string.tab_DeviceList));
        nowTopCircle = (CircleArcView) view.findViewById(R.id.now_top_circle);
        rvSignleVoltage = (RecyclerView) view.findViewById(R.id.rv_signle_voltage);
        // The cell-voltage grid shows three cells per row, so 16 cells take six rows.
        rvSignleVoltage.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvTemperatureLeft = (RecyclerView) view.findViewById(R.id.rv_temperature_left);
        rvTemperatureLeft.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvTemperatureRight = (RecyclerView) view.findViewById(R.id.rv_temperature_right);
        rvTemperatureRight.setLayoutManager(new LinearLayoutManager(getActivity()));
        ivChargeLineLeft = (ImageView) view.findViewById(R.id.iv_charge_line_left);
        ivChargeLineRight = (ImageView) view.findViewById(R.id.iv_charge_line_right);
        ivChargeLightning = (ImageView) view.findViewById(R.id.iv_charge_lightning);

        tvNowCharge = (TextView) view.findViewById(R.id.tv_now_charge);
        tvNowEqualization = (TextView) view.findViewById(R.id.tv_now_equalization);
        tvNowDischarge = (TextView) view.findViewById(R.id.tv_now_discharge);
        tvNowProtection = (TextView) view.findViewById(R.id.tv_now_protection);
        tvNowprotectionname = (TextView) view.findViewById(R.id.tv_now_protectionname);

        llyDischargeTime = (LinearLayout) view.findViewById(R.id.lly_discharge_time);
        tvDischargeTime = (TextView) view.findViewById(R.id.tv_discharge_time);
        ivLeftCheckBle = view.findViewById(R.id.iv_left_checkBle);
        ivRightCheckBle = view.findViewById(R.id.iv_right_checkBle);
        llyNowRemaindPowerLayout = view.findViewById(R.id.lly_now_remaind_power);

        bind_ble_text = view.findViewById(R.id.bind_ble_text);
        // Binding is checked only when a device is connected. Otherwise the tap is ignored.
        bind_ble_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BluetoothUtil.getInstance().getBleDevice() != null) {
                    checkBleDeviceBind(BluetoothUtil.getInstance().getBleDevice().getMac());
                }
            }
        });
        // Five taps on the device name within 2 seconds trigger BleUtils.getRandom and pause
        // polling for 3 seconds.
        now_voltage_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                //实现数组的移位操作，点击一次，左移一位，最后一位补上当前项
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                // mHints holds the uptimes of the last five taps, oldest first. If the oldest is
                // within 2000 ms of now, all five fell inside that window; for example, taps at
                // 10000, 10300, 10700, 11200 and 11800 ms give 1800 ≤ 2000. The initial zeros pass
                // this check only during the first 2000 ms after boot.
                if (SystemClock.uptimeMillis() - mHints[0] <= 2000) {
                    BleUtils.getRandom();
                    isCheckSecond = true;
                    if (sendThread != null) {
                        sendThread.onPause();
                    }
                    // A separate thread waits 3000 ms so the main thread is not blocked, then
                    // clears isCheckSecond and resumes the loop.
                    new Thread(() -> {
                        SystemClock.sleep(3000);
                        isCheckSecond = false;
                        if (sendThread != null) {
                            sendThread.onResume();
                        }
                    }).start();
                }
            }
        });
        IsConnectBlue();

        llVoltageStatus = (LinearLayout) view.findViewById(R.id.ll_voltage_status);
        tvVoltageTitle = (TextView) view.findViewById(R.id.tv_voltage_title);
        // Must come after llVoltageStatus and tvVoltageTitle are looked up, because
        // changeVoltageStatus sets their visibility.
        changeVoltageStatus(BleUtils.displayVoltage);
    }

    /**
     * Tap timestamps for the five-tap gesture. Its length of 5 sets how many taps are required.
     */
    final long[] mHints = new long[5];//初始全部为0

    /**
     * Raw temperature readings last passed to formatTemp. getTemperatures serializes this list for
     * the upload.
     */
    public ArrayList<KeyValEntity> UpdetemperatureBeanList = new ArrayList<>();

    /**
     * Shows the saved name and MAC only when a MAC is stored and BluetoothUtil reports a live
     * connection. Otherwise it shows the no-connection text and clears the MAC. The null check
     * skips calls that arrive before initView has run.
     */
    private void initConnectName() {
        if (now_voltage_name != null) {
            String mac = null;
            mac = SPUtils.getInstance().getString("BluetoothMac");
            if (!TextUtils.isEmpty(mac) && BluetoothUtil.getInstance().isBleConnected()) {
                now_voltage_name.setText(SPUtils.getInstance().getString("BluetoothName"));
                tv_mac.setText(mac);
            } else {
                now_voltage_name.setText(getResources().getString(R.string.txt_no_connect_ble));
                tv_mac.setText("");
            }
        }
    }

    /**
     * Resets every reading to zero text, the SOC arc to 0, the temperature rows to placeholders
     * and the cell grid to empty. onResume and onFragmentVisibleChange use it whenever no device
     * is connected.
     */
    public void setInitData() {
        initData();
        tvNowprotectionname.setText(getString(R.string.txt_protect_state));
        tvNowprotectionname.setTextColor(Color.BLACK);
        tv_now_total_voltage_a.setText("0.0 V");
        tv_now_electric_a.setText("0.0 A");
        tv_now_voltage_a.setText("0.0 W");
        tv_now_max_voltage_a.setText("0.0 V");
        tv_now_min_voltage_a.setText("0.0 V");
        tv_now_voltage_average_a.setText("0.0 V");
        tv_now_pressure_a.setText("0.0 V");
        tv_now_number_cycles_a.setText("0");
        singleVoltageBeanList.clear();
        if (singleVoltageAdapter != null) {
            singleVoltageAdapter.notifyDataSetChanged();
        }
        v2_now_Residualcapacity.setText("--");
    }

    /**
     * Rebuilds the default state: all four switch labels off, SOC 0 of 100, placeholder
     * temperature rows with value 0 and the not-charging look. It creates new temperature adapters
     * on the current lists and reattaches the header click handlers.
     */
    @Override
    protected void initData() {
        setTextChargeState(tvNowCharge, false);
        setTextChargeState(tvNowEqualization, false);
        setTextChargeState(tvNowDischarge, false);
        setTextChargeState(tvNowProtection, false);
        nowTopCircle.setParams("SOC", 0, 100, 0);//设置SOC初始值
        temperatureBeanListLeft.clear();
        temperatureBeanListRight.clear();
        temperatureAdapterLeft = new TemperatureLeftAdapter(temperatureBeanListLeft, getActivity().getApplicationContext());
        temperatureAdapterRight = new TemperatureRightAdapter(temperatureBeanListRight, getActivity().getApplicationContext());
        // Placeholder layout: left gets MOS, T1, T3 and right gets humidity, T2, T4, because even
        // loop indices go left and odd ones go right.
        temperatureBeanListLeft.add(new TemperatureBean(0, "MOS", 0));
        temperatureBeanListRight.add(new TemperatureBean(0, getString(R.string.txt_humidity), 0));
        for (int i = 0; i < 4; i++) {
            if (i % 2 == 0) {
                temperatureBeanListLeft.add(new TemperatureBean(i, "T" + (i + 1), 0));

            } else {
                temperatureBeanListRight.add(new TemperatureBean(i, "T" + (i + 1), 0));
            }
        }
        rvTemperatureLeft.setAdapter(temperatureAdapterLeft);
        rvTemperatureRight.setAdapter(temperatureAdapterRight);
        setChartChargeState(false);//默认未充电状态

        initListerView();
    }


    /**
     * Runs on the main thread for each EventBusBMSMsg. It always refreshes the connection text
     * first and always hides the loading indicator last, whatever the message code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusBMSMsg event) throws JSONException {
        if (event == null) {
            return;
        }

        initConnectName();
        switch (event.getMsgCode()) {
            case Constant_xx.RESUME_SENDTHREAD:
                if (sendThread != null) {
                    sendThread.onResume();
                }
                break;
            case Constant_xx.PAUSE_SEND_THREAD:
                if (sendThread != null) {
                    sendThread.onPause();
                }
                break;
            // The message text must be JSON with an integer "code". If it is not, JSONException
            // propagates out of this method.
            case Constant_xx.SOCKET_BIND_DEVICE://错误提示
                hideLoading();
                JSONObject obj = new JSONObject(event.getMsg());
                int code = obj.getInt("code");
                showDefaultMsg(CauseUtils.getCauseStr(code));
                break;
            // Clears BluetoothUtil's read buffer, extracts the ID content from the message bytes,
            // converts it to a model string and stores it in Constant_xx.bmsDataBean.
            case 13:
                BluetoothUtil.getInstance().readContent = new byte[0];
                byte[] msgbyte = event.getMsgbyte();
                byte[] idInfoContent = BluetoothUtil.getInstance().getInfoContent(msgbyte);
                BMS_model = BleCommand.convertHexToString(BleCommand.BmsIDbyte2HexStr(BleCommand.Getbytearray(idInfoContent), BleCommand.Getbytearray(idInfoContent).length));

                Constant_xx.bmsDataBean.setBmsModle(BMS_model);
                break;
            default:
                break;
        }
        hideLoading();
    }


    /**
     * Shows the bind button and a confirmation dialog. Only the right-hand button acts, starting a
     * bind request for the connected device's MAC with loading shown.
     */
    public void canBindDevice(JSONObject obj) {
        bind_ble_text.setVisibility(View.VISIBLE);

        DialogHelper.showDialog(getActivity(), getString(R.string.txt_bind_device), new DialogHelper.DialogMyListener() {
            @Override
            public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

            }

            @Override
            public void leftBottomViewClick(Dialog dialog, View view) {

            }

            @Override
            public void rightBottomViewClick(Dialog dialog, View view) {
                if (BluetoothUtil.getInstance().getBleDevice() != null) {
                    showLoading();
                    BleInfoUpdateHelper.getInstance().bindDevice(BluetoothUtil.getInstance().getBleDevice().getMac(), null);
                }
            }
        });
    }


    /**
     * Reports the result of a bind request: hides loading and shows the message that CauseUtils
     * maps to the integer "code".
     */
    public void bindDevice(JSONObject obj) throws JSONException {
        hideLoading();
        int code = obj.getInt("code");
        showDefaultMsg(CauseUtils.getCauseStr(code));
    }

    /**
     * Can only hide the bind button. Passing false leaves its visibility unchanged.
     */
    public void changeLayoutVisible(boolean isCanBind) {
        if (isCanBind) {
            bind_ble_text.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every reading from the fields set by baseInfoResponse and voltageResponse and from the
     * two entities. It returns early if the reply carries no cell count or no device is connected,
     * which also keeps the average below from dividing by zero.
     */
    private void setUIDatas() {
        if (baseInfoCMDEntity.serial == 0 ) {
            return;
        }
        if (BluetoothUtil.getInstance().getBleDevice() == null) {
            return;
        }
        // Hands the latest entity to BluetoothUtil so other screens can read the same values.
        BluetoothUtil.getInstance().setBaseInfoCMDEntity(baseInfoCMDEntity);

        v2_now_Residualcapacity.setText(CommonUtil.formatFloat(remaindPower, 2) + "AH");

        tv_now_total_voltage_a.setText(CommonUtil.formatFloat(totalVoltage, 2) + "V");
        tv_now_electric_a.setText(CommonUtil.formatFloat(current, 2) + "A");
        tv_now_number_cycles_a.setText(Integer.toString(cycleTimes));
        // Power is voltage times signed current, so discharge power is negative; for example, 52.8
        // V × -10 A shows -528 W.
        tv_now_voltage_a.setText(CommonUtil.formatFloat(totalVoltage * current, 2) + "W");

        // RSOC values above 100 are ignored, and the arc keeps its previous value.
        if (RSOC <= 100) {
            nowTopCircle.setParams("SOC", RSOC, 100, 0);
        }

        tv_nominal_capacity.setText(CommonUtil.formatFloat(nominalPower, 2) + "AH");
        // Cell-level values get 3 decimals when AppConfig.BleBindStatus is set or the device is
        // authenticated (sp_key_ble_auth), and 2 otherwise. onDisConnected clears the auth flag.
        int formatNum = 3;
        boolean authed = SPUtils.getInstance().getBoolean("sp_key_ble_auth", false);
        if (!AppConfig.BleBindStatus && !authed) {
            formatNum = 2;
        }

        // Average cell voltage is total over cells in series; for example, 52.8 V / 16 = 3.3 V.
        tv_now_voltage_average_a.setText(CommonUtil.formatFloat(totalVoltage / serial, formatNum) + "V");
        tv_now_max_voltage_a.setText(CommonUtil.formatFloat(batteryVoltageCMDEntity.maxVoltage, formatNum) + "V");
        tv_now_min_voltage_a.setText(CommonUtil.formatFloat(batteryVoltageCMDEntity.minVoltage, formatNum) + "V");
        // Voltage difference is computed from the already rounded display text, so it matches the
        // shown numbers. For example, 3.346 V and 3.321 V shown give 0.025 V.
        String curdifferentialPressure = tv_now_max_voltage_a.getText().toString().replace("V", "");
        String differentialPressure2 = tv_now_min_voltage_a.getText().toString().replace("V", "");
        float fmax, fmin;
        try {
            fmax = Float.parseFloat(curdifferentialPressure);
            fmin = Float.parseFloat(differentialPressure2);
        } catch (Exception e1) {
            fmax = Float.parseFloat(curdifferentialPressure.replace(",", "."));//添加,的解析
            fmin = Float.parseFloat(differentialPressure2.replace(",", "."));//添加,的解析
            IdsLog.d(TAG, "parseFloat异常 : " + curdifferentialPressure + " - " + differentialPressure2);
        }
        tv_now_pressure_a.setText(CommonUtil.formatFloat(fmax - fmin, formatNum) + "V");

        //充电中标识显示隐藏
        SetChargingIcon(current);
        // Rebuilds the temperature rows from the base-info readings.
        formatTemp(baseInfoCMDEntity.ntcNum, baseInfoCMDEntity.tempList);

        setProtectionState();

        //充放电状态
        setChartChargeState(baseInfoCMDEntity.current > 0);
        // Charge and discharge switch labels follow the reply's switch flags. Equalization shows
        // on whenever balanceState is above 0.
        setTextChargeState(tvNowCharge, baseInfoCMDEntity.chargeSwithOnOff);
        setTextChargeState(tvNowDischarge, baseInfoCMDEntity.outputSwitchOnOff);
        setTextChargeState(tvNowEqualization, baseInfoCMDEntity.balanceState > 0);

        //单体电压列表刷新
        if (batteryVoltageCMDEntity.getVoltageList() != null) {
            // A new adapter is built each refresh instead of notifying the old one. The grid is
            // rebuilt only after a voltage list has arrived.
            BluetoothUtil.getInstance().setVoltageCMDEntity(batteryVoltageCMDEntity);
            singleVoltageBeanList.clear();
            boolean authed2 = SPUtils.getInstance().getBoolean("sp_key_ble_auth", false);
            for (int i = 0; i < batteryVoltageCMDEntity.getVoltageList().size(); i++) {
                float volatge = 0.00f;
                if (!AppConfig.BleBindStatus && !authed2) {
                    volatge = Float.parseFloat(CommonUtil.formatDouble(batteryVoltageCMDEntity.getVoltageList().get(i).voltage, 2));
                } else {
                    volatge = Float.parseFloat(CommonUtil.formatDouble(batteryVoltageCMDEntity.getVoltageList().get(i).voltage, 3));
                }
                singleVoltageBeanList.add(new SingleVoltageBean((i + 1), volatge, 5));
            }
            singleVoltageAdapter = new SingleVoltageAdapter(singleVoltageBeanList, getActivity().getApplicationContext());
            singleVoltageAdapter.calculate(singleVoltageBeanList);
            rvSignleVoltage.setAdapter(singleVoltageAdapter);
        }
    }

    /**
     * Returns true only when both arrays are non-empty, of equal length and equal at every index.
     * Two empty arrays give false, and a null argument throws NullPointerException.
     */
    public static boolean compereByteArray(byte[] arr1, byte[] arr2) {
        if (arr1.length == 0 || arr2.length == 0) return false;
        if (arr1.length != arr2.length) return false;
        for (int i = 0; i < arr1.length && i < arr2.length; i++) {
            if (arr1[i] != arr2[i]) return false;
        }
        return true;
    }

    /**
     * Shows the charge or discharge time estimate from the sign of the current: positive is
     * charging, negative is discharging, and zero hides the estimate.
     */
    private void SetChargingIcon(float value) {
        llyDischargeTime.setVisibility(View.VISIBLE);
        if (value > 0) { // 充电
            setChartChargeState(true);
            // Hours to full are the missing capacity over the current; for example, nominal 100
            // AH, remaining 40 AH and 20 A give 3 h, which is 10,800,000 ms.
            Chargingtime = (current == 0 ? 0.00f : Math.abs(nominalPower - remaindPower) / Math.abs(current));//充电时间计算
            long ChargingTime1 = (long) (Chargingtime * 60 * 60 * 1000);
            LogUtils.d(("---Main>"), Chargingtime + "=充电==" + ChargingTime1);

            // From RSOC 95 upward the estimate is fixed at 6 minutes per missing percent, so 97
            // shows 0:18. Above 100 no case matches and the previous text stays.
            if (baseInfoCMDEntity.RSOC >= 95) {//接近充满时充电时间0.5~0小时
                switch (baseInfoCMDEntity.RSOC) {
                    case 95:
                        tvDischargeTime.setText("0:30");
                        break;
                    case 96:
                        tvDischargeTime.setText("0:24");
                        break;
                    case 97:
                        tvDischargeTime.setText("0:18");
                        break;
                    case 98:
                        tvDischargeTime.setText("0:12");
                        break;
                    case 99:
                        tvDischargeTime.setText("0:6");
                        break;
                    case 100:
                        tvDischargeTime.setText("0:0");
                        break;
                }
            } else {
                tvDischargeTime.setText(RxTimeTool.generateTime(ChargingTime1, true));
            }
            tv_power_time_title.setText(getString(R.string.txt_charge_power_time));
        } else if (value < 0) {//放电
            setChartChargeState(false);
            // Hours left are remaining capacity over the absolute current; for example, 40 AH at
            // -10 A gives 4 h.
            Chargingtime = (current == 0 ? 0.00f : Math.abs(remaindPower) / Math.abs(current));//放电时间计算
            long ChargingTime1 = (long) (Chargingtime * 60 * 60 * 1000);
            LogUtils.d(("---Main>"), Chargingtime + "=放电==" + ChargingTime1);
            tvDischargeTime.setText(RxTimeTool.generateTime(ChargingTime1, true));
            tv_power_time_title.setText(getString(R.string.txt_clear_power_time));
        } else if (value == 0) {//电流为0，不显示
            // At exactly 0 A the time row is made INVISIBLE, not GONE, so the layout keeps its
            // space.
            setChartChargeState(false);
            llyDischargeTime.setVisibility(View.INVISIBLE);
            CloseTime();
        }
    }

    /**
     * 保护状态
     */
    private int mProtectStatus = 0;

    /**
     * Resets the protection display to normal, then marks only the first active protection flag.
     */
    private void setProtectionState() {
        tvNowprotectionname.setText(getString(R.string.txt_protect_state));
        tvNowprotectionname.setTextColor(Color.BLACK);
        setTextChargeState(tvNowProtection, false);
        mProtectStatus = 0;
        for (int i = 0; i < baseInfoCMDEntity.protectionStateList.size(); i++) {
            if ((boolean) baseInfoCMDEntity.protectionStateList.get(i).val) {//异常
                // The entry's key is used as a string resource id for the label. Later active
                // flags are not shown, though getProtectStatus uploads them all.
                tvNowprotectionname.setText((int) baseInfoCMDEntity.protectionStateList.get(i).key);
                tvNowprotectionname.setTextColor(getResources().getColor(R.color.text_blue_1));
                setTextChargeState(tvNowProtection, true);
                mProtectStatus = 1;
                break;
            }
        }
    }

    /**
     * Refills both temperature columns from the readings and keeps the raw list for the upload. An
     * empty list leaves the previous rows in place.
     */
    private void formatTemp(int ntcNum, ArrayList<KeyValEntity> TempList) {
        ArrayList<TemperatureBean> mArrayList = new ArrayList<>();
        UpdetemperatureBeanList = TempList;
        if (TempList.size() == 0) return;
        temperatureBeanListLeft.clear();
        temperatureBeanListRight.clear();
        // The first reading fills the MOS row. At i = 0 the loop also adds it to the left column
        // under its own key, so readings [a, b, c, d] give left MOS(a), a, c and right humidity,
        // b, d.
        temperatureBeanListLeft.add(new TemperatureBean(0, "MOS", (float) TempList.get(0).val));
        temperatureBeanListRight.add(new TemperatureBean(0, getString(R.string.txt_humidity), (float) humiditynum));//湿度
        for (int i = 0; i < TempList.size(); i++) {
            if (i % 2 == 0) {
                temperatureBeanListLeft.add(new TemperatureBean(i, TempList.get(i).key.toString(), (float) TempList.get(i).val));
            } else {
                temperatureBeanListRight.add(new TemperatureBean(i, TempList.get(i).key.toString(), (float) TempList.get(i).val));
            }
        }
        // Setting the same adapters again makes the RecyclerViews rebind to the refilled lists.
        if (temperatureAdapterLeft != null) {
            rvTemperatureLeft.setAdapter(temperatureAdapterLeft);
        }
        if (temperatureAdapterRight != null) {
            rvTemperatureRight.setAdapter(temperatureAdapterRight);
        }
    }

    private void IsConnectBlue() {
        if (SPUtils.getInstance().contains("Bluetoothdevice")) {
            Gson gson = new Gson();
            String data = SPUtils.getInstance().getString("Bluetoothdevice");
        }
    }

    /**
     * Parses JSON into the given Type with a new Gson instance.
     */
    public <T> T fromToJson(String str, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(str, type);
    }

    /**
     * Attaches the click handlers of the header title, the header icon and the two device-switch
     * arrows. Each handler records a connectBleType and then goes through checkPermissions.
     */
    private void initListerView() {
        mTvLeftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 opens the scan screen without scan-code mode.
                connectBleType = 1;
                checkPermissions();
            }
        });
        mImgRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 opens the scan screen with KEY_isGoScanCode true.
                connectBleType = 2;
                checkPermissions();
            }
        });
        ivLeftCheckBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isFastDoubleClick()) {
                    return;
                }
                final List<BleDevice> bleDevices = new ArrayList<BleDevice>();
                bleDevices.addAll(BleUtils.bleList.values());
                BleDevice deviceBle = BluetoothUtil.getInstance().getBleDevice();
                // The left arrow passes -1 and the right arrow 1, asking BleUtils.changeBle for
                // the neighbouring device relative to the connected one.
                BleDevice theBle = BleUtils.changeBle(-1, deviceBle);
                // No neighbour while connected gives the no-more-devices message. With no
                // connection the null result is still stored, and onPermissionGranted then only
                // disconnects without connecting.
                if (theBle == null && deviceBle != null) {
                    showDefaultMsg(getResources().getString(R.string.txt_no_more_ble));
                } else {
                    bleDeviceListBean = theBle;
                    connectBleType = 3;
                    checkPermissions();
                }
            }
        });

        ivRightCheckBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isFastDoubleClick()) {
                    return;
                }
                final List<BleDevice> bleDevices = new ArrayList<BleDevice>();
                bleDevices.addAll(BleUtils.bleList.values());
                BleDevice deviceBle = BluetoothUtil.getInstance().getBleDevice();
                BleDevice theBle = BleUtils.changeBle(1, deviceBle);
                if (theBle == null && deviceBle != null) {
                    showDefaultMsg(getResources().getString(R.string.txt_no_more_ble));
                } else {
                    bleDeviceListBean = theBle;
                    connectBleType = 3;
                    checkPermissions();
                }
            }
        });
    }

    /**
     * Draws a switch label as on (blue, switch_b icon) or off (gray, switch_a icon). The drawable
     * bounds are set explicitly because setCompoundDrawables uses them as given.
     */
    private void setTextChargeState(TextView textView, boolean isCharge) {
        Drawable drawable;
        if (isCharge)
            drawable = mContext.getResources().getDrawable(R.drawable.ic_circle_switch_b);
        else
            drawable = mContext.getResources().getDrawable(R.drawable.ic_circle_switch_a);

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        textView.setText(getResources().getString(isCharge ? R.string.txt_switch_on : R.string.txt_switch_off));
        textView.setTextColor(getResources().getColor(isCharge ? R.color.text_blue_1 : R.color.text_gray));
    }

    /**
     * Shows or hides the charge lines and lightning icon, and sets the arc's top label to the
     * charging text or "SOC".
     */
    private void setChartChargeState(boolean isCharging) {
        ivChargeLineLeft.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        ivChargeLineRight.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        ivChargeLightning.setVisibility(isCharging ? View.VISIBLE : View.INVISIBLE);
        nowTopCircle.setTopTag(isCharging ? getString(R.string.txt_charging) : "SOC");
    }

    /**
     * Uploads the current snapshot under the key "deivceRealtimeInfo". A JSON error is printed and
     * that upload is skipped.
     */
    private void UpdateNowData() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("deivceRealtimeInfo", toNowDataJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts voltage responses for the every-30th upload throttle.
     */
    private long counter = 0;

    /**
     * Builds the realtime snapshot from the fields last copied by the response callbacks. Decimal
     * values go through UpdateDecimal, except power, which is the unrounded voltage times current.
     */
    public JSONObject toNowDataJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("soc", RSOC);
        obj.put("surplusCapacity", UpdateDecimal(remaindPower));
        obj.put("totalVoltage", UpdateDecimal(totalVoltage));
        obj.put("electricity", UpdateDecimal(current));
        obj.put("power", totalVoltage * current);
        obj.put("ceilingVoltage", UpdateDecimal(maxVoltage));
        obj.put("minimumVoltage", UpdateDecimal(minVoltage));
        obj.put("dropoutVoltage", UpdateDecimal(maxVoltage - minVoltage));
        obj.put("cycleIndex", cycleTimes);
        // The average divides by the static serial, which is 0 until a base-info reply with cells
        // has arrived.
        obj.put("avgVoltage", UpdateDecimal(totalVoltage / serial));
        obj.put("humidity", (float) humiditynum);
        obj.put("equilibriumStatus", equilibriumState);
        obj.put("protectStatus", mProtectStatus);
        obj.put("protectStatusIndex", getProtectStatus());
        obj.put("chargeSwitch", baseInfoCMDEntity.chargeSwithOnOff);
        obj.put("dischargeSwitch", baseInfoCMDEntity.outputSwitchOnOff);
        obj.put("voltageSeries", getVoltageSeries());
        obj.put("temperatures", getTemperatures());
        obj.put("bluetoothName", SPUtils.getInstance().getString("BluetoothName"));
        return obj;
    }

    /**
     * Lists the indices of all active protection flags, joined with commas; for example, flags
     * [false, true, false, true] give "1,3,", trimmed to "1,3". No active flag gives "".
     */
    private String getProtectStatus() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < baseInfoCMDEntity.protectionStateList.size(); i++) {
            builder.append((boolean) baseInfoCMDEntity.protectionStateList.get(i).val ? i + "," : "");
        }
        String member = builder.toString();
        // The trailing comma is removed only when something was appended, so "0," becomes "0".
        if (member.length() > 1 && member.contains(",")) {
            member = member.substring(0, member.length() - 1);
        }

        return member;
    }

    /**
     * One object per cell, named from 1 upward, with the voltage as a Float.toString string. It
     * returns null, not an empty array, before any voltage reply.
     */
    private JSONArray getVoltageSeries() {
        JSONArray items = new JSONArray();
        if (mVoltageList == null) {
            return null;
        }
        for (int i = 0; i < mVoltageList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", "" + (i + 1));
                obj.put("value", Float.toString(mVoltageList.get(i).voltage));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(obj);
        }

        return items;
    }

    /**
     * Names use the 1-based position, not the reading's key, and values are rounded by
     * UpdateDecimal.
     */
    private JSONArray getTemperatures() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < UpdetemperatureBeanList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", "" + (i + 1));
                obj.put("value", UpdateDecimal((float) UpdetemperatureBeanList.get(i).val));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(obj);
        }

        return items;
    }

    /**
     * With Bluetooth enabled, this checks the permissions for the Android version. Each one
     * already granted is passed to onPermissionGranted at once, and the missing ones are requested
     * together with REQUEST_CODE_PERMISSION_LOCATION. With Bluetooth off it only shows a prompt.
     */
    private void checkPermissions() {
        if (BleManager.getInstance().isBlueEnable()) {
            String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
            // From Android 12 (S) the three Bluetooth runtime permissions replace fine location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = new String[]{
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_ADVERTISE",
                        "android.permission.BLUETOOTH_SCAN"};
            }

            List<String> needRequest = new ArrayList<>();

            // Several granted permissions each call onPermissionGranted, which acts only for the
            // permission that matches the running version.
            for (String str : permissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), str) != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(str);
                } else {
                    onPermissionGranted(str);
                }
            }

            if (!needRequest.isEmpty()) {//请求权限方法
                String[] temp = new String[needRequest.size()];
                needRequest.toArray(temp);//将List转为数组
                ActivityCompat.requestPermissions(getActivity(), temp, REQUEST_CODE_PERMISSION_LOCATION);//请求权限方法
            }
        } else {
            showDefaultMsg(getString(R.string.please_open_blue));
        }
    }

    /**
     * 用户权限 申请 的回调方法
     */
    private void onPermissionGranted(String permission) {
        if (("android.permission.ACCESS_FINE_LOCATION".equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                || ("android.permission.BLUETOOTH_SCAN".equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
            // From Android M, an off GPS provider gets a non-cancelable dialog offering location
            // settings. In that branch connectBleType is not reset, so the pending action stays
            // for the next pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.notifyTitle)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // connectBleType decides the action; 0 or any other value does nothing.
                switch (connectBleType) {
                    case 1:
                        startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class).putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, false));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class).putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, true));
                        break;
                    case 3:
                    case 4:
                        // The current device is dropped and an EventBusMsg with code 4 is posted
                        // before the new connection starts, so listeners see the disconnect first.
                        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().getBleDevice());
                        BluetoothUtil.getInstance().setBleDevice(null);
                        EventBus.getDefault().post(new EventBusMsg(4, "", null));
                        if (bleDeviceListBean != null) {
                            showLoading();
                            BleManager.getInstance().connect(NowFragment.this.bleDeviceListBean.getMac(), bleGattCallback);
                        }
                        break;
                }
                // Reset so the next granted-permission pass does not repeat the action.
                connectBleType = 0;
            }
        }
    }

    /**
     * 检查GPS是否打开
     */
    private boolean checkGPSIsOpen() {
        // Checks only the GPS provider. It reports false if the LocationManager service is not
        // available.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    @Override
    public void onDestroy() {
        // Sets the stop flag before resuming, so a loop blocked in pauseThread wakes, sees
        // isDestroyed and leaves instead of sending again.
        super.onDestroy();
        CloseTime();
        isDestroyed = true;
        if (sendThread != null) {
            sendThread.onResume();
        }
    }

    @Override
    protected void initViewPager(View view) {
    }

    @Override
    protected void lazyLoad() {
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Rounds to two decimals with the ".00" pattern and parses the result back; for example,
     * 3.14159 gives "3.14" and 0.5 gives ".50", parsed as 0.5. A comma separator or Unicode minus
     * from the default locale is turned into "." or "-" before parsing. Any failure returns 0.
     */
    private double UpdateDecimal(float formatString) {
        try {
            DecimalFormat df = new DecimalFormat(".00");
            String format = df.format(formatString);
            if (format.contains(",")) {
                format = format.replace(",", ".");
            }
            if (format.contains("−")) {
                format = format.replace("−", "-");
            }
            return Double.parseDouble(format);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Asks the server whether the current user may bind this MAC. Failure and timeout hide
     * loading, a timeout also shows its text, and success does nothing here.
     */
    private void checkBleDeviceBind(String bleMacAddress) {
        //判断是否可以连接----当前用户是否具有绑定权限
        BleInfoUpdateHelper.getInstance().checkCanBindDevicePermissions(bleMacAddress, new SocketClineListener() {
            @Override
            public void clineFaile(int code, String err) {
                hideLoading();
            }

            @Override
            public void requestTimeOut(String err) {
                hideLoading();
                showDefaultMsg(err);
            }

            @Override
            public void clineSuccess(int code, String msg) {

            }
        });
    }

    /**
     * Public hooks for other components to pause or resume polling without reaching the thread
     * directly.
     */
    public void threadPause() {
        if (sendThread != null) {
            sendThread.onPause();
        }
    }

    public void threadResume() {
        if (sendThread != null) {
            sendThread.onResume();
        }
    }

    /**
     * Shows or hides the cell-voltage section: header, title and grid together.
     */
    public void changeVoltageStatus(boolean isDisplay) {
        if (isDisplay) {
            llVoltageStatus.setVisibility(View.VISIBLE);
            rvSignleVoltage.setVisibility(View.VISIBLE);
            tvVoltageTitle.setVisibility(View.VISIBLE);
        } else {
            llVoltageStatus.setVisibility(View.GONE);
            rvSignleVoltage.setVisibility(View.GONE);
            tvVoltageTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * On a background thread, waits 200 ms, clears the stored password and sends the app key, then
     * queues hideLoadingMsg 2000 ms later. Unless showPswDialog removes it first, that message
     * hides loading and resumes polling.
     */
    public void sendAppKey() {
        new Thread(() -> {
            SystemClock.sleep(200);
            BleUtils.cleanPsw();
            BleUtils.sendAppKey();
            BletimeHandler.sendEmptyMessageDelayed(hideLoadingMsg, 2000);
        }).start();
    }

    public void showPswDialog(EventBusMsg event, boolean isNeedShowDisconnectCheckBox) {
        // Cancels the pending hideLoadingMsg so loading stays up and polling stays paused until
        // the password result arrives.
        BletimeHandler.removeMessages(hideLoadingMsg);
        IdsLog.d("xzx", "NowFragment passWordDialog  show()");
        if (isNeedShowDisconnectCheckBox == true) {

            DialogUtils.getInstances().passWordDialog(getActivity(), (v, data) -> {
                if (data instanceof Boolean) {
                    if ((Boolean) data) {
                        // A Boolean true from the dialog sends the second-level password and false
                        // the first-level one. Both pass byte 4 of the event's bytes together with
                        // the entered text.
                        BleUtils.sendSecondLevPsw(event.getMsgbyte()[4], v);
                    } else {
                        BleUtils.sendFirstLevPsw(event.getMsgbyte()[4], v);
                    }
                }
                showLoading();
            }, () -> {
                // Cancelling the dialog variant that has the disconnect checkbox drops the
                // connection and posts EventBusMsg code 4. The other variant only hides loading.
                hideLoading();
                if (isNeedShowDisconnectCheckBox) {
                    BleManager.getInstance().disconnect(BluetoothUtil.getInstance().getBleDevice());
                    BluetoothUtil.getInstance().setBleDevice(null);
                    hideLoading();
                    EventBus.getDefault().post(new EventBusMsg(4, "", null));
                }
            });
        } else {
            DialogUtils.getInstances().passWordDialog2(getActivity(), (v, data) -> {
                if (data instanceof Boolean) {
                    if ((Boolean) data) {
                        BleUtils.sendSecondLevPsw(event.getMsgbyte()[4], v);
                    } else {
                        BleUtils.sendFirstLevPsw(event.getMsgbyte()[4], v);
                    }
                }
                showLoading();
            }, () -> {
                hideLoading();
            });
        }
    }

    /**
     * Password accepted: hide loading and restart polling.
     */
    public void pswPass() {
        hideLoading();
        if (sendThread != null) {
            sendThread.onResume();
        }
    }

    /**
     * Password rejected: show an error, hide loading and drop the connection if one is set.
     */
    public void pswError() {
        ToastUtils.getInstance().showDefault(getActivity(), getString(R.string.password_error));
        hideLoading();
        if (BluetoothUtil.getInstance().getBleDevice() != null) {
            BleManager.getInstance().disconnect(BluetoothUtil.getInstance().getBleDevice());
            BluetoothUtil.getInstance().setBleDevice(null);
        }
    }

    /**
     * Connection callbacks for every connect started in this fragment (handler message 1 and
     * connect types 3/4).
     */
    BleGattCallback bleGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            hideLoading();
            showDefaultMsg(getString(R.string.connect_fail));
            // The shared device is cleared only if BluetoothUtil still reports a connection and
            // the failed device's MAC contains the connected one's MAC.
            if (BluetoothUtil.getInstance().isBleConnected() && bleDevice.getMac().contains(BluetoothUtil.getInstance().getBleDevice().getMac())) {
                BluetoothUtil.getInstance().setBleDevice(null);
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // The device is registered with BluetoothUtil first, because the polling loop and
            // setUIDatas check getBleDevice to decide whether to send or draw.
            BluetoothUtil.getInstance().setBleDevice(bleDevice);
            BluetoothUtil.TestLine.append("当前队列长度--" + BluetoothUtil.mDataQueue.size() + "\n");
            BluetoothUtil.isCanAutoConnect = false;
            // Makes the next successful base-info reply query the IC type once.
            BleUtils.isCheckOta = true;
            Gson gson = new Gson();
            String devicejson = gson.toJson(bleDevice);
            SPUtils.getInstance().put("Bluetoothdevice", devicejson);//保存连接上的蓝牙
            SPUtils.getInstance().put("BluetoothName", bleDevice.getName());//保存连接上的蓝牙名称
            SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());//保存连接上的蓝牙Mac
            // Persists the device as JSON plus its name and MAC for initConnectName, then enables
            // notifications so command replies can arrive.
            BluetoothUtil.getInstance().openNotify(bleDevice);

            BleInfoUpdateHelper.getInstance().queryMacPermissions(bleDevice.getMac());
            IdsLog.d(TAG, "ble connected!");
            // The app key goes out 500 ms later on a background thread, after notifications have
            // been opened.
            new Thread((() -> {
                SystemClock.sleep(500);
                BleUtils.sendAppKey();
            })).start();
            initConnectName();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Clears the auth flag on every disconnect, so values fall back to 2 decimals unless
            // AppConfig.BleBindStatus is set.
            SPUtils.getInstance().put("sp_key_ble_auth", false);

            BluetoothUtil.getInstance().setBleDevice(null);
            if (isActiveDisConnected) {
                showDefaultMsg(getString(R.string.active_disconnected));
                IdsLog.i(TAG, "ble disconnect");
            } else {
                // On an unexpected disconnect the permission check runs again (with connectBleType
                // usually 0 it only requests missing permissions or prompts for GPS), and
                // MSG_APP_BLE_DISCONNECTED is posted for other listeners.
                checkPermissions();
                EventBusMsg msgs = new EventBusMsg(Constant_xx.MSG_APP_BLE_DISCONNECTED, "{}", null);
                EventBus.getDefault().post(msgs);
                IdsLog.i(TAG, "ble disconnect-2 send msg");
            }
        }
    };

}
