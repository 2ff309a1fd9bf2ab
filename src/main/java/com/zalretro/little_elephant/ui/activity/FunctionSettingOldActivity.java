/*
 * Shows and edits a battery management board's function and NTC settings over Bluetooth, with
 * every exchange wrapped in a factory-mode open and close. Opening the screen sends the
 * factory-mode command. Its first success creates the function and NTC command entities and reads
 * both. The read callbacks post messages to timeHandler, which sets the switches on the main
 * thread and counts down paramProcess until both reads are in, then syncs the switch state and
 * closes factory mode. A user toggle edits one field on the held entity, stores a message code in
 * the factory-mode command and resends it; the next factory-mode success posts that code, which
 * sends the entity in write mode.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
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
import com.zalretro.little_elephant.entity.BMSFunctionCMDEntity;
import com.zalretro.little_elephant.entity.BMSNTCCMDEntity;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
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


/**
 * 功能设置
 */
public class FunctionSettingOldActivity extends BaseActivity {
    private  byte[] WriteLine = new byte[0];
    /****************************************界面**********************************************/
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RelativeLayout llyTopTitleBg;


    /**
     * Each switch from here to the LED group mirrors one field of the function entity, written
     * through message 32001; the eight temp switches mirror the NTC entity instead and are written
     * through 32002.
     */
    private Switch mSwitchOff;//开关
    private Switch mSwitchLoad;//负载检测
    private Switch mSwitchEqualizing;//静热均衡
    private LinearLayout mLlyBalanceType;//均衡模式
    private TextView mTvBalanceTypeTitle, mTvBalanceType;//均衡模式
    private Switch mSwitchTemp1;//ntc
    private Switch mSwitchTemp2;//ntc
    private Switch mSwitchTemp3;//ntc
    private Switch mSwitchTemp4;//ntc
    private Switch mSwitchTemp5;//ntc
    private Switch mSwitchTemp6;//ntc
    private Switch mSwitchTemp7;//ntc
    private Switch mSwitchTemp8;//ntc
    private Switch mSwitchLed;//灯
    private Switch mSwitchLedNum;//灯级数
    private Switch mSwitchFCC;//FCC
    private Switch mSwitchRTC;//RTC
    private Switch mSwitchShake;//脉冲电流
    private Switch mSwitchGps;//GPS
    private Switch mSwitchBeep;//蜂鸣器

    /****************************************数据搜集**********************************************/

    private BMSFunctionCMDEntity mFuncCMD;
    /**
     * Together with mFuncCMD, null until the first factory-mode success runs getOldParams; every
     * listener checks its entity first, so a tap before then only shows the failure message.
     */
    private BMSNTCCMDEntity mNTCCMD;
    /**
     * Reused for every change: its next-message code decides whether timeHandler writes the
     * function entity (32001) or the NTC entity (32002) once factory mode is confirmed.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;//工程模式
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;//关闭工程模式

    /**
     * Holds two entries, index 0 for charge balance and index 1 for static equilibrium;
     * timeHandler rebuilds it after a read so the selected flag matches the device.
     */
    List<BottomSelectBean> listBalanceType = new ArrayList<>();
    /**
     * Set just before a write is sent and not cleared anywhere in this class, so after the first
     * write every function or NTC success takes the write branch.
     */
    private boolean isWrite;
    /**
     * ntc配置信息
     */
    private int ntcConfig;
    /**
     * 功能配置信息
     */
    private int functionConfig;
    private int Temp1 = 0, Temp2 = 0, Temp3 = 0, Temp4 = 0, Temp5 = 0;
    private int Temp6 = 0, Temp7 = 0, Temp8 = 0, Off = 0, Load = 0;
    private int Equalizing = 0, BalanceType = 0, Led = 0, LedNum = 0, FCC = 0;
    private int RTC = 0, Shake = 0, Gps = 0, Beep = 0;



