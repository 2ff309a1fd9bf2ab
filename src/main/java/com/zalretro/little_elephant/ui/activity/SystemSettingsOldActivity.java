/*
 * Reads and writes four battery-board parameters over Bluetooth: cell count, sense resistor, cycle
 * count and serial number. The screen opens by sending a factory-mode command; its first success
 * sends the four read commands, whose replies reach the main-thread Handler and fill the
 * TextViews. A shared counter hides the loading view after the fourth read and uploads the values
 * as JSON. Each write tap re-enters factory mode, and the Handler then reuses the matching read
 * entity as a write command. Each write result triggers the close-factory-mode command, which ends
 * the loading state.
 */
package com.zalretro.little_elephant.ui.activity;

import android.annotation.SuppressLint;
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
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置页面
 */

public class SystemSettingsOldActivity extends BaseActivity {

    /**
     * Also stored in BluetoothUtil.QueueTag by initData, so the Bluetooth queue can tell which
     * screen sent its commands.
     */
    private static final String TAG = SystemSettingsOldActivity.class.getCanonicalName();
    /**
     * Built once in initData and sent by the Handler after every write result, success or failure.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Sent once at start-up and again before every write; its getNextMsg value tells
     * factoryResponse which write to run next.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;

    private FrameLayout flTopBack;  //返回按钮
    private ImageView ivTopBack;//    返回图标
    private TextView tvTopTitle;//    标题
    private TextView tvTopTitleR;//    设置
    private RelativeLayout llyTopTitleBg;//    顶部整体背景

    private TextView mTvDiscerncurrent;


    private EditText mEdDiscerncurrent;
    private TextView mTvSetDiscerncurrent;


    private TextView mTvDormancy;
    private EditText mEdDormancy;
    private TextView mTvSetDormancy;

    private TextView mTvInterval;
    private EditText mEdInterval;
    private TextView mTvSetInterval;

    private TextView mTvCycles;
    private EditText mEdCycles;


    private TextView mTvBatteryNum;
    private EditText mEdBatteryNum;
    private TextView mTvSetBatteryNum;



    private TextView mTvDetection;
    private EditText mEdDetection;
    private TextView mTvSetDetection;

    private EditText mEdSerial;
    private boolean InputPram;

    /**
     * The four command fields stay null until the first factory-mode success runs getCmdParams;
     * the same objects then serve both the initial reads and later writes.
     */
    private BMSBatchExecCMDEntity mCycleCount;//循环次数

    private BMSBatchExecCMDEntity mPackNumCMD;
    private BMSBatchExecCMDEntity mSenseResistorCMD;//检流电阻

    private BMSBatchExecCMDEntity mSerialNumberCMD;

    private BMSBatchExecCMDEntity packNumDateCMD;

    private View identity_current_layout;
    private View sleep_time_layout;
    private View interval_layout;

    //剩余待完成的参数读取次数，归零后上传系统设置并隐藏加载（getCmdParams 发出的四条读取）
    private int paramProcess = 4;

    private byte[] setCellNum;
    private TextView tv_Serialnumber;

    {
        setCellNum = new byte[]{(byte) 0xDD, (byte) 0x5A, (byte) 0x2F, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x77};
    }

