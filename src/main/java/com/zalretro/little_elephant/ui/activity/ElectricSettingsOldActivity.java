/*
 * Shows and edits a battery protection board's current-protection settings over Bluetooth. On
 * start it sends an enter-factory-mode command, and its first success runs getOldParams.
 * getOldParams sends seven reads; each reply goes through commonCMDResponse into timeHandler
 * message 1, which fills the labels, and paramProcess counts the replies down to one final upload
 * by UpdateElectric. Each set button or list pick does two things: it stores a handler code on the
 * factory-mode entity with setNextMsg, and it sends that command again. On success factoryResponse
 * posts the code, the handler writes the parameter, and paramSetResponse uploads the values and
 * closes factory mode. The entity fields are shared by all these steps, so getOldParams must have
 * run before any write.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.BottomSheetListAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HardDSGFormat;
import com.zalretro.little_elephant.util.HardTimeFormat;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.view.MyBottomSheetOldDialog;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by timeHandler, the reply callbacks and the click handlers;
 * the callbacks pass read results to timeHandler rather than touching the labels themselves.
 */
public class ElectricSettingsOldActivity extends BaseActivity {

    /**
     * Also written to BluetoothUtil.QueueTag in initData.
     */
    private static final String TAG = ElectricSettingsOldActivity.class.getName();

    /**
     * Result of the latest BleCommand.IsInputProtect range check; it is only read right after
     * being set in onClickElectric.
     */
    private boolean InputPram;

    // 返回按钮相关
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    //绑定标题颜色背景
    private RelativeLayout llyTopTitleBg;

    private LinearLayout llyTwoElectric;
    private TextView tvTwoElectric;
    /**
     * True in two-level (double) hardware protection mode. It is set from the 0x38 reply and again
     * from the switch, and is uploaded as level2OvercurrentProtectV.
     */
    private boolean isDouble = false;

    //硬件保护 或瞬时保护
    private LinearLayout llyShortProtection;
    private LinearLayout llyShortDelay;
    //二次过流-双档保护
    private LinearLayout mLlySecondProtection;
    private LinearLayout mLlySecondDelay;

    // 充电电流保护
    private TextView mTvCharCurrentProtection;
    // 充电电流延时
    private TextView mTvCharCurrentDelay;
    // 充电电流恢复延时
    private TextView mTvCharCurrentRecoveryDelay;

    // 放电电流保护
    private TextView mTvDischargeProtection;
    // 放电电流延时
    private TextView mTvDischargeDelay;
    // 放电电流恢复延时
    private TextView mTvDischargeRecoveryDelay;
    //硬件保护 二次过流
    private Switch mTvSecondaryprotectionvalue;
    // 二次过流保护电流
    private TextView mTvSecondaryprotection;
    // 二次过流保护延时
    private TextView mTvSecondaryDelay;
    // 短路保护电流
    private TextView mTvShortprotection;
    // 短路保护延时
    private TextView mTvShortprotectionDelay;
    // 短路恢复延时
    private TextView mTvShortRecoveryDelay;

    // 充电电流保护
    private EditText mEdCharCurrentProtection;
    // 充电电流延时
    private EditText mEdCharCurrentDelay;
    // 充电电流恢复延时
    private EditText mEdCharCurrentRecoveryDelay;

    // 放电电流保护
    private EditText mEdDischargeProtection;
    // 放电电流延时
    private EditText mEdDischargeDelay;
    // 放电电流恢复延时
    private EditText mEdDischargeRecoveryDelay;


    // 短路恢复延时
    private EditText mEdShortRecoveryDelay;

    // 充电电流保护设置
    private TextView mTvSetCharCurrentProtection;
    // 充电电流延时设置
    private TextView mTvSetCharCurrentDelay;
    // 充电电流恢复延时设置
    private TextView mTvSetCharCurrentRecoveryDelay;
    // 放电电流保护
    private TextView mTvSetDischargeProtection;
    // 放电电流延时设置
    private TextView mTvSetDischargeDelay;
    // 放电电流恢复延时设置
    private TextView mTvSetDischargeRecoveryDelay;


    //检测电阻值
    private float Detectionresistance = 0f;

    //硬件保护二次过流档位
    private int ocIndex;
    //硬件保护二次过流延时档位
    private int ocdelayed;
    //硬件保护短路档位
    private int scIndex;
    //硬件保护短路保护延时档位
    private int scDelayedIndex;


    //硬件二次过流保护电流值
    private List<String> hardDISCurrentArray;
    //硬件短路过流保护电流值
    private List<String> hardDSGCurrentArray;
    //硬件短路保护延时 时间
    private String[] hardDSGCurrentDelayArray = new String[]{"70", "100", "200", "400"};

    //硬件保护二次过流延时 时间
    private String[] hardDISCurrentDelayArray = new String[]{"8", "20", "40", "80", "160", "320", "640", "1280"};

    //双档保护+档保护寄存器
    private BMSBatchExecCMDEntity mDoubleHardValCmd;
    //硬件保护二次过流保护电流本地记录
    private BMSBatchExecCMDEntity mHardDisOverCurrentCMD;
    //硬件保护二次过流保护延时时间CMD
    private BMSBatchExecCMDEntity mHardDisOCDelayCMD;
    //硬件保护短路保护过流保护CMD 38
    private BMSBatchExecCMDEntity mHardDSGOverCurrentCMD;
    //硬件保护短路保护延时时间
    private BMSBatchExecCMDEntity mHardDSGOCDelayCMD;
    //保存检电阻CMD
    private BMSBatchExecCMDEntity mSenseResistorCMD;
    //硬件保护短路延时恢复时间  39
    private BMSBatchExecCMDEntity mSCReleaseTimeCMD;
    //硬件保护过压保护时间
    private BMSBatchExecCMDEntity mHardCellOVDelayCMD;
    //硬件保护欠压保护时间
    private BMSBatchExecCMDEntity mHardCellLVDelayCMD;

