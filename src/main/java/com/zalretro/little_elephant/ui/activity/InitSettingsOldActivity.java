/*
 * Reads and writes a battery management system's capacity settings over Bluetooth: nominal
 * capacity, cyclic capacity, cell count and, when the base info is not flagged as old version,
 * full-charge capacity. Every exchange is wrapped in factory mode. A factory-mode command goes out
 * first, and its reply either starts the initial three reads or dispatches, through timeHandler,
 * the write step stored as its next message. Read and write replies arrive in response callbacks
 * that post to timeHandler, which updates the text views, and the displayed values are then pushed
 * to the sync helper as JSON. The counters paramProcess and writeCount track replies still owed,
 * and they decide when close factory mode is sent.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class InitSettingsOldActivity extends BaseActivity {

    private final static String TAG = InitSettingsOldActivity.class.getName();

    /**
     * 校准参数
     */
    private TextView tv_NominalCapacity, tv_LoopCapacity, tv_FullCapacity;

    private EditText ed_NominalCapacity, ed_LoopCapacity, ed_FullCapacity;
    private TextView tv_set_NominalCapacity, tv_set_LoopCapacity, tv_set_FullCapacity;

    private TextView mTvBatteryNum;
    private EditText mEdBatteryNum;
    private TextView mTvSetBatteryNum;

    private LinearLayout fullChargeLayout;

    /**
     * Result of the most recent range check; all four set buttons share it, and it is read only
     * right after it is assigned.
     */
    private boolean InputPram;

    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

    private BMSBatchExecCMDEntity mFCCapacityCMD;
    private BMSBatchExecCMDEntity mCycleCapacityCMD;
    private BMSBatchExecCMDEntity mPackNumCMD;

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;

    private byte[] WriteLine = new byte[0];

    /**
     * Number of read replies still expected from getOldParams; checkProcess decrements it on each
     * reply, success or failure, and it is never reset, so the close-and-sync step after reading
     * runs once.
     */
    private int paramProcess = 3;
    /**
     * Counts replies to the current write; the handler resets it to 0 before sending two writes or
     * to 1 before sending one, so paramSetResponse acts when it reaches 2.
     */
    private int writeCount;

    /**
     * Shared formatters handed to each read entity to turn its reply into showVal; the cell-count
     * read gets no unit switch.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();

    private int mLoopCapacity;
    private int mNominalCapacity;
    private int mFullCapacity;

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
        fullChargeLayout = findViewById(R.id.fullChargeLayout);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        // The screen title comes from the launching intent's extra.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        tv_NominalCapacity = (TextView) findViewById(R.id.tv_NominalCapacity);
        tv_LoopCapacity = (TextView) findViewById(R.id.tv_LoopCapacity);
        tv_FullCapacity = (TextView) findViewById(R.id.tv_FullCapacity);

        ed_NominalCapacity = (EditText) findViewById(R.id.ed_NominalCapacity);
        ed_LoopCapacity = (EditText) findViewById(R.id.ed_LoopCapacity);
        ed_FullCapacity = (EditText) findViewById(R.id.ed_FullCapacity);

        tv_set_NominalCapacity = (TextView) findViewById(R.id.tv_set_NominalCapacity);
        tv_set_LoopCapacity = (TextView) findViewById(R.id.tv_set_LoopCapacity);
        tv_set_FullCapacity = (TextView) findViewById(R.id.tv_set_FullCapacity);

        mTvBatteryNum = findViewById(R.id.tv_BatteryNum);
        mEdBatteryNum = findViewById(R.id.ed_BatteryNum);
        mTvSetBatteryNum = findViewById(R.id.tv_set_BatteryNum);

        // Old-version firmware has no full-charge field, so its row is hidden; otherwise the
        // learned capacity is shown.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
            fullChargeLayout.setVisibility(View.GONE);
        } else {
            fullChargeLayout.setVisibility(View.VISIBLE);
            // The float product is turned into text and a literal zero is appended: a
            // learnCapacity of 1.5 gives 1500.0 and the text 1500.00.
            tv_FullCapacity.setText(BleUtils.learnCapacity * 1000.0F + "0");
        }

        // Both factory entities are reused for every exchange; only the next-message code on
        // factoryModeCMDEntity changes between uses.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        tv_set_NominalCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ed_NominalCapacity.getText().toString().trim().equals("")) {
                    //区间判断
                    int value = Integer.parseInt(ed_NominalCapacity.getText().toString().trim());
                    // The bounds match the message shown on rejection, 1000 to 655350; the upper
                    // end divided by 10 in the handler gives 65535, the largest unsigned 16-bit
                    // value.
                    InputPram = BleCommand.IsInputProtect(value, 65535 * 10, 1 * 1000);
                    if (InputPram == true) {
                        showLoading();
                        // The write itself happens only after factory mode answers:
                        // factoryResponse posts this code to timeHandler, whose matching case
                        // sends the writes.
                        factoryModeCMDEntity.setNextMsg(Constant_xx.MSG_FACTORY_RESPONSE);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().
                                getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_NominalCapacity.setText("");
                    }

                } else {
                    // Empty input sends nothing; loading is hidden and the user is asked to enter
                    // a value.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });
        tv_set_LoopCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ed_LoopCapacity.getText().toString().trim().equals("")) {
                    //区间判断
                    int value = Integer.parseInt(ed_LoopCapacity.getText().toString().trim());
                    // Loop capacity bounds are 800 to 524280; 524280 / 10 = 52428, and 52428 / 0.8
                    // = 65535 for the nominal capacity written with it.
                    InputPram = BleCommand.IsInputProtect(value, 65535 * 8, 100 * 8);
                    if (InputPram == true) {
                        showLoading();
                        // 32001 selects the loop-capacity case of timeHandler.
                        factoryModeCMDEntity.setNextMsg(32001);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().
                                getString(R.string.txt_setrangebetween), "800~524280"));
                        ed_LoopCapacity.setText("");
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
                    //区间判断
                    int value = Integer.parseInt(ed_FullCapacity.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 65535 * 10, 1 * 1000);
                    if (InputPram == true) {
                        showLoading();
                        // 32003 selects the full-charge case, which writes a single parameter
                        // command.
                        factoryModeCMDEntity.setNextMsg(32003);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().
                                getString(R.string.txt_setrangebetween), "1000~655350"));
                        ed_FullCapacity.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
            }
        });
        mTvSetBatteryNum.setOnClickListener( view -> {
                if (!mEdBatteryNum.getText().toString().trim().equals("")) {
                    //区间判断
                    int value = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                    // Cell count must be 3 to 30, as the rejection message states; it is written
                    // as entered, without the divide by 10.
                    InputPram = BleCommand.IsInputProtect(value, 3 * 10,  3);
                    if (InputPram == true) {
                        showLoading();
                        factoryModeCMDEntity.setNextMsg(32004);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    } else {
                        showDefaultMsg(String.format(getResources().
                                getString(R.string.txt_setrangebetween), "3~30"));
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

        // Tags the Bluetooth send queue with this screen before the first command.
        BluetoothUtil.QueueTag = TAG;
        showLoading();
        // Opens factory mode first; on old-version firmware its reply starts getOldParams because
        // mFCCapacityCMD is still null.
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    /**
     * Creates the three read commands, each keyed by a command character that timeHandler case 1
     * uses to pick the text view, and queues them back to back. The entities are kept in fields
     * because the write cases later switch these same objects to write mode. Every reply goes to
     * commonCMDResponse, which counts it toward paramProcess.
     */
    private void getOldParams() {

        mFCCapacityCMD = new BMSBatchExecCMDEntity('\u0010', getActivity().getString(R.string.txt_Nominal_capacity), twoByte2Int, tenMill2NormalUnitSwitch, "mAH");
        mFCCapacityCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mFCCapacityCMD);

        mCycleCapacityCMD = new BMSBatchExecCMDEntity('\u0011', getActivity().getString(R.string.txt_Cyclecapacity), twoByte2Int, tenMill2NormalUnitSwitch, "mAH");
        mCycleCapacityCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mCycleCapacityCMD);

        mPackNumCMD = new BMSBatchExecCMDEntity('/', getActivity().getString(R.string.txt_Cellnum), twoByte2Int, null, "");
        mPackNumCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mPackNumCMD);
    }

    /**
     * Created with the activity on the main thread, so view updates and follow-up sends pass
     * through it. Case 1 shows a read result; the other codes are write steps chosen by factory
     * mode's next message, plus the completion code that closes factory mode.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Only commonCMDResponse posts what 1, and it always attaches a
                    // BMSBatchExecCMDEntity.
                    BMSBatchExecCMDEntity msgObj = (BMSBatchExecCMDEntity) msg.obj;
                    switch (msgObj.cmd) {
                        case '\u0010':
                            tv_NominalCapacity.setText(msgObj.showVal);
                            break;
                        case '\u0011':
                            tv_LoopCapacity.setText(msgObj.showVal);
                            break;
                        case '/':
                            mTvBatteryNum.setText(msgObj.showVal);
                            break;
                        default:
                            break;
                    }
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // When isOldVersion() is true, a second success message is shown on top of the
                    // per-reply one from paramSetResponse.
                    if (isOldVersion()) {
                        showMsg(getString(R.string.txt_Setsuccessfully));
                    }
                    //写入校准参数后
                    closeFactoryModeCMDEntity.setInit();
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                case 32001:
                    writeCount = 0;
                    //设置循环容量--SOH
                    int value = Integer.parseInt(ed_LoopCapacity.getText().toString().trim()) / 10;
                    mCycleCapacityCMD.setWriteMode();
                    mCycleCapacityCMD.setContent(value + "");
                    mCycleCapacityCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mCycleCapacityCMD);

                    mFCCapacityCMD.setWriteMode();
                    mFCCapacityCMD.setContent((int) (value / 0.8) + "");
                    mFCCapacityCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mFCCapacityCMD);

                    // Views are updated before any reply arrives, so UpdateCapacity later syncs
                    // these texts even if a write fails.
                    tv_NominalCapacity.setText((int) (value / 0.8) * 10 + "");
                    tv_LoopCapacity.setText(ed_LoopCapacity.getText().toString().trim());
                    ed_LoopCapacity.setText("");
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    writeCount = 0;
                    //设置额定容量
                    int szVal = Integer.parseInt(ed_NominalCapacity.getText().toString().trim()) / 10;
                    mFCCapacityCMD.setWriteMode();
                    mFCCapacityCMD.setContent(szVal + "");
                    mFCCapacityCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mFCCapacityCMD);

                    mCycleCapacityCMD.setWriteMode();
                    mCycleCapacityCMD.setContent((int) (szVal * 0.8) + "");
                    mCycleCapacityCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mCycleCapacityCMD);

                    // Multiplying back by 10 keeps the loop view in the same display units as the
                    // typed nominal value.
                    tv_LoopCapacity.setText((int) (szVal * 0.8) * 10 + "");
                    tv_NominalCapacity.setText(ed_NominalCapacity.getText().toString().trim());
                    ed_NominalCapacity.setText("");
                    mNominalCapacity = szVal;
                    break;
                case 32003:
                    // A single command is sent here, so the counter starts at one and its reply
                    // closes factory mode.
                    writeCount = 1;
                    //设置满充容量校准参数
                    int key = Integer.parseInt(ed_FullCapacity.getText().toString().trim()) / 10;
                    // Full-charge capacity, divided by 10, goes through a generic parameter
                    // command with its own id and a converted byte array instead of a batch
                    // entity.
                    BMSParamsCMDEntity bmsParamsCMDEntity = new BMSParamsCMDEntity();
                    bmsParamsCMDEntity.setWriteMode();
                    bmsParamsCMDEntity.setParams(0x70, 1, HexConvert.intToBytes(key));
                    bmsParamsCMDEntity.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(bmsParamsCMDEntity);

                    tv_FullCapacity.setText(ed_FullCapacity.getText().toString().trim());
                    ed_FullCapacity.setText("");
                    mFullCapacity = key;
                    break;
                case 32004:
                    // A single command is sent here, so the counter starts at one and its reply
                    // closes factory mode.
                    writeCount = 1;
                    int num = Integer.parseInt(mEdBatteryNum.getText().toString().trim());
                    // Reuses the read entity from getOldParams, switched to write mode, so the
                    // write carries the same command character as the read.
                    mPackNumCMD.setWriteMode();
                    mPackNumCMD.setContent(num + "");
                    mPackNumCMD.setCmdResponse(paramSetResponse);
                    BluetoothUtil.getInstance().send(mPackNumCMD);

                    mTvBatteryNum.setText(mEdBatteryNum.getText().toString().trim());
                    mEdBatteryNum.setText("");
                    break;
            }
        }
    };

    /**
     * Reply handler for the three reads: it posts the entity to timeHandler for display, then
     * counts the reply. Failures display nothing but still count, so one failed read does not keep
     * factory mode from closing.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity event, int length) {
            BMSBatchExecCMDEntity entity = (BMSBatchExecCMDEntity) event;
            Message msg1 = new Message();
            msg1.what = 1;
            msg1.obj = entity;
            timeHandler.sendMessage(msg1);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity event, int length) {
            checkProcess();
        }
    };

    /**
     * Shared by every write. Each reply hides loading and shows its own result. The second reply
     * of a sequence (writeCount 2) triggers close factory mode, and it also syncs capacities only
     * on success. Because the second reply decides, a failed first write followed by a successful
     * second one still leads to a sync.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity event, int length) {
            hideLoading();
            writeCount++;
            if (writeCount == 2) {
                UpdateCapacity();
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            }
            showMsg(getString(R.string.txt_Setsuccessfully));
        }

        @Override
        public void fail(BMSCommandEntity event, int length) {
            hideLoading();
            writeCount++;
            if (writeCount == 2) {
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            }
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * The factory mode reply decides what runs next: the initial reads on old-version firmware
     * when they have not been created yet, otherwise the handler case stored as next message. On
     * failure only loading is hidden, so the pending write is not sent and the inputs keep their
     * text.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity event, int length) {
            if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion) {
                if (mFCCapacityCMD == null) {
                    getOldParams();
                } else {
                    timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
                }
            } else {
                timeHandler.sendEmptyMessage(factoryModeCMDEntity.getNextMsg());
            }
        }

        @Override
        public void fail(BMSCommandEntity event, int length) {
            hideLoading();
        }
    };

    /**
     * Closing factory mode ends the sequence, and either outcome only hides loading.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity event, int length) {
            hideLoading();

        }

        @Override
        public void fail(BMSCommandEntity event, int length) {
            hideLoading();
        }
    };


    /**
     * Gives the EventBus registration that useEventBus requests a subscriber method; it ignores
     * every message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    private void checkProcess() {
        paramProcess--;
        // This reaches zero on the third read reply, counting success and failure alike. It then
        // syncs capacities (after the posted values are shown), hides loading, and leaves factory
        // mode.
        if (paramProcess == 0) {
            timeHandler.post(this::UpdateCapacity);
            hideLoading();
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }
    }

    /**
     * 更新学习容量
     */
    private void UpdateCapacity() {
        // Wraps the displayed capacities under initData and passes them to the sync helper; a JSON
        // error is only printed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("initData", toCapacityJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /***
     * 界面容量参数转为 JSON
     * @return json
     */
    public JSONObject toCapacityJson() throws JSONException {
        // Values are read from the text views, so the two capacities are in display units, ten
        // times the value written to the device.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nominalCapacity", tv_NominalCapacity.getText().toString().trim());//--SOH标称容量

        jsonObject.put("fullChargeCapacity", tv_FullCapacity.getText().toString().trim());//满充容量
        jsonObject.put("cyclicCapacity", tv_LoopCapacity.getText().toString().trim());//循环容量--SOH
        return jsonObject;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and posted UpdateCapacity calls so nothing touches the views after
        // the activity is destroyed.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }
}
