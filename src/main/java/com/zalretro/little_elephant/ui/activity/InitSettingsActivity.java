/*
 * Lets the user read and set a battery management system's nominal, cycle and full-charge
 * capacities and its cell count over Bluetooth. On start it sends the factory-mode command and
 * three parameter reads. Their paramsResponse callbacks post per-address messages to timeHandler,
 * which fills the views; after all three replies, checkProcess syncs the shown values and closes
 * factory mode. Each set button validates its field, stores a follow-up message code on
 * factoryModeCMDEntity and hands that entity to BlueCmdUtils.setSleepCmd. factoryResponse forwards
 * the code to timeHandler, whose case sends the write. paramSetResponse counts write replies in
 * writeCount and, at two, closes factory mode.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始设置
 */
public class InitSettingsActivity extends BaseActivity {

    private static final String TAG = InitSettingsActivity.class.getCanonicalName();

    private FrameLayout flTopBack;

    private ImageView ivTopBack;

    private TextView tvTopTitle;

    private TextView tvTopTitleR;
    private TextView mTvBatteryNum;
    private EditText mEdBatteryNum;
    private TextView mTvSetBatteryNum;


    private EditText ed_NominalCapacity;  //额定容量
    private EditText ed_LoopCapacity;  //循环容量
    private EditText ed_FullCapacity;  //满充容量

    private TextView tv_NominalCapacity;  //额定容量
    private TextView tv_LoopCapacity;  //循环容量
    private TextView tv_FullCapacity;  //满充容量

    private TextView tv_set_NominalCapacity;  //设置额定容量显示
    private TextView tv_set_LoopCapacity;  //设置循环容量显示
    private TextView tv_set_FullCapacity;  //设置满充容量显示

    private int mNominalCapacity;

    private int mLoopCapacity;
    private int mFullCapacity;
    private LinearLayout fullChargeLayout;

    /**
     * Holds the result of the latest BleCommand.IsInputProtect check from whichever set button was
     * pressed last.
     */
    private boolean InputPram;
    /**
     * Write-mode command for the cell count. The cell-count button fills its address and value,
     * and handler case 32004 sends it later.
     */
    private BMSParamsCMDEntity paramSetEntity;

    /**
     * Shared by every set button: each click overwrites its next-message code, so the factory-mode
     * reply routes to whichever button was pressed last.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSParamsCMDEntity capacityEntity;
    private BMSParamsCMDEntity fullCapactityEntity;
    private BMSParamsCMDEntity serialCMD;

    /**
     * Counts write replies toward the completion threshold of two in paramSetResponse. Each
     * handler case presets it to 0 when it sends two writes, or 1 when it sends one, so the
     * threshold is reached after the last reply of that batch.
     */
    private int writeCount;
    private byte[] WriteLine = new byte[0];


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_init_settings;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        mTvBatteryNum = findViewById(R.id.tv_BatteryNum);
        mEdBatteryNum = findViewById(R.id.ed_BatteryNum);
        mTvSetBatteryNum = findViewById(R.id.tv_set_BatteryNum);
        fullChargeLayout = findViewById(R.id.fullChargeLayout);

        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        String title = getIntent().getStringExtra(Constant_xx.KEY_Activity_Title);

        setTitle(title, "", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        tv_NominalCapacity = findViewById(R.id.tv_NominalCapacity);
        tv_LoopCapacity = findViewById(R.id.tv_LoopCapacity);
        tv_FullCapacity = findViewById(R.id.tv_FullCapacity);

        ed_NominalCapacity = findViewById(R.id.ed_NominalCapacity);
        ed_LoopCapacity = findViewById(R.id.ed_LoopCapacity);
        ed_FullCapacity = findViewById(R.id.ed_FullCapacity);

        tv_set_NominalCapacity = findViewById(R.id.tv_set_NominalCapacity);
        tv_set_LoopCapacity = findViewById(R.id.tv_set_LoopCapacity);
        tv_set_FullCapacity = findViewById(R.id.tv_set_FullCapacity);

        // Firmware flagged as old version has no full-charge field, so its row is hidden.
        // Otherwise the row shows a value derived from BleUtils.learnCapacity until the
        // address-112 read replaces it.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
            fullChargeLayout.setVisibility(View.GONE);
        } else {
            fullChargeLayout.setVisibility(View.VISIBLE);
            tv_FullCapacity.setText(BleUtils.learnCapacity * 1000.0F + "0");
        }

