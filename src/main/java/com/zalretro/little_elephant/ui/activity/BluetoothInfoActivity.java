/*
 * Shows a battery management device's basic information and lets the user rename its Bluetooth
 * name. Values cached in SPUtils fill some fields first. If the stored MAC is connected, initData
 * sends a factory-mode command, whose success triggers five batch reads, while getCMDParams sends
 * a cell-count read and, on newer devices, three register reads. Each reply callback posts a
 * message to timeHandler, which writes the value into a TextView on the main thread, and then
 * calls checkProcess to count the outstanding replies down. At zero the displayed values are
 * uploaded as JSON, loading is hidden and factory mode is closed; otherwise an 8-second timeout
 * only hides loading.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BLENameCMDEntity;
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.SPUtils;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/// 基本信息 页面
public class BluetoothInfoActivity extends BaseActivity {
    private static final String TAG = BluetoothInfoActivity.class.getName();
    private byte[] WriteLine = new byte[0];
    /// 返回
    private RelativeLayout llyTopTitleBg;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR, tv_Bluetooth_name, mTvSetBluetoothname; // 蓝牙名称
    private EditText mEdBluetoothname; // 蓝牙名称 输入框
    private FrameLayout flTopBack;

    private TextView tv_BMS_version; // bms version
    private TextView tv_manufacturingdate; // 出厂日期
    private TextView tv_BMS_address; // bms address
    private TextView tv_info_barcode;
    private TextView tv_Batterymanufacturer, tv_Batterymodel, tv_BMS_model;
    private TextView tv_Ratedchargingcurrent, tv_Rateddischargecurrent, tv_Rateddischargepower;
    private TextView tv_Serialnumber;

    // 电池串数
    private int batteryNum;
    /**
     * Rated values are parsed in the 30117 branch as whole numbers but held as float, so the
     * labels read like "300.0A". They stay 0 on old devices, where that read is never sent, and
     * toBleInfoJson then uploads 0.
     */
    private float discharge_current = 0, charging_current = 0, discharge_power = 0;
    /**
     * Count of replies still awaited before checkProcess syncs; getCMDParams overwrites this
     * starting value with 6 or 9 before the first count-down it controls.
     */
    private int paramProcess = 4;

    /**
     * Rows that controlDisplay hides for old firmware or when the user is not logged in.
     */
    private RelativeLayout deviceModelLayout, bmsAddressLayout,
            bmsModelLayout, chgCurrentLayout, disCurrentLayout, disPowerLayout;

    private String mhardwareVersion;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_bluetoothinfo;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        tv_Bluetooth_name = (TextView) findViewById(R.id.tv_Bluetooth_name);
        tv_BMS_version = (TextView) findViewById(R.id.tv_BMS_version);
        tv_manufacturingdate = (TextView) findViewById(R.id.tv_manufacturingdate);
        tv_BMS_address = (TextView) findViewById(R.id.tv_BMS_address);
        tv_info_barcode = (TextView) findViewById(R.id.tv_info_barcode);
        tv_Batterymodel = (TextView) findViewById(R.id.tv_Batterymodel);
        tv_Batterymanufacturer = (TextView) findViewById(R.id.tv_Batterymanufacturer);
        tv_BMS_model = (TextView) findViewById(R.id.tv_BMS_model);
        tv_Ratedchargingcurrent = (TextView) findViewById(R.id.tv_Ratedchargingcurrent);
        tv_Rateddischargecurrent = (TextView) findViewById(R.id.tv_Rateddischargecurrent);
        tv_Rateddischargepower = (TextView) findViewById(R.id.tv_Rateddischargepower);
        tv_Serialnumber = (TextView) findViewById(R.id.tv_Serialnumber);
        mEdBluetoothname = (EditText) findViewById(R.id.ed_Bluetooth_name);
        mTvSetBluetoothname = (TextView) findViewById(R.id.tv_set_Bluetooth_name);
        deviceModelLayout = (RelativeLayout) findViewById(R.id.device_model_layout);
        bmsAddressLayout = (RelativeLayout) findViewById(R.id.bms_address_layout);
        bmsModelLayout = (RelativeLayout) findViewById(R.id.bms_model_layout);
        chgCurrentLayout = (RelativeLayout) findViewById(R.id.chg_current_layout);
        disCurrentLayout = (RelativeLayout) findViewById(R.id.dis_current_layout);
        disPowerLayout = (RelativeLayout) findViewById(R.id.disPowerLayout);

        // Cached values appear at once, so the page has content even with no device connected;
        // initData replaces version and date with live base-info values when connected.
        tv_Bluetooth_name.setText(SPUtils.getInstance(this).getString("BluetoothName"));
        tv_BMS_version.setText(SPUtils.getInstance(this).getString("BleVersion"));
        tv_manufacturingdate.setText(SPUtils.getInstance(this).getString("BleproductDate"));

        ivTopBack.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.ic_top_back));
        setTitle(getString(R.string.txt_BasicInformation), "", ivTopBack, tvTopTitle, tvTopTitleR);
        // Loading is shown before the input check, so both branches must hide it: the empty branch
        // here, the reply branches in blerenameResponse. Whitespace-only input counts as empty
        // after trim, and the name is sent as name.getBytes(), in the platform default charset.
        mTvSetBluetoothname.setOnClickListener(v -> {
            showLoading();
            if (!mEdBluetoothname.getText().toString().trim().equals("")) {
                String name = mEdBluetoothname.getText().toString().trim();
                BLENameCMDEntity nameCMD = new BLENameCMDEntity();
                nameCMD.setContent(name.getBytes());
                nameCMD.setCmdResponse(blerenameResponse);
                BluetoothUtil.getInstance().send(nameCMD);
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        });

        /// 该密码状态下的旧版本设备隐藏条码、日期、厂商、序列号和BMS型号
        if (BleUtils.blePswStatus == Constant_xx.FIRST_LEVEL_PSW_NO_EXITS && isOldVersion()) {
            findViewById(R.id.rl_bar_code).setVisibility(View.GONE);
            findViewById(R.id.rl_date).setVisibility(View.GONE);
            findViewById(R.id.rl_manufacturer).setVisibility(View.GONE);
            findViewById(R.id.rl_serial_number).setVisibility(View.GONE);
            findViewById(R.id.bms_model_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores this class name in a static BluetoothUtil field on every resume, so that field
        // follows whichever activity resumed last.
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    protected void initData() {
        //查询是否已连接
        String mac = SPUtils.getInstance(this).getString("BluetoothMac");
        // Commands are sent only when the MAC saved under "BluetoothMac" is connected; otherwise
        // the page keeps its cached values and starts no loading or timeout.
        if (BluetoothUtil.isMacConnected(mac)) {
            tv_BMS_version.setText(BluetoothUtil.getInstance().getBaseInfoCMDEntity().version);// BMS版本
            tv_manufacturingdate.setText(BluetoothUtil.getInstance().getBaseInfoCMDEntity().productDate);// 出厂日期
            controlDisplay();
            // Both factory-mode entities are built before any send because checkProcess later
            // reuses closeFactoryModeCMDEntity. The factory-mode command goes out first; the five
            // getParams2 reads start only from its success callback, while getCMDParams sends its
            // own reads straight away.
            factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
            factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
            closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
            closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            getCMDParams();
        }
        // The back button is wired whether or not a device is connected.
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    /// 控制页面元素的展示或隐藏
    private void controlDisplay() {
        // The rules stack: an old version hides six rows, and without login the three current and
        // power rows are hidden even on newer firmware.
        if (BleUtils.blePswStatus == Constant_xx.FIRST_LEVEL_PSW_NO_EXITS)
            findViewById(R.id.bms_version_layout).setVisibility(View.GONE);
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
            deviceModelLayout.setVisibility(View.GONE);
            bmsAddressLayout.setVisibility(View.GONE);
            bmsModelLayout.setVisibility(View.GONE);
            chgCurrentLayout.setVisibility(View.GONE);
            disCurrentLayout.setVisibility(View.GONE);
            disPowerLayout.setVisibility(View.GONE);
        }
        if (!isLogin()) {
            chgCurrentLayout.setVisibility(View.GONE);
            disCurrentLayout.setVisibility(View.GONE);
            disPowerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Success chains into getParams2. Fail does nothing, so those five reads are never sent and
     * paramProcess cannot reach zero. For example, on a newer device 4 of 9 replies arrive and 5
     * stay pending. Only the 8-second timeout then hides loading, and no sync or factory-mode
     * close follows.
     */
    private ICMDResponse factoryCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmdtype) {
            getParams2();
        }

        @Override
        public void fail(BMSCommandEntity entity, int cmdtype) {

        }
    };
    /**
     * Only logs the outcome of leaving factory mode; the page does not react to it.
     */
    private ICMDResponse closeFactoryCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmdtype) {
            Log.d(TAG, "closeFactoryCMDResponse success");
        }

        @Override
        public void fail(BMSCommandEntity entity, int cmdtype) {
            Log.d(TAG, "closeFactoryCMDResponse fail");
        }
    };
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Kept as fields because the timeHandler branches read their returnContent after the reply
     * arrives. The trailing numbers are the decimal forms of the register starts 0x75, 0xaa and
     * 0xb0, which also end the matching handler case values.
     */
    private BMSParamsCMDEntity batteryInfoCMD,//117
            bmsInfoCMD,//170
            bmsInfoCMDModel;//176

    @Override
    protected void onDestroy() {
        // Clears the timeout, any pending value messages and any posted UpdateBleInfo, so none of
        // them runs against a destroyed page.
        super.onDestroy();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Wraps toBleInfoJson under the key "basicInfo" before handing it to BleInfoUpdateHelper. A
     * JSONException is only printed, so that attempt uploads nothing.
     */
    private void UpdateBleInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("basicInfo", toBleInfoJson());
            //上传
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every text field from what the views show at call time, which is why checkProcess
     * posts UpdateBleInfo behind the pending value messages. A field whose read failed or was
     * skipped keeps its earlier text. The three rated values come from the float fields, and
     * softwareVersion repeats the BMS version text.
     */
    public JSONObject toBleInfoJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bluetoothName",tv_Bluetooth_name.getText().toString().trim());
        jsonObject.put("barCode",tv_info_barcode.getText().toString().trim());
        jsonObject.put("serialNumber",tv_Serialnumber.getText().toString().trim());
        jsonObject.put("model",tv_Batterymodel.getText().toString().trim());
        jsonObject.put("manufacturer",tv_Batterymanufacturer.getText().toString().trim());
        jsonObject.put("bmsVersion",tv_BMS_version.getText().toString().trim());
        jsonObject.put("bmsModel",tv_BMS_model.getText().toString().trim());
        jsonObject.put("producedDate",tv_manufacturingdate.getText().toString().trim());
        jsonObject.put("bmsAddr",tv_BMS_address.getText().toString().trim());
        jsonObject.put("ratedChargingCurrent",charging_current);
        jsonObject.put("ratedDischargeCurrent",discharge_current);
        jsonObject.put("ratedDischargePower",discharge_power);
        jsonObject.put("softwareVersion", tv_BMS_version.getText().toString().trim());
        jsonObject.put("hardwareVersion", mhardwareVersion);
        return jsonObject;
    }

    private void getCMDParams() {
        // 老单片机不处理额定放电功率 和bms型号
        /// 获取电池串数
        mPackNumCMD = new BMSBatchExecCMDEntity('/', getActivity().getString(R.string.txt_Cellnum), twoByte2Int, null, "");
        // The cell-count read goes through commonCMDResponse, so its reply counts toward
        // paramProcess like the five getParams2 reads.
        mPackNumCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mPackNumCMD);
        // Starting count for checkProcess: this read, the five getParams2 reads and, on newer
        // devices, the three parameter reads below.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) paramProcess = 6;
        else paramProcess = 9;
        //8秒倒计时
        timeHandler.sendEmptyMessageDelayed(100, 8000L);
        // The 8-second message 100 was queued just before this. checkProcess removes it if the
        // count reaches zero first, so loading is hidden by whichever comes first.
        showLoading();
        // Old devices stop here, and their count of 6 covers only the batch reads.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) return;
        // All three reads share paramsResponse, which identifies the reply from its first two
        // bytes rather than from the entity; the handler then reads the matching field's
        // returnContent.
        batteryInfoCMD = new BMSParamsCMDEntity(0x75, 4);
        batteryInfoCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(batteryInfoCMD);// 充/放电额定电流
        bmsInfoCMD = new BMSParamsCMDEntity(0xaa, 6);
        bmsInfoCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(bmsInfoCMD);//170.1.1 BMS地址
        bmsInfoCMDModel = new BMSParamsCMDEntity(0xb0, 8);
        bmsInfoCMDModel.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(bmsInfoCMDModel);//176.1.1 BMS型号
    }

    /// 所有待返回的指令处理完后同步信息并退出工厂模式
    private void checkProcess() {
        // Called once for each success or fail of a read wired to commonCMDResponse or
        // paramsResponse, after its value was posted. Only the call that lands exactly on zero
        // syncs, hides loading and leaves factory mode. Later calls push the count below zero and
        // do nothing until getCMDParams sets it again.
        paramProcess--;
        // Testing for equality makes the finish run once. A late reply after the count reaches
        // zero takes it to -1 and is ignored. On a newer device, the ninth reply takes it from 1
        // to 0 and triggers the sync, the hide and the factory-mode close.
        if (paramProcess == 0) {
            //同步 蓝牙设备 信息 (posted behind the values still to be shown)
            timeHandler.post(this::UpdateBleInfo);
            hideLoading();
            timeHandler.removeMessages(100);
            //退出工厂模式
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it runs on the main Looper; every view write caused by a BLE reply in this page goes through
     * here.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    hideLoading();
                    break;
                // 批量指令
                case 1:
                    // msg.obj is the entity passed by commonCMDResponse. showVal holds text
                    // already formatted by the ParamFormat given at construction, while the cell
                    // count uses the numeric val.
                    BMSBatchExecCMDEntity cmdEntity = (BMSBatchExecCMDEntity) msg.obj;

                    switch (cmdEntity.cmd) {
                        case '\u0015':
                            tv_manufacturingdate.setText(cmdEntity.showVal);
                            break;//生产日期
                        case '\u00a0':
                            tv_Batterymanufacturer.setText(cmdEntity.showVal);
                            break;//生产厂商
                        case '\u00a1':
                            tv_Batterymodel.setText(cmdEntity.showVal);
                            break;//设备型号
                        case '\u00a2':
                            tv_info_barcode.setText(cmdEntity.showVal);
                            break;//外部条码
                        case '\u0016':
                            tv_Serialnumber.setText(cmdEntity.showVal);
                            break;//序列号
                        case '/':
                            batteryNum = (int) cmdEntity.val;
                            break;//获取电池数量
                    }
                    break;
                /// 获取充电和放电电流 数据处理
                case 30117:// 0x75
                    // Reply bytes 5 to 10 hold three 16-bit values in order: discharge current,
                    // charging current, discharge power. Each pair's hex text is joined and parsed
                    // base 16. If byte2HexStr gives two digits per byte, 0x01 and 0x2C become
                    // "012C" = 300, shown as "300.0A". The reply must hold at least 11 bytes.
                    String dischargeCurrent = HexConvert.byte2HexStr(batteryInfoCMD.returnContent[5]) +
                            HexConvert.byte2HexStr(batteryInfoCMD.returnContent[6]);
                    discharge_current = Integer.parseInt(dischargeCurrent, 16);
                    String chgCurrent = HexConvert.byte2HexStr(batteryInfoCMD.returnContent[7]) +
                            HexConvert.byte2HexStr(batteryInfoCMD.returnContent[8]);
                    charging_current = Integer.parseInt(chgCurrent, 16);
                    String disPower = HexConvert.byte2HexStr(batteryInfoCMD.returnContent[9]) +
                            HexConvert.byte2HexStr(batteryInfoCMD.returnContent[10]);
                    discharge_power = Integer.parseInt(disPower, 16);
                    tv_Ratedchargingcurrent.setText(charging_current + "A");
                    tv_Rateddischargecurrent.setText(discharge_current + "A");
                    tv_Rateddischargepower.setText(discharge_power + "W");
                    break;
                // BMS 地址
                case 30170://0xAA:
                    // Everything after the first three reply bytes is the address, shown as hex
                    // text; a reply shorter than 3 bytes makes len negative and the array
                    // allocation throws.
                    int len = bmsInfoCMD.returnContent.length - 3;
                    byte[] tmp = new byte[len];
                    System.arraycopy(bmsInfoCMD.returnContent, 3, tmp, 0, bmsInfoCMD.returnContent.length - 3);
                    tv_BMS_address.setText(HexConvert.byte2HexStr2(tmp, tmp.length).trim());
                    break;
                // BMS型号
                case 30176: // 0xb0:
                    // The model is a fixed 16-byte GB2312 text starting at reply byte 3, so the
                    // reply must hold at least 19 bytes. String.trim removes chars up to U+0020,
                    // so padding spaces and trailing NULs are dropped.
                    byte[] tmp2 = new byte[16];
                    System.arraycopy(bmsInfoCMDModel.returnContent, 3, tmp2, 0, tmp2.length);
                    try {
                        String tmpString = new String(tmp2, "gb2312").trim();
                        tv_BMS_model.setText(tmpString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /// 基本信息
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    /**
     * Formatters passed to the batch reads: Byte2Sting for the text fields, FormatDate for the
     * production date, and twoByte2Int for the serial number and cell count.
     */
    private ParamFormat.Byte2Sting mByte2String = new ParamFormat.Byte2Sting();
    private ParamFormat.FormatDate mFormatDate = new ParamFormat.FormatDate();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int curcmd) {
            // The value message is queued before checkProcess. If this reply finishes the count,
            // UpdateBleInfo lands behind the message that fills this reply's field.
            BMSBatchExecCMDEntity backEntity = (BMSBatchExecCMDEntity) entity;
            Message message = new Message();
            message.what = 1;
            message.obj = backEntity;
            timeHandler.sendMessage(message);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int curcmd) {
            // A failed read still counts down, so the page does not wait for it; its field keeps
            // its earlier text.
            checkProcess();
        }
    };
    private BMSBatchExecCMDEntity mSerialNumberCMD
            , mBarCodeCMD
            , mManufacturerNameCMD
            , mDeviceNameCMD
            , mManufactureDateCMD
            , mCellOVReleaseCMD
            , mCellOverVoltageCMD
            , mPackNumCMD;

    /**
     * Sent back to back, each reply reaches commonCMDResponse, and the handler maps it to a view
     * by its cmd char. This runs only from the factory-mode success callback, so all five reads
     * depend on factory mode being entered.
     */
    public void getParams2() {
        // 读取序列号、条码、厂商、型号和生产日期
        mSerialNumberCMD = new BMSBatchExecCMDEntity('\u0016', "", twoByte2Int, null, "");
        mSerialNumberCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mSerialNumberCMD);

        mBarCodeCMD = new BMSBatchExecCMDEntity('\u00a2', "", mByte2String, null, "");
        mBarCodeCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mBarCodeCMD);

        mManufacturerNameCMD = new BMSBatchExecCMDEntity('\u00a0', "", mByte2String, null, "");
        mManufacturerNameCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mManufacturerNameCMD);

        mDeviceNameCMD = new BMSBatchExecCMDEntity('\u00a1', "", mByte2String, null, "");
        mDeviceNameCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDeviceNameCMD);

        mManufactureDateCMD = new BMSBatchExecCMDEntity('\u0015', "", mFormatDate, null, "");
        mManufactureDateCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mManufactureDateCMD);
    }

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int curcmd) {
            BMSParamsCMDEntity paramsEntity = (BMSParamsCMDEntity) entity;
            // The first two reply bytes form a big-endian number, so 0x00 0x75 gives 117. Adding
            // MSG_PARAMS_RESPONSE selects the handler case, so a reply whose prefix matches no
            // case is only logged and counted down.
            int result = ((entity.returnContent[0] & 0xff) << 8) + (entity.returnContent[1] & 0xff);
            String msg = "params return :" +
                    paramsEntity.cmdStart + "   " +
                    result + "  " +
                    HexConvert.byte2HexStr(entity.returnContent, entity.returnContent.length);
            Log.i(TAG, msg);
            //处理结果
            timeHandler.sendEmptyMessage(result + Constant_xx.MSG_PARAMS_RESPONSE);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int curcmd) {
            checkProcess();
        }
    };
    /// ble 返回信息
    private ICMDResponse blerenameResponse = new ICMDResponse() {
        // hideLoading runs on the callback's thread, while saving and showing the name are posted
        // to the UI thread. The name is read again from the input box at that moment rather than
        // from the sent bytes, and stored under "BluetoothName" so initView shows it next time.
        @Override
        public void success(BMSCommandEntity entity, int curcmd) {
            Log.i(TAG, "蓝牙命名成功");
            hideLoading();
            //返回主线程更新ui
            runOnUiThread(() -> {
                //更新UI
                String blename = mEdBluetoothname.getText().toString().trim();
                SPUtils.getInstance(BluetoothInfoActivity.this).put("BluetoothName", blename);
                tv_Bluetooth_name.setText(blename);
                showMsg(getString(R.string.txt_Setsuccessfully));
            });
        }

        @Override
        public void fail(BMSCommandEntity entity, int curcmd) {
            // On failure the reply code is logged, and the old name stays in both the view and
            // SPUtils.
            Log.i(TAG, "蓝牙命名失败:" + curcmd);
            hideLoading();
            //返回主线程更新ui
            runOnUiThread(() -> showMsg(getString(R.string.txt_Settingfailed)));
        }
    };

    private int cmdCount = 0;
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int curcmd) {
            cmdCount++;
            if (cmdCount == 2) {
                //返回主线程更新ui
                runOnUiThread(() -> {
                    //更新UI
                    if (tvTopTitleR.getText().toString().equals(getString(R.string.battery_ternary)))
                        tvTopTitleR.setText(getString(R.string.battery_lithium));
                    else tvTopTitleR.setText(getString(R.string.battery_ternary));
                });
                cmdCount = 0;
                hideLoading();
                showMsg(getString(R.string.txt_Setsuccessfully));
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
            }
        }

        @Override
        public void fail(BMSCommandEntity entity, int curcmd) {
            cmdCount++;
            if (cmdCount == 2) {
                //返回主线程更新ui
                runOnUiThread(() -> {
                    if (tvTopTitleR.getText().toString().equals(getString(R.string.battery_ternary)))
                        tvTopTitleR.setText(getString(R.string.battery_lithium));
                    else tvTopTitleR.setText(getString(R.string.battery_ternary));
                });
                cmdCount = 0;
                hideLoading();
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                byte[] content = ((BMSBatchExecCMDEntity) entity).getResponseSrcDatas();
                if (content[2] == 0 && content[3] == 0)
                    showMsg(getString(R.string.txt_Setsuccessfully));
                else showMsg(getString(R.string.txt_Settingfailed));
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {

    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