    @SuppressLint("HandlerLeak")
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Posted by commonCMDResponse for each finished read; the command character
                    // picks which TextView shows the reply.
                    BMSBatchExecCMDEntity entity = (BMSBatchExecCMDEntity) msg.obj;
                    switch (entity.cmd) {
                        case '/':
                            mTvBatteryNum.setText(entity.showVal);
                            break;
                        case ',':
                            mTvDetection.setText(entity.showVal);
                            break;
                        case '\u0017':
                            // The value is cast to int before display, so any fractional part is
                            // dropped rather than rounded.
                            mTvCycles.setText(((int) entity.val) + "");
                            break;
                        case '\u0016':
                            tv_Serialnumber.setText(entity.showVal);
                            break;
                    }
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // Reached after every write result, so factory mode is left whether the write
                    // worked or not.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32001:
                    // Cases 32001 to 32004 arrive through factoryResponse once factory mode is
                    // entered for a tap. Each one parses the edit text again, switches the stored
                    // read entity to write mode and points its response at paramSetResponse. It
                    // shows the typed value at once, before the device confirms, and clears the
                    // input.
                    int number = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                    mPackNumCMD.setWriteMode();
                    mPackNumCMD.setContent(number + "");
                    mPackNumCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mPackNumCMD);
                    mTvBatteryNum.setText(mEdBatteryNum.getText().toString().trim());
                    mEdBatteryNum.setText("");
                    break;
                case 32002:
                    float Res = Float.parseFloat(mEdDetection.getText().toString().trim());
                    mSenseResistorCMD.setWriteMode();
                    // The content is the float's string form, so typing 5 sends "5.0" while the
                    // label shows "5".
                    mSenseResistorCMD.setContent(Res + "");
                    mSenseResistorCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mSenseResistorCMD);
                    mTvDetection.setText(mEdDetection.getText().toString().trim());
                    mEdDetection.setText("");
                    break;
                case 32003:
                    int cycle = Integer.parseInt(mEdCycles.getText().toString().trim());
                    mCycleCount.setWriteMode();
                    mCycleCount.setContent(cycle + "");
                    mCycleCount.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mCycleCount);
                    mTvCycles.setText(mEdCycles.getText().toString().trim());
                    mEdCycles.setText("");
                    break;
                case 32004:
                    int Serial = Integer.parseInt(mEdSerial.getText().toString().trim());
                    mSerialNumberCMD.setWriteMode();
                    mSerialNumberCMD.setContent(Serial + "");
                    mSerialNumberCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mSerialNumberCMD);
                    tv_Serialnumber.setText(mEdSerial.getText().toString().trim());
                    mEdSerial.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    /**
     * Shared by all four read commands; each completion, even a failed one, counts toward
     * paramProcess.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int length) {
            // The counter is decremented before the message is posted, so on the fourth read the
            // upload in checkProcess runs before the Handler has shown that last value.
            checkProcess();
            BMSBatchExecCMDEntity bmsBatchExecCMDEntity = (BMSBatchExecCMDEntity) bmsCommandEntity;
            Message msg = new Message();
            msg.what = 1;
            msg.obj = bmsBatchExecCMDEntity;
            timeHandler.sendMessage(msg);
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int errorCode) {
            checkProcess();
        }
    };

    private ICMDResponse paramsResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity cmdEntity, int msgCode) {
            BMSParamsCMDEntity entity = (BMSParamsCMDEntity) cmdEntity;
            // The first two returned bytes are read as one unsigned big-endian number; bytes 0x01
            // and 0x2C give 256 + 44 = 300.
            int high = (cmdEntity.returnContent[0] & 0XFF) << 8;
            int low = (cmdEntity.returnContent[1]) & 0XFF;
            int value = low + high;
            Log.i(TAG, "params return :" + entity.cmdStart + "   " + value + "  " + HexConvert.byte2HexStr(cmdEntity.returnContent, cmdEntity.returnContent.length));
            // The message id is MSG_PARAMS_RESPONSE (30000) plus the returned value, so a value of
            // 1000 yields 31000, the case that leaves factory mode.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + value);
            // Also decrements paramProcess, sharing the read counter with commonCMDResponse.
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int i) {
            checkProcess();
        }
    };

    private ICMDResponse paramSetResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int i) {
            // After a successful write the handler sends the close-factory-mode command, and
            // closeFactoryResponse then hides the loading view.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            //成功将数据封装JSON传递给电池数据更新线程
            UpdateSystem();
            showMsg(getString(R.string.txt_Setsuccessfully));

        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int i) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            // A failed write still closes factory mode; closeFactoryResponse will then hide the
            // loading view a second time.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    private ICMDResponse factoryResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int i) {
            // mPackNumCMD is null only until the first successful entry, so that success runs the
            // reads and later ones dispatch the pending write. If the opening entry fails, the
            // next successful entry from a tap runs the reads instead of the write.
            if (mPackNumCMD == null) {
                getCmdParams();
            } else {
                // The message id is whatever onClickSystem last stored, one of 32001 to 32004.
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int i) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };


    private ICMDResponse closeFactoryResponse = new ICMDResponse() {

        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int i) {
            // The close command is the last step of a write, so its reply ends the loading state.
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int i) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    @Override
    protected int attachLayoutRes() {
        // BaseActivity inflates this layout; initView looks up its view ids.
        return R.layout.v2_activity_system_setting;
    }

    @Override
    protected boolean useEventBus() {
        // Reports to BaseActivity that this screen takes part in EventBus delivery, which the
        // empty subscriber at the end needs.
        return true;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        // The title comes from the launching Intent extra; the right-hand title text is left
        // empty.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭当前界面
                finishActivity();
            }
        });

        mTvDiscerncurrent = findViewById(R.id.tv_Discerncurrent);
        mEdDiscerncurrent = findViewById(R.id.ed_Discerncurrent);
        mTvSetDiscerncurrent = findViewById(R.id.tv_set_Discerncurrent);

        mTvDormancy = findViewById(R.id.tv_Dormancy);
        mEdDormancy = findViewById(R.id.ed_Dormancy);
        mTvSetDormancy = findViewById(R.id.tv_set_Dormancy);

        mTvInterval = findViewById(R.id.tv_Interval);
        mEdInterval = findViewById(R.id.ed_Interval);
        mTvSetInterval = findViewById(R.id.tv_set_Interval);

        mTvBatteryNum = findViewById(R.id.tv_BatteryNum);
        mEdBatteryNum = findViewById(R.id.ed_BatteryNum);
        mTvSetBatteryNum = findViewById(R.id.tv_set_BatteryNum);

        mTvDetection = findViewById(R.id.tv_Detection);
        mEdDetection = findViewById(R.id.ed_Detection);
        mTvSetDetection = findViewById(R.id.tv_set_Detection);

        mTvCycles = findViewById(R.id.tv_cycles);
        mEdCycles = findViewById(R.id.ed_cycles);

        mEdSerial = findViewById(R.id.ed_serial);
        tv_Serialnumber = findViewById(R.id.tv_Serialnumber);

        // Only the cycles row is forced visible, while the three rows below are hidden. Their
        // TextViews are still parsed by toSystemJson, so they must keep numeric text from the
        // layout.
        findViewById(R.id.ll_cycles).setVisibility(View.VISIBLE);

        identity_current_layout = findViewById(R.id.identity_current_layout);
        sleep_time_layout = findViewById(R.id.sleep_time_layout);
        interval_layout = findViewById(R.id.interval_layout);

        identity_current_layout.setVisibility(View.GONE);
        sleep_time_layout.setVisibility(View.GONE);
        interval_layout.setVisibility(View.GONE);

    }

    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        // Loading stays visible until the fourth read completes in checkProcess, or until factory
        // mode fails.
        showLoading();
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
        // Only factory mode is sent here; the reads wait for factoryResponse so they run inside
        // factory mode.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every set button first validates its input, then stores the target write id in the
     * factory-mode command and resends it. The write itself starts only after factory mode
     * succeeds, through factoryResponse and the Handler. Empty input shows a prompt and sends
     * nothing.
     */
    public void onClickSystem(View view) {
        int i = view.getId();
        if (i == R.id.tv_set_BatteryNum) {
            if (!mEdBatteryNum.getText().toString().trim().equals("")) {


                // Accepts whole numbers from the displayed range 3~30; a rejected value clears the
                // field and sends nothing.
                InputPram = BleCommand.IsInputProtect(Integer.parseInt(mEdBatteryNum.getText().toString().trim()), 30, 3);
                if (InputPram == true) {
                    showLoading();
                    factoryModeCMDEntity.setNextMsg(32001);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3~30"));
                    mEdBatteryNum.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }

        } else if (i == R.id.tv_set_Detection) {
            if (!mEdDetection.getText().toString().trim().equals("")) {
                //无论多少都要扩大10倍
                InputPram = BleCommand.IsInputProtect((int) (Float.parseFloat(mEdDetection.getText().toString().trim()) * 10), 500, 1);
                // The check works on tenths, so 2.5 becomes 25 and passes. The cast truncates, so
                // 0.05 becomes 0 and falls below the displayed minimum of 0.1.
                if (InputPram == true) {
                    showLoading();
                    factoryModeCMDEntity.setNextMsg(32002);
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "0.1~50"));
                    mEdDetection.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }

        } else if (i == R.id.tv_set_cycles) {
            // Cycles and serial are only checked for emptiness; they have no range check before
            // the write.
            if (!mEdCycles.getText().toString().trim().equals("")) {
                showLoading();
                factoryModeCMDEntity.setNextMsg(32003);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }

        } else if (i == R.id.tv_set_serial) {
            if (!mEdSerial.getText().toString().trim().equals("")) {
                showLoading();
                factoryModeCMDEntity.setNextMsg(32004);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            }
            else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }

        }

    }

    /**
     * Builds a two-byte checksum: it adds every byte of temp as an unsigned value, then the
     * checksum argument and the constant 0x2F, and negates the total in two's complement. For temp
     * {0x01, 0x02} and checksum 0, the sum is 3 + 47 = 50 and the result comes from -50.
     */
    public static byte[] checkSum(byte[] temp, int checksum) {
        int sum = 0;
        for (byte b : temp) {
            sum += b & 0XFF;
        }
        sum += checksum + 0X2F;
        // 取和的补码作为校验值
        byte[] temp1 = CommonUtil.intToByteArray(~sum + 1);
        // Keeps only the last two bytes of the array CommonUtil.intToByteArray returns, so higher
        // bits of a large sum are dropped.
        return new byte[]{temp1[temp1.length - 2], temp1[temp1.length - 1]};
    }


    /**
     * 更新-系统上传JSON给上层
     */

    private void UpdateSystem() {
        // Wraps toSystemJson's object under the key systemSet and passes it to
        // BleInfoUpdateHelper. It is called after the fourth read and after each successful write;
        // only a JSONException is caught here.
        JSONObject pushItem = new JSONObject();
        try {
            pushItem.put("systemSet", toSystemJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(pushItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新-系统更新系统设置数据
     *
     * @throws JSONException
     */
    public JSONObject toSystemJson() throws JSONException {
        // Reads the current text of five TextViews, including the three hidden rows, and parses
        // each as a double. Cycle count and serial number are not included. Text that is not a
        // number makes Double.parseDouble throw NumberFormatException, which this method does not
        // catch.
        JSONObject systemSetJson = new JSONObject();
        systemSetJson.put("identifyCurrent", Double.parseDouble(mTvDiscerncurrent.getText().toString().trim()));//识别电流
        systemSetJson.put("sleepTime", Double.parseDouble(mTvDormancy.getText().toString().trim()));//    BMS休眠时间
        systemSetJson.put("capacityInterval", Double.parseDouble(mTvInterval.getText().toString().trim()));//容量记录间隔
        systemSetJson.put("strCount", Double.parseDouble(mTvBatteryNum.getText().toString().trim()));//串数量
        systemSetJson.put("rsnsValue", Double.parseDouble(mTvDetection.getText().toString().trim()));//检流电阻
        return systemSetJson;
    }


    private void getCmdParams() {
        // Queues four reads back to back without waiting for replies; paramProcess starts at 4 to
        // match them. The command characters here must match the cases in the Handler's first
        // branch, or replies will not be shown.
        mPackNumCMD = new BMSBatchExecCMDEntity('/', getActivity().getString(R.string.txt_Cellnum), twoByte2Int, null, "");
        mPackNumCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mPackNumCMD);

        mSenseResistorCMD = new BMSBatchExecCMDEntity(',',
                getActivity().getString(R.string.txt_Detectingresistance), twoByte2Int,
                new ParamFormat.SensorResistorUnitSwitch(), "mR");
        mSenseResistorCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mSenseResistorCMD);

        mCycleCount = new BMSBatchExecCMDEntity('\u0017', "循环次数", twoByte2Int, null, "");
        mCycleCount.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mCycleCount);

        mSerialNumberCMD = new BMSBatchExecCMDEntity('\u0016', "", twoByte2Int, null, "");
        mSerialNumberCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mSerialNumberCMD);
    }


    private void checkProcess() {
        // Every read completion, success or failure, decrements. The upload and hideLoading run
        // only at the moment the count equals exactly zero, which is the fourth completion.
        paramProcess--;
        // The test is for exactly zero, so completions after the fourth take the count negative
        // and never upload again.
        if (paramProcess == 0) {
            UpdateSystem();
            hideLoading();
        }
    }


    /**
     * Receives EventBusMsg posts on the main thread and ignores them; it is there so the screen
     * has a subscriber method for its EventBus registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {
    }
}