    /**
     * Read with command 0x28; twoByte2SignedInt and tenMill2NormalUnitSwitch turn the reply into
     * showVal. On write the typed value is divided by 10 first.
     */
    private BMSBatchExecCMDEntity mChgOverCurrentCMD; //  充电过流保护(单位 A)
    /**
     * Shares command 0x3E with mChgOCReleaseDelayCMD and is never sent as a read; the recovery
     * delay on screen comes from byte 5 of the delay entity's reply.
     */
    private BMSBatchExecCMDEntity mChgOCReleaseCMD; //充电过流恢复延时参数 16 恢复延时
    /**
     * The entity actually sent for 0x3E reads. Its TwoCmdValueFormat holds mChgOCReleaseCMD, and
     * that entity names this one as its relative, so recovery-delay writes go out through this
     * entity.
     */
    private BMSBatchExecCMDEntity mChgOCReleaseDelayCMD; //充电过流保护延时参数 16 延时时间

    /**
     * Read with command 0x29 using the same formatters as the charge entity; the discharge value
     * is negative.
     */
    private BMSBatchExecCMDEntity mDisOverCurrentCMD; //  放电过流保护(单位 A)
    /**
     * Shares 0x3F with mDisOCReleaseDelayCMD and is not sent as a read; its shown value comes from
     * byte 5 of that entity's reply.
     */
    private BMSBatchExecCMDEntity mDisOCReleaseCMD; //放电过流恢复延时参数 17 恢复延时
    /**
     * The entity sent for 0x3F reads. Its TwoCmdValueFormat holds mDisOCReleaseCMD, and recovery
     * writes are routed through it as its relative.
     */
    private BMSBatchExecCMDEntity mDisOCReleaseDelayCMD;//放电过流保护延时参数 17 保护延时

