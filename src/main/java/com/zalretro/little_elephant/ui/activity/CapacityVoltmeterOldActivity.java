/*
 * Reads a battery management system's capacity-voltage table over Bluetooth and lets the user
 * rewrite single entries of it. initView sends a factory-mode command, and its first success
 * triggers getOldParams, which queues twelve batch reads: ten percentage points plus the cell full
 * and release voltages. initData separately queues two parameter reads. Each read reply counts
 * down paramProcess, and at zero the shown table is synced through UpdateVoltmeter. A set button
 * validates its field, stores a message code on the shared factory-mode entity and resends it; on
 * success timeHandler turns that code into a write of the matching batch entity, whose reply syncs
 * the table and closes factory mode.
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
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @fileName : CapacityVoltmeterOldActivity.java
 */

public class CapacityVoltmeterOldActivity extends BaseActivity {
    /**
     * Class name used in log lines and assigned to BluetoothUtil.QueueTag in initData.
     */
    private static final String TAG = CapacityVoltmeterOldActivity.class.getName();
    /**
     * Read-back labels for the ten percentage points: One is 10%, Two is 20% and so on up to
     * Hundred at 100%, as the cmd-to-label mapping in handleMessage and the labels in getOldParams
     * show. The TvSet views are the buttons whose ids onClickVoltmeter switches on.
     */
    private TextView mTvOneVoltmeter, mTvTwoVoltmeter, mTvThreeVoltmeter, mTvFourVoltmeter, mTvFiveVoltmeter, mTvSixVoltmeter, mTvSevenVoltmeter, mTvEightVoltmeter, mTvNineVoltmeter, mTvHundredVoltmeter, mTvSetOneVoltmeter, mTvSetTwoVoltmeter, mTvSetThreeVoltmeter, mTvSetFourVoltmeter, mTvSetFiveVoltmeter, mTvSetSixVoltmeter, mTvSetSevenVoltmeter, mTvSetEightVoltmeter, mTvSetNineVoltmeter, mTvSetHundredVoltmeter;
    /**
     * Input fields for the same ten points. Each field is read twice: once to validate on click,
     * and again in timeHandler when the write is built. Its text must therefore stay in place
     * until the factory-mode reply arrives.
     */
    private EditText mEdOneVoltmeter, mEdTwoVoltmeter, mEdThreeVoltmeter, mEdFourVoltmeter, mEdFiveVoltmeter, mEdSixVoltmeter, mEdSevenVoltmeter, mEdEightVoltmeter, mEdNineVoltmeter, mEdHundredVoltmeter;

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    /**
     * Label and input pairs for the cell full voltage and the release voltage. These are read by
     * the batch commands with the control-character codes 0x12 and 0x13.
     */
    private TextView cellFullVoltageTv;
    private TextView cellReleaseVoltageTv;
    private EditText cellFullVoltageEt;
    private EditText cellReleaseVoltageEt;

    /**
     * Parameter reads sent in initData with the arguments (0x22, 4) and (0x6A, 6). Both report to
     * paramsResponse and count toward paramProcess.
     */
    private BMSParamsCMDEntity capvolEntity;
    private BMSParamsCMDEntity capvolEntity1;

    /**
     * This is the countdown of outstanding read responses used by checkProcess. It starts at 14:
     * the two parameter reads sent by initData and the twelve batch reads that getOldParams sends.
     */
    private int paramProcess = 14;

