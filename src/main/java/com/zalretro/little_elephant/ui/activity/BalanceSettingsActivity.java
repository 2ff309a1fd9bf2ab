/*
 * Shows and edits a battery management system's balancing settings over Bluetooth. On start it
 * reads three registers: 26 (two words, voltage and accuracy), 29 (feature bits) and 2
 * (full-charge voltage). Each reply is routed by its register address to timeHandler, which fills
 * the views, while checkProcess counts the replies down and hides the loading view after the
 * third. Every edit (switch, mode picker, two set buttons) stores a write payload in
 * paramSetEntity and starts a chain: enter factory mode, write, close factory mode. The confirmed
 * fields keep the last values the device reported or accepted, so a failed write restores the
 * screen through message 33000. After the reads and after each accepted write, the displayed
 * values are packed into JSON and passed to BleInfoUpdateHelper.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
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
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：均衡设置
 */
public class BalanceSettingsActivity extends BaseActivity {

    /**
     * Used as the log tag and also stored in BluetoothUtil.QueueTag when data loading starts.
     */
    private static final String TAG = BalanceSettingsActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    private Switch switchOpenBalance;
    private LinearLayout llyBalanceType;
    private TextView tvBalanceType;
    private TextView mTvEqualizingvoltage;
    private EditText mEdEqualizingvoltage;
    private TextView mTvSetEqualizingvoltage;
    private TextView mTvEqualizationaccuracy;
    private EditText mEdEqualizationaccuracy;
    private TextView mTvSetEqualizationaccuracy;
    /**
     * Result of the latest range check; it is only read right after the set button that assigned
     * it.
     */
    private boolean InputPram;
    /**
     * Full-charge value from register 2; it stays 0 until that read arrives, so until then the
     * voltage button checks against the lower 3000~3700 range.
     */
    private float FullVoltage;
    private String Equalizingset = "";//均衡设置

    private BMSParamsCMDEntity fullChargeEntity;//满充电压
    private BMSParamsCMDEntity balanceConditionEntity;//均衡条件
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSParamsCMDEntity balanceSetEntity;//均衡设置
    private BMSParamsCMDEntity paramSetEntity;//配置参数指令
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Number of reads sent in initData that have not yet answered; it must match those three
     * sends, or the loading view hides early or never.
     */
    private int paramProcess = 3;
    /**
     * Mirrors bit 2 of register 29 and feeds equalizationStatus; a toggle sets it before the
     * device answers, and 33000 resets it on failure.
     */
    private boolean IsBalanceSet; //均衡开关

    private boolean IsBalanceCharge; //充电均衡
    /**
     * Working copy of register 29. Edits flip one bit and write the whole word, so the other bits
     * come from the last read or accepted write, and it is 0 before the first read.
     */
    private int functionConfig;         //均衡相关
    /**
     * Last register 29 value the device reported or accepted; message 33000 copies it back into
     * functionConfig.
     */
    private int confirmedConfig;        //设备已确认的均衡相关
    /**
     * Text of the last voltage and accuracy the device confirmed, restored into the views by
     * message 33000.
     */
    private String confirmedVoltage, confirmedAccuracy;

    private byte[] WriteLine = new byte[]{};

    List<BottomSelectBean> listBalanceType = new ArrayList<>();

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_balance_settings;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {}

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        switchOpenBalance = findViewById(R.id.switch_open_balance);
        llyBalanceType = findViewById(R.id.lly_balance_type);
        tvBalanceType = findViewById(R.id.tv_balance_type);
        mTvEqualizingvoltage = findViewById(R.id.tv_Equalizingvoltage);
        mEdEqualizingvoltage = findViewById(R.id.ed_Equalizingvoltage);
        mTvSetEqualizingvoltage = findViewById(R.id.tv_set_Equalizingvoltage);
        mTvEqualizationaccuracy = findViewById(R.id.tv_Equalizationaccuracy);
        mEdEqualizationaccuracy = findViewById(R.id.ed_Equalizationaccuracy);
        mTvSetEqualizationaccuracy = findViewById(R.id.tv_set_Equalizationaccuracy);
        // Starting from the layout text means a rollback before any read arrives restores what the
        // screen first showed.
        confirmedVoltage = mTvEqualizingvoltage.getText().toString();
        confirmedAccuracy = mTvEqualizationaccuracy.getText().toString();

        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // One write entity serves all four edit paths; whatever the latest setParams stored is
        // what gets sent when the factory-mode reply arrives.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);
    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;