    /**
     * TAG
     */
    private static final String TAG = FunctionSettingOldActivity.class.getName();

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_function_settings;
    }

    /**
     * EventBus delivers messages here on the main thread because useEventBus returns true; the
     * body does nothing with them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {

    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Binds the views, prepares both factory-mode command entities and sends the open command, so
     * the read chain starts as soon as the layout exists. Every switch listener acts only when
     * isPressed is true, so the setChecked calls in timeHandler refresh the display without
     * sending a write back.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = (FrameLayout) findViewById(R.id.fl_top_back);
        ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = (RelativeLayout) findViewById(R.id.lly_top_title_bg);
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);

        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mSwitchOff = (Switch) findViewById(R.id.switch_off);//开关
        mSwitchLoad = (Switch) findViewById(R.id.switch_load);//负载检测
        mSwitchEqualizing = (Switch) findViewById(R.id.switch_equalizing);//静热均衡
        mLlyBalanceType = (LinearLayout) findViewById(R.id.lly_balance_type);//均衡模式
        mTvBalanceTypeTitle = (TextView) findViewById(R.id.tv_balance_type_title);//均衡模式
        mTvBalanceType = (TextView) findViewById(R.id.tv_balance_type);//均衡模式
        mSwitchTemp1 = (Switch) findViewById(R.id.switch_temp1);//ntc
        mSwitchTemp2 = (Switch) findViewById(R.id.switch_temp2);//ntc
        mSwitchTemp3 = (Switch) findViewById(R.id.switch_temp3);//ntc
        mSwitchTemp4 = (Switch) findViewById(R.id.switch_temp4);//ntc
        mSwitchTemp5 = (Switch) findViewById(R.id.switch_temp5);//ntc
        mSwitchTemp6 = (Switch) findViewById(R.id.switch_temp6);//ntc
        mSwitchTemp7 = (Switch) findViewById(R.id.switch_temp7);//ntc
        mSwitchTemp8 = (Switch) findViewById(R.id.switch_temp8);//ntc
        mSwitchLed = (Switch) findViewById(R.id.switch_led);//灯
        mSwitchLedNum = (Switch) findViewById(R.id.switch_ledNum);//灯级数
        mSwitchFCC = (Switch) findViewById(R.id.switch_FCC);//FCC
        mSwitchRTC = (Switch) findViewById(R.id.switch_RTC);//RTC
        mSwitchShake = (Switch) findViewById(R.id.switch_shake);//脉冲电流
        mSwitchGps = (Switch) findViewById(R.id.switch_gps);//GPS
        mSwitchBeep = (Switch) findViewById(R.id.switch_beep);//蜂鸣器

        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity=new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        // Opening factory mode is the first step of every exchange; factoryResponse reads the
        // settings on its first success and runs the pending write on later ones.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
        // All eight NTC listeners follow the same steps: map the checked state to 1 or 0, store it
        // on the matching NTC field, mark 32002 as pending and reopen factory mode. For example,
        // turning on the third switch sets ntc3 to 1, and the next factory-mode success posts
        // 32002, which sends mNTCCMD in write mode.
        mSwitchTemp1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This check runs before isPressed, so it also covers programmatic changes;
                // timeHandler only sets these switches after the NTC read succeeded, when mNTCCMD
                // already exists.
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc1(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc2(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc3(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc4(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc5(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc6(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc7(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchTemp8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNTCCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseNTC = isChecked ? 1 : 0;
                    mNTCCMD.setNtc8(chooseNTC);
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        // The function switches from here on share one pattern: set one field on mFuncCMD, mark
        // 32001 and reopen factory mode; only the field set differs.
        mSwitchRTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseRTC = isChecked ? 1 : 0;
                    mFuncCMD.setRtcEnable(chooseRTC);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchFCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseFCC = isChecked ? 1 : 0;
                    mFuncCMD.setFccLimit(chooseFCC);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });

        mSwitchLedNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    mFuncCMD.setLedNum(isChecked ? 1 : 0);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseLed = isChecked ? 1 : 0;
                    mFuncCMD.setLedEnable(chooseLed);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchEqualizing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseEqualizing = isChecked ? 1 : 0;
                    mFuncCMD.setBalanceEnable(chooseEqualizing);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseLoad = isChecked ? 1 : 0;
                    mFuncCMD.setLoadCheckEnable(chooseLoad);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseOff = isChecked ? 1 : 0;
                    mFuncCMD.setSwitchEnable(chooseOff);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        // This switch writes the current-limit field, and toFunctionJson reports it under
        // charingHandle.
        mSwitchShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseShake = isChecked ? 1 : 0;
                    mFuncCMD.setCurrentLimit(chooseShake);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseGps = isChecked ? 1 : 0;
                    mFuncCMD.setGpsEnable(chooseGps);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
        mSwitchBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mFuncCMD == null) {
                    showMsg(getString(R.string.txt_Settingfailed));
                    return;
                }
                if (buttonView.isPressed()) {
                    int chooseBeep = isChecked ? 1 : 0;
                    mFuncCMD.setBzEnable(chooseBeep);
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                }
            }
        });
    }

    /**
     * Tags the Bluetooth queue with this class's name and shows the loading indicator. The
     * indicator stays up until a response path hides it: the countdown reaching zero, a write
     * result, a failed open or a close response.
     */
    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        showLoading();

        /**功能信息存储*/
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));//0
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));//1
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears messages already queued on timeHandler, so those pending refreshes or writes do
        // not run after the activity is destroyed.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 各个功能的监听事件
     *
     * @param view
     */
    public void onClickFunction(View view) {
        // Only the balance-type row is handled. The bottom sheet opens with the current label and
        // the two-entry list.
        switch (view.getId()) {
            case R.id.lly_balance_type:
                MyBottomSheetDialog dialog = new MyBottomSheetDialog(getActivity(), mTvBalanceType.getText().toString(), listBalanceType);
                dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                    @Override
                    public void onClickCheck(View view, int position, boolean isCheck) {
                        // The label changes only after this check, so before a read the display
                        // keeps its last value.
                        if (mFuncCMD == null) {
                            showMsg(getString(R.string.txt_Settingfailed));
                            return;
                        }
                        mTvBalanceType.setText(listBalanceType.get(position).getItemName());
                        // The mode comes from comparing the picked label with the charge-balance
                        // string. That label writes 1 and the other writes 0, the same mapping
                        // timeHandler uses when it reads getBalanceMode back.
                        if (listBalanceType.get(position).getItemName().equals(getString(R.string.txt_Chargebalance))) {
                            mFuncCMD.setBalanceMode(1);
                            factoryModeCMDEntity.setNextMsg(32001);
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        } else {
                            mFuncCMD.setBalanceMode(0);
                            factoryModeCMDEntity.setNextMsg(32001);
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * 每个命令请求后的返回处理*****************************
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 1 and 2 apply a function or NTC read to the switches, 32001 and 32002 send a
            // write once factory mode is confirmed, and MSG_PARAMS_SET_RESPONSE sends the close
            // command. Running them here keeps view updates and command sends on the handler's
            // thread.
            switch (msg.what) {
                case 1:
                    // A switch shows on only when its field is exactly 1; any other value shows it
                    // off.
                    mSwitchOff.setChecked(mFuncCMD.getSwitchEnable() == 1 ? true : false);
                    mSwitchLoad.setChecked(mFuncCMD.getLoadCheckEnable() == 1 ? true : false);
                    mSwitchEqualizing.setChecked(mFuncCMD.getBalanceEnable() == 1 ? true : false);
                    // Any mode other than 1 counts as static equilibrium; for example mode 0 or 2
                    // both select the second entry.
                    BalanceType = mFuncCMD.getBalanceMode() == 1 ? 1 : 0;
                    // Clearing and refilling leaves exactly one entry flagged, so the bottom sheet
                    // opens on the device's mode.
                    listBalanceType.clear();
                    if (BalanceType == 1) {
                        mTvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));//0
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));//1
                    } else {
                        mTvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));//0
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Staticequilibrium), 1, ""));//1
                    }
                    mSwitchLed.setChecked(mFuncCMD.getLedEnable() == 1 ? true : false);
                    mSwitchLedNum.setChecked(mFuncCMD.getLedNum() == 1 ? true : false);
                    mSwitchFCC.setChecked(mFuncCMD.getFccLimit() == 1 ? true : false);
                    mSwitchRTC.setChecked(mFuncCMD.getRtcEnable() == 1 ? true : false);
                    mSwitchShake.setChecked(mFuncCMD.getCurrentLimit() == 1 ? true : false);
                    mSwitchGps.setChecked(mFuncCMD.getGpsEnable() == 1 ? true : false);
                    mSwitchBeep.setChecked(mFuncCMD.getBzEnable() == 1 ? true : false);
                    // Counted once the switches show the read, so the sync at zero sends it.
                    checkProcess();
                    break;
                case 2:
                    // setChecked fires the listeners, but isPressed is false here, so nothing is
                    // written back.
                    mSwitchTemp1.setChecked(mNTCCMD.getNtc1() == 1 ? true : false);
                    mSwitchTemp2.setChecked(mNTCCMD.getNtc2() == 1 ? true : false);
                    mSwitchTemp3.setChecked(mNTCCMD.getNtc3() == 1 ? true : false);
                    mSwitchTemp4.setChecked(mNTCCMD.getNtc4() == 1 ? true : false);
                    mSwitchTemp5.setChecked(mNTCCMD.getNtc5() == 1 ? true : false);
                    mSwitchTemp6.setChecked(mNTCCMD.getNtc6() == 1 ? true : false);
                    mSwitchTemp7.setChecked(mNTCCMD.getNtc7() == 1 ? true : false);
                    mSwitchTemp8.setChecked(mNTCCMD.getNtc8() == 1 ? true : false);
                    // After the NTC read is counted, the close command is posted right away,
                    // whether or not the function read has been counted yet; checkProcess also
                    // sends close when the count reaches zero.
                    checkProcess();
                    timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
                    break;
                case 32002:// 写ntc
                    // Switches the held entity to write mode before it is resent, so it carries
                    // the field a listener just changed. isWrite then routes ntcResponse to its
                    // write branch.
                    mNTCCMD.setWriteMode();
                    isWrite = true;
                    BluetoothUtil.getInstance().send(mNTCCMD);
                    break;
                case 32001:// 写功能
                    // Same step for the function entity; functionResponse then takes its write
                    // branch.
                    mFuncCMD.setWriteMode();
                    isWrite = true;
                    BluetoothUtil.getInstance().send(mFuncCMD);
                    break;
                // Reached from case 2 and from an NTC failure, besides any other sender of this
                // code.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:// 关闭工程模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;

            }
        }
    };


    /**************************************************工程模式*************************************/
    /**
     * 工程模式回调
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int msg) {
            // 首次进入工程模式时读取参数，之后执行待发送的写指令
            if (mFuncCMD == null) {
                getOldParams();

            } else {
                // On later passes the code last stored by a listener or the balance dialog, 32001
                // or 32002, is posted to timeHandler, which sends the matching write.
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int i) {
            // A failed open hides the loading indicator and sends no read or write.
            hideLoading();
        }


    };

    /**
     * Counts the two outstanding reads. Each read callback decrements it once, on success or
     * failure, so one success and one failure still reach zero: 2 becomes 1, then 0.
     */
    private int paramProcess = 2;

    /**
     * At zero both reads have been applied or given up on, so the switch state is synced, loading
     * hidden and factory mode closed. Later calls take the count below zero and trigger nothing.
     */
    private void checkProcess() {
        paramProcess -= 1;
        if (paramProcess == 0) {
            UpdateFunction();
            hideLoading();
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    }

    /**
     * 第1条指令，功能的返回处理
     */
    private ICMDResponse functionResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int msg) {
            // On a write, the sync reads the switches, which already show the user's change, and
            // factory mode is closed.
            if (isWrite) {
                hideLoading();
                showMsg(getString(R.string.txt_Setsuccessfully));
                UpdateFunction();
                // Closing after each write means the next toggle reopens factory mode from the
                // start.
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                return;
            }
            // The switch refresh is posted to timeHandler, which also counts the read. That
            // Handler is created with the activity, so the views are updated on the main thread
            // whichever thread calls this callback.
            Message newMsg = new Message();
            newMsg.what = 1;
            newMsg.arg1 = msg;
            timeHandler.sendMessage(newMsg);
        }

        @Override
        public void fail(BMSCommandEntity entity, int code) {
            // A failed write reports the failure and closes factory mode. A failed read still
            // counts toward paramProcess, so the countdown can reach zero.
            if (isWrite) {
                hideLoading();
                showMsg(getString(R.string.txt_Settingfailed));
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                return;
            }
            checkProcess();
        }
    };

    /**
     * 第2条指令，ntc的返回处理
     */
    private ICMDResponse ntcResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int msg) {
            // Same write branch as functionResponse, except that the sync runs before the success
            // message.
            if (isWrite) {
                hideLoading();
                UpdateFunction();
                showMsg(getString(R.string.txt_Setsuccessfully));
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                return;
            }
            // A read is handed to timeHandler as message 2. That message refreshes the NTC
            // switches, counts the read and closes factory mode.
            Message newMsg = new Message();
            newMsg.what = 2;
            newMsg.arg1 = msg;
            timeHandler.sendMessage(newMsg);
        }

        @Override
        public void fail(BMSCommandEntity entity, int code) {
            // Unlike functionResponse, this failure does not check isWrite. It always counts
            // toward paramProcess and posts the close command.
            checkProcess();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };



    /**************************************************上传*************************************/
    /**
     * 获取配置参数
     * 收集所有返回后统一处理
     */
    private void getOldParams() {
        // Both read commands are sent back to back without waiting for each other. Each has its
        // own callback, and paramProcess joins the two results. Creating mFuncCMD here also makes
        // later factory-mode successes run writes instead of reading again.
        mFuncCMD = new BMSFunctionCMDEntity();
        mFuncCMD.setCmdResponse(functionResponse);
        BluetoothUtil.getInstance().send(mFuncCMD);
        mNTCCMD = new BMSNTCCMDEntity();
        mNTCCMD.setCmdResponse(ntcResponse);
        BluetoothUtil.getInstance().send(mNTCCMD);
    }
    /**
     * 同步功能设置
     */
    private void UpdateFunction() {
        // Wraps the switch snapshot under the key funSet and passes it to BleInfoUpdateHelper; a
        // JSON error only prints the stack trace and skips the sync.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funSet", toFunctionJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public JSONObject toFunctionJson() throws JSONException {
        // Reads the on-screen switches rather than the entities, so the values are whatever the
        // view shows. The eight NTC switches become a comma-joined list in switch order; for
        // example, only switches 1 and 3 on gives 1,0,1,0,0,0,0,0.
        String mTempStr = mSwitchTemp1.isChecked() ? "1," : "0,";
        mTempStr = mTempStr + (mSwitchTemp2.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp3.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp4.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp5.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp6.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp7.isChecked() ? "1," : "0,");
        mTempStr = mTempStr + (mSwitchTemp8.isChecked() ? "1" : "0");
        JSONObject object = new JSONObject();
        object.put("onOff", mSwitchOff.isChecked() ? 1 : 0);//开关
        object.put("loadCheck", mSwitchLoad.isChecked() ? 1 : 0);//负载检测
        object.put("equalizerFun", mSwitchEqualizing.isChecked() ? 1 : 0);//静热均衡
        // The balance mode goes out as the displayed label text rather than a number, so its value
        // follows the app's current string resources.
        object.put("equalization", mTvBalanceType.getText().toString().trim());//均衡模式
        object.put("tempContro", mTempStr);//ntc
        object.put("led", mSwitchLed.isChecked() ? 1 : 0);//灯
        object.put("ledCount", mSwitchLedNum.isChecked() ? 1 : 0);//灯级数
        object.put("fccLimit", mSwitchFCC.isChecked() ? 1 : 0);//FCC
        object.put("rtc", mSwitchRTC.isChecked() ? 1 : 0);//RTC
        object.put("charingHandle", mSwitchShake.isChecked() ? 1 : 0);//脉冲电流
        object.put("gps", mSwitchGps.isChecked() ? 1 : 0);//GPS
        object.put("beepDevice", mSwitchBeep.isChecked() ? 1 : 0);//蜂鸣器
        return object;
    }
    /**
     * 关闭工程模式
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int msg) {
            // setInit is called on the close entity after each confirmed close, and the same
            // entity is sent again on every later close.
            closeFactoryModeCMDEntity.setInit();
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity entity, int code) {
            // Either outcome hides the loading indicator; a failed close is not retried.
            hideLoading();
        }
    };
}
