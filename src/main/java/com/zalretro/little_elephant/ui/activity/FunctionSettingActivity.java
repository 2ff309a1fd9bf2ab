/*
 * Reads a two-word battery configuration over Bluetooth, shows each bit on its own switch, and
 * writes the whole configuration back whenever the user changes one. initData sends paramSetEntity
 * as a read, and timeHandler decodes the reply into functionConfig, ntcConfig and the switches. A
 * user change flips one bit in the cached word, and sendWrite turns the same entity into a write.
 * The write then runs as a chain of Bluetooth replies passed through timeHandler: factory mode is
 * opened, the parameters are written, and factory mode is closed. After a successful read or
 * write, UpdateFunction sends the switch state to BleInfoUpdateHelper as JSON.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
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

public class FunctionSettingActivity extends BaseActivity {
    private static final String TAG = FunctionSettingActivity.class.getName();

    private byte[] WriteLine = new byte[0];
    /**
     * Options for the balance-type bottom sheet, always in the order charge balance (index 0),
     * then static equilibrium (index 1); each decoded read rebuilds it so the entry matching the
     * device's bit is the checked one.
     */
    List<BottomSelectBean> listBalanceType = new ArrayList<>();
    private Switch mSwitchTemp1;
    private Switch mSwitchTemp2;
    private Switch mSwitchTemp3;
    private Switch mSwitchTemp4;
    private Switch mSwitchTemp5;
    private Switch mSwitchTemp6;
    private Switch mSwitchTemp7;
    private Switch mSwitchTemp8;
    private int Temp1 = 0;
    private int Temp2 = 0;
    private int Temp3 = 0;
    private int Temp4 = 0;
    private int Temp5 = 0;
    private int Temp6 = 0;
    private int Temp7 = 0;
    private int Temp8 = 0;
    private Switch mSwitchOff;
    private int Off = 0;
    private Switch mSwitchLoad;
    private int Load = 0;
    private Switch mSwitchEqualizing;
    private int Equalizing = 0;
    private LinearLayout mLlyBalanceType;
    private TextView mTvBalanceTypeTitle;
    private TextView mTvBalanceType;
    private int BalanceType = 0;
    private Switch mSwitchLed;
    private int Led = 0;
    private Switch mSwitchLedNum;
    private int LedNum = 0;
    private Switch mSwitchFCC;
    private int FCC = 0;
    private Switch mSwitchRTC;
    private int RTC = 0;
    private Switch mSwitchShake;
    private int Shake = 0;
    private Switch mSwitchGps;
    private int Gps = 0;
    private Switch mSwitchBeep;
    private int Beep = 0;
    /**
     * Cached function word from the last read, changed in place by the switches. Its low byte
     * holds Off 0x01, Load 0x02, Equalizing 0x04, balance type 0x08 (set means charge balance),
     * Led 0x10, LedNum 0x20, FCC 0x40 and RTC 0x80. Its high byte holds Shake 0x100, Gps 0x200 and
     * Beep 0x400.
     */
    private int functionConfig;
    /**
     * Cached temperature-sensor word; bits 0x01 through 0x80 map to Temp1 through Temp8, and only
     * its low byte is decoded from the device.
     */
    private int ntcConfig;
    /**
     * Starts at 1 for the one initial read; checkProcess counts it down and acts only when it
     * reaches zero.
     */
    private int paramProcess = 1;

    /**
     * One entity serves both the initial read and every later write, so its mode, payload and
     * response callback are whatever was set last.
     */
    private BMSParamsCMDEntity paramSetEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;// 配置前 先开启工程模式

    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;// 配置后关闭工程模式
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    /**
     * Bluetooth callbacks post message codes here instead of touching views themselves; the
     * no-argument Handler is tied to the looper of the thread that builds the activity.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30029: // 获取配置详细信息
                    // Bytes 3–4 of the read reply carry the function word and bytes 5–6 carry the
                    // temperature word, both high byte first.
                    byte[] configByte = paramSetEntity.returnContent;
                    // Example: bytes 3 and 4 of 0x04 and 0x2D give 0x0400 + 0x2D = 0x042D, so Beep
                    // is on along with the low-byte bits worked out below.
                    functionConfig = (configByte[3] << 8) + (configByte[4] & 0xFF);
                    ntcConfig = (configByte[5] << 8) + (configByte[6] & 0xFF);
                    Log.i(TAG, "DD 5A FA fun:" + functionConfig + "  ntc:" + ntcConfig);

                    String str3 = org.apache.commons.lang3.StringUtils.leftPad(Integer.toBinaryString(configByte[3] & 0xFF), 8, '0');
                    String str4 = org.apache.commons.lang3.StringUtils.leftPad(Integer.toBinaryString(configByte[4] & 0xFF), 8, '0');
                    String str5 = org.apache.commons.lang3.StringUtils.leftPad(Integer.toBinaryString(configByte[6] & 0xFF), 8, '0');

                    String[] arr3 = str3.split("");
                    String[] arr4 = str4.split("");
                    String[] arr5 = str5.trim().split("");

                    // Example for byte 4 = 0x2D (0010 1101): Off=1, Load=0, Equalizing=1,
                    // BalanceType=1, Led=0, LedNum=1, FCC=0, RTC=0. setChecked here does not cause
                    // writes, because each listener ignores changes made while the button is not
                    // pressed.
                    Off = configByte[4] & 0x01;
                    mSwitchOff.setChecked(Off == 1);
                    Load = (configByte[4] >> 1) & 0x01;
                    mSwitchLoad.setChecked(Load == 1);
                    Equalizing = (configByte[4] >> 2) & 0x01;
                    mSwitchEqualizing.setChecked(Equalizing == 1);
                    BalanceType = (configByte[4] >> 3) & 0x01;
                    // Cleared first so that repeated reads do not keep adding pairs on top of the
                    // two entries from initData.
                    listBalanceType.clear();
                    if (BalanceType == 1) {
                        mTvBalanceType.setText(getString(R.string.txt_Chargebalance));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
                    } else {
                        mTvBalanceType.setText(getString(R.string.txt_Staticequilibrium));
                        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
                        listBalanceType.add(new BottomSelectBean(true, getString(R.string.txt_Staticequilibrium), 1, ""));
                    }
                    Led = (configByte[4] >> 4) & 0x01;
                    mSwitchLed.setChecked(Led == 1);
                    LedNum = (configByte[4] >> 5) & 0x01;
                    mSwitchLedNum.setChecked(LedNum == 1);
                    FCC = (configByte[4] >> 6) & 0x01;
                    mSwitchFCC.setChecked(FCC == 1);
                    RTC = (configByte[4] >> 7) & 0x01;
                    mSwitchRTC.setChecked(RTC == 1);
                    // Byte 3 is the high byte of functionConfig, so its bits 0–2 are the 0x100,
                    // 0x200 and 0x400 masks used by the Shake, Gps and Beep listeners.
                    Shake = (configByte[3] >> 0) & 0x01;
                    mSwitchShake.setChecked(Shake == 1);
                    Gps = (configByte[3] >> 1) & 0x01;
                    mSwitchGps.setChecked(Gps == 1);
                    Beep = (configByte[3] >> 2) & 0x01;
                    mSwitchBeep.setChecked(Beep == 1);

                    // Byte 6 bit n drives Temp(n+1); for example, 0x05 turns on Temp1 and Temp3
                    // and turns off the rest.
                    Temp8 = (configByte[6] >> 7) & 0x01;
                    mSwitchTemp8.setChecked(Temp8 == 1);
                    Temp7 = (configByte[6] >> 6) & 0x01;
                    mSwitchTemp7.setChecked(Temp7 == 1);
                    Temp6 = (configByte[6] >> 5) & 0x01;
                    mSwitchTemp6.setChecked(Temp6 == 1);
                    Temp5 = (configByte[6] >> 4) & 0x01;
                    mSwitchTemp5.setChecked(Temp5 == 1);
                    Temp4 = (configByte[6] >> 3) & 0x01;
                    mSwitchTemp4.setChecked(Temp4 == 1);
                    Temp3 = (configByte[6] >> 2) & 0x01;
                    mSwitchTemp3.setChecked(Temp3 == 1);
                    Temp2 = (configByte[6] >> 1) & 0x01;
                    mSwitchTemp2.setChecked(Temp2 == 1);
                    Temp1 = (configByte[6] >> 0) & 0x01;
                    mSwitchTemp1.setChecked(Temp1 == 1);

                    // The sync is sent after every switch has been set, because toFunctionJson
                    // reads the switches rather than the decoded ints.
                    UpdateFunction();
                    hideLoading();
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE: // 关闭工程模式
                    // Last step of a write, reached on write success and on write failure alike,
                    // so factory mode is closed even after a failed write.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE: // 切换为写模式并发送参数
                    // The write goes out only after factory mode has been opened; the entity is
                    // switched to write mode again just before sending, because this same object
                    // made the initial read.
                    paramSetEntity.setWriteMode();
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
            }
        }
    };

    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmd) {
            BMSParamsCMDEntity bmsParamsCMDEntity = (BMSParamsCMDEntity) entity;
            // The first two reply bytes are combined high byte first; for example, 0x01 0x02 gives
            // 258. That value is added to MSG_PARAMS_RESPONSE to make the message code, and
            // timeHandler decodes only code 30029.
            int responseValue = ((entity.returnContent[0] & 0xFF) << 8) + (entity.returnContent[1] & 0xFF);
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + responseValue);
            // Runs on each success, so the loading indicator is dismissed even when the reply code
            // does not match the decode case.
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int cmd) {
            // A failed read also counts down, so the loading indicator still goes away and the
            // screen keeps its default switch states.
            checkProcess();
        }
    };

    /**
     * Writes both cached words, functionConfig to 0x1D and ntcConfig to 0x1E, whichever switch i
     * names, so a change still waiting in the shared entity is not lost. Only the first two bytes
     * from intToBytes are sent.
     */
    private void sendWrite(int i) {
        byte[] functionByte = HexConvert.intToBytes(functionConfig);
        byte[] ntcByte = HexConvert.intToBytes(ntcConfig);
        Log.i(TAG, "DD 5A FA :" + functionConfig + "  ntc:" + ntcConfig);
        paramSetEntity.setParams(0x1d, 2, new byte[]{functionByte[0], functionByte[1], ntcByte[0], ntcByte[1]});
        if (i == 1) {
            paramSetEntity.setWriteMode();
            // From the first write onward, the shared entity reports to paramSetResponse instead
            // of paramsResponse. A second change made before 32000 runs overwrites the entity,
            // which then carries both words as they are at that time.
            paramSetEntity.setCmdResponse(paramSetResponse);
            Log.i(TAG, "paramSetEntity : " + paramSetEntity.getCmdApiStr());
        } else {
            // The temperature switches use the same write mode and callback as the function
            // switches, so both kinds start the same factory-mode, write, close sequence.
            paramSetEntity.setWriteMode();
            paramSetEntity.setCmdResponse(paramSetResponse);
        }
        Log.i(TAG, "paramSetEntity : " + paramSetEntity.getCmdApiStr());
        // Nothing is sent to the device at this point: the factory-mode command is handed to
        // BlueCmdUtils, and only its success response makes timeHandler send the prepared write.
        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
    }

    /**
     * 写 指定配置项 的配置详细
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmd) {
            // This response is installed by sendWrite, so it handles only writes and never the
            // initial read.
            Log.i(TAG, "params return :" + paramSetEntity.cmdStart + "     " + HexConvert.byte2HexStr(entity.returnContent, entity.returnContent.length));
            showMsg(getString(R.string.txt_Setsuccessfully));
            UpdateFunction();
            // Factory mode is closed after the write. The switches already show the
            // new state, so the sync reflects it.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);

        }

        @Override
        public void fail(BMSCommandEntity entity, int cmd) {
            // The user's switch stays in its new position even though the device rejected the
            // write, and the cached word still holds the changed bit.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    /**
     * 开启工程模式回调
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmd) {
            // Moves on to sending the parameter write through timeHandler; paramSetEntity must
            // already hold the write payload from sendWrite.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int cmd) {
            // The chain ends here: neither the write nor the close-factory-mode command is sent.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * 关闭工程模式回调
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int cmd) {
            // The loading indicator is hidden only at the end of a successful write chain, after
            // factory mode has been closed.
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity entity, int cmd) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_function_settings;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        // The title text comes from the launching intent's KEY_Activity_Title extra.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mSwitchOff = findViewById(R.id.switch_off);
        mSwitchLoad = findViewById(R.id.switch_load);
        mSwitchEqualizing = findViewById(R.id.switch_equalizing);
        mLlyBalanceType = findViewById(R.id.lly_balance_type);
        mTvBalanceTypeTitle = findViewById(R.id.tv_balance_type_title);
        mTvBalanceType = findViewById(R.id.tv_balance_type);
        mSwitchTemp1 = findViewById(R.id.switch_temp1);
        mSwitchTemp2 = findViewById(R.id.switch_temp2);
        mSwitchTemp3 = findViewById(R.id.switch_temp3);
        mSwitchTemp4 = findViewById(R.id.switch_temp4);
        mSwitchTemp5 = findViewById(R.id.switch_temp5);
        mSwitchTemp6 = findViewById(R.id.switch_temp6);
        mSwitchTemp7 = findViewById(R.id.switch_temp7);
        mSwitchTemp8 = findViewById(R.id.switch_temp8);
        mSwitchLed = findViewById(R.id.switch_led);
        mSwitchLedNum = findViewById(R.id.switch_ledNum);
        mSwitchFCC = findViewById(R.id.switch_FCC);
        mSwitchRTC = findViewById(R.id.switch_RTC);
        mSwitchShake = findViewById(R.id.switch_shake);
        mSwitchGps = findViewById(R.id.switch_gps);
        mSwitchBeep = findViewById(R.id.switch_beep);


        // The three command entities are built once and reused, each with its own response
        // callback; their order in the write chain is decided by those callbacks, not by the order
        // they are built here.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);


        paramSetEntity = new BMSParamsCMDEntity();
        // The read covers the same start address 0x1D and the same two-word count that sendWrite
        // later writes.
        paramSetEntity.setParams(0x1D, 2);
        paramSetEntity.setCmdResponse(paramsResponse);


        // Each temperature switch sets or clears one bit of ntcConfig and then writes both words.
        // The isPressed check drops changes made by code, such as setChecked during decoding, so
        // only a user touch starts a write.
        mSwitchTemp1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    // Example: with ntcConfig 0x04, turning Temp1 on gives 0x05, and turning it
                    // off again gives 0x04 & ~0x01 = 0x04.
                    ntcConfig = ntcConfig | (0x01);
                } else {
                    ntcConfig = ntcConfig & (~(0x01));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x02);
                } else {
                    ntcConfig = ntcConfig & (~(0x02));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x04);
                } else {
                    ntcConfig = ntcConfig & (~(0x04));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x08);
                } else {
                    ntcConfig = ntcConfig & (~(0x08));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x10);
                } else {
                    ntcConfig = ntcConfig & (~(0x10));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x20);
                } else {
                    ntcConfig = ntcConfig & (~(0x20));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x40);
                } else {
                    ntcConfig = ntcConfig & (~(0x40));
                }
                sendWrite(0);
            }
        });
        mSwitchTemp8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    ntcConfig = ntcConfig | (0x80);
                } else {
                    ntcConfig = ntcConfig & (~(0x80));
                }
                sendWrite(0);
            }
        });


        // Function switches edit functionConfig with the same guard and bit pattern; RTC through
        // Off use the low-byte masks 0x80 down to 0x01.
        mSwitchRTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x80);
                } else {
                    functionConfig = functionConfig & (~(0x80));
                }
                sendWrite(1);
            }
        });
        mSwitchFCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x40);
                } else {
                    functionConfig = functionConfig & (~(0x40));
                }
                sendWrite(1);
            }
        });
        mSwitchLedNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x20);
                } else {
                    functionConfig = functionConfig & (~(0x20));
                }
                sendWrite(1);
            }
        });
        mSwitchLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x10);
                } else {
                    functionConfig = functionConfig & (~(0x10));
                }
                sendWrite(1);
            }
        });
        mSwitchEqualizing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x04);
                } else {
                    functionConfig = functionConfig & (~(0x04));
                }
                sendWrite(1);
            }
        });
        mSwitchLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x02);
                } else {
                    functionConfig = functionConfig & (~(0x02));
                }
                sendWrite(1);
            }
        });
        mSwitchOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x01);
                } else {
                    functionConfig = functionConfig & (~(0x01));
                }
                sendWrite(1);
            }
        });


        // Shake, Gps and Beep use masks above 0xFF because their bits live in the high byte of the
        // function word (byte 3 of the read reply).
        mSwitchShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x100);
                } else {
                    functionConfig = functionConfig & (~(0x100));
                }
                sendWrite(1);
            }
        });
        mSwitchGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x200);
                } else {
                    functionConfig = functionConfig & (~(0x200));
                }
                sendWrite(1);
            }
        });
        mSwitchBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (b) {
                    functionConfig = functionConfig | (0x400);
                } else {
                    functionConfig = functionConfig & (~(0x400));
                }
                sendWrite(1);
            }
        });


    }


    @Override
    protected void initData() {
        // Sets the Bluetooth queue tag to this activity's tag before any command is sent.
        BluetoothUtil.QueueTag = TAG;

        showLoading();
        // Placeholder entries with nothing checked, so the bottom sheet has options even if the
        // read never decodes; a successful decode replaces them.
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Chargebalance), 0, ""));
        listBalanceType.add(new BottomSelectBean(false, getString(R.string.txt_Staticequilibrium), 1, ""));
        // Starts the initial read; the entity still uses paramsResponse because sendWrite has not
        // run yet.
        BluetoothUtil.getInstance().send(paramSetEntity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending codes so that no decode or send queued by a late Bluetooth reply runs
        // after the views are gone.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onClickFunction(View view) {
        // Only the balance-type row opens the sheet; its current text is passed as the dialog's
        // selected label.
        if (view.getId() == R.id.lly_balance_type) {
            MyBottomSheetDialog myBottomSheetDialog = new MyBottomSheetDialog(getActivity(), mTvBalanceType.getText().toString(), listBalanceType);
            myBottomSheetDialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                @Override
                public void onClickCheck(View view, int position, boolean isCheck) {
                    mTvBalanceType.setText(listBalanceType.get(position).getItemName());
                    // The choice is matched by its display text against the charge-balance string,
                    // so the mapping to bit 0x08 depends on both strings staying different.
                    if (listBalanceType.get(position).getItemName().equals(getString(R.string.txt_Chargebalance))) {
                        functionConfig = functionConfig | 0x08;
                        // 充电均衡
                    } else {
                        functionConfig = functionConfig & (~0x08);
                    }
                    // Like the switches, this writes both whole words through the factory-mode
                    // chain; the list's checked flags are not changed here.
                    sendWrite(1);
                }
            });
            myBottomSheetDialog.show();
        }
    }

    /**
     * Wraps the switch snapshot under "funSet" for BleInfoUpdateHelper; a JSON error only prints a
     * stack trace and skips the sync.
     */
    private void UpdateFunction() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("funSet", toFunctionJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toFunctionJson() throws JSONException {
        // Built from the switch states at call time, not from functionConfig or ntcConfig, so it
        // matches the screen even after a failed write.
        String temp1 = mSwitchTemp1.isChecked() ? "1," : "0,";
        String temp2 = mSwitchTemp2.isChecked() ? "1," : "0,";
        String temp3 = mSwitchTemp3.isChecked() ? "1," : "0,";
        String temp4 = mSwitchTemp4.isChecked() ? "1," : "0,";
        String temp5 = mSwitchTemp5.isChecked() ? "1," : "0,";
        String temp6 = mSwitchTemp6.isChecked() ? "1," : "0,";
        String temp7 = !mSwitchTemp7.isChecked() ? "0," : "1,";
        String temp8 = mSwitchTemp8.isChecked() ? "1" : "0";
        // The eight sensor flags are joined with commas in Temp1-to-Temp8 order; for example, only
        // Temp1 and Temp3 on gives "1,0,1,0,0,0,0,0".
        String tempContro = temp1 + temp2 + temp3 + temp4 + temp5 + temp6 + temp7 + temp8;
        JSONObject json = new JSONObject();
        json.put("onOff", mSwitchOff.isChecked() ? 1 : 0);
        json.put("loadCheck", mSwitchLoad.isChecked() ? 1 : 0);
        json.put("equalizerFun", mSwitchEqualizing.isChecked() ? 1 : 0);
        // Balance type is sent as the localized label shown on screen, not as the 0/1 bit.
        json.put("equalization", mTvBalanceType.getText().toString().trim());
        json.put("tempContro", tempContro);
        json.put("led", mSwitchLed.isChecked() ? 1 : 0);
        json.put("ledCount", mSwitchLedNum.isChecked() ? 1 : 0);
        json.put("fccLimit", mSwitchFCC.isChecked() ? 1 : 0);
        json.put("rtc", mSwitchRTC.isChecked() ? 1 : 0);
        json.put("charingHandle", mSwitchShake.isChecked() ? 1 : 0);
        json.put("gps", mSwitchGps.isChecked() ? 1 : 0);
        json.put("beepDevice", mSwitchBeep.isChecked() ? 1 : 0);
        return json;
    }

    private void checkProcess() {
        // Pre-decrement means the first call takes the counter from 1 to 0 and syncs; any later
        // call drives it below zero and does nothing.
        if (--paramProcess == 0) {
            UpdateFunction();
            hideLoading();
        }
    }
}
