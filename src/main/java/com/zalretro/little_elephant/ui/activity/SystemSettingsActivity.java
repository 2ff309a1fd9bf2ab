/*
 * Reads seven battery-management parameters over Bluetooth, shows them, and writes new values
 * back. initData shows loading, and getCmdParams sends seven reads that all report to
 * paramsResponse. That callback posts the register address plus Constant_xx.MSG_PARAMS_RESPONSE to
 * timeHandler, which decodes the reply kept in the matching command field; checkProcess syncs the
 * values and hides loading once all reads are counted. A write runs onClickSystem → factory-mode
 * command → factoryResponse → handler sends paramSetEntity → paramSetResponse → handler sends
 * close-factory-mode → closeFactoryResponse hides loading. Each step starts only on the previous
 * reply, so paramSetEntity must be filled before the factory-mode command goes out.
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

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.DialogUtils;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemSettingsActivity extends BaseActivity {

    private static final String TAG = SystemSettingsActivity.class.getName();
    /**
     * Result of the last BleCommand.IsInputProtect range check in onClickSystem; false means the
     * value lies outside the range named in the toast and nothing is sent.
     */
    private boolean InputPram;
    /**
     * Overwritten on each accepted range-checked write in onClickSystem with the frame
     * BleCommand.getWriteBLECommand builds for that address and value.
     */
    private byte[] WriteLine = {};

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    /**
     * This is the number of query callbacks awaited before loading hides and the first sync runs:
     * one for each of the seven reads in getCmdParams.
     */
    private int paramProcess = 7;
    private BMSBatchExecCMDEntity packNumDateCMD;
    private TextView mTvDiscerncurrent;//识别电流
    private EditText mEdDiscerncurrent;
    private TextView mTvDormancy;//休眠时间
    private EditText mEdDormancy;
    private TextView mTvInterval;//容量复位间隔
    private EditText mEdInterval;
    private TextView mTvBatteryNum;//电池串数
    private EditText mEdBatteryNum;
    private TextView mTvDetection;//RSNS阻值
    private EditText mEdDetection;
    private TextView tv_Serialnumber;//流水号


    private TextView mTvCycles;//设计循环
    private EditText mEdCycles;
    private EditText mEdSerial;

    private TextView mTvSetDiscerncurrent;//识别电流
    private TextView mTvSetDormancy;//休眠时间
    private TextView mTvSetInterval;//容量复位间隔
    private TextView mTvSetBatteryNum;//电池串数
    private TextView mTvSetDetection;//RSNS阻值
    private View identity_current_layout;
    private View sleep_time_layout;
    private View interval_layout;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

    /**
     * Built with the no-argument constructor, which binds it to the looper of the thread creating
     * the activity, so handleMessage runs where views may be touched; the ICMDResponse callbacks
     * post here rather than updating views. Each numeric case is 30000 plus a register address
     * read in getCmdParams, e.g. 30000 + 0x79 = 30121.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int cmdCode = msg.what;
            float vaule;
            switch (cmdCode) {
                case 30006:
                    //BMS流水号
                    int BMSSoN = (mSerialNumberCMD.returnContent[3] << 8) + (mSerialNumberCMD.returnContent[4] & 0xFF);
                    tv_Serialnumber.setText("" + BMSSoN);
                    break;

                case 30007:
                    //设计循环
                    int BMSCycle = (cyclesCMD.returnContent[3] << 8) + (cyclesCMD.returnContent[4] & 0xff);
                    mTvCycles.setText(BMSCycle + "");

                    break;

                // Last step of a write; paramSetResponse posts this on both success and failure,
                // so factory mode is closed whether or not the write took.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE://设置完成
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 30028://RSNS电阻
                    // RSNS is held in tenths: raw 0x00, 0xFA gives 250, shown as 25.0. This is the
                    // only read case that calls UpdateSystem, pushing all five displayed values
                    // each time an RSNS reply is decoded.
                    vaule = (currentResistanceCMD.returnContent[3] << 8) + (currentResistanceCMD.returnContent[4] & 0xff);
                    vaule = vaule / 10;
                    mTvDetection.setText(CommonUtil.formatFloat(vaule, 1));
                    UpdateSystem();
                    break;
                case 30031://BMS电池串数
                    vaule = (serialCMD.returnContent[3] << 8) + (serialCMD.returnContent[4] & 0xff);
                    mTvBatteryNum.setText(CommonUtil.formatFloat(vaule, 0));
                    break;
                case 30113://容量复位间隔
                    // Byte 3 is masked with 0xff here, so the high byte counts as 0–255 and values
                    // up to 65535 decode as positive, matching the 600~65535 input range.
                    vaule = ((capacityResetCMD.returnContent[3] & 0xff) << 8) + (capacityResetCMD.returnContent[4] & 0xff);
                    mTvInterval.setText(CommonUtil.formatFloat(vaule, 0));
                    break;
                case 30121://识别电流
                    vaule = (minCurrentCMD.returnContent[3] << 8) + (minCurrentCMD.returnContent[4] & 0xff);
                    mTvDiscerncurrent.setText(CommonUtil.formatFloat(vaule, 0));
                    break;
                case 30122://休眠时间
                    vaule = (sleepTimeCMD.returnContent[3] << 8) + (sleepTimeCMD.returnContent[4] & 0xff);
                    mTvDormancy.setText(CommonUtil.formatFloat(vaule, 0));
                    break;
                // Factory mode was entered (factoryResponse succeeded), so the write prepared by
                // onClickSystem's setParams call is sent now.
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    //通过蓝牙发送设置指令
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                default:
                    break;
            }
        }
    };

    //协议转换工具类
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    /**
     * Kept as fields because timeHandler reads their returnContent after the response callback has
     * returned; each is replaced whenever getCmdParams runs.
     */
    private BMSParamsCMDEntity mSerialNumberCMD;//流水号
    private BMSParamsCMDEntity cyclesCMD;//设计循环
    private BMSParamsCMDEntity capacityResetCMD;//容量复位间隔
    private BMSParamsCMDEntity minCurrentCMD; //识别电流
    private BMSParamsCMDEntity sleepTimeCMD; //休眠时间
    private BMSParamsCMDEntity serialCMD; //电池串数
    private BMSParamsCMDEntity currentResistanceCMD;//RSNS电阻值


    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setImageResource(R.drawable.ic_top_back);
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        mTvDiscerncurrent = findViewById(R.id.tv_Discerncurrent);//返回值
        mEdDiscerncurrent = findViewById(R.id.ed_Discerncurrent);//输入值/点击设置传值
        mTvSetDiscerncurrent = findViewById(R.id.tv_set_Discerncurrent);

        mTvDormancy = findViewById(R.id.tv_Dormancy);//返回值
        mEdDormancy = findViewById(R.id.ed_Dormancy);//输入值/点击设置传值
        mTvSetDormancy = findViewById(R.id.tv_set_Dormancy);

        mTvInterval = findViewById(R.id.tv_Interval);//返回值
        mEdInterval = findViewById(R.id.ed_Interval);//输入值/点击设置传值
        mTvSetInterval = findViewById(R.id.tv_set_Interval);

        mTvBatteryNum = findViewById(R.id.tv_BatteryNum);//返回值
        mEdBatteryNum = findViewById(R.id.ed_BatteryNum);//输入值/点击设置传值
        mTvSetBatteryNum = findViewById(R.id.tv_set_BatteryNum);

        mTvDetection = findViewById(R.id.tv_Detection);//返回值
        mEdDetection = findViewById(R.id.ed_Detection);//输入值/点击设置传值
        mTvSetDetection = findViewById(R.id.tv_set_Detection);

        mTvCycles = findViewById(R.id.tv_cycles);//返回值
        mEdCycles = findViewById(R.id.ed_cycles);//输入值/点击设置传值

        mEdSerial = findViewById(R.id.ed_serial);//输入值/点击设置传值
        tv_Serialnumber = findViewById(R.id.tv_Serialnumber);
        findViewById(R.id.ll_cycles).setVisibility(View.VISIBLE);

        identity_current_layout = findViewById(R.id.identity_current_layout); //识别电流
        sleep_time_layout = findViewById(R.id.sleep_time_layout);
        interval_layout = findViewById(R.id.interval_layout);
        // Callbacks are wired once here and every write reuses these three entities, so a second
        // click before a sequence finishes overwrites paramSetEntity's parameters before the first
        // one is sent.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        paramSetEntity = new BMSParamsCMDEntity();
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);


        findViewById(R.id.ll_change_first_psw).setOnClickListener(v ->{
            // Changing the first-level password is allowed only once a second-level or root
            // password has been accepted; otherwise only a toast is shown.
            if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK || BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                DialogUtils.getInstances()
                        .changeFirstPswDialog(SystemSettingsActivity.this, (data, extra)->{
                            BleUtils.changeFirstLevPsw(data);
                        });
            } else {
                ToastUtils.getInstance().showDefault(SystemSettingsActivity.this, getString(R.string.no_authorize_change_first_psw));
            }

        });
    }


    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        // Loading stays up until checkProcess has counted all seven read replies.
        showLoading();
        getCmdParams();
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_system_setting;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {

    }

    @Override
    protected boolean useEventBus() {
        //注册eventBus
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two-byte checksum: the unsigned bytes of value are summed, 0x2e + 1 + setAddress is added,
     * and the total is negated in two's complement; the result is the last two bytes of
     * CommonUtil.intToByteArray's output. E.g. value {0x01, 0x2C}, setAddress 0x79: 45 + 168 =
     * 213, negated to -213 (0xFFFFFF2B). An empty value adds 0, leaving only the address term.
     */
    public static byte[] checkSum(byte[] value, int setAddress) {
        int sum = 0x00;
        for (byte paramSingle : value) {
            sum += (paramSingle & 0xff);
        }
        int addressTotal = 0x2e + 1 + setAddress;
        int sizeTotal = (~(sum + addressTotal)) + 1;//补码
        byte[] totalArr = CommonUtil.intToByteArray(sizeTotal);
        byte[] result = new byte[]{
                totalArr[totalArr.length - 2],
                totalArr[totalArr.length - 1]
        };
        return result;
    }


    /**
     * 事件处理方法
     *
     * @param view
     */
    public void onClickSystem(View view) {
        // Each set branch keeps one order: validate the text, fill paramSetEntity with setParams,
        // start the factory-mode sequence, then show the entered value at once and clear the
        // field; the shown value is not re-read from the BMS afterwards. Empty text only shows a
        // prompt.
        switch (view.getId()) {
            case R.id.tv_set_serial:
                if (!mEdSerial.getText().toString().trim().equals("")) {
                    int BatteryNum1 = Integer.parseInt(mEdSerial.getText().toString().trim());
                    showLoading();
                    // Addresses 6 and 7 are the registers getCmdParams reads for serial number and
                    // design cycles; these two writes get no range check.
                    int address = 6;
                    paramSetEntity.setParams(address, 1, HexConvert.intToBytes(BatteryNum1));
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_Serialnumber.setText(mEdSerial.getText().toString().trim());
                    mEdSerial.setText("");
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_cycles:
                if (!mEdCycles.getText().toString().trim().equals("")) {
                    int BatteryNum = Integer.parseInt(mEdCycles.getText().toString().trim());
                    showLoading();
                    int address = 7;
                    paramSetEntity.setParams(address, 1, HexConvert.intToBytes(BatteryNum));
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    mTvCycles.setText(mEdCycles.getText().toString().trim());
                    mEdCycles.setText("");
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_Discerncurrent://识别电流
                if (!mEdDiscerncurrent.getText().toString().trim().equals("")) {
                    int ByteThree = Integer.parseInt(mEdDiscerncurrent.getText().toString().trim());
                    // Accepts 50 to 5000, the range named in the toast; out-of-range input clears
                    // the field and sends nothing.
                    InputPram = BleCommand.IsInputProtect(ByteThree, 5000, 50);
                    if (!InputPram) {
                        String msg = String.format(getResources().getString(R.string.txt_setrangebetween), "50~5000");
                        showDefaultMsg(msg);
                        mEdDiscerncurrent.setText("");
                    } else {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x79, ByteThree);

                        // Address 0x79 matches minCurrentCMD's read, so a later read of this
                        // register lands in case 30121.
                        paramSetEntity.setParams(0x79, 1, HexConvert.intToBytes(ByteThree));
                        // Only the factory-mode command is started here; paramSetEntity goes out
                        // later from timeHandler once factoryResponse succeeds.
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        // 输入值显示
                        mTvDiscerncurrent.setText(mEdDiscerncurrent.getText().toString().trim());
                        mEdDiscerncurrent.setText("");
                    }
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Dormancy://休眠时间
                if (!mEdDormancy.getText().toString().trim().equals("")) {
                    int ByteFour = Integer.parseInt(mEdDormancy.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ByteFour, 255, 10);
                    if (!InputPram) {
                        String msg = String.format(getResources().getString(R.string.txt_setrangebetween), "10~255");
                        showDefaultMsg(msg);
                        mEdDormancy.setText("");
                    } else {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x7A, ByteFour);

                        paramSetEntity.setParams(0x7A, 1, HexConvert.intToBytes(ByteFour));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        // 输入值显示
                        mTvDormancy.setText(mEdDormancy.getText().toString().trim());
                        mEdDormancy.setText("");
                    }
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Interval://容量复位
                if (!mEdInterval.getText().toString().trim().equals("")) {
                    int ByteFive = Integer.parseInt(mEdInterval.getText().toString().trim());
                    // Accepts 600 to 65535, the upper bound being the largest two-byte value.
                    InputPram = BleCommand.IsInputProtect(ByteFive, 65535, 600);
                    if (!InputPram) {
                        String msg = String.format(getResources().getString(R.string.txt_setrangebetween), "600~65535");
                        showDefaultMsg(msg);
                        mEdInterval.setText("");
                    } else {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x71, ByteFive);

                        paramSetEntity.setParams(0x71, 1, HexConvert.intToBytes(ByteFive));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        // 输入值显示
                        mTvInterval.setText(mEdInterval.getText().toString().trim());
                        mEdInterval.setText("");
                    }
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_BatteryNum://输入串数
                if (!mEdBatteryNum.getText().toString().trim().equals("")) {
                    int ByteSix = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ByteSix, 30, 3);
                    if (!InputPram) {
                        String msg = String.format(getResources().getString(R.string.txt_setrangebetween), "3~30");
                        showDefaultMsg(msg);
                        mEdBatteryNum.setText("");
                    } else {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x1F, ByteSix);
                        paramSetEntity.setParams(0x1F, 1, HexConvert.intToBytes(ByteSix));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);

                        // 输入值显示
                        mTvBatteryNum.setText(mEdBatteryNum.getText().toString().trim());
                        mEdBatteryNum.setText("");
                    }
                }else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Detection://设置BMS采样阻值
                if (!mEdDetection.getText().toString().trim().equals("")) {
                    // Input has one decimal place and is sent in tenths: "2.5" becomes 25, and
                    // extra decimals are cut by the int cast, so "2.57" also becomes 25. The
                    // 1..500 check is the 0.1~50 range in tenths.
                    int ByteSeven = (int) (Float.parseFloat(mEdDetection.getText().toString().trim()) * 10);
                    InputPram = BleCommand.IsInputProtect(ByteSeven, 500, 1);
                    if (!InputPram) {
                        String msg = String.format(getResources().getString(R.string.txt_setrangebetween), "0.1~50");
                        showDefaultMsg(msg);
                        mEdDetection.setText("");
                    } else {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x1C, ByteSeven);
                        paramSetEntity.setParams(0x1C, 1, HexConvert.intToBytes(ByteSeven));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);

                        mTvDetection.setText(mEdDetection.getText().toString().trim());//输入值显示


                        mEdDetection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            default:
                break;
        }
    }


    /**
     * Wraps toSystemJson under the key systemSet and hands it to BleInfoUpdateHelper; a
     * JSONException is only printed, so that sync is skipped.
     */
    private void UpdateSystem() {
        JSONObject jsonInfo = new JSONObject();
        try {
            JSONObject systemDatas = this.toSystemJson();
            jsonInfo.put("systemSet", systemDatas);
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the sync payload from the five displayed TextViews rather than the raw replies, so it
     * carries whatever was last shown, including values set by onClickSystem before the BMS
     * replied. Each view must hold numeric text, as Double.parseDouble throws
     * NumberFormatException otherwise. Serial number and cycles are not included.
     */
    public JSONObject toSystemJson() throws JSONException {
        JSONObject jsonInfo = new JSONObject();
        jsonInfo.put("identifyCurrent", Double.parseDouble(mTvDiscerncurrent.getText().toString().trim()));
        jsonInfo.put("sleepTime", Double.parseDouble(mTvDormancy.getText().toString().trim()));
        jsonInfo.put("capacityInterval", Double.parseDouble(mTvInterval.getText().toString().trim()));
        jsonInfo.put("strCount", Double.parseDouble(mTvBatteryNum.getText().toString().trim()));
        jsonInfo.put("rsnsValue", Double.parseDouble(mTvDetection.getText().toString().trim()));
        return jsonInfo;
    }


    /**
     * Sends seven reads, all answered through paramsResponse; each reply counts paramProcess down
     * once, so the number of sends here must match its starting value. Replies are dispatched by
     * the address inside each reply, not by send order.
     */
    private void getCmdParams() {
        minCurrentCMD = new BMSParamsCMDEntity(0x79, 1);
        minCurrentCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(minCurrentCMD);

        sleepTimeCMD = new BMSParamsCMDEntity(0x7A, 1);
        sleepTimeCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(sleepTimeCMD);

        capacityResetCMD = new BMSParamsCMDEntity(0x71, 1);
        capacityResetCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capacityResetCMD);

        serialCMD = new BMSParamsCMDEntity(0x1F, 2);
        serialCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(serialCMD);

        currentResistanceCMD = new BMSParamsCMDEntity(0x1C, 1);
        currentResistanceCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(currentResistanceCMD);

        cyclesCMD = new BMSParamsCMDEntity(0x07, 1);
        cyclesCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(cyclesCMD);

        mSerialNumberCMD = new BMSParamsCMDEntity(0x06, 1);
        mSerialNumberCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(mSerialNumberCMD);
    }


    /**
     * Called once per read reply, on success or failure; at zero it syncs and hides loading. The
     * counter is never reset, so later calls drive it negative and the zero branch runs once per
     * activity instance.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateSystem();
            hideLoading();
        }
    }


    /**
     * Handles batch-command replies: counts toward the same paramProcess countdown and posts the
     * entity with what 1. The cast means it may be attached only to BMSBatchExecCMDEntity
     * commands.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int token) {
            checkProcess();
            BMSBatchExecCMDEntity batchExecCMDEntity = (BMSBatchExecCMDEntity) cmdEntity;
            Message message = new Message();
            message.what = 1;
            message.obj = batchExecCMDEntity;
            timeHandler.sendMessage(message);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int token) {
            checkProcess();
        }
    };

    private ICMDResponse paramsResponse = new ICMDResponse() {//通用查询返回
        @Override
        public void success(BMSCommandEntity cmdEntity, int token) {
            BMSParamsCMDEntity paramsEntity = (BMSParamsCMDEntity) cmdEntity;

            // The first two reply bytes are the register address, high byte first; adding
            // MSG_PARAMS_RESPONSE gives the handler case, e.g. 0x00, 0x79 → 121 → 30121 when that
            // constant is 30000.
            int address = ((cmdEntity.returnContent[0] & 0xFF) << 8) + (cmdEntity.returnContent[1] & 0xFF);
            Log.i(TAG, "params return :" + paramsEntity.cmdStart + "   " + address + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            //发送消息到主线程，进行修改UI
            timeHandler.sendEmptyMessage(address + Constant_xx.MSG_PARAMS_RESPONSE);
            // Counted after the post on both success and failure, so a failed read still lets
            // loading end.
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int token) {
            checkProcess();
        }
    };

    private ICMDResponse factoryResponse = new ICMDResponse() {//进入工厂模式
        @Override
        public void success(BMSCommandEntity cmdEntity, int token) {
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        // On failure neither the parameter write nor the close-factory-mode command is sent; the
        // sequence stops here.
        @Override
        public void fail(BMSCommandEntity cmdEntity, int token) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };


    /**
     * Ends the write sequence, so loading is hidden on both outcomes.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {//关闭工厂模式
        @Override
        public void success(BMSCommandEntity cmdEntity, int token) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int token) {
            hideLoading();
        }
    };

    /**
     * On success loading stays visible until closeFactoryResponse; on failure it is hidden here,
     * and factory mode is still closed through MSG_PARAMS_SET_RESPONSE.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {//通用设置返回
        @Override
        public void success(BMSCommandEntity cmdEntity, int token) {
            BMSParamsCMDEntity paramsEntity = (BMSParamsCMDEntity) cmdEntity;
            showMsg(getString(R.string.txt_Setsuccessfully));
            //同步电池信息
            UpdateSystem();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int token) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    /**
     * Write entity shared by every set button: built in write mode in initView, refilled by
     * setParams before each factory-mode command, and sent by timeHandler on MSG_FACTORY_RESPONSE.
     */
    private BMSParamsCMDEntity paramSetEntity;


}