    /**
     * Counts the outstanding read replies (0x28, 0x3E, 0x29, 0x3F, 0x2C, 0x38, 0x39). Each success
     * or failure from commonCMDResponse decrements it, and the final update and hideLoading run
     * only when it reaches exactly 0.
     */
    private int paramProcess = 7;
    /**
     * Enter-factory-mode command, reused for every write: setNextMsg records which handler code
     * (32001 to 32008) factoryResponse posts once it succeeds.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Sent after every write reply, success or failure, to leave factory mode; its own reply only
     * hides the loading indicator.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

    /**
     * Created with the no-argument constructor while the activity's fields initialise, so it runs
     * on the main thread's looper. Message 1 carries a read reply to display,
     * MSG_PARAMS_SET_RESPONSE closes factory mode, and 32001 to 32008 perform the write chosen by
     * a click.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    BMSBatchExecCMDEntity elem = (BMSBatchExecCMDEntity) msg.obj;
                    // The command byte picks the label the reply fills. The char literals are the
                    // codes sent in getOldParams: '(' is 0x28, ')' 0x29, ',' 0x2C, '8' 0x38, '9'
                    // 0x39, '>' 0x3E and '?' 0x3F.
                    char cmd = elem.cmd;
                    switch (cmd) {
                        case '(':
                            // 充电过流保护(单位 A)
                            mTvCharCurrentProtection.setText(elem.showVal);
                            break;
                        case ')':
                            //  放电过流保护(单位 A)
                            mTvDischargeProtection.setText(elem.showVal);
                            break;
                        case ',':
                            //检测电阻
                            Detectionresistance = mSenseResistorCMD.val;
                            break;
                        // One 0x38 reply fills five values. The HardDSGFormat on
                        // mHardDSGOCDelayCMD was built with the other hardware entities and
                        // mDoubleHardValCmd, and this case reads their val, tagVal and showVal.
                        // The current lists are built from mSenseResistorCMD.val, set by the 0x2C
                        // read sent earlier; if that value is 0, every list entry is null.
                        case '8':

                            // 判断是否是双档保护
                            if (mDoubleHardValCmd.val == 1) {
                                //是双档保护
                                mTvSecondaryprotectionvalue.setChecked(true);
                            }
                            // With val 1 the switch was just checked and the two-level tables (_1)
                            // are used. Any other value leaves the switch as it was and selects
                            // the single-level tables (_0).
                            isDouble = mDoubleHardValCmd.val == 1;
                            // Each table entry is divided by the sense-resistor value; for
                            // example, an entry of 100 with val 2.0 becomes "50.0".
                            if (mDoubleHardValCmd.val == 1) {
                                //硬件二次过流保护二次过流保护电流
                                hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_1, mSenseResistorCMD.val));
                                //硬件保护二次过流保护电流  短路保护过流保护
                                hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_1, mSenseResistorCMD.val));
                            } else {
                                hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_0, mSenseResistorCMD.val));
                                hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_0, mSenseResistorCMD.val));
                            }
                            // tagVal holds each setting's option index, not its value. These
                            // indices are what the list dialogs change, what 32007 writes back and
                            // what toElectricJson uploads.
                            ocIndex = Integer.parseInt(mHardDisOverCurrentCMD.tagVal);
                            ocdelayed = Integer.parseInt(mHardDisOCDelayCMD.tagVal);
                            scIndex = Integer.parseInt(mHardDSGOverCurrentCMD.tagVal);
                            scDelayedIndex = Integer.parseInt(mHardDSGOCDelayCMD.tagVal);
                            mTvShortprotectionDelay.setText(elem.showVal);
                            mTvSecondaryprotection.setText(mHardDisOverCurrentCMD.showVal);//硬件保护 二次过流保护电流
                            // Removes ".0" so that a delay of "40.0" shows as "40", matching the
                            // whole-number strings in hardDISCurrentDelayArray.
                            mTvSecondaryDelay.setText(mHardDisOCDelayCMD.showVal.replace(".0", ""));//硬件保护 二次过流延时时间
                            mTvShortprotection.setText(mHardDSGOverCurrentCMD.showVal);//硬件保护 短路保护过流保护电流
                            byte[] returnBuffer_0x38 = elem.getResponseSrcDatas();
                            // Logs the raw 0x38 reply bytes in hex next to the formatted value.
                            Log.d("alexdev",(elem.showVal + " -- 0x38 指令反馈 : " + HexConvert.byte2HexStr(returnBuffer_0x38, returnBuffer_0x38.length)));
                            break;
                        // Short-circuit recovery delay from the 0x39 read, shown as the entity's
                        // formatted showVal.
                        case '9':

                            // 短路恢复延时
                            mTvShortRecoveryDelay.setText(elem.showVal);
                            byte[] returnBuffer = elem.getResponseSrcDatas();
                            String b2s = HexConvert.byte2HexStr(returnBuffer, returnBuffer.length);
                            Log.d("alexdev",(elem.showVal + " -- 0x39 指令反馈 : " + b2s));
                            break;
                        // One 0x3E reply carries both charge delays. showVal gives the protection
                        // delay, and byte 5 of the raw reply, read unsigned, gives the recovery
                        // delay; for example, 0x0A shows as "10".
                        case '>':
                            // 充电过流延时
                            mTvCharCurrentDelay.setText(elem.showVal);
                            // 充电过流恢复延时
                            byte[] byteStream = elem.getResponseSrcDatas();
                            // The & 0xFF mask makes a byte such as 0xC8 read as 200 instead of
                            // -56.
                            String contentVal = "" + (byteStream[5] & 0xFF);
                            mTvCharCurrentRecoveryDelay.setText(contentVal);
                            break;
                        // Same layout as the 0x3E case, for the discharge pair read by 0x3F.
                        case '?':
                            // 放电过流延时
                            mTvDischargeDelay.setText(elem.showVal);
                            // 放电过流恢复延时
                            byte[] byteStream1 = elem.getResponseSrcDatas();
                            String contentVal1 = "" + (byteStream1[5] & 0xFF);
                            mTvDischargeRecoveryDelay.setText(contentVal1);
                            break;
                    }
                    break;
                // Posted by both paramSetResponse callbacks, so factory mode is left after every
                // write whether it succeeded or not.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // 写入完成后关闭工厂模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                // Reached only after factory mode is entered for a charge-current write;
                // onClickElectric already checked that the editor is non-empty and in range. The
                // value is sent in tenths: 10000 becomes 1000 by integer division, while the label
                // shows the typed text.
                case 32001:
                    //充电过流保护设置
                    int ours = Integer.parseInt(mEdCharCurrentProtection.getText().toString().trim());
                    // Turns the shared read entity into a write. Swapping its callback to
                    // paramSetResponse keeps this reply away from checkProcess and the display
                    // handler.
                    mChgOverCurrentCMD.setWriteMode();
                    mChgOverCurrentCMD.setContent(ours / 10);
                    mChgOverCurrentCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgOverCurrentCMD);
                    //设置
                    mTvCharCurrentProtection.setText(mEdCharCurrentProtection.getText().toString().trim());

                    // With the editor cleared, a second tap without new input takes the
                    // empty-input branch in onClickElectric.
                    mEdCharCurrentProtection.setText("");

                    break;
                // The protection delay goes out through mChgOCReleaseDelayCMD, the same 0x3E
                // entity used for reading, as a decimal string.
                case 32002:

                    //充电过流保护延时设置

                    int cd = Integer.parseInt(mEdCharCurrentDelay.getText().toString().trim());
                    mChgOCReleaseDelayCMD.setWriteMode();
                    mChgOCReleaseDelayCMD.setContent(cd + "");
                    mChgOCReleaseDelayCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChgOCReleaseDelayCMD);
                    //设置
                    mTvCharCurrentDelay.setText(mEdCharCurrentDelay.getText().toString().trim());
                    mEdCharCurrentDelay.setText("");

                    break;
                // The recovery delay is stored on mChgOCReleaseCMD first. getOldParams made
                // mChgOCReleaseDelayCMD its relative, so the write is sent through that 0x3E
                // entity. That entity's content is set to its current showVal ("0" if none was
                // read), and its TwoCmdValueFormat refers back to mChgOCReleaseCMD.
                case 32003:
                    //充电过流恢复延时

                    int pcrd = Integer.parseInt(mEdCharCurrentRecoveryDelay.getText().toString().trim());
                    mChgOCReleaseCMD.setContent(pcrd + "");
                    if (mChgOCReleaseCMD.isRelativeEntity()) {
                        BMSBatchExecCMDEntity relativeCMD = mChgOCReleaseCMD.getRelativeEntity();
                        relativeCMD.setWriteMode();
                        if (relativeCMD.showVal == null) {
                            relativeCMD.showVal = "0";
                        }
                        relativeCMD.setContent(relativeCMD.showVal);
                        relativeCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(relativeCMD);
                    } else {
                        mChgOCReleaseCMD.setWriteMode();
                        // With no relative, the entity becomes its own relative and is sent
                        // directly; a later write then takes the first branch and sends it again
                        // through getRelativeEntity.
                        mChgOCReleaseCMD.setRelativeEntity(mChgOCReleaseCMD);
                        mChgOCReleaseCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(mChgOCReleaseCMD);
                    }

                    //设置
                    mTvCharCurrentRecoveryDelay.setText(mEdCharCurrentRecoveryDelay.getText().toString().trim());
                    mEdCharCurrentRecoveryDelay.setText("");

                    break;
                // Discharge protection is entered as a negative number; -20000 becomes -2000,
                // since integer division truncates toward zero.
                case 32004:
                    //放电过流保护设置
                    int df = Integer.parseInt(mEdDischargeProtection.getText().toString().trim());
                    mDisOverCurrentCMD.setWriteMode();
                    mDisOverCurrentCMD.setContent(df / 10);
                    mDisOverCurrentCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisOverCurrentCMD);
                    //设置
                    mTvDischargeProtection.setText(mEdDischargeProtection.getText().toString().trim());

                    mEdDischargeProtection.setText("");

                    break;
                // Discharge protection delay is written through the 0x3F entity used for reading,
                // as a decimal string.
                case 32005:
                    //放电过流保护延时设置

                    int dd = Integer.parseInt(mEdDischargeDelay.getText().toString().trim());
                    mDisOCReleaseDelayCMD.setWriteMode();
                    mDisOCReleaseDelayCMD.setContent(dd + "");
                    mDisOCReleaseDelayCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mDisOCReleaseDelayCMD);
                    //设置
                    mTvDischargeDelay.setText(mEdDischargeDelay.getText().toString().trim());
                    mEdDischargeDelay.setText("");

                    break;
                // Same routing as 32003, for the discharge pair: the recovery value goes on
                // mDisOCReleaseCMD and is sent through its relative mDisOCReleaseDelayCMD.
                case 32006:
                    //放电过流恢复延时

                    int dcrd = Integer.parseInt(mEdDischargeRecoveryDelay.getText().toString().trim());
                    mDisOCReleaseCMD.setContent(dcrd + "");
                    if (mDisOCReleaseCMD.isRelativeEntity()) {
                        BMSBatchExecCMDEntity relativeCMD = mDisOCReleaseCMD.getRelativeEntity();
                        relativeCMD.setWriteMode();
                        if (relativeCMD.showVal == null) {
                            relativeCMD.showVal = "0";
                        }
                        relativeCMD.setContent(relativeCMD.showVal);
                        relativeCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(relativeCMD);
                    } else {
                        mDisOCReleaseCMD.setWriteMode();
                        mDisOCReleaseCMD.setRelativeEntity(mDisOCReleaseCMD);
                        mDisOCReleaseCMD.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(mDisOCReleaseCMD);
                    }
                    //设置
                    mTvDischargeRecoveryDelay.setText(mEdDischargeRecoveryDelay.getText().toString().trim());
                    mEdDischargeRecoveryDelay.setText("");

                    break;
                // The four hardware settings and the mode share one 0x38 write. Each related
                // entity gets its option index in tagVal and its option value in val, and only
                // mHardDSGOCDelayCMD, whose HardDSGFormat holds all of them, is sent. For example,
                // ocdelayed 2 gives val 40 from hardDISCurrentDelayArray, and scDelayedIndex 1
                // gives 100 from hardDSGCurrentDelayArray.
                case 32007:

                    /**
                     * 写入的时候 有依赖关系
                     */
                    mHardDisOverCurrentCMD.tagVal = ocIndex + "";// tag值是索引
                    // hardDISCurrentArray must already have been built by the 0x38 read or by the
                    // switch; its strings, such as "50.0", parse back into floats.
                    mHardDisOverCurrentCMD.setVal(Float.parseFloat(hardDISCurrentArray.get(ocIndex)));

