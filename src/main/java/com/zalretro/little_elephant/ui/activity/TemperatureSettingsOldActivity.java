/*
 * Reads and writes twelve charge and discharge temperature limits and delays on a battery
 * management system over Bluetooth, using the older command set. Opening the screen sends the
 * factory-mode command, and its first confirmation starts getOldParams. getOldParams sends ten
 * reads, whose answers pass through commonCMDResponse into timeHandler to fill the labels and
 * count paramProcess down. Each set button checks the edit box against the cached neighbour
 * values, stores a follow-up code from 32001 to 32012 in the factory-mode command and sends it
 * again. The confirmation of that command posts the code, and timeHandler then writes the value.
 * The write's answer posts MSG_PARAMS_SET_RESPONSE, which leaves factory mode, and
 * closeFactoryResponse reports the result using mSetFailed.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 温度设置（老版本）
 */
public class TemperatureSettingsOldActivity extends BaseActivity {
    /**
     * Class name, stored into the static BluetoothUtil.QueueTag by initData.
     */
    private final static String TAG = TemperatureSettingsOldActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    /**
     * Edit boxes for the value to be written; a write case in timeHandler parses the box and then
     * clears it, so the text must still be there when that 320xx message runs.
     */
    private EditText mEdChargingHighTemp;
    private EditText mEdChargingHighRecovery;
    private EditText mEdChargingHighDelayed;
    private EditText mEdChargingLowTemp;
    private EditText mEdChargingLowRecovery;
    private EditText mEdChargingLowDelayed;
    private EditText mEdDischargeHighTemp;
    private EditText mEdDischargeHighRecovery;
    private EditText mEdDischargeHighDelayed;
    private EditText mEdDischargeLow;
    private EditText mEdDischargeLowRecovery;
    private EditText mEdDischargeLowDelayed;
    /**
     * Labels showing each setting's current value; read answers and write cases both set them, and
     * toTempJson parses them, so each must hold a number whenever UpdateTemp runs.
     */
    private TextView mTvChargingHighTemp;
    private TextView mTvChargingHighRecovery;
    private TextView mTvChargingHighDelayed;
    private TextView mTvChargingLowTemp;
    private TextView mTvChargingLowRecovery;
    private TextView mTvChargingLowDelayed;
    private TextView mTvDischargeHigh;
    private TextView mTvDischargeHighRecovery;
    private TextView mTvDischargeHighDelayed;
    private TextView mTvDischargeLow;
    private TextView mTvDischargeLowRecovery;
    private TextView mTvDischargeLowDelayed;
    /**
     * Set buttons, found in initView; their ids are the cases of onClickTemperature.
     */
    private TextView mTvSetChargingHighTemp;
    private TextView mTvSetChargingHighRecovery;
    private TextView mTvSetChargingHighDelayed;
    private TextView mTvSetChargingLowTemp;
    private TextView mTvSetChargingLowRecovery;
    private TextView mTvSetChargingLowDelayed;
    private TextView mTvSetDischargeHighTemp;
    private TextView mTvSetDischargeHighRecovery;
    private TextView mTvSetDischargeHighDelayed;
    private TextView mTvSetDischargeLow;
    private TextView mTvSetDischargeLowRecovery;
    private TextView mTvSetDischargeLowDelayed;
    /**
     * Cached integer values used as bounds for each other in onClickTemperature; read answers fill
     * them with the truncated showVal and a click that passes the check overwrites them.
     */
    private int mChargingHighTemp;
    private int mChargingHighRecovery;
    private int mChargingHighDelayed;
    private int mChargingLowTemp;
    private int mChargingLowRecovery;
    private int mChargingLowDelayed;
    private int mDischargeHighTemp;
    private int mDischargeHighRecovery;
    private int mDischargeHighDelayedp;
    private int mDischargeLowTemp;
    private int mDischargeLowRecovery;
    private int mDischargeLowDelayedp;
    /**
     * Sent once when the screen opens and again before every write; the next message stored on it
     * tells factoryResponse which write case to run.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * All twelve commands stay null until getOldParams builds them, and factoryResponse treats a
     * null mChgOverTempCMD as the first confirmation of factory mode.
     */
    private BMSBatchExecCMDEntity mChgOverTempCMD;//充电高温保护温度 0x18
    private BMSBatchExecCMDEntity mChgOTReleaseCMD;//充电高温恢复温度  0x19
    private BMSBatchExecCMDEntity mChgOTReleaseDelayCMD;//充电高温 延时 0x3A
    private BMSBatchExecCMDEntity mChgLowTempCMD;//充电低温保护温度  0x1A
    private BMSBatchExecCMDEntity mChgLTReleaseCMD;//充电低温恢复温度 0x1B
    private BMSBatchExecCMDEntity mChgLTReleaseDelayCMD;//充电低温延时 0x3A
    private BMSBatchExecCMDEntity mDisOverTempCMD;//放电高温保护 0X1C
    private BMSBatchExecCMDEntity mDisOTReleaseCMD;//放电高温恢复 0X1D
    private BMSBatchExecCMDEntity mDisOTReleaseDelayCMD;//放电高温ms延时 0X3B
    private BMSBatchExecCMDEntity mDisLowTempCMD;//放电低温保护 0X1E
    private BMSBatchExecCMDEntity mDisLTReleaseCMD;//放电低温恢复 0X1F
    private BMSBatchExecCMDEntity mDisLTReleaseDelayCMD;//放电低温ms延时 0X3B
    /**
     * Holds only the latest IsInputProtect result; each set case assigns it before testing it.
     */
    private boolean InputPram = true;
    /**
     * Follow-up code held when factory mode is first confirmed, run once all reads have reported.
     */
    private int mPendingMsg;
    /**
     * Whether the last write was reported as failed, read when factory mode has been left.
     */
    private boolean mSetFailed;
    /**
     * Ten is the number of read commands getOldParams sends: the two high-delay commands are built
     * but never sent, because their values arrive in the frames of the paired low-delay commands.
     * Each answer or failure lowers the count by one. The sync and the pending write run only when
     * it reaches exactly zero, so later calls take it below zero and do nothing further.
     */
    private int paramProcess = 10; //参数读取流程
    //处理读取结果和写入过程
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int message = msg.what;
            switch (message) {
                case 1: {
                    BMSBatchExecCMDEntity cmd = (BMSBatchExecCMDEntity) msg.obj;
                    char ch = cmd.cmd;
                    switch (ch) {
                        case (char) 0x18://充电高温保护
                            // Parsing as float and casting drops the fraction toward zero: "45.6"
                            // caches 45 and "-10.5" caches -10. The label keeps the full text for
                            // toTempJson.
                            mChargingHighTemp = (int) Float.parseFloat(cmd.showVal);
                            mTvChargingHighTemp.setText(cmd.showVal);
                            break;
                        case (char) 0x19://充电高温恢复温度
                            mChargingHighRecovery = (int) Float.parseFloat(cmd.showVal);
                            mTvChargingHighRecovery.setText(cmd.showVal);
                            break;
                        case (char) 0x1A://充电低温保护
                            mChargingLowTemp = (int) Float.parseFloat(cmd.showVal);
                            mTvChargingLowTemp.setText(cmd.showVal);
                            break;
                        case (char) 0x1B://充电低温恢复
                            mChargingLowRecovery = (int) Float.parseFloat(cmd.showVal);
                            mTvChargingLowRecovery.setText(cmd.showVal);
                            break;
                        case (char) 0x1C://放电高温保护
                            mDischargeHighTemp = (int) Float.parseFloat(cmd.showVal);
                            mTvDischargeHigh.setText(cmd.showVal);
                            break;
                        case (char) 0x1D://放电高温恢复
                            mDischargeHighRecovery = (int) Float.parseFloat(cmd.showVal);
                            mTvDischargeHighRecovery.setText(cmd.showVal);
                            break;
                        case (char) 0x1E://放电低温保护
                            mDischargeLowTemp = (int) Float.parseFloat(cmd.showVal);
                            mTvDischargeLow.setText(cmd.showVal);
                            break;
                        case (char) 0x1F://放电低温恢复
                            mDischargeLowRecovery = (int) Float.parseFloat(cmd.showVal);
                            mTvDischargeLowRecovery.setText(cmd.showVal);
                            break;
                        // Only the low-delay 0x3A command is sent, so its single answer fills both
                        // charge delays. The formatted value goes to the low-delay label, and byte
                        // 5 of the raw frame goes to the high-delay label, masked with 0xff so
                        // that a byte 0xC8 shows 200 rather than -56.
                        case (char) 0x3A:// 充放电高低延时
                            mTvChargingLowDelayed.setText(cmd.showVal);
                            byte[] r = cmd.getResponseSrcDatas();
                            mTvChargingHighDelayed.setText((r[5] & 0xff) + "");
                            break;
                        // One 0x3B response fills both discharge delays the same way: the low delay
                        // from the formatted value (byte 0, which 32012 writes) and the high delay
                        // from byte 5 of the raw frame (byte 1, which 32009 writes). replace turns
                        // "5.0" into "5".
                        case (char) 0x3B://放电高低温恢复
                            r = cmd.getResponseSrcDatas();
                            mTvDischargeLowDelayed.setText(cmd.showVal.replace(".0", ""));
                            mTvDischargeHighDelayed.setText((r[5] & 0xff) + "");
                            break;
                    }
                    // Counted once the label shows the value, so the sync at zero sends it.
                    checkProcess();
                    break;
                }
                // Reached after every write answer, success or failure; sending the close command
                // ends factory mode, and closeFactoryResponse then hides the loading indicator.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE://退出工程模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                // Single-value write steps shared by most cases. Parse the box, which
                // onClickTemperature has already checked for emptiness and range. Then switch the
                // read command to write mode with the new content, send its answer to
                // paramSetResponse, and send it. The label is changed right after the send and
                // before the box is cleared, so a sync started by the answer reads the new text.
                case 32001: //充电高温保护温度 0x18
                    int ChargingHighTemp = Integer.parseInt(mEdChargingHighTemp.getText().toString().trim());
                    mChgOverTempCMD.setWriteMode();
                    mChgOverTempCMD.setContent(ChargingHighTemp + "");
                    mChgOverTempCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgOverTempCMD);
                    mTvChargingHighTemp.setText(mEdChargingHighTemp.getText().toString().trim());
                    mEdChargingHighTemp.setText("");//清空
                    break;
                case 32002: //充电高温恢复温度0x19
                    int ChargingHighRecovery = Integer.parseInt(mEdChargingHighRecovery.getText().toString().trim());
                    mChgOTReleaseCMD.setWriteMode();
                    mChgOTReleaseCMD.setContent(ChargingHighRecovery + "");
                    mChgOTReleaseCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgOTReleaseCMD);
                    mTvChargingHighRecovery.setText(mEdChargingHighRecovery.getText().toString().trim());
                    mEdChargingHighRecovery.setText("");//清空
                    break;
                // The charge high delay shares frame 0x3A with the low delay. The new value is
                // stored as content on the high-delay command, but the linked low-delay command is
                // what gets sent, with its own last read value as content ("0" if it never got
                // one). getOldParams built that command's formatter from the high-delay command.
                case 32003: //充电高温 0x3A 延时
                    int ChargingHighDelayed = Integer.parseInt(mEdChargingHighDelayed.getText().toString().trim());
                    mChgOTReleaseDelayCMD.setContent(ChargingHighDelayed + "");
                    if (mChgOTReleaseDelayCMD.isRelativeEntity()) {
                        BMSBatchExecCMDEntity relativeCmd = mChgOTReleaseDelayCMD.getRelativeEntity();
                        relativeCmd.setWriteMode();
                        if (relativeCmd.showVal == null) {
                            relativeCmd.showVal = "0";
                        }
                        relativeCmd.setContent(relativeCmd.showVal);
                        relativeCmd.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(relativeCmd);
                    } else {
                        mChgOTReleaseDelayCMD.setWriteMode();
                        mChgOTReleaseDelayCMD.setRelativeEntity(mChgOTReleaseDelayCMD);
                        mChgOTReleaseDelayCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(mChgOTReleaseDelayCMD);
                    }
                    mTvChargingHighDelayed.setText(mEdChargingHighDelayed.getText().toString().trim());
                    mEdChargingHighDelayed.setText("");//清空
                    break;
                case 32004: //充电低温保护 0x1A
                    int ChargingLowTemp = Integer.parseInt(mEdChargingLowTemp.getText().toString().trim());
                    mChgLowTempCMD.setWriteMode();
                    mChgLowTempCMD.setContent(ChargingLowTemp + "");
                    mChgLowTempCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgLowTempCMD);
                    mTvChargingLowTemp.setText(mEdChargingLowTemp.getText().toString().trim());
                    mEdChargingLowTemp.setText("");//清空
                    break;
                case 32005: //充电低温恢复 0X1B
                    int ChargingLowRecovery = Integer.parseInt(mEdChargingLowRecovery.getText().toString().trim());
                    mChgLTReleaseCMD.setWriteMode();
                    mChgLTReleaseCMD.setContent(ChargingLowRecovery + "");
                    mChgLTReleaseCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgLTReleaseCMD);
                    mTvChargingLowRecovery.setText(mEdChargingLowRecovery.getText().toString().trim());
                    mEdChargingLowRecovery.setText("");//清空

                    break;
                // Sends the same 0x3A low-delay command that case 32003 sends through the pair,
                // this time with the newly typed low delay as its content.
                case 32006: //充电低温 延时 0x3A
                    int ChargingLowDelayed = Integer.parseInt(mEdChargingLowDelayed.getText().toString().trim());
                    mChgLTReleaseDelayCMD.setWriteMode();
                    mChgLTReleaseDelayCMD.setContent(ChargingLowDelayed + "");
                    mChgLTReleaseDelayCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgLTReleaseDelayCMD);
                    mTvChargingLowDelayed.setText(mEdChargingLowDelayed.getText().toString().trim());
                    mEdChargingLowDelayed.setText("");//清空
                    break;
                case 32007: //放电高温保护 0X1C
                    int DischargeHighTemp = Integer.parseInt(mEdDischargeHighTemp.getText().toString().trim());
                    mDisOverTempCMD.setWriteMode();
                    mDisOverTempCMD.setContent(DischargeHighTemp + "");
                    mDisOverTempCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisOverTempCMD);
                    mTvDischargeHigh.setText(mEdDischargeHighTemp.getText().toString().trim());
                    mEdDischargeHighTemp.setText("");//清空
                    break;
                case 32008: //放电高温恢复 0X1D
                    int DischargeHighRecovery = Integer.parseInt(mEdDischargeHighRecovery.getText().toString().trim());
                    mDisOTReleaseCMD.setWriteMode();
                    mDisOTReleaseCMD.setContent(DischargeHighRecovery + "");
                    mDisOTReleaseCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisOTReleaseCMD);
                    mTvDischargeHighRecovery.setText(mEdDischargeHighRecovery.getText().toString().trim());
                    mEdDischargeHighRecovery.setText("");//清空
                    break;
                // Same pairing as 32003 over frame 0x3B: the typed value lands on the discharge
                // high-delay command, and the linked low-delay command is the one written, with
                // its last read value or "0".
                case 32009: //放电高温 延时 0x3B
                    int DischargeHighDelayed = Integer.parseInt(mEdDischargeHighDelayed.getText().toString().trim());
                    mDisOTReleaseDelayCMD.setContent(DischargeHighDelayed + "");
                    if (mDisOTReleaseDelayCMD.isRelativeEntity()) {
                        BMSBatchExecCMDEntity relativeCmd = mDisOTReleaseDelayCMD.getRelativeEntity();
                        relativeCmd.setWriteMode();
                        if (relativeCmd.showVal == null) {
                            relativeCmd.showVal = "0";
                        }
                        relativeCmd.setContent(relativeCmd.showVal);
                        relativeCmd.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(relativeCmd);
                    } else {
                        mDisOTReleaseDelayCMD.setWriteMode();
                        mDisOTReleaseDelayCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(mDisOTReleaseDelayCMD);
                    }
                    mTvDischargeHighDelayed.setText(mEdDischargeHighDelayed.getText().toString().trim());
                    mEdDischargeHighDelayed.setText("");//清空
                    break;
                case 32010: //放电低温保护 0x1E
                    int DischargeLowTemp = Integer.parseInt(mEdDischargeLow.getText().toString().trim());
                    mDisLowTempCMD.setWriteMode();
                    mDisLowTempCMD.setContent(DischargeLowTemp + "");
                    mDisLowTempCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisLowTempCMD);
                    mTvDischargeLow.setText(mEdDischargeLow.getText().toString().trim());
                    mEdDischargeLow.setText("");//清空
                    break;
                case 32011: //放电低温恢复 0x1F
                    int DischargeLowRecovery = Integer.parseInt(mEdDischargeLowRecovery.getText().toString().trim());
                    mDisLTReleaseCMD.setWriteMode();
                    mDisLTReleaseCMD.setContent(DischargeLowRecovery + "");
                    mDisLTReleaseCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisLTReleaseCMD);
                    mTvDischargeLowRecovery.setText(mEdDischargeLowRecovery.getText().toString().trim());
                    mEdDischargeLowRecovery.setText("");//清空
                    break;
                // Writes the 0x3B low-delay command directly; it is the same command that case
                // 32009 sends through the pair.
                case 32012: //放电低温 延时 0x3B
                    int DischargeLowDelayed = Integer.parseInt(mEdDischargeLowDelayed.getText().toString().trim());
                    mDisLTReleaseDelayCMD.setWriteMode();
                    mDisLTReleaseDelayCMD.setContent(DischargeLowDelayed + "");
                    mDisLTReleaseDelayCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisLTReleaseDelayCMD);
                    mTvDischargeLowDelayed.setText(mEdDischargeLowDelayed.getText().toString().trim());
                    mEdDischargeLowDelayed.setText("");//清空
                    break;
            }
        }
    };
    /**
     * Formatter instances shared by the read commands built in getOldParams; the temperature reads
     * use the temperature converter, and the discharge high delay uses the milli converter.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Temp2NormalUnitSwitch temp2NormalUnitSwitch = new ParamFormat.Temp2NormalUnitSwitch();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    /**
     * Handles answers to every write. Both paths set mSetFailed before posting
     * MSG_PARAMS_SET_RESPONSE, so factory mode is always left, and closeFactoryResponse sees the
     * flag for this write.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int ItemIndex) {
            // On success the loading indicator stays up until closeFactoryResponse hides it after
            // factory mode is left.
            showMsg(getString(R.string.txt_Setsuccessfully));
            UpdateTemp();//同步电池信息
            mSetFailed = false;
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity cmd, int ItemIndex) {
            // On failure the loading indicator is hidden at once, before the close command is even
            // sent.
            hideLoading();
            mSetFailed = true;
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            BMSBatchExecCMDEntity response = (BMSBatchExecCMDEntity) cmd;
            byte[] r = response.getResponseSrcDatas();
            // A failure whose raw bytes 2 and 3 are both zero is still shown as success and
            // synced. mSetFailed stays true, so closeFactoryResponse does not show the success
            // message a second time.
            if (r[2] == 0 && r[3] == 0) {
                UpdateTemp();//同步电池信息
                showMsg(getString(R.string.txt_Setsuccessfully));
            } else {
                showMsg(getString(R.string.txt_Settingfailed));
            }
        }
    };
    /**
     * Handles confirmation of entering factory mode, the step before every read and write.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int ItemIndex) {
            // On the first confirmation, keep the stored code and start the reads; checkProcess
            // posts the code only after all ten reads have reported, because the write cases use
            // commands that are null until getOldParams builds them. Later confirmations post the
            // code at once. Example: the screen opens and the reads run; later a valid charge high
            // value sets 32001, and its confirmation posts 32001 straight away.
            if (mChgOverTempCMD == null) {
                mPendingMsg = factoryModeCMDEntity.getNextMsg();
                getOldParams();
            } else {
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity cmd, int ItemIndex) {
            // Neither a read nor a write follows a failed entry into factory mode.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Handles answers to the ten read commands.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int ItemIndex) {
            // The count is taken by the handler, after it has shown the value.
            BMSBatchExecCMDEntity entity = (BMSBatchExecCMDEntity) cmd;
            Message msg = new Message();
            msg.what = 1;
            msg.obj = entity;
            timeHandler.sendMessage(msg);
        }

        @Override
        public void fail(BMSCommandEntity cmd, int ItemIndex) {
            // A failed read is counted without touching its label, so that label keeps whatever
            // text it already had when the count reaches zero.
            checkProcess();
        }
    };
    /**
     * The last step of each write; it hides the loading indicator and shows success only if
     * paramSetResponse did not flag the write as failed.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int ItemIndex) {
            hideLoading();
            if (!mSetFailed) {
                showMsg(getString(R.string.txt_Setsuccessfully));
            }
        }

        @Override
        public void fail(BMSCommandEntity cmd, int ItemIndex) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Views are looked up before the factory-mode command is sent, because the handler and
        // callbacks that its answer triggers write to these labels.
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        // Title comes from the KEY_Activity_Title intent extra.
        String title = getIntent().getStringExtra(Constant_xx.KEY_Activity_Title);
        setTitle(title, "", flTopBack, tvTopTitle, tvTopTitleR);
        // 设置监听
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
        //充电高温保护
        mTvChargingHighTemp = findViewById(R.id.tv_ChargingHighTemp);
        mEdChargingHighTemp = findViewById(R.id.ed_ChargingHighTemp);
        mTvSetChargingHighTemp = findViewById(R.id.tv_set_ChargingHighTemp);
        //充电高温恢复
        mTvChargingHighRecovery = findViewById(R.id.tv_ChargingHighRecovery);
        mEdChargingHighRecovery = findViewById(R.id.ed_ChargingHighRecovery);
        mTvSetChargingHighRecovery = findViewById(R.id.tv_set_ChargingHighRecovery);
        //充电高温延时
        mTvChargingHighDelayed = findViewById(R.id.tv_ChargingHighDelayed);
        mEdChargingHighDelayed = findViewById(R.id.ed_ChargingHighDelayed);
        mTvSetChargingHighDelayed = findViewById(R.id.tv_set_ChargingHighDelayed);
        //充电低温保护
        mTvChargingLowTemp = findViewById(R.id.tv_ChargingLowTemp);
        mEdChargingLowTemp = findViewById(R.id.ed_ChargingLowTemp);
        mTvSetChargingLowTemp = findViewById(R.id.tv_set_ChargingLowTemp);
        //充电低温恢复
        mTvChargingLowRecovery = findViewById(R.id.tv_ChargingLowRecovery);
        mEdChargingLowRecovery = findViewById(R.id.ed_ChargingLowRecovery);
        mTvSetChargingLowRecovery = findViewById(R.id.tv_set_ChargingLowRecovery);
        //充电低温延时
        mTvChargingLowDelayed = findViewById(R.id.tv_ChargingLowDelayed);
        mEdChargingLowDelayed = findViewById(R.id.ed_ChargingLowDelayed);
        mTvSetChargingLowDelayed = findViewById(R.id.tv_set_ChargingLowDelayed);
        //放电高温 保护
        mTvDischargeHigh = findViewById(R.id.tv_DischargeHigh);
        mEdDischargeHighTemp = findViewById(R.id.ed_DischargeHighTemp);
        mTvSetDischargeHighTemp = findViewById(R.id.tv_set_DischargeHighTemp);
        //放电高温恢复温度
        mTvDischargeHighRecovery = findViewById(R.id.tv_DischargeHighRecovery);
        mEdDischargeHighRecovery = findViewById(R.id.ed_DischargeHighRecovery);
        mTvSetDischargeHighRecovery = findViewById(R.id.tv_set_DischargeHighRecovery);
        //放电高温解除延时
        mTvDischargeHighDelayed = findViewById(R.id.tv_DischargeHighDelayed);
        mEdDischargeHighDelayed = findViewById(R.id.ed_DischargeHighDelayed);
        mTvSetDischargeHighDelayed = findViewById(R.id.tv_set_DischargeHighDelayed);
        //放电低温保护
        mTvDischargeLow = findViewById(R.id.tv_DischargeLow);
        mEdDischargeLow = findViewById(R.id.ed_DischargeLow);
        mTvSetDischargeLow = findViewById(R.id.tv_set_DischargeLow);
        //放电低温恢复
        mTvDischargeLowRecovery = findViewById(R.id.tv_DischargeLowRecovery);
        mEdDischargeLowRecovery = findViewById(R.id.ed_DischargeLowRecovery);
        mTvSetDischargeLowRecovery = findViewById(R.id.tv_set_DischargeLowRecovery);
        //放电低温解除延时
        mTvDischargeLowDelayed = findViewById(R.id.tv_DischargeLowDelayed);
        mEdDischargeLowDelayed = findViewById(R.id.ed_DischargeLowDelayed);
        mTvSetDischargeLowDelayed = findViewById(R.id.tv_set_DischargeLowDelayed);
        //设置工程模式
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        // The factory-mode command keeps the same response object for its whole life; only its
        // next message changes between sends.
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        //设置退出工程模式
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        // The close command is built once and reused for every write, since timeHandler sends this
        // same instance each time.
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        // 进入工程模式
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    @Override
    protected void initData() {
        // Shows the loading indicator that checkProcess hides once all ten reads have reported.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_temperature_setting;
    }


    @Override
    protected void onDestroy() {
        // Removing all pending callbacks and messages (null matches every token) stops queued read
        // results, writes and close commands from running after the activity is destroyed.
        super.onDestroy();
        if (null != timeHandler) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Receives every posted EventBusMsg on the main thread and does nothing with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {
    }

    /**
     * 参数读取计数，全部返回后同步并关闭加载
     */
    private void checkProcess() {
        // At zero: sync the labels, hide the loading indicator, then run the write stored in
        // mPendingMsg if it lies from 32001 to 32012. Any other value, such as the next message
        // left on the command when the screen opened, is ignored. Example: a charge high set
        // tapped before the first confirmation leaves 32001 here, and it runs after the tenth
        // read.
        paramProcess--;
        if (paramProcess == 0) {
            UpdateTemp();//同步电池信息
            hideLoading();
            if (mPendingMsg >= 32001 && mPendingMsg <= 32012) {
                timeHandler.sendEmptyMessage(mPendingMsg);
            }
        }
    }

    public void onClickTemperature(View view) {
        // Each case follows the same steps. An empty box hides loading and prompts for input.
        // Otherwise the value is parsed and checked with IsInputProtect, whose second and third
        // arguments are the upper and lower bound, as the failure messages show. A pass shows
        // loading, stores the write code, resends factory mode and updates the cache before any
        // answer, so later checks use the new value even if the write fails. A fail shows a
        // message and clears the box.
        switch (view.getId()) {
            //充电高温保护
            case R.id.tv_set_ChargingHighTemp:
                if (!mEdChargingHighTemp.getText().toString().trim().equals("")) {
                    int ChargingHighTemp = Integer.parseInt(mEdChargingHighTemp.getText().toString().trim());
                    // Range runs from the cached recovery up to 85. With recovery 55, typing 90
                    // shows the range message "55~85", and typing 50 shows the below-recovery
                    // message.
                    InputPram = BleCommand.IsInputProtect(ChargingHighTemp, 85, mChargingHighRecovery);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingHighTemp = ChargingHighTemp;
                    } else {
                        if (ChargingHighTemp < mChargingHighRecovery) {
                            showDefaultMsg(getString(R.string.txt_Charghightempprotectionvalue));
                        } else if (ChargingHighTemp > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingHighRecovery + "" + "~" + "85"));
                        }
                        mEdChargingHighTemp.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            //充电高温恢复
            case R.id.tv_set_ChargingHighRecovery:
                if (!mEdChargingHighRecovery.getText().toString().trim().equals("")) {
                    int ChargingHighRecovery = Integer.parseInt(mEdChargingHighRecovery.getText().toString().trim());
                    // Recovery must lie within 20 below the protect value: with protect 60, the
                    // range is 40 to 60, so typing 35 shows "40~60" and typing 65 shows the
                    // above-protect message.
                    InputPram = BleCommand.IsInputProtect(ChargingHighRecovery, mChargingHighTemp, mChargingHighTemp - 20);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32002);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingHighRecovery = ChargingHighRecovery;
                    } else {
                        if (ChargingHighRecovery < mChargingHighTemp - 20) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (mChargingHighTemp - 20) + "" + "~" + mChargingHighTemp));
                        } else if (ChargingHighRecovery > mChargingHighTemp) {
                            showDefaultMsg(getString(R.string.txt_Chargehightemprecoveryvalue));
                        }
                        mEdChargingHighRecovery.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            //充电高温 延时
            case R.id.tv_set_ChargingHighDelayed:
                if (!mEdChargingHighDelayed.getText().toString().trim().equals("")) {
                    int ChargingHighDelayed = Integer.parseInt(mEdChargingHighDelayed.getText().toString().trim());
                    // Delays are limited to 2 to 255; 255 is also the largest value that the
                    // unsigned byte shown in the high-delay label can take.
                    InputPram = BleCommand.IsInputProtect(ChargingHighDelayed, 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32003);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingHighDelayed = ChargingHighDelayed;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingHighDelayed.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            //充电低温保护
            case R.id.tv_set_ChargingLowTemp:
                if (!mEdChargingLowTemp.getText().toString().trim().equals("")) {
                    // Low temperatures can go down to -40 and are parsed through StrTransInt,
                    // unlike the high temperatures, which use Integer.parseInt.
                    int ChargingLowTemp = BleCommand.StrTransInt(mEdChargingLowTemp.getText().toString().trim());
                    // Range runs from -40 up to the cached low recovery: with recovery 5, typing
                    // -45 shows "-40~5" and typing 8 shows the above-recovery message.
                    InputPram = BleCommand.IsInputProtect(ChargingLowTemp, mChargingLowRecovery, -40);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32004);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingLowTemp = ChargingLowTemp;
                    } else {
                        if (ChargingLowTemp < -40) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), -40 + "" + "~" + mChargingLowRecovery));
                        } else if (ChargingLowTemp > mChargingLowRecovery) {
                            showDefaultMsg(getString(R.string.txt_Chargelowtempprotectionvalue));
                        }
                        mEdChargingLowTemp.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingLowRecovery:
                if (!mEdChargingLowRecovery.getText().toString().trim().equals("")) {
                    int ChargingLowRecovery = BleCommand.StrTransInt(mEdChargingLowRecovery.getText().toString().trim());
                    // Recovery must lie within 20 above the low protect value: with protect -10,
                    // the range is -10 to 10. Typing 15 shows "-10~10", and any other rejection
                    // shows the message with the typed value appended.
                    InputPram = BleCommand.IsInputProtect(ChargingLowRecovery, mChargingLowTemp + 20, mChargingLowTemp);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32005);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingLowRecovery = ChargingLowRecovery;
                    } else {
                        if (ChargingLowRecovery > mChargingLowTemp + 20) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (mChargingLowTemp) + "" + "~" + (mChargingLowTemp + 20)));
                        } else {
                            showDefaultMsg(getString(R.string.txt_Chargelowtemprecoveryvalue) + " " + ChargingLowRecovery);
                        }
                        mEdChargingLowRecovery.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ChargingLowDelayed:
                if (!mEdChargingLowDelayed.getText().toString().trim().equals("")) {
                    int ChargingLowDelayed = Integer.parseInt(mEdChargingLowDelayed.getText().toString().trim());
                    // Same 2 to 255 delay limit as the charge high delay; both values travel in
                    // the 0x3A frame.
                    InputPram = BleCommand.IsInputProtect(ChargingLowDelayed, 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32006);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mChargingLowDelayed = ChargingLowDelayed;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingLowDelayed.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            //放电高温保护
            case R.id.tv_set_DischargeHighTemp:
                if (!mEdDischargeHighTemp.getText().toString().trim().equals("")) {
                    int DischargeHighTemp = Integer.parseInt(mEdDischargeHighTemp.getText().toString().trim());
                    // Same rule as charge high protect, using the discharge recovery as the lower
                    // bound and 85 as the upper bound.
                    InputPram = BleCommand.IsInputProtect(DischargeHighTemp, 85, mDischargeHighRecovery);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32007);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mDischargeHighTemp = DischargeHighTemp;
                    } else {
                        if (DischargeHighTemp < mDischargeHighRecovery) {
                            showDefaultMsg(getString(R.string.txt_Dischargehightempprotectionvalue));
                        } else if (DischargeHighTemp > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeHighRecovery + "" + "~" + "85"));
                        }
                        mEdDischargeHighTemp.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeHighRecovery:
                if (!mEdDischargeHighRecovery.getText().toString().trim().equals("")) {
                    int DischargeHighRecovery = Integer.parseInt(mEdDischargeHighRecovery.getText().toString().trim());
                    // Same 20-degree window as the charge recovery, below the cached discharge
                    // high protect value.
                    InputPram = BleCommand.IsInputProtect(DischargeHighRecovery, mDischargeHighTemp, mDischargeHighTemp - 20);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32008);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mDischargeHighRecovery = DischargeHighRecovery;
                    } else {
                        if (DischargeHighRecovery < mDischargeHighTemp - 20) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (mDischargeHighTemp - 20) + "" + "~" + mDischargeHighTemp));
                        } else if (DischargeHighRecovery > mDischargeHighTemp) {
                            showDefaultMsg(getString(R.string.Dischargehightemprecoveryvalue));
                        }
                        mEdDischargeHighRecovery.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeHighDelayed:
                if (!mEdDischargeHighDelayed.getText().toString().trim().equals("")) {
                    int DischargeHighDelayed = Integer.parseInt(mEdDischargeHighDelayed.getText().toString().trim());
                    // The discharge high delay is cached in mDischargeHighDelayedp; the write goes
                    // out through the paired 0x3B command in case 32009.
                    InputPram = BleCommand.IsInputProtect(DischargeHighDelayed, 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32009);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mDischargeHighDelayedp = DischargeHighDelayed;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeHighDelayed.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLow:
                if (!mEdDischargeLow.getText().toString().trim().equals("")) {
                    int DischargeLowTemp = BleCommand.StrTransInt(mEdDischargeLow.getText().toString().trim());
                    // Same -40 lower bound as the charge low protect; the upper bound is the
                    // cached discharge low recovery.
                    InputPram = BleCommand.IsInputProtect(DischargeLowTemp, mDischargeLowRecovery, -40);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32010);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mDischargeLowTemp = DischargeLowTemp;
                    } else {
                        if (DischargeLowTemp < -40) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), -40 + "" + "~" + mDischargeLowRecovery));
                        } else if (DischargeLowTemp > mDischargeLowRecovery) {
                            showDefaultMsg(getString(R.string.txt_Dischargelowtempprotectionvalu));
                        }
                        mEdDischargeLow.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLowRecovery:
                if (!mEdDischargeLowRecovery.getText().toString().trim().equals("")) {
                    int DischargeLowRecovery = BleCommand.StrTransInt(mEdDischargeLowRecovery.getText().toString().trim());
                    // Recovery must lie from the cached discharge low protect value up to 20 above
                    // it; a value below it shows the below-protect message.
                    InputPram = BleCommand.IsInputProtect(DischargeLowRecovery, mDischargeLowTemp + 20, mDischargeLowTemp);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32011);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        mDischargeLowRecovery = DischargeLowRecovery;
                    } else {
                        if (DischargeLowRecovery > mDischargeLowTemp + 20) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeLowTemp + "" + "~" + (mDischargeLowTemp + 20)));
                        } else if (DischargeLowRecovery < mDischargeLowTemp) {
                            showDefaultMsg(getString(R.string.txt_Dischargelowtemprecoveryvalue));
                        }
                        mEdDischargeLowRecovery.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_DischargeLowDelayed:
                if (!mEdDischargeLowDelayed.getText().toString().trim().equals("")) {
                    int DischargeLowDelayed = Integer.parseInt(mEdDischargeLowDelayed.getText().toString().trim());
                    // Same 2 to 255 delay limit; this value and the discharge high delay share the
                    // 0x3B frame.
                    InputPram = BleCommand.IsInputProtect(DischargeLowDelayed, 255, 2);
                    if (InputPram) {
                        showLoading();
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        factoryModeCMDEntity.setNextMsg(32012);
                        mDischargeLowDelayedp = DischargeLowDelayed;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeLowDelayed.setText("");//清空
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
        }
    }

    /**
     * 获取老版本数据
     */
    private void getOldParams() {
        //充电高温保护温度 0x18
        mChgOverTempCMD = new BMSBatchExecCMDEntity((char) 0x18, getActivity().getString(R.string.txt_Charginghightemppro), twoByte2Int, temp2NormalUnitSwitch, "℃");
        // Each read command takes a cmd byte, a display string, a ParamFormat parser and
        // converter, and a unit. Its answer goes to commonCMDResponse, and each one sent counts
        // once against paramProcess.
        mChgOverTempCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgOverTempCMD);
        //充电高温恢复温度  0x19
        mChgOTReleaseCMD = new BMSBatchExecCMDEntity((char) 0x19, getActivity().getString(R.string.txt_Charginghightemprecovery), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgOTReleaseCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgOTReleaseCMD);
        //充电高温 延时 0x3A
        mChgOTReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3A, getActivity().getString(R.string.txt_Chargehightempdelay), null, null, "S");
        // Built and given a handler but not sent; its value comes from byte 5 of the 0x3A frame
        // that the low-delay command below reads.
        mChgOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        //充电低温保护温度  0x1A
        mChgLowTempCMD = new BMSBatchExecCMDEntity((char) 0x1A, getActivity().getString(R.string.txt_Charginglowtempprotection), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgLowTempCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgLowTempCMD);
        //充电低温恢复温度 0x1B
        mChgLTReleaseCMD = new BMSBatchExecCMDEntity((char) 0x1B, getActivity().getString(R.string.txt_Charginglowtemprecovery), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgLTReleaseCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgLTReleaseCMD);
        // The low-delay 0x3A command gets a TwoCmdValueFormat built on the high-delay command,
        // since the two delays belong to one frame.
        mChgLTReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3A, getActivity().getString(R.string.txt_Charginglowtempdelay), new ParamFormat.TwoCmdValueFormat(mChgOTReleaseDelayCMD), null, "S");
        mChgLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgLTReleaseDelayCMD);
        //放电高温保护 0X1C
        mDisOverTempCMD = new BMSBatchExecCMDEntity((char) 0x1C, getActivity().getString(R.string.txt_Dishightempprotection), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisOverTempCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisOverTempCMD);
        //放电高温恢复 0X1D
        mDisOTReleaseCMD = new BMSBatchExecCMDEntity((char) 0x1D, getActivity().getString(R.string.txt_Dishightempdelay), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisOTReleaseCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisOTReleaseCMD);
        // Like the 0x3A high delay, this 0x3B command is built but not sent; the low-delay command
        // below fetches its frame.
        mDisOTReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3B, getActivity().getString(R.string.txt_Dishightemprecovery), twoByte2Int, mill2NormalUnitSwitch, "S");
        mDisOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        //放电低温保护 0X1E
        mDisLowTempCMD = new BMSBatchExecCMDEntity((char) 0x1E, getActivity().getString(R.string.txt_Dislowtempprotection), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisLowTempCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisLowTempCMD);
        //放电低温恢复 0X1F
        mDisLTReleaseCMD = new BMSBatchExecCMDEntity((char) 0x1F, getActivity().getString(R.string.txt_Dislowtemprecovery), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisLTReleaseCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisLTReleaseCMD);
        //放电低温ms延时 0X3B
        mDisLTReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3B, getActivity().getString(R.string.txt_Dislowtemprecovery), new ParamFormat.TwoCmdValueFormat(mDisOTReleaseDelayCMD), null, "S");
        // As with 0x3A, the low-delay command's formatter is built on the high-delay command for
        // the shared 0x3B frame.
        mDisLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisLTReleaseDelayCMD);
        // These links are what cases 32003 and 32009 follow to send the low-delay command when a
        // high delay is written.
        mChgOTReleaseDelayCMD.setRelativeEntity(mChgLTReleaseDelayCMD);
        mDisOTReleaseDelayCMD.setRelativeEntity(mDisLTReleaseDelayCMD);
    }

    /**
     * 同步电池温度参数
     */
    private void UpdateTemp() {
        // Wraps the label values under "tempParam" and hands them to BleInfoUpdateHelper. It runs
        // when all reads have reported and after each write shown as success; a JSONException is
        // printed and that sync is skipped.
        JSONObject jsonObject = new JSONObject();
        try {
            //更新参数
            jsonObject.put("tempParam", toTempJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 温度参数转Json
     *
     * @return 返回Json
     * @throws JSONException
     */
    public JSONObject toTempJson() throws JSONException {
        // Values come from the label text, not the cached ints, so "45.5" is sent as 45.5 and the
        // delay labels are included. Each label must hold text that Double.parseDouble accepts; a
        // parse error is a NumberFormatException, which the catch in UpdateTemp does not cover.
        JSONObject json = new JSONObject();
        double mChargingHighTemp = Double.parseDouble(mTvChargingHighTemp.getText().toString().trim());
        json.put("chargeHightempProtect", mChargingHighTemp);
        double mChargingHighRecovery = Double.parseDouble(mTvChargingHighRecovery.getText().toString().trim());
        json.put("chargeHightempRecover", mChargingHighRecovery);
        double mChargingHighDelayed = Double.parseDouble(mTvChargingHighDelayed.getText().toString().trim());
        json.put("chargeHightempDelay", mChargingHighDelayed);
        double mChargingLowTemp = Double.parseDouble(mTvChargingLowTemp.getText().toString().trim());
        json.put("chargeLowtempProtect", mChargingLowTemp);
        double mChargingLowRecovery = Double.parseDouble(mTvChargingLowRecovery.getText().toString().trim());
        json.put("chargeLowtempRecover", mChargingLowRecovery);
        double mChargingLowDelayed = Double.parseDouble(mTvChargingLowDelayed.getText().toString().trim());
        json.put("chargeLowtempDelay", mChargingLowDelayed);
        double mDischargeHighTemp = Double.parseDouble(mTvDischargeHigh.getText().toString().trim());
        json.put("dischargingHightempProtect", mDischargeHighTemp);
        double mDischargeHighRecovery = Double.parseDouble(mTvDischargeHighRecovery.getText().toString().trim());
        json.put("dischargingHightempRecover", mDischargeHighRecovery);
        double mDischargeHighDelayedp = Double.parseDouble(mTvDischargeHighDelayed.getText().toString().trim());
        json.put("dischargingHightempDelay", mDischargeHighDelayedp);
        double mDischargeLowTemp = Double.parseDouble(mTvDischargeLow.getText().toString().trim());
        json.put("dischargingLowtempProtect", mDischargeLowTemp);
        double mDischargeLoweRecovery = Double.parseDouble(mTvDischargeLowRecovery.getText().toString().trim());
        json.put("dischargingLowtempRecover", mDischargeLoweRecovery);
        double mDischargeLowDelayed = Double.parseDouble(mTvDischargeLowDelayed.getText().toString().trim());
        json.put("dischargingLowtempDelay", mDischargeLowDelayed);
        return json;
    }


    @Override
    protected boolean useEventBus() {
        // Returns true to the base class for this activity, which also declares the onEventBusMsg
        // subscriber above.
        return true;
    }
}