    /**
     * One batch entity per table entry, all created by getOldParams. Each starts as a read that
     * reports to commonCMDResponse, and is switched to write mode with paramSetResponse when the
     * user sets its value. A null mVoltageCap80CMD means getOldParams has not run yet.
     */
    private BMSBatchExecCMDEntity mVoltageCap80CMD;
    private BMSBatchExecCMDEntity mVoltageCap60CMD;
    private BMSBatchExecCMDEntity mVoltageCap40CMD;
    private BMSBatchExecCMDEntity mVoltageCap20CMD;
    private BMSBatchExecCMDEntity mVoltageCap90CMD;
    private BMSBatchExecCMDEntity mVoltageCap70CMD;
    private BMSBatchExecCMDEntity mVoltageCap50CMD;
    private BMSBatchExecCMDEntity mVoltageCap30CMD;
    private BMSBatchExecCMDEntity mVoltageCap10CMD;
    private BMSBatchExecCMDEntity mVoltageCap100CMD;
    private BMSBatchExecCMDEntity mFullChargeVolCMD;
    private BMSBatchExecCMDEntity mChargeEndVolCMD;
    /**
     * One factory-mode entity is reused for every set. Its nextMsg carries the handler code, 32001
     * to 32012, of the write to perform once factory mode is confirmed. The close entity is sent
     * after each write reply, whatever its outcome.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

    /**
     * 是否输入参数
     */
    private boolean InputPram;

    /**
     * Binds the views, gives both factory-mode entities their callbacks, and sends the open
     * command last. Its reply, which starts getOldParams, is therefore handled by a callback that
     * is already attached.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        // The title comes from the launching intent's extra stored under
        // Constant_xx.KEY_Activity_Title.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        //电压表百分比
        mTvOneVoltmeter = findViewById(R.id.tv_OneVoltmeter);
        mEdOneVoltmeter = findViewById(R.id.ed_OneVoltmeter);
        mTvSetOneVoltmeter = findViewById(R.id.tv_set_OneVoltmeter);
        mTvTwoVoltmeter = findViewById(R.id.tv_TwoVoltmeter);
        mEdTwoVoltmeter = findViewById(R.id.ed_TwoVoltmeter);
        mTvSetTwoVoltmeter = findViewById(R.id.tv_set_TwoVoltmeter);

        mTvThreeVoltmeter = findViewById(R.id.tv_ThreeVoltmeter);
        mEdThreeVoltmeter = findViewById(R.id.ed_ThreeVoltmeter);
        mTvSetThreeVoltmeter = findViewById(R.id.tv_set_ThreeVoltmeter);
        mTvFourVoltmeter = findViewById(R.id.tv_FourVoltmeter);
        mEdFourVoltmeter = findViewById(R.id.ed_FourVoltmeter);
        mTvSetFourVoltmeter = findViewById(R.id.tv_set_FourVoltmeter);

        mTvFiveVoltmeter = findViewById(R.id.tv_FiveVoltmeter);
        mEdFiveVoltmeter = findViewById(R.id.ed_FiveVoltmeter);
        mTvSetFiveVoltmeter = findViewById(R.id.tv_set_FiveVoltmeter);
        mTvSixVoltmeter = findViewById(R.id.tv_SixVoltmeter);
        mEdSixVoltmeter = findViewById(R.id.ed_SixVoltmeter);
        mTvSetSixVoltmeter = findViewById(R.id.tv_set_SixVoltmeter);

        mTvSevenVoltmeter = findViewById(R.id.tv_SevenVoltmeter);
        mEdSevenVoltmeter = findViewById(R.id.ed_SevenVoltmeter);
        mTvSetSevenVoltmeter = findViewById(R.id.tv_set_SevenVoltmeter);
        mTvEightVoltmeter = findViewById(R.id.tv_EightVoltmeter);
        mEdEightVoltmeter = findViewById(R.id.ed_EightVoltmeter);
        mTvSetEightVoltmeter = findViewById(R.id.tv_set_EightVoltmeter);

        mTvNineVoltmeter = findViewById(R.id.tv_NineVoltmeter);
        mEdNineVoltmeter = findViewById(R.id.ed_NineVoltmeter);
        mTvSetNineVoltmeter = findViewById(R.id.tv_set_NineVoltmeter);
        mTvHundredVoltmeter = findViewById(R.id.tv_HundredVoltmeter);
        mEdHundredVoltmeter = findViewById(R.id.ed_HundredVoltmeter);
        mTvSetHundredVoltmeter = findViewById(R.id.tv_set_HundredVoltmeter);


        cellFullVoltageTv = findViewById(R.id.cellFullVoltageTv);
        cellReleaseVoltageTv = findViewById(R.id.cellReleaseVoltageTv);
        cellFullVoltageEt = findViewById(R.id.cellFullVoltageEt);
        cellReleaseVoltageEt = findViewById(R.id.cellReleaseVoltageEt);

        // Only this entity's callback decides between reading the whole table (first success) and
        // writing one chosen value (later successes).
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        // The first success of this command triggers getOldParams in factoryResponse. If it fails,
        // the settings-failed message is shown and no table reads are sent.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    /**
     * Shows the loading indicator, which checkProcess hides only after the fourteen expected
     * replies, then queues the two parameter reads.
     */
    @Override
    protected void initData() {

        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // Both parameter reads share paramsResponse, which logs each entity's cmdStart together
        // with its reply bytes.
        capvolEntity = new BMSParamsCMDEntity(0x22, 4);
        capvolEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capvolEntity);