                    mHardDisOCDelayCMD.tagVal = ocdelayed + "";// tag值是索引
                    mHardDisOCDelayCMD.setVal(Float.parseFloat(hardDISCurrentDelayArray[ocdelayed]));


                    mHardDSGOverCurrentCMD.tagVal = scIndex + "";// tag值是索引
                    mHardDSGOverCurrentCMD.setVal(Float.parseFloat(hardDSGCurrentArray.get(scIndex)));

                    // Only this entity is sent, so only its callback is switched to
                    // paramSetResponse.
                    mHardDSGOCDelayCMD.setCmdResponse(paramSetResponse);
                    mHardDSGOCDelayCMD.tagVal = scDelayedIndex + "";// tag值是索引
                    mHardDSGOCDelayCMD.setVal(Float.parseFloat(hardDSGCurrentDelayArray[scDelayedIndex]));

                    //写入双档
                    mDoubleHardValCmd.setVal(mTvSecondaryprotectionvalue.isChecked() ? 1 : 0);
                    mHardDSGOCDelayCMD.setWriteMode();
                    mHardDSGOCDelayCMD.setContent(Float.valueOf(mHardDSGOCDelayCMD.val));
                    BluetoothUtil.getInstance().send(mHardDSGOCDelayCMD);


                    break;
                // A fresh 0x39 entity replaces the one from getOldParams. It has no HardTimeFormat
                // and no link to the over- and under-voltage delay entities, and the typed value
                // goes in as both content and tagVal.
                case 32008:
                    //短路恢复时间

                    int sr = Integer.parseInt(mEdShortRecoveryDelay.getText().toString().trim());
                    mSCReleaseTimeCMD = new BMSBatchExecCMDEntity((char) 0x39, "SC_release_time", null, null, "S");
                    mSCReleaseTimeCMD.setWriteMode();
                    mSCReleaseTimeCMD.setContent(sr + "");
                    mSCReleaseTimeCMD.tagVal = sr + "";