        // Default choices before the register 29 read; message 30029 rebuilds this list to match
        // the device.
        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));

        switchOpenBalance.setChecked(false);
        // Returning true consumes the touch so the switch cannot toggle while disconnected;
        // returning false lets the normal toggle go ahead.
        switchOpenBalance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothUtil.getInstance().isBleConnected()) {
                    return false;
                } else {
                    showDefaultMsg(getResources().getString(R.string.txt_connect_no));
                    return true;
                }
            }
        });
        switchOpenBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from messages 30029 and 33000 also fires this listener, but the
                // button is not pressed then, so only a user toggle starts a write.
                if (!buttonView.isPressed()) {
                    return;
                } else {
                    if (isChecked) {
                        // Write sequence: setParams only stores the payload. Factory mode is
                        // entered first, and its success posts 32000, which sends paramSetEntity.
                        // That success posts 31000, which closes factory mode. Bit 2 is the
                        // balance enable bit, and the other bits are kept from the last register
                        // 29 read or write.
                        functionConfig = functionConfig | (0x01 << 2);
                        paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    } else {
                        // Clearing bit 2 keeps the rest, e.g. 0x0C & ~0x04 = 0x08, so charge
                        // balancing stays selected.
                        functionConfig = functionConfig & (~(0x01 << 2));
                        paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    }
                    // Set before the device answers; a factory-mode or write failure resets it
                    // through message 33000.
                    IsBalanceSet = isChecked;
                }
            }
        });

        showLoading();
        // Reading two words from register 26 returns voltage in bytes 3–4 and accuracy in bytes
        // 5–6, which case 30026 splits.
        balanceConditionEntity = new BMSParamsCMDEntity(26, 2);
        balanceConditionEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(balanceConditionEntity);

        balanceSetEntity = new BMSParamsCMDEntity(29, 1);
        balanceSetEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(balanceSetEntity);

        // Register 2 holds the full-charge value that chooses the allowed range for the balancing
        // voltage.
        fullChargeEntity = new BMSParamsCMDEntity(0x02, 1);
        fullChargeEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullChargeEntity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops pending messages so replies posted before the activity was destroyed do not update
        // its views.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 刷新
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes are 30000 plus the register for read replies, 33000 for rollback, and the two
            // Constant_xx codes that drive the write chain. The handler is created while the
            // activity is built on the main thread, so these cases run on the main looper.
            switch (msg.what) {
                case 30002:
                    // Big-endian word from bytes 3 and 4, e.g. 0x10 0x68 gives 4096 + 104 = 4200,
                    // which is above 4000 and so selects the 3500~4250 voltage range.
                    FullVoltage = (float) ((fullChargeEntity.returnContent[3] << 8) + (fullChargeEntity.returnContent[4] & 0xFF));
                    UpdateEqualization();
                    break;
                case 30026://均衡条件26
                    // Example: bytes 0x0E 0x74 give 14 × 256 + 116 = 3700.
                    int Equalizingvoltage = (balanceConditionEntity.returnContent[3] << 8) + (balanceConditionEntity.returnContent[4] & 0xFF);
                    int Equalizationaccuracy = (balanceConditionEntity.returnContent[5] << 8) + (balanceConditionEntity.returnContent[6] & 0xFF);
                    mTvEqualizingvoltage.setText(Equalizingvoltage + "");
                    mTvEqualizationaccuracy.setText(Equalizationaccuracy + "");
                    confirmedVoltage = Equalizingvoltage + "";
                    confirmedAccuracy = Equalizationaccuracy + "";
                    break;

                case 30029: //均衡设置29
                    functionConfig  = (balanceSetEntity.returnContent[3] << 8) + (balanceSetEntity.returnContent[4] & 0xFF);
                    // A fresh read is what the device holds, so it also becomes the rollback
                    // value.
                    confirmedConfig = functionConfig;
                    IsBalanceSet = (functionConfig & (0x01 << 2)) == (0x01 << 2);
                    // This fires the checked listener, but isPressed is false there, so no write
                    // is sent.
                    switchOpenBalance.setChecked(IsBalanceSet);

                    // Rebuilt so the bottom sheet marks the device's current mode as checked.
                    listBalanceType.clear();

                    // 均衡方式：1-充电均衡，0-静态均衡
                    IsBalanceCharge = (functionConfig & (0x01 << 3)) == (0x01 << 3);

                    if (IsBalanceCharge) {
                        tvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
                    } else {
                        tvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Staticequilibrium), 1, ""));
                    }
                    break;

                case 33000:
                    // Restores the last values confirmed by the device.
                    functionConfig = confirmedConfig;
                    IsBalanceSet = (functionConfig & (0x01 << 2)) == (0x01 << 2);
                    switchOpenBalance.setChecked(IsBalanceSet);
                    IsBalanceCharge = (functionConfig & (0x01 << 3)) == (0x01 << 3);
                    tvBalanceType.setText(getString(IsBalanceCharge ? R.string.txt_Chargebalance : R.string.txt_Staticequilibrium));
                    // Undoes the text that a set button put into the view before the device
                    // answered.
                    mTvEqualizingvoltage.setText(confirmedVoltage);
                    mTvEqualizationaccuracy.setText(confirmedAccuracy);
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // Sent after the write succeeds or fails, because factory mode was entered in
                    // both cases.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    BluetoothUtil.getInstance().send(paramSetEntity); //配置参数指令
                    break;
            }
        }
    };

    /**
     * 读取参数的响应指令
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int response) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmd;
            // Bytes 0 and 1 echo the register address, big-endian, so a reply to register 0x1A (26)
            // is posted as message 30026.
            int flag = ((cmd.returnContent[0] & 0xFF) << 8) + (cmd.returnContent[1] & 0xFF);
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart + "   " + flag + "  " + HexConvert.byte2HexStr(cmd.returnContent, cmd.returnContent.length));
            // Only the message is posted here; timeHandler decodes the bytes and fills the views.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + flag);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity cmd, int response) {
            // A failed read still counts down, so the loading view hides even if a register never
            // answers.
            checkProcess();
        }
    };

    /**
     * 设置参数的响应指令
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int response) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) cmd;
            showMsg(getString(R.string.txt_Setsuccessfully));
            // The write was accepted, so the working bits and the optimistically updated texts
            // become the values 33000 would restore.
            confirmedConfig = functionConfig;
            confirmedVoltage = mTvEqualizingvoltage.getText().toString();
            confirmedAccuracy = mTvEqualizationaccuracy.getText().toString();
            UpdateEqualization();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity cmd, int response) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // The rollback is queued ahead of the close message, so the screen is restored before
            // factory mode is left.
            timeHandler.sendEmptyMessage(33000);
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    /**
     * 工厂模式指令
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int response) {
            // Entering factory mode succeeded; the handler then sends the stored write.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity cmd, int response) {
            // Factory mode was not entered, so no close command follows; only the screen is rolled
            // back.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            timeHandler.sendEmptyMessage(33000);
        }
    };

    /**
     * 关闭工厂模式指令
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int response) {
            // Last step of a write chain, after either a successful or a failed write.
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity cmd, int response) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };


    public void onClickBalance(View view) {
        switch (view.getId()) {
            case R.id.lly_balance_type:
                // The sheet gets the current label as its title and the list whose checked item
                // matches the last register 29 read.
                MyBottomSheetDialog myBottomSheetBalanceLag = new MyBottomSheetDialog(getActivity(), tvBalanceType.getText().toString(), listBalanceType);
                myBottomSheetBalanceLag.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                    @Override
                    public void onClickCheck(View view, int position, boolean isChecked) {
                        tvBalanceType.setText(listBalanceType.get(position).getItemName());

                        // The mode is chosen by comparing the item label with the string resource,
                        // the same resources the list labels come from.
                        if (listBalanceType.get(position).getItemName().equals(getString(R.string.txt_Chargebalance))) {
                            IsBalanceCharge = true;
                            // Sets bit 3 (charge balancing) on top of the last value read from or
                            // written to register 29.
                            functionConfig = functionConfig | (0x01 << 3);
                            paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig));
                            BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        } else {
                            IsBalanceCharge = false;
                            // Clearing bit 3 selects static balancing, e.g. 0x0C becomes 0x04, and
                            // bit 2 stays as it was.
                            functionConfig = functionConfig & (~(0x01 << 3));
                            paramSetEntity.setParams(29, 1, HexConvert.intToBytes(functionConfig));
                            BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        }
                    }
                });
                myBottomSheetBalanceLag.show();
                break;

            case R.id.tv_set_Equalizingvoltage:
                // Empty input sends nothing and only shows a prompt.
                if (!mEdEqualizingvoltage.getText().toString().trim().equals("")) {
                    int EqualizingvoltageNum = Integer.parseInt(mEdEqualizingvoltage.getText().toString().trim());
                    // Full-charge values above 4000 allow 3500~4250; anything else, including 0
                    // before register 2 is read, allows 3000~3700. The bound pair passed matches
                    // the range named in the error message.
                    if (FullVoltage > 4000) {
                        InputPram = BleCommand.IsInputProtect(EqualizingvoltageNum, 4250, 3500);
                    } else {
                        InputPram = BleCommand.IsInputProtect(EqualizingvoltageNum, 3700, 3000);
                    }
                    if (InputPram) {
                        showLoading();
                        // Writes one word to register 0x1A (26), the voltage word that the startup
                        // read decodes from bytes 3–4.
                        paramSetEntity.setParams(0x1A, 1, HexConvert.intToBytes(EqualizingvoltageNum));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        // The view shows the new value before the device answers; a failed write
                        // restores confirmedVoltage through 33000.
                        mTvEqualizingvoltage.setText(mEdEqualizingvoltage.getText().toString().trim());
                    } else {
                        if (FullVoltage > 4000) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3500~4250"));
                        } else {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3000~3700"));
                        }
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;

            case R.id.tv_set_Equalizationaccuracy:
                if (!mEdEqualizationaccuracy.getText().toString().trim().equals("")) {
                    int EqualizationaccuracyNum = Integer.parseInt(mEdEqualizationaccuracy.getText().toString().trim());
                    // Accuracy must lie within 5~30, the same range the error message names.
                    InputPram = BleCommand.IsInputProtect(EqualizationaccuracyNum, 30, 5);
                    if (InputPram) {
                        showLoading();
                        // Register 0x1B (27) is the second word of the two-word read from register
                        // 26.
                        paramSetEntity.setParams(0x1B, 1, HexConvert.intToBytes(EqualizationaccuracyNum));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvEqualizationaccuracy.setText(mEdEqualizationaccuracy.getText().toString().trim());
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "5~30"));
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
        }
    }

    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            // Runs once, when the third read has succeeded or failed, and pushes the combined
            // values.
            UpdateEqualization();
            hideLoading();
        }
    }

    /**
     * 更新均衡给app
     */
    private void UpdateEqualization() {
        // Produces {"equalizerSet": {...}} from the current screen state. A JSON error is only
        // printed and nothing is synced.
        JSONObject batterySettingObject = new JSONObject();
        try {
            batterySettingObject.put("equalizerSet", toEqualizationJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(batterySettingObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转为可使用的json
     */
    public JSONObject toEqualizationJson() throws JSONException {
        JSONObject equalizer = new JSONObject();

        // Values come from the TextViews as strings, so they are whatever the screen currently
        // shows, including values set before the device answered.
        equalizer.put("equalizingVoltage", mTvEqualizingvoltage.getText().toString().trim()); //均衡电压
        equalizer.put("accuracyEqualization", mTvEqualizationaccuracy.getText().toString().trim()); //均衡精度
        equalizer.put("equalizationStatus", IsBalanceSet ? 1 : 0); //均衡状态
        // This is the displayed, localized label for the mode, not the bit from register 29.
        equalizer.put("equalization", tvBalanceType.getText().toString().trim()); //均衡 (String型)

        return equalizer;
    }
}
