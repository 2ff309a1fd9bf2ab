/*
 * Runs a firmware over-the-air update on the BLE device currently held by BluetoothUtil. onCreate
 * exits unless a device and an OTA_NAME extra exist. It loads firmware bytes from that asset,
 * replaces them with a previously saved file if one can be read, then connects through the Telink
 * Device. Device callbacks are turned into messages for mInfoHandler, which updates progress,
 * status text, dialogs and connection controls. Once connected, the user picks a GATT service and
 * characteristic (or keeps the automatic choice) and starts the OTA with an OtaSetting built from
 * those UUIDs, the firmware and the seek-bar read interval.
 */
package com.zalretro.little_elephant.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.zalretro.little_elephant.view.DialogHelper;
import com.telink.ota.ble.Device;
import com.telink.ota.fundation.OtaSetting;
import com.telink.ota.fundation.StatusCode;
import com.telink.ota.util.Arrays;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class OtaActivity extends BaseActivity implements android.view.View.OnClickListener {

    /**
     * These are the message kinds mInfoHandler handles: MSG_PROGRESS carries an Integer percent,
     * MSG_INFO a StatusCode, and MSG_CONNECTION an Integer connection state.
     */
    private static final int MSG_PROGRESS = 0x0B;
    private static final int MSG_INFO = 0x0C;
    private static final int MSG_CONNECTION = 0x0D;
    private static final int REQUEST_CODE_SELECT_OTA_BIN = 0x01;
    private ProgressBar pb_progress;
    private TextView tv_info;
    private TextView tv_progress;
    private TextView tv_connection;
    private TextView selectFile;
    private Button startOta;
    private Button btn_connect_action;
    private TextView tv_device_info;
    private TextView tv_speed_desc;
    private SeekBar sb_speed;
    private ProgressBar pb_connecting;
    private TextView tv_service;
    private TextView tv_char;
    private TextView tv_fw_info;
    private BluetoothGattCharacteristic selectedCharacteristic;
    private BluetoothGattService selectedService;
    private TextView tvTopTitle;

    private BluetoothDevice device;
    /**
     * Written by the connection callback and read by the connect button to decide between
     * connecting and disconnecting.
     */
    boolean isConnected = false;
    private String otaName;

    /**
     * The early exits leave mDevice null, which is why onDestroy guards it. initViews must run
     * before checkSelectedFile, because checkSelectedFile writes into views it creates. The Device
     * is created last, once the views it reports into exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BluetoothUtil.getInstance().getBleDevice() == null) {
            finish();
            return;
        }

        otaName = getIntent().getStringExtra("OTA_NAME");

        if (TextUtils.isEmpty(otaName)) {
            finish();
            // The toast uses the application context, so it still shows after finish().
            Toast.makeText(getApplicationContext(), "Firmware null", Toast.LENGTH_SHORT).show();
            return;
        }

        /*
         * get the ota device
         */
        device = BluetoothUtil.getInstance().getBleDevice().getDevice();
        if (device == null) {
            finish();
            Toast.makeText(getApplicationContext(), "device null", Toast.LENGTH_SHORT).show();
            return;
        }

        initViews();

        setTitle("OTA");

        //get the last used file

        String filePath = SPUtils.getFile(this);
        // A readable saved file replaces the asset firmware loaded in initViews. If the read
        // fails, the asset data stays in firmwareData.
        if (filePath != null) {
            checkSelectedFile(filePath);
        }

        mDevice = new Device(this);
        mDevice.setDeviceStateCallback(mDeviceStateCallback);

        // Connection starts right away; its result arrives through
        // mDeviceStateCallback.onConnectionStateChange.
        mDevice.connect(device);
    }

    private void initViews() {

        ((ImageView) findViewById(R.id.iv_top_back)).setBackground(getDrawable(R.drawable.ic_top_back));
        findViewById(R.id.fl_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        // OTA_NAME is used as an asset path, and this firmware becomes the default for startOta.
        readRawFirmware(otaName);

        selectFile = (TextView) findViewById(R.id.selectFile);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText("OTA");
        tv_info = (TextView) findViewById(R.id.info);
        tv_progress = (TextView) findViewById(R.id.progress);
        pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
        startOta = (Button) findViewById(R.id.startOta);
        btn_connect_action = (Button) findViewById(R.id.btn_connect_action);
        tv_connection = (TextView) findViewById(R.id.tv_connection);
        tv_device_info = (TextView) findViewById(R.id.tv_device_info);
        tv_fw_info = (TextView) findViewById(R.id.tv_fw_info);
        String name = "Unknown";
        // Devices with a null or empty name are shown as "Unknown(address)".
        if (device.getName() != null && !device.getName().equals("")) {
            name = device.getName();
        }
        tv_device_info.setText(name + "(" + device.getAddress() + ")");

        selectFile.setOnClickListener(this);
        startOta.setOnClickListener(this);
        btn_connect_action.setOnClickListener(this);
        findViewById(R.id.stopOta).setOnClickListener(this);

        tv_speed_desc = (TextView) findViewById(R.id.tv_speed_desc);
        sb_speed = (SeekBar) findViewById(R.id.sb_speed);
        // The seek bar value is passed to OtaSetting.setReadInterval when OTA starts, so 8 is the
        // default interval.
        sb_speed.setProgress(8);
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_speed_desc.setText(getString(R.string.speed_desc, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tv_service = (TextView) findViewById(R.id.tv_service);
        tv_char = (TextView) findViewById(R.id.tv_characteristic);
        tv_service.setOnClickListener(this);
        tv_char.setOnClickListener(this);

        pb_connecting = (ProgressBar) findViewById(R.id.pb_connecting);
    }

    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity.
     * Callbacks post here rather than touching most views directly.
     */
    private Handler mInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PROGRESS) {
                // The boxed progress from onOtaProgressUpdate drives both the label and the bar;
                // 42 shows "42%" and sets the bar to 42.
                tv_progress.setText(msg.obj + "%");
                pb_progress.setProgress((int) msg.obj);
            } else if (msg.what == MSG_INFO) {
                StatusCode code = (StatusCode) msg.obj;
                tv_info.append("\n" + code.getDesc());

                // status codes that get reported to the user in a dialog
                if (code.getCode() == 2
                        || code.getCode() == 4
                        || code.getCode() == 16
                        || code.getCode() == 17
                        || code.getCode() == 0
                        || code.getCode() == 20
                        || code.getCode() == 21
                        || code.getCode() == 25
                        || code.getCode() == 10
                        || code.getCode() == 22
                        || code.getCode() == 24
                ) {
                    DialogHelper.showDialog(OtaActivity.this,
                            code.getDesc(),
                            getString(R.string.dialog_cancel), getString(R.string.dialog_define),
                            false, null);
                }

                // Complete codes re-enable the controls that startOta disabled, so another run can
                // be started.
                if (code.isComplete()) {
                    enableUI(true);
                }

                if (code == StatusCode.SUCCESS) {
                    Toast.makeText(OtaActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }

            } else if (msg.what == MSG_CONNECTION) {
                // Per getConnectionDesc, state 1 (connecting) shows the spinner and state 2
                // (connected) makes the button offer "disconnect"; every other state offers
                // "connect".
                if ((int) msg.obj == 1) {
                    pb_connecting.setVisibility(View.VISIBLE);
                } else {
                    pb_connecting.setVisibility(View.GONE);
                }

                int state = (int) msg.obj;
                if (state == 2) {
                    btn_connect_action.setText("disconnect");
                } else {
                    btn_connect_action.setText("connect");
                }
                tv_connection.setText(getConnectionDesc(state));
            }
        }
    };

    /**
     * Snapshot of the services shown in the service dialog, so the click listener indexes the same
     * list the items were built from.
     */
    List<BluetoothGattService> services;

    private void showServicesDialog() {

        this.services = mDevice.getServices();
        // A null service list is treated as not connected.
        if (this.services == null) {

            ToastUtils.getInstance().showDefault(this, "device not connected");
            return;
        }

        final String[] items = new String[services.size()];

        for (int i = 0; i < this.services.size(); i++) {
            BluetoothGattService s = this.services.get(i);
            items[i] = s.getUuid().toString();
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Select Custom Service");
        ab.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the already selected service does nothing and leaves the dialog open. A
                // new service clears the characteristic, so startOta will not pair it with a
                // characteristic from the old service.
                if (!services.get(which).equals(selectedService)) {
                    selectedCharacteristic = null;
                    selectedService = services.get(which);
                    tv_char.setText("not selected");
                    tv_service.setText(items[which]);
                    dialog.dismiss();
                }
            }
        });
        ab.show();
    }


    private void showCharsDialog() {
        // Characteristics are listed only for the chosen service, so a service must be picked
        // first.
        if (this.selectedService == null) {
            ToastUtils.getInstance().showDefault(this, "select service first");
            return;
        }

        final List<BluetoothGattCharacteristic> characteristics = this.selectedService.getCharacteristics();
        final String[] items = new String[characteristics.size()];

        for (int i = 0; i < characteristics.size(); i++) {
            BluetoothGattCharacteristic c = characteristics.get(i);
            items[i] = c.getUuid().toString();
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Select Custom Characteristic");
        ab.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCharacteristic = characteristics.get(which);
                tv_char.setText(items[which]);
                dialog.dismiss();
            }
        });
        ab.show();
    }


    private Device mDevice;


    public Device.DeviceStateCallback mDeviceStateCallback = new Device.DeviceStateCallback() {

        @Override
        public void onConnectionStateChange(Device device, int connectionState) {
            // State 2 means connected. The last service and its first characteristic are selected
            // automatically. If the list is empty, get(-1) throws, and the exception is only
            // printed, leaving the earlier selection in place.
            isConnected = connectionState == 2;
            if (isConnected) {
                try {
                    List<BluetoothGattService> services = mDevice.getServices();
                    if (services != null) {
                        BluetoothGattService s = services.get(services.size() - 1);
                        selectedCharacteristic = s.getCharacteristics().get(0);
                        selectedService = services.get(services.size() - 1);
                        tv_service.setText(s.getUuid().toString());
                        tv_char.setText(selectedCharacteristic.getUuid().toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // connectionState is boxed into the message and unboxed in mInfoHandler.
            mInfoHandler.obtainMessage(MSG_CONNECTION, connectionState).sendToTarget();
        }

        @Override
        public void onOtaStateChanged(Device device, StatusCode state) {
            Message msg = mInfoHandler.obtainMessage(MSG_INFO);
            msg.obj = state;
            msg.sendToTarget();
        }

        @Override
        public void onOtaProgressUpdate(int progress) {
            mInfoHandler.obtainMessage(MSG_PROGRESS, progress).sendToTarget();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mDevice stays null when onCreate exited before creating it.
        if (mDevice != null) {
            mDevice.clearAll(true);
        }
    }

    /**
     * The connect and stop buttons are not in this list, so stopping and disconnecting stay
     * available while OTA runs.
     */
    private void enableUI(boolean enable) {
        startOta.setEnabled(enable);
        sb_speed.setEnabled(enable);
        tv_service.setEnabled(enable);
        tv_char.setEnabled(enable);
        selectFile.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            /*
             * start ota
             */
            case R.id.startOta:
                // firmwareData is null only when both the asset read and the saved-file read
                // failed.
                if (firmwareData == null) {
                    Toast.makeText(this, "select bin !", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A service with no characteristic is refused. With no service chosen at all,
                // neither UUID is set on the setting.
                if (selectedService != null && selectedCharacteristic == null) {
                    ToastUtils.getInstance().showDefault(this, "selected characteristic !");
                    return;
                }

                enableUI(false);

                tv_info.setText("start OTA");
                tv_progress.setText("");

                OtaSetting setting = new OtaSetting();
                if (selectedService != null) {
                    setting.setServiceUUID(selectedService.getUuid());
                }

                if (selectedCharacteristic != null) {
                    setting.setCharacteristicUUID(selectedCharacteristic.getUuid());
                }
                setting.setFirmwareData(firmwareData);
                setting.setReadInterval(sb_speed.getProgress());
                // Progress and status changes for this run come back through mDeviceStateCallback.
                mDevice.startOta(setting);
                break;

            case R.id.stopOta:
                mDevice.stopOta(true);
                break;

            /*
             * start or stop connector
             */
            case R.id.btn_connect_action:
                // Toggles using the flag last written by the connection callback.
                if (!isConnected) {
                    mDevice.connect(device);
                } else {
                    mDevice.disconnect();
                }

                break;

            case R.id.tv_service:
                showServicesDialog();
                break;

            case R.id.tv_characteristic:
                showCharsDialog();
                break;
        }
    }

    private byte[] firmwareData;

    /**
     * Sizes the buffer from available() and fills it with one read. The firmwareData field is
     * replaced only when no IOException occurs, so a failure keeps the previous data.
     */
    private boolean readRawFirmware(String fileName) {
        byte[] firmwareData = null;
        boolean result = false;
        try {
            InputStream inputStream = getAssets().open(fileName);
            int available = inputStream.available();
            firmwareData = new byte[available];
            inputStream.read(firmwareData);
            inputStream.close();
            this.firmwareData = firmwareData;
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same as readRawFirmware, but reads a path on the file system instead of an asset.
     */
    private boolean readFirmware(String filePath) {
        byte[] firmwareData = null;
        boolean result = false;
        try {
            InputStream inputStream = new FileInputStream(filePath);
            int available = inputStream.available();
            firmwareData = new byte[available];
            inputStream.read(firmwareData);
            inputStream.close();
            this.firmwareData = firmwareData;
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkSelectedFile(String path) {
        if (readFirmware(path)) {
            File file = new File(path);
            selectFile.setText(file.toString());
            byte[] ver = new byte[4];
            // Shows bytes 2 to 5 of the image as hex; the file must hold at least six bytes for
            // this copy.
            System.arraycopy(firmwareData, 2, ver, 0, 4);
            tv_fw_info.setText("bin version(2--5): " + Arrays.bytesToHexString(ver, ":"));
        } else {
            selectFile.setText(R.string.select_ota);
            tv_fw_info.setText("");
        }
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.activity_ota;
    }

    /**
     * Setup runs in onCreate after the device checks, so the base hooks stay empty.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

    }


    /**
     * Maps the Device connection state to a label. Only 0 to 3 are known; any other value, such as
     * 5, gives "unknown".
     */
    public String getConnectionDesc(int state) {
        String desc = "unknown";
        switch (state) {
            case 0:
                desc = "disconnected";
                break;
            case 1:
                desc = "connecting...";
                break;
            case 2:
                desc = "connected";
                break;
            case 3:
                desc = "disconnecting...";
                break;
        }
        return desc;
    }
}