                    mSCReleaseTimeCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mSCReleaseTimeCMD);
                    //设置
                    mTvShortRecoveryDelay.setText(mEdShortRecoveryDelay.getText().toString().trim());

                    mEdShortRecoveryDelay.setText("");

                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Reply handler for every write. On success it hides loading, uploads the screen values
     * through UpdateElectric and posts MSG_PARAMS_SET_RESPONSE so factory mode is closed.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity entity, int status) {
            hideLoading();
            /*****更新电流*****/
            UpdateElectric();
            showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_Setsuccessfully));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            hideLoading();
            // Factory mode is closed before the reply bytes are examined, so it is left even when
            // the write failed.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            // 第三字节 [2]	RO	0x00:执行正确 0xFF:执行错误(对应Error Code) 错误代码为[3]
            byte[] contents = ((BMSBatchExecCMDEntity) entity).getResponseSrcDatas();
            // A failure reply whose status byte [2] and error code [3] are both 0x00 is treated as
            // success, with the same upload and message.
            if (contents[2] == 0x00 && contents[3] == 0x00) {
                /***更新电流****/
                UpdateElectric();
                showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_Setsuccessfully));
                return;
            }
            showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Both outcomes call checkProcess, so each reply counts toward paramProcess.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity entity, int status) {
            BMSParamsCMDEntity bmsEntity = (BMSParamsCMDEntity) entity;
            // Joins the first two reply bytes big-endian and unsigned: 0x01 0x2C gives 300, and
            // MSG_PARAMS_RESPONSE plus 300 is posted.
            int returnVal = ((entity.returnContent[0] & 0xFF) << 8) + (entity.returnContent[1] & 0xFF);

            Log.i(TAG, "params return :" + bmsEntity.cmdStart + "   " + returnVal + "  " + HexConvert.byte2HexStr(entity.returnContent, entity.returnContent.length));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + returnVal);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            checkProcess();
        }
    };

    /**
     * Posts MSG_ICTYPE_RESPONSE_RESISTANCE whether the reply succeeded or failed; only a failure
     * also hides the loading indicator.
     */
    private ICMDResponse icTypeResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity entity, int status) {

            timeHandler.sendEmptyMessage(Constant_xx.MSG_ICTYPE_RESPONSE_RESISTANCE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            hideLoading();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_ICTYPE_RESPONSE_RESISTANCE);
        }
    };

    /**
     * Decides what a factory-mode reply starts. The first success, before any read entity exists,
     * runs getOldParams; later successes post the write code stored with setNextMsg. On failure
     * nothing is read or written and the failure message is shown.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity entity, int status) {
            // mChgOverCurrentCMD is only created in getOldParams, so null here means the reads
            // have not been sent yet.
            if (mChgOverCurrentCMD == null) {
                getOldParams();
            } else {
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            hideLoading();
            showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Formatters shared across reads: the signed two-byte and tenth-unit formatters serve 0x28 and
     * 0x29, and the unsigned two-byte one serves 0x2C.
     */
    private ParamFormat.TwoByte2SignedInt twoByte2SignedInt = new ParamFormat.TwoByte2SignedInt();
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();

    /**
     * Reply handler for the seven reads. On success it hands the entity to timeHandler as message
     * 1 to be shown. Both outcomes count down paramProcess, so a failed read still lets loading
     * finish.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity entity, int status) {
            BMSBatchExecCMDEntity batchExecCmd = (BMSBatchExecCMDEntity) entity;
            Message msg = new Message();
            msg.what = 1;
            msg.obj = batchExecCmd;
            timeHandler.sendMessage(msg);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            checkProcess();
        }
    };

    /**
     * Runs on every read reply, after that reply has been posted to the handler; the final update
     * is posted behind it, so it sends the values shown.
     */
    private void checkProcess() {
        // Replies beyond the seventh push the counter below zero, so the final upload and
        // hideLoading never run again.
        paramProcess--;
        if (paramProcess == 0) {
            timeHandler.post(this::UpdateElectric);
            hideLoading();
        }
    }

    //读取旧的参数
    private void getOldParams() {
        // Builds every entity used for display and writing, then sends seven reads: 0x28, 0x3E,
        // 0x29, 0x3F, 0x2C, 0x38 and 0x39, matching paramProcess. Entities that share a command
        // are not sent on their own; one reply fills them through the format objects and relative
        // links set at the end.
        mChgOverCurrentCMD = new BMSBatchExecCMDEntity((char) 0x28, getActivity().getString(R.string.txt_Chargeoverprotection), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
        mChgOverCurrentCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgOverCurrentCMD);

        // 充电过流恢复延时参数 16
        mChgOCReleaseCMD = new BMSBatchExecCMDEntity((char) 0x3E, getActivity().getString(R.string.txt_Chargingoverrecoverydealy), null, null, "S");
        // Gets a callback but no send here; its value arrives in mChgOCReleaseDelayCMD's 0x3E
        // reply.
        mChgOCReleaseCMD.setCmdResponse(commonCMDResponse);

        // 充电过流保护延时参数 16
        mChgOCReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3E, getActivity().getString(R.string.txt_Chargeoverdelay), new ParamFormat.TwoCmdValueFormat(mChgOCReleaseCMD), null, "S");
        mChgOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChgOCReleaseDelayCMD);

        mDisOverCurrentCMD = new BMSBatchExecCMDEntity((char) 0x29, getActivity().getString(R.string.txt_Dischargeoverprotection), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
        mDisOverCurrentCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisOverCurrentCMD);

        //放电过流恢复延时参数 17
        mDisOCReleaseCMD = new BMSBatchExecCMDEntity((char) 0x3F, getActivity().getString(R.string.txt_Dischargeoverdelay), null, null, "S");
        // Like mChgOCReleaseCMD, it is read only through its partner's 0x3F reply.
        mDisOCReleaseCMD.setCmdResponse(commonCMDResponse);

        //放电过流保护延时参数 17
        mDisOCReleaseDelayCMD = new BMSBatchExecCMDEntity((char) 0x3F, getActivity().getString(R.string.txt_Dischargeoverrecoverydelay), new ParamFormat.TwoCmdValueFormat(mDisOCReleaseCMD), null, "S");
        mDisOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mDisOCReleaseDelayCMD);
        // 保护板检测电阻
        mSenseResistorCMD = new BMSBatchExecCMDEntity((char) 0x2C, getActivity().getString(R.string.txt_Detectingresistance), twoByte2Int, new ParamFormat.SensorResistorUnitSwitch(), "mR");
        mSenseResistorCMD.setCmdResponse(commonCMDResponse);
        // Sent before 0x38 because the 0x38 case divides the current tables by this entity's val.
        BluetoothUtil.getInstance().send(mSenseResistorCMD);

        //双档保护+档保护寄存器  本地定义用来展示用
        mDoubleHardValCmd = new BMSBatchExecCMDEntity((char) 0x38, getActivity().getString(R.string.txt_Secondaryprotectionvalue), null, null, "");

        //硬件保护 二次过流保护电流
        mHardDisOverCurrentCMD = new BMSBatchExecCMDEntity((char) 0x38, getActivity().getString(R.string.txt_Secondaryprotection), null, null, "A");
        mHardDisOverCurrentCMD.setCmdResponse(commonCMDResponse);

        //硬件保护 二次过流保护延时时间
        mHardDisOCDelayCMD = new BMSBatchExecCMDEntity((char) 0x38, getActivity().getString(R.string.txt_Secondaryoverdelay), null, null, "mS");
        mHardDisOCDelayCMD.setCmdResponse(commonCMDResponse);

        //硬件保护 短路保护过流保护电流
        mHardDSGOverCurrentCMD = new BMSBatchExecCMDEntity((char) 0x38, getActivity().getString(R.string.txt_Shortcircuitprotection), null, null, "A");
        mHardDSGOverCurrentCMD.setCmdResponse(commonCMDResponse);

        //硬件保护 短路保护延时
        mHardDSGOCDelayCMD = new BMSBatchExecCMDEntity((char) 0x38, getActivity().getString(R.string.txt_Shortcircuitprotectiondelay), null, null, "uS");
        // HardDSGFormat receives the sense-resistor entity and all 0x38 entities, so one reply
        // fills all five; 32007 sets their values before sending this entity alone.
        HardDSGFormat hardDSGProtectionParamsFormat = new HardDSGFormat(mHardDSGOCDelayCMD, mHardDisOverCurrentCMD, mHardDisOCDelayCMD, mHardDSGOverCurrentCMD, mSenseResistorCMD,mDoubleHardValCmd);

        mHardDSGOCDelayCMD.setFormatCMDParam(hardDSGProtectionParamsFormat);
        mHardDSGOCDelayCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mHardDSGOCDelayCMD);



        // 保护板硬件保护过压保护时间设置
        //保护板硬件保护欠压保护时间设置
        //保护板短路锁定时间设置
        mHardCellOVDelayCMD = new BMSBatchExecCMDEntity((char) 0x39, "hard_cell_over_voltage_delay", null, null, "S");
        mHardCellOVDelayCMD.setCmdResponse(commonCMDResponse);

        mHardCellLVDelayCMD = new BMSBatchExecCMDEntity((char) 0x39, "hard_cell_under_voltage_delay", null, null, "S");
        mHardCellLVDelayCMD.setCmdResponse(commonCMDResponse);
        //短路恢复延时
        mSCReleaseTimeCMD = new BMSBatchExecCMDEntity((char) 0x39, "SC_release_time", null, null, "S");
        // HardTimeFormat ties the short-circuit recovery entity to the over- and under-voltage
        // delay entities, which share 0x39 and are never sent themselves.
        HardTimeFormat hardTimeFormat = new HardTimeFormat(mSCReleaseTimeCMD, mHardCellOVDelayCMD, mHardCellLVDelayCMD);
        mSCReleaseTimeCMD.setFormatCMDParam(hardTimeFormat);
        mSCReleaseTimeCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mSCReleaseTimeCMD);




        //充电过流恢复延时参数 16
        mChgOCReleaseCMD.setRelativeEntity(mChgOCReleaseDelayCMD);
        // 放电过流恢复延时参数 17
        mDisOCReleaseCMD.setRelativeEntity(mDisOCReleaseDelayCMD);
        //短路锁定时间设置
        mHardCellLVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
        // The relative links record which entity carries each shared command; 32003 and 32006 use
        // the first two to route recovery-delay writes.
        mHardCellOVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
