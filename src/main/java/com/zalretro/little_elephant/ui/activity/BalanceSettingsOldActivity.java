/*
 * Reads and writes a battery management system's balancing settings over Bluetooth: start voltage,
 * balance window, on/off state and charge-or-static mode. Opening the screen enters factory mode,
 * and its first success runs getOldParams. getOldParams sends four reads whose replies reach
 * timeHandler and are counted down by checkProcess until the loading view closes and the values
 * are synced through UpdateEqualization. Every later change keeps the same order: put a message
 * code on the factory mode command, send it, and on success post that code to timeHandler, which
 * performs the write. The write's reply then sends the close factory mode command, whose reply
 * ends the loading view.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSFunctionCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceSettingsOldActivity extends BaseActivity {


    private static final String TAG = BalanceSettingsOldActivity.class.getName();
    /**
     * Entered start voltage in mV. It is read when Set is tapped and read again in message 32001
     * once factory mode answers, so its text must stay unchanged in between.
     */
    private EditText mEdEqualizingvoltage;
    private EditText mEdEqualizationaccuracy;
    /**
     * 均衡电压设值
     */
    private TextView mTvEqualizingvoltage;
    /**
     * 均衡压差
     */
    private TextView mTvEqualizationaccuracy;
    private TextView mTvSetEqualizingvoltage;
    private TextView mTvSetEqualizationaccuracy;
    /**
     * Result of the last range check, read only right after onClickBalance sets it.
     */
    private boolean InputPram;
    private String Equalizingset = "";
    private float FullVoltage;
    /**
     * Set true by messages 32003 and 32004. From then on, functionReadResponse treats function
     * replies as write results.
     */
    private boolean isWrite;
    /**
     * Whether the last write was reported as failed, read when factory mode has been left.
     */
    private boolean mSetFailed;
    /**
     * Balance enable flag as last read or written, sent as equalizationStatus 1 or 0.
     */
    private boolean IsBalanceSet;
    /**
     * True for charge balancing, which the function command holds as mode 1; static balancing is
     * mode 0.
     */
    private boolean IsBalanceCharge;
    private int functionConfig;
    private byte[] WriteLine = new byte[0];
    /**
     * Null until factory mode first succeeds. factoryResponse uses this to tell the first entry,
     * which reads everything, from later ones, which perform the pending write.
     */
    private BMSBatchExecCMDEntity mBalanceStartVoltageCMD;
    private BMSBatchExecCMDEntity mBalanceWindowCMD;
    /**
     * Created by getOldParams. Writes set enable or mode on this same object and send it again in
     * write mode.
     */
    private BMSFunctionCMDEntity mFuncCMD;
    /**
     * Sent before every write. Its next message code, 32001 to 32004, tells factoryResponse which
     * write to hand to timeHandler.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Sent after each write answers, whether it succeeded or failed.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * One count per read sent by getOldParams (start voltage, window, full voltage, function), so
     * keep it equal to that number. Each answer, success or failure, takes one off; at zero the
     * loading view closes and the values are synced once.
     */
    private int paramProcess = 4;
    private LinearLayout llyBalanceType;
    private Switch switchOpenBalance;
    private TextView tvBalanceType;
    /**
     * The two balance type choices for the bottom sheet, index 0 charge and 1 static; the boolean
     * marks the selected one.
     */
    List<BottomSelectBean> listBalanceType = new ArrayList<>();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private RelativeLayout llyTopTitleBg;
    private TextView tvTopTitle, tvTopTitleR;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_balance_settings;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg o) {
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        /********************** 顶部栏 **************************/
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));

        Intent intent = getIntent();
        String topTitle = intent.getStringExtra(Constant_xx.KEY_Activity_Title);
        setTitle(topTitle, "", flTopBack, tvTopTitle, tvTopTitleR);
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

        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        // Factory mode is entered at once, and its first success starts the reads because
        // mBalanceStartVoltageCMD is still null.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;

        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
        // Preset from the base info until the function read's reply replaces it in message 2.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().balanceState > 0) {
            switchOpenBalance.setChecked(true);
        } else {
            switchOpenBalance.setChecked(false);
        }

        // Returning true consumes the touch while disconnected, so the switch cannot flip and no
        // write starts.
        switchOpenBalance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BluetoothUtil.getInstance().isBleConnected()) {
                    return false;
                }

                showDefaultMsg(getResources().getString(R.string.txt_connect_no));
                return true;
            }
        });

        switchOpenBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only a user press counts. The setChecked calls in initData and message 2 also
                // fire this listener and must not start a write.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // The switch already shows the new state, and message 32003 reads it once factory
                // mode answers.
                factoryModeCMDEntity.setNextMsg(32003);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            }
        });

        // Stays up until checkProcess has counted all four reads.
        showLoading();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so that no handler case runs against this activity's views after
        // it is gone.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onClickBalance(View view) {
        switch (view.getId()) {
            case R.id.lly_balance_type:
                // The sheet gets the current label text and the list whose selected flags message
                // 2 keeps in step with the mode read from the device.
                MyBottomSheetDialog myBottomSheetDialog = new MyBottomSheetDialog(getActivity(), tvBalanceType.getText().toString(), listBalanceType);
                myBottomSheetDialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                    @Override
                    public void onClickCheck(View itemView, int adapterPosition, boolean isChecked) {
                        // The mode bit is set on the function read's reply, so there is nothing to
                        // write until that read has answered.
                        if (mFuncCMD == null || mFuncCMD.getResponseSrcDatas() == null) {
                            showMsg(getString(R.string.txt_Settingfailed));
                            return;
                        }
                        tvBalanceType.setText(listBalanceType.get(adapterPosition).getItemName());
                        // The choice is matched by its displayed name: charge balance gives mode
                        // 1, anything else gives mode 0. The label and flag change before the
                        // write is confirmed.
                        if (listBalanceType.get(adapterPosition).getItemName().equals(getString(R.string.txt_Chargebalance))) {
                            IsBalanceCharge = true;
                            mFuncCMD.setBalanceMode(1);
                            factoryModeCMDEntity.setNextMsg(32004);
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        } else {
                            IsBalanceCharge = false;
                            mFuncCMD.setBalanceMode(0);
                            factoryModeCMDEntity.setNextMsg(32004);
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }
                    }
                });
                myBottomSheetDialog.show();
                break;
            case R.id.tv_set_Equalizationaccuracy:
                if (!mEdEqualizationaccuracy.getText().toString().trim().equals("")) {
                    int Equalizationaccuracy = Integer.parseInt(mEdEqualizationaccuracy.getText().toString().trim());
                    // The window is checked with 30 as upper and 5 as lower bound, the same range
                    // shown as 5~30 on refusal. A value such as 10 goes on to factory mode and
                    // then message 32002.
                    InputPram = BleCommand.IsInputProtect(Equalizationaccuracy, 30, 5);
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32002);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "5~30"));
                    }
                } else {
                    // With nothing entered, no command is sent and only the prompt to enter a
                    // value is shown.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            case R.id.tv_set_Equalizingvoltage:
                if (!mEdEqualizingvoltage.getText().toString().trim().equals("")) {
                    int Equalizingvoltage = Integer.parseInt(mEdEqualizingvoltage.getText().toString().trim());
                    // For example, a full voltage of 4150 selects the 3500 to 4250 bounds, so an
                    // entry of 3400 is refused with 3500~4250. A full voltage of 3650, or 0 after
                    // a failed read, selects 3000 to 3700.
                    if (FullVoltage > 4000) {
                        InputPram = BleCommand.IsInputProtect(Equalizingvoltage, 4250, 3500);
                    } else {
                        InputPram = BleCommand.IsInputProtect(Equalizingvoltage, 3700, 3000);
                    }
                    if (InputPram) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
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
        }
    }

    /**
     * Built while the activity is constructed, so it runs on that thread's looper and its cases
     * can update views. Codes 1 and 2 carry read results, and 32001 to 32004 are writes started
     * once factory mode is entered. MSG_PARAMS_SET_RESPONSE closes factory mode after a parameter
     * write.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Result of one batch read. The command char set in getOldParams picks the label,
                // '*' for start voltage and '+' for the window; '\u0012' gives FullVoltage.
                case 1:
                    BMSBatchExecCMDEntity cmdEntity = (BMSBatchExecCMDEntity) msg.obj;
                    switch (cmdEntity.cmd) {
                        case '*':
                            mTvEqualizingvoltage.setText(cmdEntity.showVal);
                            break;
                        case '+':
                            mTvEqualizationaccuracy.setText(cmdEntity.showVal);
                            break;
                        case '\u0012':
                            FullVoltage = cmdEntity.val;
                            break;
                    }
                    // Counted once the label shows the value, so the sync at zero sends it.
                    checkProcess();
                    break;
                case 2:
                    // Mode 1 means charge balance. The list is rebuilt so the bottom sheet marks
                    // the mode the device reported.
                    IsBalanceCharge = mFuncCMD.getBalanceMode() == 1;
                    listBalanceType.clear();
                    if (IsBalanceCharge) {
                        tvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
                    } else {
                        tvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Staticequilibrium), 1, ""));
                    }

                    // This setChecked fires the change listener, which ignores it because the
                    // switch is not pressed.
                    switchOpenBalance.setChecked(mFuncCMD.getBalanceEnable() == 1);
                    IsBalanceSet = mFuncCMD.getBalanceEnable() == 1;
                    checkProcess();
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;

                case 32001:
                    // Parsed again from the field that onClickBalance already checked. The label
                    // is set and the field cleared before the device answers, and paramSetResponse
                    // syncs that label on success.
                    int Equalizingvoltage = Integer.parseInt(mEdEqualizingvoltage.getText().toString().trim());
                    mBalanceStartVoltageCMD.setWriteMode();
                    mBalanceStartVoltageCMD.setContent(Equalizingvoltage + "");
                    mBalanceStartVoltageCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mBalanceStartVoltageCMD);
                    mTvEqualizingvoltage.setText(mEdEqualizingvoltage.getText().toString().trim());
                    mEdEqualizingvoltage.setText("");
                    break;

                case 32002:
                    // Same order as 32001: the window field is parsed, sent, copied to its label
                    // and then cleared.
                    int Equalizationaccuracy = Integer.parseInt(mEdEqualizationaccuracy.getText().toString().trim());
                    mBalanceWindowCMD.setWriteMode();
                    mBalanceWindowCMD.setContent(Equalizationaccuracy + "");
                    mBalanceWindowCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mBalanceWindowCMD);
                    mTvEqualizationaccuracy.setText(mEdEqualizationaccuracy.getText().toString().trim());
                    mEdEqualizationaccuracy.setText("");
                    break;
                case 32003:
                    // Takes the switch state at the moment factory mode answered.
                    mFuncCMD.setBalanceEnable(switchOpenBalance.isChecked() ? 1 : 0);
                    IsBalanceSet = switchOpenBalance.isChecked();
                    mFuncCMD.setWriteMode();
                    isWrite = true;
                    BluetoothUtil.getInstance().send(mFuncCMD);
                    break;
                case 32004:
                    // The mode was already set on mFuncCMD in the bottom sheet callback, so this
                    // case only switches to write mode and sends.
                    mFuncCMD.setWriteMode();
                    isWrite = true;
                    BluetoothUtil.getInstance().send(mFuncCMD);
                    break;

            }
        }
    };

    /**
     * Shared by both parameter writes. Either outcome leads to closing factory mode; a success
     * first syncs the labels, which already show the new value.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity command, int index) {
            UpdateEqualization();
            // Cleared so that closeFactoryResponse shows success. fail sets it instead, so only
            // the failure message appears.
            mSetFailed = false;
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity command, int index) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            mSetFailed = true;
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity command, int index) {
            if (mBalanceStartVoltageCMD == null) {
                getOldParams();
            } else {
                // On later entries the code left by the click or switch handler picks the write,
                // for example 32002 for the window.
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity command, int index) {
            // Neither a read nor a write is sent after this, so the loading view closes here.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Sends four reads at once. Each answer goes through checkProcess, which is why paramProcess
     * starts at 4.
     */
    private void getOldParams() {
        // The char passed first is the command code that message 1 switches on. All three batch
        // reads decode with the two byte integer format and the milli to normal unit switch, using
        // mV as the unit.
        mBalanceStartVoltageCMD = new BMSBatchExecCMDEntity('*', getActivity().getString(R.string.txt_Equalizationvoltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        mBalanceStartVoltageCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mBalanceStartVoltageCMD);

        mBalanceWindowCMD = new BMSBatchExecCMDEntity('+', getActivity().getString(R.string.txt_Balanceaccuracy), twoByte2Int, mill2NormalUnitSwitch, "mV");
        mBalanceWindowCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mBalanceWindowCMD);

        BMSBatchExecCMDEntity fullVoltageCMD = new BMSBatchExecCMDEntity('\u0012', getActivity().getString(R.string.cell_full_voltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        fullVoltageCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(fullVoltageCMD);

        // The function read answers through functionReadResponse rather than commonCMDResponse,
        // because its reply drives the switch and the balance type.
        mFuncCMD = new BMSFunctionCMDEntity();
        mFuncCMD.setCmdResponse(functionReadResponse);
        BluetoothUtil.getInstance().send(mFuncCMD);
    }

    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();

    private ICMDResponse functionReadResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity command, int index) {
            if (isWrite) {
                // After a write the new state is already on screen, so it is synced at once and
                // factory mode is closed.
                hideLoading();
                showMsg(getString(R.string.txt_Setsuccessfully));
                UpdateEqualization();
                mSetFailed = false;
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
            } else {
                // Counted by message 2, after the switch and the balance type label are updated.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = index;
                timeHandler.sendMessage(msg);
            }
        }

        @Override
        public void fail(BMSCommandEntity command, int index) {
            // A failed write still leaves factory mode.
            if (isWrite) {
                hideLoading();
                showMsg(getString(R.string.txt_Settingfailed));
                mSetFailed = true;
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
            } else {
                checkProcess();
            }
        }
    };
    /**
     * On success, message 1 sets the label on the handler's thread before the reply is counted. On
     * failure the reply is counted at once and the label keeps its previous text.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity command, int index) {
            BMSBatchExecCMDEntity cmdEntity = (BMSBatchExecCMDEntity) command;
            Message msg = new Message();
            msg.what = 1;
            msg.obj = cmdEntity;
            timeHandler.sendMessage(msg);
        }

        @Override
        public void fail(BMSCommandEntity command, int index) {
            checkProcess();
        }
    };

    /**
     * Counts answers down from 4, so only the fourth answer closes the loading view and syncs,
     * whatever mix of successes and failures came before. Any further call takes the count below
     * zero, so the sync does not repeat.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateEqualization();
            hideLoading();
        }
    }

    /**
     * mSetFailed decides whether success is shown, because a failed write has already shown its
     * own message.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity command, int index) {
            hideLoading();
            if (!mSetFailed) {
                showMsg(getString(R.string.txt_Setsuccessfully));
            }
        }

        @Override
        public void fail(BMSCommandEntity command, int index) {
            // Failing to leave factory mode reports failure even after a successful write.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Wraps the current screen values under equalizerSet and hands them to BleInfoUpdateHelper; a
     * JSONException only prints its stack trace.
     */
    private void UpdateEqualization() {
        JSONObject paramEntity = new JSONObject();
        try {
            paramEntity.put("equalizerSet", toEqualizationJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(paramEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Built from the labels rather than the device replies, so it holds what the screen shows: the
     * voltage and window text, 1 or 0 for enabled, and the balance type's display name.
     */
    public JSONObject toEqualizationJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("equalizingVoltage", mTvEqualizingvoltage.getText().toString().trim());
        object.put("accuracyEqualization", mTvEqualizationaccuracy.getText().toString().trim());
        object.put("equalizationStatus", IsBalanceSet ? 1 : 0);
        object.put("equalization", tvBalanceType.getText().toString().trim());
        return object;
    }
}