        // Both factory-mode entities are created here, before initData runs, because initData and
        // getCmdParams send them straight away.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);

        tv_set_NominalCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accepted range 1000~655350 is the 16-bit register maximum 65535 times 10:
                // the handler divides the input by 10 before writing, and reads multiply by 10.
                // The arguments to IsInputProtect are value, upper bound, lower bound, matching
                // the range text shown on rejection.
                if (!ed_NominalCapacity.getText().toString().trim().equals("")) {
                    long _nominalCapacity = Long.parseLong(ed_NominalCapacity.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(_nominalCapacity, 655350, 1000);

                    if (InputPram) {
                        showLoading();
                        // Nothing is written here. The write happens in the timeHandler case named
                        // by this code, and only after the device acknowledges factory mode.
                        factoryModeCMDEntity.setNextMsg(Constant_xx.MSG_FACTORY_RESPONSE);
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_NominalCapacity.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });

        tv_set_LoopCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ed_LoopCapacity.getText().toString().trim().equals("")) {
                    if (!TextUtils.isEmpty(ed_LoopCapacity.getText().toString().trim())) {
                        long _LoopCapacity = Long.parseLong(ed_LoopCapacity.getText().toString().trim());
                        // The limits 800~524280 are 80% of the nominal range 1000~655350, the same
                        // ratio the nominal path uses when it derives the cycle capacity.
                        InputPram = BleCommand.IsInputProtect((int) _LoopCapacity, 524280, 800);
                        if (InputPram) {
                            showLoading();

                            // 32001 selects the single cycle-capacity write in timeHandler.
                            factoryModeCMDEntity.setNextMsg(32001);
                            BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);

                        } else {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "800~524280"));
                            ed_LoopCapacity.setText("");
                        }
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

            }
        });
        tv_set_FullCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ed_FullCapacity.getText().toString().trim().equals("")) {
                    int _FullCapacity = Integer.parseInt(ed_FullCapacity.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(_FullCapacity, 655350, 1000);

                    if (InputPram) {
                        showLoading();

                        // 32003 selects the single full-charge write to address 112 in
                        // timeHandler.
                        factoryModeCMDEntity.setNextMsg(32003);
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_FullCapacity.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

            }
        });
        mTvSetBatteryNum.setOnClickListener(v -> {
            if (!mEdBatteryNum.getText().toString().trim().equals("")) {
                int batteryNum = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                // Cell count is limited to 3~30 and, unlike the capacities, is written unscaled.
                InputPram = BleCommand.IsInputProtect(batteryNum, 30, 3);
                if (InputPram) {
                    showLoading();
                    WriteLine = BleCommand.getWriteBLECommand((byte) 0x1F, batteryNum);
                    // Loads address 31, the register read back by serialCMD, with the raw count.
                    // The entity is sent only when handler case 32004 runs after factory mode is
                    // acknowledged.
                    paramSetEntity.setParams(31, 1, HexConvert.intToBytes(batteryNum));

                    factoryModeCMDEntity.setNextMsg(32004);
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    // The shown count changes as soon as the button is accepted, before the device
                    // replies to the write.
                    mTvBatteryNum.setText(mEdBatteryNum.getText().toString().trim());
                    mEdBatteryNum.setText("");
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3~30"));
                    mEdBatteryNum.setText("");
                }

            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        });

    }

    @Override
    protected void initData() {
        // Queue tag is set before any send, so the commands below are queued under this activity's
        // tag.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // Factory mode goes out first. The three reads are queued right behind it, and their
        // completion in checkProcess sends the close command.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
        getCmdParams();
    }

    private void getCmdParams() {
        // Three reads: two registers from address 0 (nominal and cycle), one from 112 (full
        // charge) and two from 31 (cell count). paramProcess starts at 3 to match this count, and
        // the reply address picks the handler case.
        capacityEntity = new BMSParamsCMDEntity(0, 2);
        capacityEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(capacityEntity);
        fullCapactityEntity = new BMSParamsCMDEntity(112, 1);
        fullCapactityEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullCapactityEntity);
        serialCMD = new BMSParamsCMDEntity(31, 2);
        serialCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(serialCMD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued display and write messages so none runs against views of a destroyed
        // activity.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Outstanding read replies. It is never reset, so the completion in checkProcess runs once per
     * activity instance.
     */
    private int paramProcess = 3;

    /**
     * Created with no looper argument, so it runs on the thread that constructed the activity, the
     * main thread. View updates from Bluetooth callbacks are therefore routed through it.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    BMSBatchExecCMDEntity commandEntity = (BMSBatchExecCMDEntity) msg.obj;
                    // Shows the entity's display text for command byte 0x10 in the nominal view
                    // and 0x11 in the cycle view; other command bytes change nothing.
                    switch (commandEntity.cmd) {
                        case (byte) 0x10:
                            tv_NominalCapacity.setText(commandEntity.showVal);
                            break;
                        case (byte) 0x11:
                            tv_LoopCapacity.setText(commandEntity.showVal);
                            break;
                    }
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    // Two writes follow, so starting at 0 makes the second reply bring writeCount
                    // to 2.
                    writeCount = 0;
                    if (!TextUtils.isEmpty(ed_NominalCapacity.getText().toString().trim())) {
                        // Input is divided by 10 to fit the register. For example, 20000 gives
                        // 2000, while 12345 gives 1234, so the last typed digit is not sent
                        // although the view shows the typed text.
                        int data1 = Integer.parseInt(ed_NominalCapacity.getText().toString().trim()) / 10;
                        BMSParamsCMDEntity nominalEntity = new BMSParamsCMDEntity();
                        nominalEntity.setWriteMode();
                        nominalEntity.setParams(0, 1, HexConvert.intToBytes(data1));
                        nominalEntity.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(nominalEntity);
                        tv_NominalCapacity.setText(ed_NominalCapacity.getText().toString().trim());
                        ed_NominalCapacity.setText("");
                        mNominalCapacity = data1;

                        // 循环容量按额定容量的 80% 同步写入
                        BMSParamsCMDEntity entity = new BMSParamsCMDEntity();
                        entity.setWriteMode();
                        // With data1 = 2000, data2 is 1600.0: 1600 is written to address 1 and the
                        // cycle view shows 16000. With data1 = 1234, data2 is 987.2: 987 is
                        // written and the view shows 9872.
                        double data2 = data1 * 0.8;
                        entity.setParams(1, 1, HexConvert.intToBytes((int) data2));
                        entity.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(entity);

                        int data3 = (int) (data2 * 10);
                        tv_LoopCapacity.setText(data3 + "");
                    }
                    break;
                case 32001:
                    // Only one write follows, so starting at 1 makes its single reply reach the
                    // threshold of two.
                    writeCount = 1;
                    if (!TextUtils.isEmpty(ed_LoopCapacity.getText().toString().trim())) {
                        int data2 = Integer.parseInt(ed_LoopCapacity.getText().toString().trim()) / 10;
                        BMSParamsCMDEntity loopEntity = new BMSParamsCMDEntity();
                        loopEntity.setWriteMode();
                        loopEntity.setParams(1, 1, HexConvert.intToBytes(data2));
                        loopEntity.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(loopEntity);
                        tv_LoopCapacity.setText(ed_LoopCapacity.getText().toString().trim());
                        ed_LoopCapacity.setText("");
                    }
                    break;
                case 32003:
                    if (!TextUtils.isEmpty(ed_FullCapacity.getText().toString().trim())) {
                        // Here the counter is set only when there is input to write; this path sends one write.
                        writeCount = 1;
                        int data1 = Integer.parseInt(ed_FullCapacity.getText().toString().trim()) / 10;
                        BMSParamsCMDEntity nominalEntity = new BMSParamsCMDEntity();
                        nominalEntity.setWriteMode();
                        nominalEntity.setParams(112, 1, HexConvert.intToBytes(data1));
                        nominalEntity.setCmdResponse(paramSetResponse);
                        BluetoothUtil.getInstance().send(nominalEntity);
                        tv_FullCapacity.setText(ed_FullCapacity.getText().toString().trim());
                        ed_FullCapacity.setText("");
                        mFullCapacity = data1;
                    }
                    break;
                case Constant_xx.MSG_PARAMS_RESPONSE: // 额定容量与循环容量
                    // Bytes 3–4 and 5–6 hold the first and second registers of the address-0 read.
                    // Their hex text is parsed as one base-16 number, then multiplied by 10. If
                    // the bytes are 0x07 and 0xD0, the text "07D0" parses to 2000 and the view
                    // shows "20000.0".
                    float capacity1 = Integer.parseInt(HexConvert.byte2HexStr(capacityEntity.returnContent[3]) + HexConvert.byte2HexStr(capacityEntity.returnContent[4]), 16) * 10;
                    float capacity2 = Integer.parseInt(HexConvert.byte2HexStr(capacityEntity.returnContent[5]) + HexConvert.byte2HexStr(capacityEntity.returnContent[6]), 16) * 10;
                    tv_NominalCapacity.setText(capacity1 + "");
                    tv_LoopCapacity.setText(capacity2 + "");
                    break;
                // This case pairs with the address-112 read only if MSG_PARAMS_RESPONSE plus 112
                // equals this literal; likewise 30031 for address 31.
                case 30112:
                    float capacity = Integer.parseInt(HexConvert.byte2HexStr(fullCapactityEntity.returnContent[3]) + HexConvert.byte2HexStr(fullCapactityEntity.returnContent[4]), 16) * 10;
                    tv_FullCapacity.setText(CommonUtil.formatFloat(capacity, 0));
                    tv_FullCapacity.setText(capacity + "");
                    break;
                case 30031: // 电池节
                    // Combines bytes 3 and 4 as a big-endian count; for example, 0x00 and 0x10
                    // give 16.
                    float data = (serialCMD.returnContent[3] << 8) + (serialCMD.returnContent[4] & 0xFF);
                    mTvBatteryNum.setText(CommonUtil.formatFloat(data, 0));
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // Reached after a write batch completes in paramSetResponse. The close entity
                    // is reset with setInit before it is sent.
                    closeFactoryModeCMDEntity.setInit();
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32004:
                    writeCount = 1;
                    // paramSetEntity was filled by the cell-count button, and its reply goes to
                    // paramSetResponse.
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
            }
        }
    };

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int val) {
            BMSParamsCMDEntity entity = (BMSParamsCMDEntity) commandEntity;
            // The first two reply bytes form the big-endian register address; for example, 0x00
            // 0x70 gives 112. Adding it to MSG_PARAMS_RESPONSE gives each read its own handler
            // case, and address 0 maps to MSG_PARAMS_RESPONSE itself.
            int i = ((commandEntity.returnContent[0] & 0xFF) << 8) + (commandEntity.returnContent[1] & 0xFF);
            String content = HexConvert.byte2HexStr(commandEntity.returnContent, commandEntity.returnContent.length);

            Log.i(TAG, "params return :" + entity.cmdStart + "   " + i + "  " + content);
            // The message is queued before checkProcess runs, so a completion posted there is
            // handled after this value is displayed.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + i);

            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int val) {
            // Failures still count down, so a read with no reply data does not keep loading shown
            // or factory mode open.
            checkProcess();
        }
    };

    /**
     * Every read response, whether it succeeds or fails, counts down. When the count reaches zero
     * the displayed values are synced once (after the posted values are shown), loading ends and
     * factory mode is closed.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            timeHandler.post(this::UpdateCapacity);
            hideLoading();
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    }

    /**
     * Wraps the capacity object under "initData" and passes it to BleInfoUpdateHelper. A
     * JSONException is only printed, and nothing is sent in that case.
     */
    private void UpdateCapacity() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("initData", toCapacityJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are taken from the views' current text, for example "20000.0", so what is synced is
     * whatever is displayed at call time.
     */
    public JSONObject toCapacityJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("nominalCapacity", tv_NominalCapacity.getText().toString().trim());
        obj.put("fullChargeCapacity", tv_FullCapacity.getText().toString().trim());
        obj.put("cyclicCapacity", tv_LoopCapacity.getText().toString().trim());
        return obj;
    }

    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int val) {
            hideLoading();
            writeCount++;
            showMsg(getString(R.string.txt_Setsuccessfully));
            // At two replies the batch is done: shown values are synced, the counter is cleared
            // for the next batch, and factory mode is closed through the handler.
            if (writeCount == 2) {
                UpdateCapacity();
                writeCount = 0;
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            }

        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int val) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            writeCount++;
            // A failed batch still closes factory mode but skips the capacity sync.
            if (writeCount == 2) {
                writeCount = 0;
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            }

        }
    };

    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int val) {
            // Sends the message code stored by the last set button, so timeHandler runs the
            // matching write.
            timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int val) {
            // On failure no write is sent and factory mode is not closed here; only the loading
            // indicator is cleared.
            hideLoading();
        }
    };

    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int val) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int val) {
            hideLoading();
        }
    };

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Receives every EventBusMsg on the main thread and ignores it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {

    }

}
