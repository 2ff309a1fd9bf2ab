/*
 * Lists nearby Bluetooth LE devices, connects to one, and takes the connected device through
 * app-key and password checks before opening MainV2Activity. A scan starts from checkPermissions,
 * which checks GPS, Bluetooth and runtime permissions, then reaches onPermissionGranted; that sets
 * a scan rule and calls startScan. The scan callbacks filter devices by the search box and add
 * them to both the adapter and the shared BleUtils.bleList map. Every connection goes through
 * connectBle and the single bleGattCallback, which saves the device in SPUtils and sends an app
 * key. Replies arrive in onEventBusMsg, which drives password dialogs, factory reset and
 * root-password cleaning, while mHandler carries a delayed fallback to the main screen.
 */
package com.zalretro.little_elephant.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.google.zxing.Result;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.ScanBleDevicesAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.db.BleDeviceController;
import com.zalretro.little_elephant.db.BleDeviceListBean;
import com.zalretro.little_elephant.entity.ScanBleDevicesBean;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BaseUtils;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.DialogUtils;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.libs.qrcodecamera.activity.ActivityScanerCode;
import com.libs.qrcodecamera.interfaces.OnRxScanerListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanBleDevicesActivity extends BaseActivity {

    private static final String TAG = ScanBleDevicesActivity.class.getName();

    private RelativeLayout llyTopTitleBg1;
    private FrameLayout flTopBack;
    private ImageView ivTopTitleSearch;
    private ImageView ivTopTitleQrc;
    private LinearLayout llyTopTitleBg2;
    private FrameLayout flTopBack2;
    private EditText edtSearch;
    private TextView tvTopSearch;

    private RecyclerView listviewScanBle;
    private SwipeRefreshLayout swRefresh;


    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Read from the launching intent. When true, initData opens the QR scanner instead of
     * scanning, and showConnectedDevice skips listing connected devices. A manual search, a
     * refresh or closing the search bar resets it to false.
     */
    private boolean isGoScanCode = false;
    /**
     * True from the scan-started callback until the scan finishes; a pull-to-refresh during that
     * window only stops the spinner and does not start a second scan.
     */
    private boolean onScanStarted = false;
    /**
     * Guards connectBle so only one connection attempt runs at a time; the connect-fail,
     * connect-success and disconnect callbacks clear it. While it is set, onScanFinished leaves
     * the loading dialog up.
     */
    private boolean isConnecting = false;

    /**
     * Formatted QR result. Scan callbacks connect to the first device whose MAC (ignoring case) or
     * name equals it, then empty it. While it is non-empty, the 2.5 second auto-hide of the
     * loading dialog is skipped, and a scan that ends with it still set shows the code_tip toast.
     */
    private String mScanResultStr = "";

    public static String KEY_isGoScanCode = "is_go_scan_code";

    private ScanBleDevicesAdapter scanBleDevicesAdapter;
    /**
     * Message code for the fallback that opens the main screen; posted 3000 ms after a plain app
     * key is sent, and ignored if a password check has started by then.
     */
    private final int toMainWhat = 100;
    /**
     * Message code that hides the loading dialog; posted 2500 ms after a scan starts, but only
     * when no QR target is pending.
     */
    private final int hideDialog = 101;
    /**
     * True when the first-level password was sent from the value stored under the device MAC
     * rather than typed. On a first-level failure the stored value is blanked, so the next attempt
     * shows the dialog.
     */
    private boolean isAutoPsw = false;
    /**
     * Last first-level password sent; it is saved under the device MAC in SPUtils only when
     * FIRST_LEVEL_PSW_OK arrives.
     */
    private String currentFirstPsw = "";
    /**
     * True from the moment checkedPsw handles a challenge until a password result arrives. While
     * true, the toMainWhat fallback does nothing, so the main screen does not open in the middle
     * of a check.
     */
    private boolean isCheckPsw = false;

    /**
     * Built with the looper of the thread that creates the activity, so both messages are handled
     * on the UI thread where goToMain and hideLoading touch views.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == toMainWhat) {
                // A timeout that lands during a password exchange is dropped; the password result
                // branches in onEventBusMsg call goToMain themselves.
                if (!isCheckPsw) {
                    IdsLog.d("xzx1", "密码验证超时进入主页");
                    goToMain();
                }
            } else if (msg.what == hideDialog) {
                hideLoading();
            }
        }
    };

    /**
     * Handed to the adapter in initData; the click callbacks read rows from it by adapter
     * position.
     */
    private final List<ScanBleDevicesBean> scanBleDevicesBeanList = new ArrayList<>();
    /**
     * MACs from the last factory-list reply (message 145); cleared before each parse.
     */
    private final HashSet<String> bleSet = new HashSet<>();

    /**
     * Base app key chosen for the pending connection. When it is empty, the connection sends the
     * normal app key and arms the main-screen fallback. When it is set, sendBaseAppKey is used
     * instead, and back presses are ignored until BASE_APP_KEY_SUCCESS clears it.
     */
    private String mBaseAppKey = "";
    /**
     * Default scan filter, assigned in initData. It is used when the search bar is hidden or empty
     * and no QR result is pending.
     */
    private String searchValue = "";
    /**
     * Set by startSearchScanRule when the search text has UUID shape. The device filters then also
     * accept a device whose first advertised UUID equals serviceUuids[0].
     */
    private boolean isSearchUUID= false;
    private UUID[] serviceUuids = new UUID[]{UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")};  //默认搜索的服务UUID

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_scan_ble;
    }

    @Override
    protected void onCreateBefor(Bundle savedInstanceState) {
        super.onCreateBefor(savedInstanceState);
        // Read before the views exist so that initData can choose between opening the QR scanner
        // and a normal scan.
        isGoScanCode = getIntent().getBooleanExtra(KEY_isGoScanCode, false);
    }

    @Override
    protected boolean useEventBus() {
        // Returning true asks BaseActivity to use EventBus; onEventBusMsg relies on that
        // subscription to get BLE and socket replies.
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        llyTopTitleBg1 = findViewById(R.id.lly_top_title_bg1);
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopTitleSearch = findViewById(R.id.iv_top_title_search);
        ivTopTitleQrc = findViewById(R.id.iv_top_title_qrc);
        llyTopTitleBg2 = findViewById(R.id.lly_top_title_bg2);
        flTopBack2 = findViewById(R.id.fl_top_back2);
        edtSearch = findViewById(R.id.edt_search_input);
        tvTopSearch = findViewById(R.id.tv_top_search);

        listviewScanBle = findViewById(R.id.listview_scan_ble);
        listviewScanBle.setLayoutManager(new LinearLayoutManager(getActivity()));
        swRefresh = findViewById(R.id.sw_refresh);
        swRefresh.setColorSchemeColors(getResources().getColor(R.color.text_blue_1));

        TextView tv_top_title = findViewById(R.id.tv_top_title);
        tv_top_title.setText(R.string.tab_DeviceList);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Every step is wrapped so a failure still lets the key reach super.onKeyDown
                    // below.
                    BleManager.getInstance().cancelScan();
                    startActivity(new Intent(getActivity(), MainV2Activity.class));
                    CustomActivityManager.deleteActivity(ScanBleDevicesActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires the title bar. The search icon swaps in the search bar; its back button restores the
     * title and clears the text; its search button runs a full permission-checked scan that uses
     * the typed text as the filter.
     */
    private void initListener() {
        ivTopTitleSearch.setOnClickListener(view -> {
            //切换显示
            llyTopTitleBg1.setVisibility(View.GONE);
            llyTopTitleBg2.setVisibility(View.VISIBLE);
        });

        flTopBack.setOnClickListener(view -> {
            // Scan-cancel errors are ignored so that navigation still happens.
            try {
                BleManager.getInstance().cancelScan();
            } catch (Exception ignored) {
            }
            startActivity(new Intent(getActivity(), MainV2Activity.class));
            finishActivity();
        });

        flTopBack2.setOnClickListener(view -> {
            //切换显示
            isGoScanCode = false;
            llyTopTitleBg2.setVisibility(View.GONE);
            llyTopTitleBg1.setVisibility(View.VISIBLE);
            edtSearch.setText("");
        });

        tvTopSearch.setOnClickListener(view -> {
            isGoScanCode = false;
            // checkPermissions ends in onPermissionGranted, which reads edtSearch only while this
            // search bar is visible.
            checkPermissions();
        });

    }

    @Override
    protected void initData() {
        // Sets the shared BluetoothUtil.QueueTag to this class name before any connection is made.
        BluetoothUtil.QueueTag = ScanBleDevicesActivity.class.getName();
        // Same text as serviceUuids[0]. It has UUID shape, so a default search turns on UUID mode
        // in startSearchScanRule and installs the service-UUID scan rule.
        searchValue = "0000ff00-0000-1000-8000-00805f9b34fb";

        initListener();

        scanBleDevicesBeanList.clear();
        scanBleDevicesAdapter = new ScanBleDevicesAdapter(scanBleDevicesBeanList, getActivity());

        scanBleDevicesAdapter.setOnDeviceClickListener(new ScanBleDevicesAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice, int position) {
                // Only one connection is allowed at a time. While BluetoothUtil holds a device, a
                // connect tap just shows txt_connect_already.
                if (BluetoothUtil.getInstance().getBleDevice() == null) {
                    if (!BleManager.getInstance().isConnected(bleDevice)) {
                        BleManager.getInstance().cancelScan();

                        // A non-empty key stored on the row replaces mBaseAppKey. An empty one
                        // leaves the previous value in place, while appKeyCallback resets it to
                        // empty.
                        String baseAppKey = scanBleDevicesBeanList.get(position).getBaseAppKey();
                        if (!TextUtils.isEmpty(baseAppKey)) {
                            mBaseAppKey = baseAppKey;
                        }
                        // Drops any pending toMainWhat or hideDialog message, so a timer from an
                        // earlier connection cannot fire during this one.
                        removeMsg();
                        //连接设备
                        connectBle(bleDevice, "");
                    }
                } else {
                    showDefaultMsg(getResources().getString(R.string.txt_connect_already));
                }
            }

            @Override
            public void onDisConnect(BleDevice bleDevice, int position) {
                // Only a device that is still connected is disconnected; position lets
                // disConnectBle refresh just that row.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    disConnectBle(bleDevice, position);
                }
            }

            @Override
            public void onClickChectBluetooth(View v, int position, boolean isChecked, BleDevice bleDevice) {
                // The check state is stored on the row and mirrored in BleDeviceController.
                // Checking inserts or replaces a record built from the trimmed MAC and name;
                // unchecking deletes by the trimmed MAC. A null or empty MAC or name is passed
                // through as is, so trim is never called on null.
                scanBleDevicesBeanList.get(position).setCheckState(isChecked);
                scanBleDevicesAdapter.notifyLocalDevice();
                if (isChecked) {
                    //记住当前选中的BleDevice
                    BleDeviceListBean bleDeviceListBean = new BleDeviceListBean(TextUtils.isEmpty(bleDevice.getMac()) ? bleDevice.getMac() : bleDevice.getMac().trim(),
                            TextUtils.isEmpty(bleDevice.getName()) ? bleDevice.getName() : bleDevice.getName().trim());
                    BleDeviceController controller =
                            BleDeviceController.getInstance(getActivity().getApplicationContext());
                    controller.insertOrReplace(bleDeviceListBean);
                } else {
                    BleDeviceController controller =
                            BleDeviceController.getInstance(getActivity().getApplicationContext());
                    controller.delete(TextUtils.isEmpty(bleDevice.getMac()) ? bleDevice.getMac() : bleDevice.getMac().trim());
                }
            }

            @Override
            public void appKeyCallback(BleDevice bleDeviceInfo, int position) {
                // The key from the dialog is stored on the row before connecting, and an empty key
                // clears mBaseAppKey so the plain app key path is used. This path neither cancels
                // the scan nor checks BluetoothUtil for an existing device.
                DialogUtils.getInstances().baseAppKeyDialog(ScanBleDevicesActivity.this, (key, view) -> {
                    scanBleDevicesBeanList.get(position).setBaseAppKey(key);
                    if (!BleManager.getInstance().isConnected(bleDeviceInfo)) {
                        String baseAppKey = scanBleDevicesBeanList.get(position).getBaseAppKey();
                        if (!TextUtils.isEmpty(baseAppKey)) {
                            mBaseAppKey = baseAppKey;
                        } else {
                            mBaseAppKey = "";
                        }
                        //连接设备
                        connectBle(bleDeviceInfo, "");
                    }
                });
            }
        });

        // A QR launch opens the scanner first. The scan then starts from the scanner's result,
        // inside goScanCode, instead of from the permission check.
        if (isGoScanCode) {
            goScanCode();
        } else {
            checkPermissions();
        }
        listviewScanBle.setAdapter(scanBleDevicesAdapter);

        swRefresh.setOnRefreshListener(() -> {
            // A refresh while a scan is running just stops the spinner.
            if (onScanStarted) {
                swRefresh.setRefreshing(false);
                return;
            }
            // Otherwise a new scan is requested and the spinner stops at once rather than when the
            // scan ends; the loading dialog shows progress instead.
            isGoScanCode = false;
            checkPermissions();
            scanBleDevicesAdapter.notifyLocalDevice();
            scanBleDevicesAdapter.notifyDataSetChanged();
            swRefresh.setRefreshing(false);
        });

        ivTopTitleQrc.setOnClickListener(view -> {
            // Repeated fast taps are ignored so the scanner activity is not opened twice.
            if (BleUtils.isFastDoubleClick()) {
                return;
            }
            goScanCode();
        });
    }

    //获取出厂设置设备列表
    private void getSocketFactoryList(){
        // Builds {command, data:{token}, txnNo}, using the current time in milliseconds as txnNo.
        // It sends the JSON through NettyClient as packet command 144 with reply type
        // SOCKET_GET_FACTORY_RESULT, and the same txnNo is set on both the JSON body and the
        // packet.
        try {
            JSONObject json=new JSONObject();
            JSONObject dataObject=new JSONObject();
            json.put("command",Constant_xx.SOCKET_GET_FACTORY);
            json.put("data", dataObject);
            String txnNo = System.currentTimeMillis() + "";
            json.put("txnNo", txnNo);

            // data is already inside json when the token is added. JSONObject keeps the reference,
            // so the token is still present when json.toString() serializes it below.
            dataObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));

            PkgDataBean bean=new PkgDataBean();

            String code = json.toString();

            bean.setCmd(144);
            bean.setMsgType(Constant_xx.SOCKET_GET_FACTORY_RESULT);
            bean.setData(code);
            bean.setTxnNo(txnNo);
            NettyClient.getInstance().sendDatas(bean);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //删除恢复列表设备
    private void removeFactoryList(){
        // Same envelope as the factory-list request, with packet command 146, and it also carries
        // the MAC saved under BluetoothMac. It is called from the BASE_APP_KEY_SUCCESS branch,
        // which also drops that MAC from the adapter's set.
        try {
            JSONObject json=new JSONObject();
            JSONObject dataObject=new JSONObject();
            json.put("command",Constant_xx.SOCKET_GET_FACTORY_RESET);
            json.put("data", dataObject);
            String txnNo = System.currentTimeMillis() + "";
            json.put("txnNo", txnNo);

            dataObject.put("token", SPUtils.getInstance().getString("sp_key_user_token"));

            dataObject.put("macAddr",SPUtils.getInstance().getString("BluetoothMac"));

            PkgDataBean bean=new PkgDataBean();

            String code = json.toString();

            bean.setCmd(146);
            bean.setMsgType(Constant_xx.SOCKET_GET_FACTORY_RESET_RESULT);
            bean.setData(code);
            bean.setTxnNo(txnNo);
            NettyClient.getInstance().sendDatas(bean);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Disconnects the device, clears the shared BluetoothUtil device and refreshes the list. A
     * position of -1 means the caller has no row, so the whole list is redrawn. An EventBusMsg
     * with code 4 is then posted for other subscribers.
     */
    private void disConnectBle(BleDevice bleDevice, int position) {
        BleManager.getInstance().disconnect(bleDevice);
        BluetoothUtil.getInstance().setBleDevice(null);
        if (scanBleDevicesAdapter != null) {
            if (position == -1) {
                scanBleDevicesAdapter.notifyDataSetChanged();
            } else {
                scanBleDevicesAdapter.notifyItemChanged(position);
            }
        }
        EventBusMsg eventBusMsg = new EventBusMsg(4, "", null);
        EventBus.getDefault().post(eventBusMsg);
    }

    /**
     * Stops any scan, opens the QR scanner and registers a static listener on ActivityScanerCode.
     * On success the text becomes a MAC-style target and a scan starts directly, without going
     * through checkPermissions.
     */
    private void goScanCode() {
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivity(new Intent(getActivity(), ActivityScanerCode.class));
        ActivityScanerCode.setScanerListener(new OnRxScanerListener() {
            @Override
            public void onSuccess(String type, Result result) {
                String typeResult = result.getText();
                IdsLog.d("xiezhixian", type + "---" + typeResult);

                // Clearing the search box makes the scan filters accept every device, so only the
                // QR target decides what gets connected.
                edtSearch.setText("");
                // A null or empty result becomes an empty string, which turns off target matching
                // and leaves a plain scan.
                if (TextUtils.isEmpty(typeResult)) {
                    typeResult = "";
                } else {
                    typeResult = typeResult.trim();
                }

                //设备序列号有无冒号(若设备序列号现二维码扫出来为12位字符进行拼接，否则什么都不做)
                if (typeResult.length() == 12) {
                    // Inserts a colon after every two characters. Example: AABBCCDDEEFF becomes
                    // AA:BB:CC:DD:EE:FF. Any other length, including an already colon-separated
                    // 17-character MAC, is used as scanned.
                    mScanResultStr = typeResult.substring(0, 2) + ":" + typeResult.substring(2, 4) + ":" + typeResult.substring(4, 6) + ":" +
                            typeResult.substring(6, 8) + ":" + typeResult.substring(8, 10) + ":" + typeResult.substring(10, 12);
                } else {
                    mScanResultStr = typeResult;
                }

                //开始扫描
                startSearchScanRule(mScanResultStr);
                // startSearchScanRule installs a rule only for UUID-shaped text, so a MAC or name
                // target keeps whatever scan rule BleManager already had.
                startScan();
            }

            @Override
            public void onFail(String type, String message) {
                Toast.makeText(getActivity(), type + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startSearchScanRule(String searchValue) {
        //为UUID格式时按服务UUID进行搜索
        isSearchUUID = false;
        // Accepts 8-4-4-4-12 groups of hex digits, such as the default searchValue. Only the shape
        // is checked: the rule below always filters on serviceUuids, and the typed UUID only
        // switches the mode on.
        isSearchUUID = searchValue.matches("([0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}?)");
        if (isSearchUUID) {
            // Limits the scan to devices offering the configured service, without auto-connect,
            // and ends it after 10000 ms, when onScanFinished runs. A non-UUID search installs no
            // rule, which leaves BleManager with its earlier or default rule.
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)    // 只扫描指定的服务的设备，可选
                    .setAutoConnect(false)          // 连接参数
                    .setScanTimeOut(10000)           // 扫描超时时间10秒
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume relists the devices that are already connected. Below API 31, a resume with
        // GPS off also shows the GPS dialog; from API 31 the dialog is skipped, which matches the
        // permission split in checkPermissions.
        showConnectedDevice();
        if (!checkGPSIsOpen()) {
            if (Build.VERSION.SDK_INT < 31) {
                DialogUtils.getInstances().showGpsDialog(this);
            }
        }
    }

    /**
     * Rebuilds the adapter's connected-device entries from BleManager and adds each one that
     * passes the search filter to both the adapter and BleUtils.bleList. It is skipped in QR mode,
     * and on API 31 and above it is skipped until BLUETOOTH_CONNECT is granted.
     */
    private void showConnectedDevice() {
        if (isGoScanCode) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<BleDevice> results = BleManager.getInstance().getAllConnectedDevice();
        String searchStr = edtSearch.getText().toString().trim();
        if (scanBleDevicesAdapter != null && null != results) {
            scanBleDevicesAdapter.clearConnectedDevice();
            for (int i = 0; i < results.size(); i++) {
                // Filter order is MAC substring, then name substring, then, in UUID mode only, a
                // first advertised UUID equal to serviceUuids[0]. Example: typing CC:DD keeps a
                // device at AA:BB:CC:DD:EE:FF. An empty search keeps every device.
                if (!TextUtils.isEmpty(searchStr)) {
                    if (!TextUtils.isEmpty(results.get(i).getDevice().getAddress()) && results.get(i).getDevice().getAddress().contains(searchStr)) {
                        scanBleDevicesAdapter.addDevice(results.get(i));
                        BleUtils.bleList.put(results.get(i).getMac(), results.get(i));
                    } else if (!TextUtils.isEmpty(results.get(i).getDevice().getName()) && results.get(i).getDevice().getName().contains(searchStr)) {
                        scanBleDevicesAdapter.addDevice(results.get(i));
                        BleUtils.bleList.put(results.get(i).getMac(), results.get(i));
                    } else if (isSearchUUID && serviceUuids != null && serviceUuids.length > 0 && null != results.get(i).getDevice().getUuids() && results.get(i).getDevice().getUuids()[0].toString().equalsIgnoreCase(serviceUuids[0].toString())) {
                        scanBleDevicesAdapter.addDevice(results.get(i));
                        BleUtils.bleList.put(results.get(i).getMac(), results.get(i));
                    }
                } else {
                    BleUtils.bleList.put(results.get(i).getMac(), results.get(i));
                    scanBleDevicesAdapter.addDevice(results.get(i));
                }
            }

            scanBleDevicesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a BleManager scan with the current rule. The callbacks reset the list on start,
     * filter and add each found device, connect to a QR target or the saved MAC, and re-add the
     * connected device at the end. An exception thrown by scan turns into the open_tip toast.
     */
    private void startScan() {
        try {
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    IdsLog.d("xzx", "开始查询蓝牙");
                    // Set before the list is cleared, so a pull-to-refresh from this point on is
                    // ignored.
                    onScanStarted = true;
                    if (scanBleDevicesAdapter != null) {
                        // The shared bleList is emptied together with the adapter, so the
                        // saved-MAC lookups in onScanning only see devices found in this scan or
                        // already connected.
                        BleUtils.bleList.clear();
                        scanBleDevicesAdapter.clear();
                        scanBleDevicesAdapter.notifyLocalDevice();
                        scanBleDevicesAdapter.notifyDataSetChanged();
                        //连接成功后，开始扫描蓝牙时默认把已连接的设备进行展示
                        if (BluetoothUtil.getInstance().isBleConnected()) {
                            // Connected devices are added back right after the clear, so the
                            // connected row stays visible during the scan.
                            List<BleDevice> bleDevices = BleManager.getInstance().getAllConnectedDevice();
                            for (BleDevice bleDevice : bleDevices) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                                BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                            }
                        }
                    }
                    // For a plain scan the loading dialog hides after 2500 ms. With a QR target it
                    // stays up until the target connects or the scan ends.
                    showLoading();
                    if (mHandler != null && TextUtils.isEmpty(mScanResultStr)) {
                        mHandler.sendEmptyMessageDelayed(hideDialog, 2500);
                    }
                }

                @Override
                public void onLeScan(BleDevice bleDevice) {
                    super.onLeScan(bleDevice);
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    // Uses the same three-stage filter as showConnectedDevice, and the whole list
                    // is redrawn after each reported device.
                    IdsLog.d("xzx", bleDevice.getMac() + "---" + bleDevice.getName());
                    if (scanBleDevicesAdapter != null) {
                        String searchStr = edtSearch.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchStr)) {
                            if (!TextUtils.isEmpty(bleDevice.getDevice().getAddress()) && bleDevice.getDevice().getAddress().contains(searchStr)) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                                BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                            } else if (!TextUtils.isEmpty(bleDevice.getDevice().getName()) && bleDevice.getName().contains(searchStr)) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                                BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                            } else if (isSearchUUID && serviceUuids != null && serviceUuids.length > 0 && null != bleDevice.getDevice().getUuids() && bleDevice.getDevice().getUuids()[0].toString().equalsIgnoreCase(serviceUuids[0].toString())) {
                                scanBleDevicesAdapter.addDevice(bleDevice);
                                BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                            }
                        } else {
                            scanBleDevicesAdapter.addDevice(bleDevice);
                            BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                        }
                        scanBleDevicesAdapter.notifyDataSetChanged();
                    }

                    // A QR target matches a device's MAC ignoring case, or its exact name.
                    // Example: scanned aabbccddeeff becomes aa:bb:cc:dd:ee:ff, which matches MAC
                    // AA:BB:CC:DD:EE:FF. The target is then emptied so later callbacks and
                    // onScanFinished treat the scan as plain, and the return skips auto-connect.
                    if (!TextUtils.isEmpty(mScanResultStr) && (mScanResultStr.equalsIgnoreCase(bleDevice.getMac()) || mScanResultStr.equals(bleDevice.getName()))) {
                        hideLoading();
                        connectBle(null, bleDevice.getMac());
                        mScanResultStr = "";
                        return;
                    }
                    // Auto-connect. When an earlier connection saved a MAC and
                    // BluetoothUtil.isCanAutoConnect is set, a connection starts as soon as that
                    // MAC is in bleList. Later callbacks that try again are stopped by the
                    // isConnecting guard in connectBle.
                    if (!TextUtils.isEmpty(SPUtils.getInstance().getString("BluetoothMac")) && BluetoothUtil.isCanAutoConnect) {
                        String mac = SPUtils.getInstance().getString("BluetoothMac");
                        BleDevice savedDevice = BleUtils.bleList.get(mac);
                        if (savedDevice != null) {//自动连接
                            connectBle(null, mac);
                        }
                    }

                }

                @Override
                public void onScanFinished(List<BleDevice> bluetoothLeDeviceStore) {
                    // A target still pending at the end means no device matched during the scan,
                    // so code_tip is shown.
                    if (!TextUtils.isEmpty(mScanResultStr)) {//扫码连接
                        ToastUtils.getInstance().showDefault(ScanBleDevicesActivity.this, R.string.code_tip);
                    }
                    mScanResultStr = "";
                    IdsLog.d("xzx", "查询蓝牙完成");
                    onScanStarted = false;
                    // The dialog stays up while a connection is in progress; the connection
                    // callbacks hide it.
                    if (!isConnecting) hideLoading();
                    if (scanBleDevicesAdapter != null) {
                        //已连接的设备进行展示
                        if (BluetoothUtil.getInstance().isBleConnected()) {
                            // The current BluetoothUtil device is added without applying the
                            // search filter. If no device is connected, a saved MAC found during
                            // this scan gets one more auto-connect try.
                            scanBleDevicesAdapter.addDevice(BluetoothUtil.getInstance().getBleDevice());
                            BleUtils.bleList.put(BluetoothUtil.getInstance().getBleDevice().getMac(), BluetoothUtil.getInstance().getBleDevice());
                        } else if (!TextUtils.isEmpty(SPUtils.getInstance().getString("BluetoothMac")) && BluetoothUtil.isCanAutoConnect) {
                            String mac = SPUtils.getInstance().getString("BluetoothMac");
                            BleDevice savedDevice = BleUtils.bleList.get(mac);
                            if (savedDevice != null) {//自动连接
                                connectBle(null, mac);
                            }
                        }
                        scanBleDevicesAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            ToastUtils.getInstance().showLong(BaseUtils.getContext(), getString(R.string.open_tip));
            e.printStackTrace();
        }
    }

    private void connectBle(BleDevice bleDevice, String mac) {
        // A second call while an attempt is running returns here, for example when auto-connect
        // fires on every scan callback. Scan callbacks pass only a MAC, while list taps pass only
        // a device; an empty mac selects the BleDevice overload.
        if (isConnecting) {
            return;
        }
        Log.d("xzx", "开始连接蓝牙设备");
        isConnecting = true;
        showLoading();
        try {
            if (TextUtils.isEmpty(mac)) {
                BleManager.getInstance().connect(bleDevice, bleGattCallback);
            } else if (!TextUtils.isEmpty(mac)) {
                BleManager.getInstance().connect(mac, bleGattCallback);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A single callback shared by every connect call, so the state it changes (isConnecting, the
     * BluetoothUtil device, the SPUtils keys) always reflects the latest attempt.
     */
    BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            Log.d(TAG,"ble connect failed :" + exception.toString());
            // Clears the guard so another attempt can start, and drops BluetoothUtil's device when
            // the failed device's MAC contains it.
            isConnecting = false;
            hideLoading();
            showDefaultMsg(getString(R.string.connect_fail));
            if (BluetoothUtil.getInstance().isBleConnected()) {
                if (bleDevice.getMac().contains(BluetoothUtil.getInstance().getBleDevice().getMac())) {
                    BluetoothUtil.getInstance().setBleDevice(null);
                }
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Publishes the device through BluetoothUtil, where connect taps and disconnect
            // handling read it.
            BluetoothUtil.getInstance().setBleDevice(bleDevice);
            BluetoothUtil.TestLine.append("当前队列长度--"+BluetoothUtil.mDataQueue.size()).append("\n");
            // Turning auto-connect off stops the scan callbacks from reconnecting by saved MAC.
            BluetoothUtil.isCanAutoConnect = false;
            BleUtils.isCheckOta = true;
            //存储蓝牙信息
            Gson gson1 = new Gson();
            // The device is saved as JSON along with its name and MAC. BluetoothMac is then the
            // key for auto-connect, the stored first-level password and the permission queries in
            // goToMain.
            String device = gson1.toJson(bleDevice);
            SPUtils.getInstance().put("Bluetoothdevice", device);
            SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
            SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());

            // Here the search filter needs an exact MAC or name match, not the substring match
            // used while scanning, so a connected device that fails it is not added.
            if (scanBleDevicesAdapter != null) {
                String searchStr = edtSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(searchStr)) {
                    if (!TextUtils.isEmpty(bleDevice.getDevice().getAddress()) && bleDevice.getDevice().getAddress().contentEquals(searchStr)) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                        BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                    } else if (!TextUtils.isEmpty(bleDevice.getDevice().getName()) && bleDevice.getName().contentEquals(searchStr)) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                        BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                    } else if (isSearchUUID && serviceUuids != null && serviceUuids.length > 0 && null != bleDevice.getDevice().getUuids() && bleDevice.getDevice().getUuids()[0].toString().equalsIgnoreCase(serviceUuids[0].toString())) {
                        scanBleDevicesAdapter.addDevice(bleDevice);
                        BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                    }
                } else {
                    scanBleDevicesAdapter.addDevice(bleDevice);
                    BleUtils.bleList.put(bleDevice.getMac(), bleDevice);
                }
                scanBleDevicesAdapter.notifyDataSetChanged();

            }

            //开启蓝牙数据接受通知
            BluetoothUtil.getInstance().openNotify(bleDevice);
            Log.d("xzx", "开启蓝牙消息监听 openNotify");
            // Voltage display follows the login state at the moment of connection.
            BleUtils.displayVoltage = isLogin();
            BleInfoUpdateHelper.getInstance().sendHeartPkg();

            // After 500 ms on a background thread, sends either the normal app key and arms the
            // 3000 ms main-screen fallback, or the chosen base app key. With a base key there is
            // no fallback, and the flow waits for BASE_APP_KEY_SUCCESS or FAILED. The finishing
            // check guards only the plain app key path.
            new Thread(() -> {
                SystemClock.sleep(500);
                if (TextUtils.isEmpty(mBaseAppKey)) {
                    if (isFinishing()) return;
                    BleUtils.sendAppKey();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(toMainWhat, 3000);//启动主界面
                    }
                } else {
                    BleUtils.sendBaseAppKey(mBaseAppKey);
                }
            }).start();
            // Cleared right away, before the delayed thread has run.
            isConnecting = false;
            Log.d("xzx", "ble connected!");
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected,
                                   BleDevice implBleDevice, BluetoothGatt gatt, int status) {
            // Any disconnect resets the guard, the sp_key_ble_auth flag, the BluetoothUtil device
            // and any open dialog.
            isConnecting = false;
            SPUtils.getInstance().put("sp_key_ble_auth", false);
            hideLoading();
            BluetoothUtil.getInstance().setBleDevice(null);
            DialogUtils.getInstances().dismiss();
            if (scanBleDevicesAdapter != null) {
                scanBleDevicesAdapter.notifyDataSetChanged();
            }
            // An active disconnect only posts MSG_BLE_DISCONNECTED. An unexpected one also
            // restarts the permission check and scan when this activity is in front, then posts
            // MSG_APP_BLE_DISCONNECTED.
            if (isActiveDisConnected) {
                Log.i(TAG, "ble disconnect");
                EventBusMsg eventBusMsg =
                        new EventBusMsg(Constant_xx.MSG_BLE_DISCONNECTED, "{}", null);
                EventBus.getDefault().post(eventBusMsg);
            } else {
                Activity currentActy = CustomActivityManager.currentActivity();
                if (currentActy instanceof ScanBleDevicesActivity) {
                    checkPermissions();//蓝牙断开连接，重新扫描
                }
                //蓝牙意外断开
                EventBusMsg eventBusMsg =
                        new EventBusMsg(Constant_xx.MSG_APP_BLE_DISCONNECTED, "{}", null);
                EventBus.getDefault().post(eventBusMsg);
                Log.i(TAG, "ble disconnect-2 send msg");
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {
        if (eventBusMsg == null) {
            return;
        }
        if (eventBusMsg.getMsgCode() == Constant_xx.MSG_APP_BLE_NOTIFY_SUCCESS) {
            // After notifications are enabled, waits 200 ms on the main thread and then makes the
            // same choice as onConnectSuccess: the normal app key with the 3000 ms fallback, or
            // the base app key.
            SystemClock.sleep( 200 );
            if (TextUtils.isEmpty(mBaseAppKey)) {
                BleUtils.sendAppKey();
                mHandler.sendEmptyMessageDelayed(toMainWhat, 3000);//启动主界面
            } else {
                BleUtils.sendBaseAppKey(mBaseAppKey);
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.MSG_APP_BLE_GET_RANDOM) {
            // A random challenge. While tcpCleanType is "0" it starts the normal password check.
            // After getRandom has recorded a clean type, byte 4 of the message is sent as hex to
            // getRootPsw instead.
            if (tcpCleanType.equals("0")) {
                checkedPsw(eventBusMsg);//验证密码
            } else {
                BleInfoUpdateHelper.getInstance().getRootPsw(HexConvert.byte2HexStr(eventBusMsg.getMsgbyte()[4]));
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.FIRST_LEVEL_PSW_FAILED) {
            // Wrong first-level password. Clears the check flag and timers and disconnects; if the
            // password came from storage, the stored value is blanked so the dialog is shown next
            // time.
            Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
            isCheckPsw = false;
            removeMsg();
            hideLoading();
            disConnectBle(BluetoothUtil.getInstance().getBleDevice(), -1);
            if (isAutoPsw) {
                String mac = SPUtils.getInstance().getString("BluetoothMac");
                SPUtils.getInstance().put(mac, "");
                isAutoPsw = false;
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.SECOND_LEVEL_PSW_FAILED) {
            // A wrong second-level password also disconnects, but keeps any stored first-level
            // password.
            Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
            isCheckPsw = false;
            removeMsg();
            hideLoading();
            disConnectBle(BluetoothUtil.getInstance().getBleDevice(), -1);
        } else if (eventBusMsg.getMsgCode() == Constant_xx.FIRST_LEVEL_PSW_OK) {//一级密码验证成功
            // Stores the accepted password under the device MAC, so checkedPsw sends it
            // automatically on the next connection.
            isCheckPsw = false;
            String mac = SPUtils.getInstance().getString("BluetoothMac");
            SPUtils.getInstance().put(mac, currentFirstPsw);
            BleUtils.blePswStatus = eventBusMsg.getMsgCode();
            BleUtils.isHaveFirstPsw = false;
            IdsLog.d("xzx1", "一级密码验证成功进入主页");
            goToMain();
            isAutoPsw = false;
        } else if (eventBusMsg.getMsgCode() == Constant_xx.SECOND_LEVEL_PSW_OK) {//二级密码验证成功进入主界面
            isCheckPsw = false;
            BleUtils.blePswStatus = eventBusMsg.getMsgCode();
            IdsLog.d("xzx1", "二级密码验证成功进入主页");
            goToMain();
            BleUtils.isHaveFirstPsw = false;
        } else if (eventBusMsg.getMsgCode() == Constant_xx.FIRST_LEVEL_PSW_NO_EXITS) {//无密码，直接进入
            // A device with no first-level password goes straight to the main screen.
            // isHaveFirstPsw is set true here and false after either password check succeeds.
            BleUtils.isHaveFirstPsw = true;
            BleUtils.blePswStatus = eventBusMsg.getMsgCode();
            IdsLog.d("xzx1", "无密码验证进入主页");
            goToMain();
        } else if (eventBusMsg.getMsgCode() == Constant_xx.APP_KEY_CHECK_FAILED) {
            // The fallback timer is removed before disconnecting, so it cannot open the main
            // screen afterwards.
            removeMsg();
            ToastUtils.getInstance().showDefault(getContext(), "APPKEY校验失败!.", Toast.LENGTH_LONG);
            hideLoading();
            disConnectBle(BluetoothUtil.getInstance().getBleDevice(), -1);
        }

        else if (eventBusMsg.getMsgCode() == 145) {
            // Message 145 carries JSON with data.resetDeviceList, an array of strings, which
            // replaces bleSet. The set reaches the adapter only when at least one entry arrived,
            // so an empty list leaves the adapter's previous set. Parse and cast errors are logged
            // and ignored.
            try {
                bleSet.clear();
                JSONObject jSONObject=new JSONObject(eventBusMsg.getMsg());
                JSONObject dataObject=jSONObject.getJSONObject("data");
                JSONArray array=dataObject.getJSONArray("resetDeviceList");
                for (int i = 0; i < array.length(); i++) {
                    bleSet.add((String) array.get(i));
                }
                if (bleSet.size() > 0) {
                    scanBleDevicesAdapter.setData(bleSet);
                }
            } catch (Exception e) {
                Log.d(TAG, "出厂设置设备列表 解析异常: " + e.getMessage());
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.BASE_APP_KEY_SUCCESS) {//恢复出厂成功
            // Acts only when a base app key was used. It shows a toast, asks the server to drop
            // the MAC, removes the connected MAC from the adapter's set and calls returnFactory.
            // Clearing mBaseAppKey also lets back finish the activity again.
            if (!TextUtils.isEmpty(mBaseAppKey)) {
                Toast.makeText(this, R.string.factory_success, Toast.LENGTH_SHORT).show();
                removeFactoryList();
                HashSet<String> list = scanBleDevicesAdapter.getBleSet();
                list.remove(BluetoothUtil.getInstance().getBleDevice().getMac());
                scanBleDevicesAdapter.setData(list);
                BleUtils.returnFactory();

                mBaseAppKey = "";
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.BASE_APP_KEY_FAILED) {
            ToastUtils.getInstance().showDefault(getContext(), "恢复失败!", Toast.LENGTH_LONG);
            // A failed reset disconnects without clearing mBaseAppKey.
            disConnectBle(BluetoothUtil.getInstance().getBleDevice(), -1);
        } else if (eventBusMsg.getMsgCode() == 142
                || eventBusMsg.getMsgCode() == 143) {
            // Messages 142 and 143 both carry data.encodePwd, which is forwarded to the device
            // through sendRootPsw; a missing field only prints a stack trace.
            try {
                JSONObject json=new JSONObject(eventBusMsg.getMsg());
                JSONObject dataObject=json.getJSONObject("data");
                String encodePwd= dataObject.getString("encodePwd");
                BleUtils.sendRootPsw(encodePwd);
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if (eventBusMsg.getMsgCode() == Constant_xx.ROOT_LEVEL_PSW_OK) {
            // Root password accepted: runs the pending clean recorded in tcpCleanType.
            BleUtils.blePswStatus = Constant_xx.ROOT_LEVEL_PSW_OK;
            sendCleanCmd();
        } else if (eventBusMsg.getMsgCode() == 152) {
            // Message 152 requests a clean of type 1 to 4 in data.type. Types 1 and 2 run at once
            // when the second-level or root password is already accepted; types 3 and 4 need root.
            // Otherwise getRandom records the type and asks for a challenge, which leads through
            // getRootPsw and ROOT_LEVEL_PSW_OK to sendCleanCmd. Other types do nothing.
            try {
                String type = "";
                JSONObject json=new JSONObject(eventBusMsg.getMsg());
                JSONObject dataObject=json.getJSONObject("data");
                type=dataObject.getString("type");
                if (type.equals("1")) {
                    if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK
                            || BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                        BleUtils.cleanAppKey();
                    }
                    else {
                        getRandom( type );
                    }
                } else if (type.equals("2")) {
                    if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK
                            || BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {//清除一级密码
                        BleUtils.cleanFirstLevPsw();
                    }
                    else {
                        getRandom( type );
                    }
                } else if (type.equals("3")) {
                    if (BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {//恢复二级密码
                        BleUtils.restoreSecondPsw();
                    }
                    else {
                        getRandom( type );
                    }
                } else if (type.equals("4")) {
                    if (BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {//恢复出厂
                        BleUtils.returnFactory();
                    }
                    else {
                        getRandom( type );
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the first-level check for a challenge message. isCheckPsw blocks the main-screen
     * fallback and pending timers are removed. A password stored under the saved MAC is sent
     * directly with byte 4 of the challenge; if there is none, a dialog asks the user.
     */
    private void checkedPsw(EventBusMsg eventBusMsg) {
        isCheckPsw = true;
        removeMsg();
        Log.d("xzx","ScanBleDevicesActivity passWordDialog  show()");
        String mac = SPUtils.getInstance().getString("BluetoothMac");
        if (!TextUtils.isEmpty(mac)) {
            String psw = SPUtils.getInstance().getString(mac);
            if (!TextUtils.isEmpty(psw)) {
                isAutoPsw = true;
                currentFirstPsw = psw;
                BleUtils.sendFirstLevPsw(eventBusMsg.getMsgbyte()[4], psw);
                return;
            }
        }
        if (isFinishing()) return;
        DialogUtils.getInstances().passWordDialog(this,
                (firstPsw, result) -> {
                    // The dialog reports a Boolean. True sends the entered text as the
                    // second-level password; false sends it as the first-level one and keeps it in
                    // currentFirstPsw so it can be saved on success. Loading shows either way, and
                    // cancelling disconnects.
                    if (result instanceof Boolean) {
                        if ((Boolean) result) {//第二级密码验证
                            BleUtils.sendSecondLevPsw(eventBusMsg.getMsgbyte()[4], firstPsw);
                        } else {//验证第一级密码
                            currentFirstPsw = firstPsw;
                            BleUtils.sendFirstLevPsw(eventBusMsg.getMsgbyte()[4], firstPsw);
                        }

                    }
                    showLoading();
                }, new DialogUtils.OnCancelClickListener() {
                    @Override
                    public void onClick() {
                        removeMsg();
                        disConnectBle(BluetoothUtil.getInstance().getBleDevice(), -1);
                    }
                });
    }

    /**
     * Pending clean type, where "0" means none. getRandom sets it and sendCleanCmd resets it. It
     * decides whether a random-challenge message goes to the password check or to getRootPsw.
     */
    private String tcpCleanType = "0";

    private void getRandom(String type) {
        tcpCleanType = type;
        BleUtils.getRandom();
    }

    /**
     * Runs the clean recorded by getRandom once root access is granted, then sets the status back
     * to FIRST_LEVEL_PSW_OK. After that, the next 152 request needs a new challenge for every
     * type. With no pending type, isCheckRootPsw is set instead, and tcpCleanType returns to "0"
     * in every case.
     */
    private void sendCleanCmd() {
        switch (tcpCleanType) {
            case "1": {//清除appkey
                BleUtils.cleanAppKey();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            }
            case "2": {//清除一级密码
                BleUtils.cleanFirstLevPsw();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                hideLoading();
                break;
            }
            case "3": {//恢复二级密码
                BleUtils.restoreSecondPsw();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            }
            case "4": {//恢复出厂
                BleUtils.returnFactory();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                hideLoading();
                break;
            }
            default: {
                BleUtils.isCheckRootPsw = true;
                break;
            }
        }
        tcpCleanType = "0";
    }

    private void goToMain() {
        // Hides loading, clears the password state in BleUtils, opens MainV2Activity with
        // intent_type checkBleDeviceBind, sends a heartbeat and finishes this activity.
        hideLoading();
        BleUtils.cleanPsw();
        Intent intent = new Intent(getActivity(), MainV2Activity.class);
        intent.putExtra("intent_type", "checkBleDeviceBind");
        startActivity(intent);
        BleInfoUpdateHelper.getInstance().sendHeartPkg();
        if (BluetoothUtil.getInstance().getBleDevice() != null) {
            // With a device connected, a separate thread waits one second and queries device and
            // MAC permissions for the saved MAC. The thread is not tied to this activity, so it
            // still runs after finishActivity.
            new Thread(() -> {//查询设备权限
                SystemClock.sleep(1000);
                String mac = SPUtils.getInstance().getString("BluetoothMac");
                if (!TextUtils.isEmpty(mac)) {
                    BleInfoUpdateHelper.getInstance().queryDevicePermissions(mac);
                    BleInfoUpdateHelper.getInstance().queryMacPermissions(mac);
                }
            }).start();
        }
        finishActivity();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted entry goes to onPermissionGranted and denied entries are ignored, so after
        // a denial no scan starts until checkPermissions runs again.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    }
                }
            }
        }
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        // The checks run in order: GPS below API 31, then Bluetooth enabled, then runtime
        // permissions. Permissions already granted go straight to onPermissionGranted; the rest
        // are requested together under REQUEST_CODE_PERMISSION_LOCATION.
        if (!checkGPSIsOpen() && Build.VERSION.SDK_INT < 31) {
            DialogUtils.getInstances().showGpsDialog(this);
        } else if (!BleManager.getInstance().isBlueEnable()) {
            showDefaultMsg(getString(R.string.please_open_blue));
        } else {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // From API 31 location is not requested. Of the three Bluetooth permissions, only
            // BLUETOOTH_SCAN starts the scan in onPermissionGranted.
            if (Build.VERSION.SDK_INT >= 31) {
                permissions = new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_SCAN
                };
            }
            List<String> permissionDeniedList = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    permissionDeniedList.add(permission);
                }
            }
            if (!permissionDeniedList.isEmpty()) {
                String[] deniedPermissions = permissionDeniedList.toArray(new String[0]);
                ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
            }
        }
    }

    /**
     * 权限申请成功触发
     */
    private void onPermissionGranted(String permission) {
        // Only the permission that gates scanning on the running API level starts a scan; other
        // grants fall through without action. So granting all three Bluetooth permissions still
        // starts a single scan.
        try {
            // Android 12以下依赖定位权限，Android 12及以上依赖蓝牙扫描权限
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || Manifest.permission.BLUETOOTH_SCAN.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // With location off on API 23 and above, a non-cancelable dialog appears. Cancel
                // finishes the activity; the settings button comes back through onActivityResult
                // with REQUEST_CODE_OPEN_GPS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    if (!isFinishing())
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notifyTitle)
                                .setMessage(R.string.gpsNotifyMsg)
                                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> finish())
                                .setPositiveButton(R.string.setting, (dialog, which) -> {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                })
                                .setCancelable(false)
                                .show();
                } else {
                    // Chooses the rule source: the typed text while the search bar is shown
                    // (searchValue when it is empty), else a pending QR result, else searchValue.
                    if (edtSearch != null && llyTopTitleBg2 != null && llyTopTitleBg2.getVisibility() == View.VISIBLE) {
                        startSearchScanRule(TextUtils.isEmpty(edtSearch.getText().toString()) ? searchValue : edtSearch.getText().toString());
                    } else {
                        if (TextUtils.isEmpty(mScanResultStr)) {
                            startSearchScanRule(searchValue);
                        } else {
                            startSearchScanRule(mScanResultStr);
                        }
                    }
                    startScan();
                }
            }
        }catch (Exception e){
            Log.d("xiezhixian","---onPermissionGranted出错--"+e.getMessage());
        }
    }

    /**
     * 检查GPS是否打开
     */
    private boolean checkGPSIsOpen() {
        // Reports only the GPS provider; a missing LocationManager counts as off.
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings starts a default-rule scan once GPS is on; if GPS is
        // still off, nothing happens.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                startSearchScanRule(searchValue);
                startScan();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a base app key is set, which keeps the activity alive until
        // BASE_APP_KEY_SUCCESS clears the key.
        if (TextUtils.isEmpty(mBaseAppKey)) {
            try {
                BleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finishActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed before the handler is dropped. The null also makes the
        // delayed thread in onConnectSuccess skip posting after destroy.
        removeMsg();
        mHandler = null;
    }

    private void removeMsg() {
        mHandler.removeMessages(toMainWhat);
        // Passing null removes every pending message and callback, which already covers the
        // toMainWhat removal above.
        mHandler.removeCallbacksAndMessages(null);
    }
}