        capvolEntity1 = new BMSParamsCMDEntity(0x6A, 6);
        capvolEntity1.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capvolEntity1);
    }

    /**
     * Handles every set button. An empty field shows the input-parameters message. Otherwise the
     * parsed value is checked by BleCommand.IsInputProtect; if accepted, the matching code is
     * stored on factoryModeCMDEntity and factory mode is requested again. A rejected value shows
     * the range message and clears the field. Codes run from 32001 for the 10% entry to 32010 for
     * 100%, then 32011 for the full voltage and 32012 for the release voltage.
     */
    public void onClickVoltmeter(View view) {
        switch (view.getId()) {
            //电压表百分比
            case R.id.tv_set_OneVoltmeter:
                if (!mEdOneVoltmeter.getText().toString().trim().equals("")) {
                    // Bounds are passed as 5000 and 2000, matching the 2000~5000 range shown when
                    // the check fails.
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdOneVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        // 32001 makes timeHandler write mVoltageCap10CMD after factory mode is
                        // confirmed. The write itself does not happen here.
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdOneVoltmeter.setText("");
                    }
                } else {
                    // Nothing was sent on this branch; hideLoading only clears any indicator still
                    // showing.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_TwoVoltmeter:
                if (!mEdTwoVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdTwoVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32002);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdTwoVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_ThreeVoltmeter:
                if (!mEdThreeVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdThreeVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32003);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdThreeVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_FourVoltmeter:
                if (!mEdFourVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdFourVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32004);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdFourVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_FiveVoltmeter:
                if (!mEdFiveVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdFiveVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32005);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdFiveVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_SixVoltmeter:
                if (!mEdSixVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdSixVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32006);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdSixVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_SevenVoltmeter:
                if (!mEdSevenVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdSevenVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32007);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdSevenVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_EightVoltmeter:
                if (!mEdEightVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdEightVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32008);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdEightVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_NineVoltmeter:
                if (!mEdNineVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdNineVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32009);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdNineVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_HundredVoltmeter:
                if (!mEdHundredVoltmeter.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdHundredVoltmeter.getText().toString().trim()), 5000, 2000);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32010);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        mEdHundredVoltmeter.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            //设置充满电距离电压,解除充满电状态电压
            case R.id.cellFullVoltageSetTv:
                if (!cellFullVoltageEt.getText().toString().trim().equals("")) {
                    // The full-voltage and release-voltage entries pass 4500 and 2000 as bounds,
                    // unlike the 5000 used for the percentage points.
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(cellFullVoltageEt.getText().toString().trim()), 4500, 2000);
                    if (InputPram) {
                        showLoading();
                        // 32011 selects mFullChargeVolCMD and cellFullVoltageEt in timeHandler.
                        factoryModeCMDEntity.setNextMsg(32011);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        cellFullVoltageEt.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                } break;
            case R.id.cellReleaseVoltageSetTv:
                if (!cellReleaseVoltageEt.getText().toString().trim().equals("")) {
                    InputPram = BleCommand.IsInputProtect(Integer.parseInt(cellReleaseVoltageEt.getText().toString().trim()), 4500, 2000);
                    if (InputPram) {
                        showLoading();
                        // 32012 selects mChargeEndVolCMD and cellReleaseVoltageEt in timeHandler.
                        factoryModeCMDEntity.setNextMsg(32012);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000"));
                        cellReleaseVoltageEt.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                } break;
        }
    }

    /**
     * 成功跟失败都计入读取进度
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        // Combines the first two reply bytes into one number and hands it to timeHandler, then
        // counts this reply toward paramProcess.
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int id) {
            BMSParamsCMDEntity entity1 = (BMSParamsCMDEntity) bmsCommandEntity;
            // The first byte is masked with 0xFF and then shifted, so it forms the high byte and
            // the second byte forms the low byte of the sum.
            int iid = ((bmsCommandEntity.returnContent[0] & 0xFF) << 8) + (bmsCommandEntity.returnContent[1] & 0xFF);
            // Example: reply bytes 0x01 and 0x2C give iid = 256 + 44 = 300. Without the 0xFF
            // masks, a byte such as 0x90 would be sign-extended to -112 instead of 144.
            Log.i(TAG, "params return :" + entity1.cmdStart + "   " + iid + "  " + HexConvert.byte2HexStr(bmsCommandEntity.returnContent, bmsCommandEntity.returnContent.length));
            // The posted what value is iid offset by Constant_xx.MSG_PARAMS_RESPONSE.
            // handleMessage acts only on 1 and on 32001 to 32012; every other value goes to its
            // default branch.
            timeHandler.sendEmptyMessage(iid + Constant_xx.MSG_PARAMS_RESPONSE);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int id) {
            checkProcess();
        }
    };
    /**
     * Handles replies to the shared factory-mode command. The first success, while
     * mVoltageCap80CMD is still null, runs getOldParams to read the table. Each later success
     * posts the stored nextMsg code so that timeHandler writes the chosen value.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int id) {
            // getOldParams assigns mVoltageCap80CMD together with the other eleven entities, so
            // null here means the table has not been read yet.
            if (mVoltageCap80CMD == null)
                getOldParams();
            else
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int id) {
            // A failure of the initial open command also lands here: the settings-failed message
            // appears and getOldParams never runs.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * One shared pair of formatters, passed to all twelve batch entities built in getOldParams.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    /**
     * Handles replies to the twelve read commands. Each reply counts down paramProcess, and a
     * success also posts the entity as what = 1 so handleMessage can put its showVal on the
     * matching label.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int id) {
            checkProcess();
            BMSBatchExecCMDEntity entity = (BMSBatchExecCMDEntity) bmsCommandEntity;
            // The entity travels in msg.obj; handleMessage casts it back and switches on its cmd
            // code.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = entity;
            timeHandler.sendMessage(msg);
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int id) {
            checkProcess();
        }
    };
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity, the main thread; this is what lets handleMessage update views. what = 1
     * carries read results, while 32001 to 32012 are the write codes set by onClickVoltmeter.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Maps each command code back to its label, using the same code-to-percentage
                    // pairs as getOldParams: for example, '2' is 80% and 'F' is 10%.
                    BMSBatchExecCMDEntity entity = (BMSBatchExecCMDEntity) msg.obj;
                    switch (entity.cmd) {
                        case '2':
                            mTvEightVoltmeter.setText(entity.showVal);
                            break;
                        case '3':
                            mTvSixVoltmeter.setText(entity.showVal);
                            break;
                        case '4':
                            mTvFourVoltmeter.setText(entity.showVal);
                            break;
                        case '5':
                            mTvTwoVoltmeter.setText(entity.showVal);
                            break;
                        case 'B':
                            mTvNineVoltmeter.setText(entity.showVal);
                            break;
                        case 'C':
                            mTvSevenVoltmeter.setText(entity.showVal);
                            break;
                        case 'D':
                            mTvFiveVoltmeter.setText(entity.showVal);
                            break;
                        case 'E':
                            mTvThreeVoltmeter.setText(entity.showVal);
                            break;
                        case 'F':
                            mTvOneVoltmeter.setText(entity.showVal);
                            break;
                        case 'G':
                            mTvHundredVoltmeter.setText(entity.showVal);
                            break;
                        case '\u0012':
                            cellFullVoltageTv.setText(entity.showVal);
                            break;
                        case '\u0013':
                            cellReleaseVoltageTv.setText(entity.showVal);
                            break;
                    }
                    break;
                // Write path for the 10% entry. It needs mVoltageCap10CMD to exist;
                // factoryResponse posts these codes only after getOldParams has assigned all
                // twelve entities.
                case 32001:
                    //电压表百分比
                    int mval1 = Integer.parseInt(mEdOneVoltmeter.getText().toString().trim());
                    mVoltageCap10CMD.setWriteMode();
                    mVoltageCap10CMD.setContent(mval1 + "");
                    // Replacing commonCMDResponse with paramSetResponse means replies to this
                    // entity no longer count down paramProcess; they sync the table and close
                    // factory mode instead.
                    mVoltageCap10CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap10CMD);
                    // The label shows the entered text as soon as the write is queued, before any
                    // reply, and the field is cleared for the next entry.
                    mTvOneVoltmeter.setText(mEdOneVoltmeter.getText().toString().trim());
                    mEdOneVoltmeter.setText("");
                    break;
                // Each remaining code repeats the 32001 steps with its own field, entity and
                // label, following the same numbering as onClickVoltmeter.
                case 32002:
                    int mval2 = Integer.parseInt(mEdTwoVoltmeter.getText().toString().trim());
                    mVoltageCap20CMD.setWriteMode();
                    mVoltageCap20CMD.setContent(mval2 + "");
                    mVoltageCap20CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap20CMD);
                    mTvTwoVoltmeter.setText(mEdTwoVoltmeter.getText().toString().trim());
                    mEdTwoVoltmeter.setText("");

                    break;
                case 32003:
                    int mval3 = Integer.parseInt(mEdThreeVoltmeter.getText().toString().trim());
                    mVoltageCap30CMD.setContent(mval3 + "");
                    mVoltageCap30CMD.setWriteMode();
                    mVoltageCap30CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap30CMD);
                    mTvThreeVoltmeter.setText(mEdThreeVoltmeter.getText().toString().trim());
                    mEdThreeVoltmeter.setText("");
                    break;
                case 32004:
                    int mval4 = Integer.parseInt(mEdFourVoltmeter.getText().toString().trim());
                    mVoltageCap40CMD.setWriteMode();
                    mVoltageCap40CMD.setContent(mval4 + "");
                    mVoltageCap40CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap40CMD);
                    mTvFourVoltmeter.setText(mEdFourVoltmeter.getText().toString().trim());
                    mEdFourVoltmeter.setText("");
                    break;
                case 32005:
                    int mval5 = Integer.parseInt(mEdFiveVoltmeter.getText().toString().trim());
                    mVoltageCap50CMD.setWriteMode();
                    mVoltageCap50CMD.setContent(mval5 + "");
                    mVoltageCap50CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap50CMD);
                    mTvFiveVoltmeter.setText(mEdFiveVoltmeter.getText().toString().trim());
                    mEdFiveVoltmeter.setText("");
                    break;
                case 32006:
                    int mval6 = Integer.parseInt(mEdSixVoltmeter.getText().toString().trim());
                    mVoltageCap60CMD.setWriteMode();
                    mVoltageCap60CMD.setContent(mval6 + "");
                    mVoltageCap60CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap60CMD);
                    mTvSixVoltmeter.setText(mEdSixVoltmeter.getText().toString().trim());
                    mEdSixVoltmeter.setText("");

                    break;
                case 32007:
                    int mval7 = Integer.parseInt(mEdSevenVoltmeter.getText().toString().trim());
                    mVoltageCap70CMD.setWriteMode();
                    mVoltageCap70CMD.setContent(mval7 + "");
                    mVoltageCap70CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap70CMD);
                    mTvSevenVoltmeter.setText(mEdSevenVoltmeter.getText().toString().trim());
                    mEdSevenVoltmeter.setText("");
                    break;
                case 32008:
                    int mval8 = Integer.parseInt(mEdEightVoltmeter.getText().toString().trim());
                    mVoltageCap80CMD.setWriteMode();
                    mVoltageCap80CMD.setContent(mval8 + "");
                    mVoltageCap80CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap80CMD);
                    mTvEightVoltmeter.setText(mEdEightVoltmeter.getText().toString().trim());
                    mEdEightVoltmeter.setText("");
                    break;
                case 32009:
                    int mval9 = Integer.parseInt(mEdNineVoltmeter.getText().toString().trim());
                    mVoltageCap90CMD.setContent(mval9 + "");
                    mVoltageCap90CMD.setWriteMode();
                    mVoltageCap90CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap90CMD);
                    mTvNineVoltmeter.setText(mEdNineVoltmeter.getText().toString().trim());
                    mEdNineVoltmeter.setText("");
                    break;
                case 32010:
                    int mval10 = Integer.parseInt(mEdHundredVoltmeter.getText().toString().trim());
                    mVoltageCap100CMD.setWriteMode();
                    mVoltageCap100CMD.setContent(mval10 + "");
                    mVoltageCap100CMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mVoltageCap100CMD);
                    mTvHundredVoltmeter.setText(mEdHundredVoltmeter.getText().toString().trim());
                    mEdHundredVoltmeter.setText("");
                    break;
                // Full-charge voltage write: the same steps using cellFullVoltageEt,
                // mFullChargeVolCMD and cellFullVoltageTv.
                case 32011:
                    int mFullChargeVol = Integer.parseInt(cellFullVoltageEt.getText().toString().trim());
                    mFullChargeVolCMD.setWriteMode();
                    mFullChargeVolCMD.setContent(mFullChargeVol + "");
                    mFullChargeVolCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mFullChargeVolCMD);
                    cellFullVoltageTv.setText(cellFullVoltageEt.getText().toString().trim());
                    cellFullVoltageEt.setText("");
                    break;
                // Release voltage write: the same steps using cellReleaseVoltageEt,
                // mChargeEndVolCMD and cellReleaseVoltageTv.
                case 32012:
                    int mChargeEndVol = Integer.parseInt(cellReleaseVoltageEt.getText().toString().trim());
                    mChargeEndVolCMD.setWriteMode();
                    mChargeEndVolCMD.setContent(mChargeEndVol + "");
                    mChargeEndVolCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mChargeEndVolCMD);
                    cellReleaseVoltageTv.setText(cellReleaseVoltageEt.getText().toString().trim());
                    cellReleaseVoltageEt.setText("");
                    break;
                // Any what value not listed above is ignored here.
                default:
                    break;
            }
        }
    };
    /**
     * Handles write replies. Both branches hide the loading indicator and send the
     * close-factory-mode command, so factory mode is closed whether or not the write succeeded.
     * Only success syncs the table through UpdateVoltmeter, which by then reads the label already
     * updated in timeHandler.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int id) {
            hideLoading();
            UpdateVoltmeter();
            showMsg(getString(R.string.txt_Setsuccessfully));
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int id) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    };
    /**
     * Replies to the close command only hide the loading indicator, whatever their outcome.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int iid) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int iid) {
            hideLoading();
        }
    };

    /**
     * Counts down one reply and, at exactly zero, syncs the table and hides the loading indicator.
     * Example: from the starting 14, the two initData replies bring it to 12 and the twelve batch
     * replies bring it to 0. The counter is not reset anywhere in this class.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateVoltmeter();
            hideLoading();
        }
    }

    /**
     * Creates and sends the twelve read commands. Each gets a code char, a label, the shared
     * formatters and the unit "mV", and reports to commonCMDResponse. The fields keep these same
     * entities so timeHandler can later reuse them as writes. It runs from factoryResponse only
     * while mVoltageCap80CMD is null.
     */
    private void getOldParams() {
        //电压表百分比
        mVoltageCap80CMD = new BMSBatchExecCMDEntity('2', "80%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap80CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap80CMD);

        mVoltageCap60CMD = new BMSBatchExecCMDEntity('3', "60%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap60CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap60CMD);

        mVoltageCap40CMD = new BMSBatchExecCMDEntity('4', "40%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap40CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap40CMD);

        mVoltageCap20CMD = new BMSBatchExecCMDEntity('5', "20%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap20CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap20CMD);

        mVoltageCap90CMD = new BMSBatchExecCMDEntity('B', "90%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap90CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap90CMD);

        mVoltageCap70CMD = new BMSBatchExecCMDEntity('C', "70%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap70CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap70CMD);

        mVoltageCap50CMD = new BMSBatchExecCMDEntity('D', "50%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap50CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap50CMD);

        mVoltageCap30CMD = new BMSBatchExecCMDEntity('E', "30%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap30CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap30CMD);

        mVoltageCap10CMD = new BMSBatchExecCMDEntity('F', "10%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap10CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap10CMD);

        mVoltageCap100CMD = new BMSBatchExecCMDEntity('G', "100%", twoByte2Int, mill2NormalUnitSwitch, "mV");
        mVoltageCap100CMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mVoltageCap100CMD);

        // The last two commands use the control-character codes 0x12 and 0x13 with labels from
        // string resources. Their values fill the full and release voltage labels, which
        // GetVoltmeterArray does not include.
        mFullChargeVolCMD = new BMSBatchExecCMDEntity('\u0012', getString(R.string.cell_full_voltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        mFullChargeVolCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mFullChargeVolCMD);

        mChargeEndVolCMD = new BMSBatchExecCMDEntity('\u0013', getString(R.string.cell_release_voltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        mChargeEndVolCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mChargeEndVolCMD);
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_capacity_voltmeter;
    }

    /**
     * Returning true opts this activity into BaseActivity's EventBus handling; onEventBusMsg is
     * its subscriber.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Receives EventBusMsg posts on the main thread and does nothing with them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {

    }

    /**
     * Pending handler messages are dropped so that no queued write or label update runs after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) timeHandler.removeCallbacksAndMessages(null);
    }

    /*
     * 同步容量电压参数
     * */
    private void UpdateVoltmeter() {
        // Wraps the ten-value string from GetVoltmeterArray under the key capacityVoltage and
        // passes it to BleInfoUpdateHelper.syncBatteryInformation. A JSONException is only
        // printed, so nothing is synced in that case.
        JSONObject jo = new JSONObject();
        try {
            jo.put("capacityVoltage", GetVoltmeterArray());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the ten percentage labels in ascending order, 10% first and 100% last, with commas and
     * no trailing comma; the full and release voltage labels are left out. Example: labels showing
     * 1 through 10 give "1,2,3,4,5,6,7,8,9,10". An empty label still contributes its comma, which
     * produces two adjacent commas.
     */
    private String GetVoltmeterArray() {
        String intOne = mTvOneVoltmeter.getText().toString().trim() + ",";
        String intTwo = mTvTwoVoltmeter.getText().toString().trim() + ",";
        String intThree = mTvThreeVoltmeter.getText().toString().trim() + ",";
        String intFour = mTvFourVoltmeter.getText().toString().trim() + ",";
        String intFive = mTvFiveVoltmeter.getText().toString().trim() + ",";
        String intSix = mTvSixVoltmeter.getText().toString().trim() + ",";
        String intSeven = mTvSevenVoltmeter.getText().toString().trim() + ",";
        String intEight = mTvEightVoltmeter.getText().toString().trim() + ",";
        String intNine = mTvNineVoltmeter.getText().toString().trim() + ",";
        String intHundred = mTvHundredVoltmeter.getText().toString().trim();

        return intOne + intTwo + intThree + intFour + intFive + intSix + intSeven + intEight + intNine + intHundred;
    }

}