//硬件保护
        //硬件保护二次过流保护电流
        mHardDisOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        // 硬件保护二次过流保护延时时间
        mHardDisOCDelayCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        //硬件保护短路保护过流保护电流
        mHardDSGOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        //双档保护
        mDoubleHardValCmd.setRelativeEntity(mHardDSGOCDelayCMD);

    }

    /**
     * 将传回的值和对应的检测电阻相除 转化成字符串
     */
    private String[] getIntToString(int[] array, float value) {
        // Divides each table entry by value: {100, 200} with 2.0 gives {"50.0", "100.0"}. With
        // value 0 the array comes back with every element null instead of any division being done.
        String strings[] = new String[array.length];
        if (value == 0) {
            return strings;
        } else {
            for (int i = 0; i < array.length; i++) {
                strings[i] = Float.toString(array[i] / value);
            }
            return strings;
        }
    }

    /**
     * Click handler for the hardware option rows, the mode switch and the seven set buttons. A set
     * button checks that its editor is non-empty and in range, shows loading, stores a handler
     * code with setNextMsg and sends factory mode again. The write itself happens when
     * factoryResponse posts that code.
     */
    public void onClickElectric(View v) {
        switch (v.getId()) {
            case R.id.lly_second_protection://二次过流保护电流
                // Passes the label's current text to the dialog as the current choice.
                ShowDialog(1, getString(R.string.txt_Secondaryprotection), hardDISCurrentArray, mTvSecondaryprotection.getText().toString().trim());
                break;
            case R.id.lly_second_delay:  //硬件保护 二次过流保护延时
                ShowDialog(2, getString(R.string.txt_Secondaryoverdelay), Arrays.asList(hardDISCurrentDelayArray), mTvSecondaryDelay.getText().toString().trim());
                break;
            case R.id.lly_short_protection:// 短路过流保护电流
                ShowDialog(3, getString(R.string.txt_Shortcircuitprotection), hardDSGCurrentArray, mTvShortprotection.getText().toString().trim());
                break;
            case R.id.lly_short_delay://短路保护延时
                ShowDialog(4, getString(R.string.txt_Shortcircuitprotectiondelay), Arrays.asList(hardDSGCurrentDelayArray), mTvShortprotectionDelay.getText().toString().trim());
                break;
            //双档保护或者单档保护
            case R.id.tv_Secondaryprotectionvalue:
                // Before the lists are swapped, the current labels are looked up in the old lists
                // so the same option index can be shown from the new ones; if a label is not
                // found, the previous index stays.
                isDouble = mTvSecondaryprotectionvalue.isChecked();
                for (int indexS = 0; indexS < hardDISCurrentArray.size(); indexS++) {
                    if (mTvSecondaryprotection.getText().toString().trim().equals(hardDISCurrentArray.get(indexS))) {
                        ocIndex = indexS;
                        break;
                    }
                }
                for (int indexS = 0; indexS < hardDSGCurrentArray.size(); indexS++) {
                    if (mTvShortprotection.getText().toString().trim().equals(hardDSGCurrentArray.get(indexS))) {
                        scIndex = indexS;
                        break;
                    }
                }
                // Same table choice as the 0x38 case in timeHandler.
                if (isDouble) {
                    //双档保护
                    hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_1, mSenseResistorCMD.val));
                    hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_1, mSenseResistorCMD.val));
                } else {
                    //单档保护
                    hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_0, mSenseResistorCMD.val));
                    hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_0, mSenseResistorCMD.val));
                }
                mTvSecondaryprotection.setText(hardDISCurrentArray.get(ocIndex));
                mTvShortprotection.setText(hardDSGCurrentArray.get(scIndex));
                //修改
                factoryModeCMDEntity.setNextMsg(32007);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                break;
            case R.id.tv_set_CharCurrentProtection:
                if (!mEdCharCurrentProtection.getText().toString().trim().equals("")) {

                    // Charge current must lie in the range the message shows, 10000~327600, where
                    // 327600 is 32760 * 10.
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdCharCurrentProtection.getText().toString().trim()), 32760 * 10, 10000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "10000~327600"));
                        mEdCharCurrentProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_CharCurrentDelay:

                if (!mEdCharCurrentDelay.getText().toString().trim().equals("")) {
                    // Delay inputs are all checked with the limits 255 and 2.
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdCharCurrentDelay.getText().toString().trim()), 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32002);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }

                break;
            case R.id.tv_set_CharCurrentRecoveryDelay:

                if (!mEdCharCurrentRecoveryDelay.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdCharCurrentRecoveryDelay.getText().toString().trim()), 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32003);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }


                break;
            case R.id.tv_set_DischargeProtection:

                if (!mEdDischargeProtection.getText().toString().trim().equals("")) {
                    // Discharge current is negative, with limits mirroring the charge ones,
                    // -10000~-327600; the text is converted with BleCommand.StrTransInt instead of
                    // Integer.parseInt.
                    InputPram = BleCommand.IsInputProtect(BleCommand.StrTransInt(mEdDischargeProtection.getText().toString().trim()), -10000, -(32760 * 10));
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32004);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-10000~-327600"));
                        mEdDischargeProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }

                break;
            case R.id.tv_set_DischargeDelay:
                if (!mEdDischargeDelay.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdDischargeDelay.getText().toString().trim()), 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32005);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }

                break;

            case R.id.tv_set_DischargeRecoveryDelay:
                if (!mEdDischargeRecoveryDelay.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdDischargeRecoveryDelay.getText().toString().trim()), 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32006);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }

                break;
            case R.id.tv_set_ShortRecoveryDelay:

                if (!mEdShortRecoveryDelay.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdShortRecoveryDelay.getText().toString().trim()), 255, 2);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32008);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdShortRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(ElectricSettingsOldActivity.this.getString(R.string.txt_inputparametersmodify));
                }

                break;
        }
    }

    /**
     * type picks which index the chosen position updates, while the title picks which label shows
     * the chosen text, so the title must be one of the four strings passed from onClickElectric.
     * Each pick shows loading and starts a 32007 write through factory mode.
     */
    private void ShowDialog(int type, final String title, final List<String> listData, String current) {
        final MyBottomSheetOldDialog dialog = new MyBottomSheetOldDialog(getActivity(), title, listData, current);
        dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
            @Override
            public void onClickCheck(View view, int position, boolean isEdit) {
                ElectricSettingsOldActivity.this.showLoading();
                if (type == 1) { //二次过流保护电流
                    ocIndex = position;
                } else if (type == 2) { //二次过流保护延时
                    ocdelayed = position;
                } else if (type == 3) { // 短路过流保护电流
                    scIndex = position;
                } else if (type == 4) { //短路保护延时
                    scDelayedIndex = position;
                }
                factoryModeCMDEntity.setNextMsg(32007);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                // The label is set right away, before the write reply arrives.
                if (title.equals(getString(R.string.txt_Secondaryprotection))) {
                    mTvSecondaryprotection.setText(listData.get(position));
                } else if (title.equals(getString(R.string.txt_Secondaryoverdelay))) {
                    mTvSecondaryDelay.setText(listData.get(position));
                } else if (title.equals(getString(R.string.txt_Shortcircuitprotection))) {
                    mTvShortprotection.setText(listData.get(position));
                } else if (title.equals(getString(R.string.txt_Shortcircuitprotectiondelay))) {
                    mTvShortprotectionDelay.setText(listData.get(position));
                }
            }
        });
        dialog.show();
    }


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_electric_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Binds the views, then creates both factory-mode entities and sends enter-factory-mode;
        // its success leads to getOldParams, so all reads start from here.
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });


        llyTwoElectric = findViewById(R.id.lly_two_electric);
        tvTwoElectric = findViewById(R.id.tv_two_electric);
        llyShortProtection = findViewById(R.id.lly_short_protection);
        llyShortDelay = findViewById(R.id.lly_short_delay);
        mLlySecondProtection = findViewById(R.id.lly_second_protection);
        mLlySecondDelay = findViewById(R.id.lly_second_delay);
        mTvCharCurrentProtection = findViewById(R.id.tv_CharCurrentProtection);
        mTvCharCurrentDelay = findViewById(R.id.tv_CharCurrentDelay);
        mTvCharCurrentRecoveryDelay = findViewById(R.id.tv_CharCurrentRecoveryDelay);

        mTvDischargeProtection = findViewById(R.id.tv_DischargeProtection);
        mTvDischargeDelay = findViewById(R.id.tv_DischargeDelay);
        mTvDischargeRecoveryDelay = findViewById(R.id.tv_DischargeRecoveryDelay);

        mTvSecondaryprotectionvalue = findViewById(R.id.tv_Secondaryprotectionvalue);
        mTvSecondaryprotection = findViewById(R.id.tv_Secondaryprotection);
        mTvSecondaryDelay = findViewById(R.id.tv_SecondaryDelay);
        mTvShortprotection = findViewById(R.id.tv_Shortprotection);
        mTvShortprotectionDelay = findViewById(R.id.tv_ShortprotectionDelay);
        mTvShortRecoveryDelay = findViewById(R.id.tv_ShortRecoveryDelay);


        mEdCharCurrentProtection = findViewById(R.id.ed_CharCurrentProtection);
        mEdCharCurrentDelay = findViewById(R.id.ed_CharCurrentDelay);
        mEdCharCurrentRecoveryDelay = findViewById(R.id.ed_CharCurrentRecoveryDelay);

        mEdDischargeProtection = findViewById(R.id.ed_DischargeProtection);
        mEdDischargeDelay = findViewById(R.id.ed_DischargeDelay);
        mEdDischargeRecoveryDelay = findViewById(R.id.ed_DischargeRecoveryDelay);


        mEdShortRecoveryDelay = findViewById(R.id.ed_ShortRecoveryDelay);

        mTvSetCharCurrentProtection = findViewById(R.id.tv_set_CharCurrentProtection);
        mTvSetCharCurrentDelay = findViewById(R.id.tv_set_CharCurrentDelay);
        mTvSetCharCurrentRecoveryDelay = findViewById(R.id.tv_set_CharCurrentRecoveryDelay);
        mTvSetDischargeProtection = findViewById(R.id.tv_set_DischargeProtection);
        mTvSetDischargeDelay = findViewById(R.id.tv_set_DischargeDelay);
        mTvSetDischargeRecoveryDelay = findViewById(R.id.tv_set_DischargeRecoveryDelay);

        //进入工厂模式

        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        // Sent last, so both entities and their callbacks exist before any reply can arrive.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);

    }


    @Override
    protected void initData() {
        // Stores this screen's class name in BluetoothUtil's shared QueueTag. Loading stays
        // visible until paramProcess reaches 0 or entering factory mode fails.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            // Drops queued messages so that no pending write or label update runs after the screen
            // is destroyed.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Selects only items whose id equals id and clears the rest, changing the given list in place
     * and returning that same list.
     */
    private List<BottomSelectBean> RefreshList(List<BottomSelectBean> forRecyclerView, int id) {
        for (int i = 0; i < forRecyclerView.size(); i++) {
            if (forRecyclerView.get(i).getItemid() == id) {
                forRecyclerView.get(i).setItemSelect(true);
            } else {
                forRecyclerView.get(i).setItemSelect(false);
            }
        }
        return forRecyclerView;
    }


    @Override
    protected boolean useEventBus() {
        // Returning true registers the screen with EventBus; onEventBusMsg receives messages on
        // the main thread and does nothing with them.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {
    }

    /**
     * Builds the upload from label texts and stored indices. Currents and delays are parsed as
     * doubles from the labels, while the hardware settings are sent as option indices, each under
     * two keys and ocIndex under three.
     */
    public JSONObject toElectricJson() throws JSONException {
        JSONObject electricJson = new JSONObject();
        electricJson.put("occhg", Double.parseDouble(mTvCharCurrentProtection.getText().toString().trim()));//充电过流保护(单位 A)
        electricJson.put("chargeOvercurrentDelay", Double.parseDouble(mTvCharCurrentDelay.getText().toString().trim()));//充电过流保护延时参数 16 保护延时
        electricJson.put("chargeOvercurrentRecoverDelay", Double.parseDouble(mTvCharCurrentRecoveryDelay.getText().toString().trim()));//充电过流恢复延时参数 16 恢复延时
        electricJson.put("dischargeOvercurrentProtect", Double.parseDouble(mTvDischargeProtection.getText().toString().trim()));//放电过流保护(单位 A)
        electricJson.put("dischargeOvercurrentDelay", Double.parseDouble(mTvDischargeDelay.getText().toString().trim()));//放电过流保护延时参数 17 保护延时
        electricJson.put("dischargeOvercurrentRecoverDelay", Double.parseDouble(mTvDischargeRecoveryDelay.getText().toString().trim()));//放电过流恢复延时参数 17 恢复延时
        // isDouble is set by the 0x38 read and changes again when the switch is clicked.
        electricJson.put("level2OvercurrentProtectV", isDouble ? 1 : 0);//0 单档 1双档
        electricJson.put("level2OvercurrentProtect", ocIndex);//二次过流保护
        electricJson.put("level2OvercurrentProtectVNo", ocIndex);//二次过流保护
        electricJson.put("level2OvercurrentProtectNo", ocIndex);//二次过流保护
        electricJson.put("leve2OvercurrentDelay", ocdelayed);//硬件保护 二次过流延时
        electricJson.put("leve2OvercurrentDelayNo", ocdelayed);//硬件保护 二次过流延时
        electricJson.put("shortcircuiProtect", scIndex);//短路过流保护
        electricJson.put("shortcircuiProtectNo", scIndex);//短路过流保护
        electricJson.put("shortcircuiProtectDelay", scDelayedIndex);//短路保护延时
        electricJson.put("shortcircuiProtectDelayNo", scDelayedIndex);//短路保护延时
        electricJson.put("shortcircuiProtectRecoverDelay", Double.parseDouble(mTvShortRecoveryDelay.getText().toString().trim()));//短路恢复延时
        return electricJson;
    }

    /**
     * 更新电流参数
     */
    private void UpdateElectric() {
        // Wraps the values under "electricityParam" and passes them to
        // BleInfoUpdateHelper.syncBatteryInformation; a JSONException is only printed.
        JSONObject _param = new JSONObject();
        try {
            _param.put("electricityParam", toElectricJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(_param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Either outcome hides loading; the write's own result was already reported by
     * paramSetResponse.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int errCode) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity entity, int errCode) {
            hideLoading();
        }
    };

}
