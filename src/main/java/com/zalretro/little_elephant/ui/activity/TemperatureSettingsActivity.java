/*
 * Reads a battery's twelve temperature-protection settings over Bluetooth, shows them, and writes
 * single values back after a range check. initData queues two reads: one for eight temperature
 * words at address 0x8 and one for four delay words at 0x2c. Both replies pass through
 * paramsResponse, which posts an address-based message to timeHandler; the handler decodes the
 * reply into labels and cached int fields, and paramProcess counts the replies. A write is a chain
 * driven through timeHandler: factoryModeCMDEntity goes to BlueCmdUtils, paramSetEntity is sent
 * once factoryResponse succeeds, and closeFactoryModeCMDEntity is sent once the write answers. The
 * cached fields are the limits each Set button checks, so they hold 0 until the reads have been
 * decoded.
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
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden hooks and the loading, message and title helpers called below come from
 * BaseActivity.
 */
public class TemperatureSettingsActivity extends BaseActivity {

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    private final static String TAG = TemperatureSettingsActivity.class.getName();

    /**
     * Each of the twelve parameters has three views: a label showing the current value, an
     * EditText for new input, and a Set view whose id onClickTemperature switches on. The label
     * texts are also the only source toTempJson reads from, so they must always hold parseable
     * numbers.
     */
    private TextView mTvChargingHighTemp;//充电高温保护
    private EditText mEdChargingHighTemp;
    private TextView mTvSetChargingHighTemp;
    private TextView mTvChargingHighRecovery;//充电高温保护恢复
    private EditText mEdChargingHighRecovery;
    private TextView mTvSetChargingHighRecovery;
    private TextView mTvChargingHighDelayed;//充电高温保护延时
    private EditText mEdChargingHighDelayed;
    private TextView mTvSetChargingHighDelayed;

    private TextView mTvChargingLowTemp;//充电低温保护
    private EditText mEdChargingLowTemp;
    private TextView mTvSetChargingLowTemp;
    private TextView mTvChargingLowRecovery;//充电低温保护恢复
    private EditText mEdChargingLowRecovery;
    private TextView mTvSetChargingLowRecovery;
    private TextView mTvChargingLowDelayed;//充电低温保护延时
    private EditText mEdChargingLowDelayed;
    private TextView mTvSetChargingLowDelayed;

    private TextView mTvDischargeHigh;//放电高温保护
    private EditText mEdDischargeHighTemp;
    private TextView mTvSetDischargeHighTemp;
    private TextView mTvDischargeHighRecovery;
    private EditText mEdDischargeHighRecovery;
    private TextView mTvSetDischargeHighRecovery;
    private TextView mTvDischargeHighDelayed;//放电高温保护延时
    private EditText mEdDischargeHighDelayed;
    private TextView mTvSetDischargeHighDelayed;

    private TextView mTvDischargeLow;//放电低温保护
    private TextView mTvSetDischargeLow;
    private EditText mEdDischargeLow;
    private TextView mTvDischargeLowRecovery;//放电低温保护恢复
    private EditText mEdDischargeLowRecovery;
    private TextView mTvSetDischargeLowRecovery;
    private TextView mTvDischargeLowDelayed;//放电低温保护延时
    private EditText mEdDischargeLowDelayed;
    private TextView mTvSetDischargeLowDelayed;

    /**
     * Result of the latest range check in onClickTemperature. It is read only right after being
     * assigned, so it carries nothing between clicks.
     */
    private boolean InputPram = true;
    /**
     * Number of initial read replies still awaited, one per request queued in initData.
     * checkProcess counts it down on each success or failure.
     */
    private int paramProcess = 2;

    /**
     * Read request whose reply case 30008 decodes into eight temperature values.
     */
    private BMSParamsCMDEntity tempProtectionEntity;
    /**
     * Read request whose reply case 30044 decodes into four delay values.
     */
    private BMSParamsCMDEntity tempDelayEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * A single write request shared by all twelve Set buttons. setParams overwrites its address
     * and data on every accepted click, so the write that is sent carries whatever the latest
     * click stored.
     */
    private BMSParamsCMDEntity paramSetEntity;

    /**
     * Whole-number copies of the current temperatures, used as the limits in the range checks.
     * They are 0 until case 30008 runs. After an accepted click they take the new value at once,
     * before the device answers.
     */
    private int mChargingHighTemp;
    private int mDischargeHighTemp;
    private int mChargingLowTemp;
    private int mDischargeLowTemp;
    private int mChargingHighRecovery;
    private int mDischargeHighRecovery;
    private int mChargingLowRecovery;
    private int mDischargeLowRecovery;
    /**
     * Delay values as read or typed, with no temperature conversion; they are stored but never
     * compared against.
     */
    private int mChargingHighDelayed;
    private int mDischargeHighDelayedp;
    private int mChargingLowDelayed;
    private int mDischargeLowDelayedp;

    private byte[] WriteLine = {};

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * every case runs there and may update views.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached when MSG_PARAMS_RESPONSE plus the address echoed in the reply equals
                // 30008. The values start at content[3], two bytes each, in the same order as
                // write addresses 0x08 to 0x0f: charge high, its recovery, charge low, its
                // recovery, then the same four for discharge.
                case 30008: {//参数返回 高低温保护恢复，
                    byte[] content = tempProtectionEntity.returnContent;
                    // The high byte is sign-extended before the shift and only the low byte is
                    // masked. Example: 0x0B and 0x9A give 2816 + 154 = 2970. A high byte of 0xFF
                    // and a low byte of 0xF6 give -256 + 246 = -10.
                    int ChargingHighTemp = content[3] << 8;
                    ChargingHighTemp = ChargingHighTemp + (content[4] & 0xFF);
                    int ChargingHighRecovery = content[5] << 8;
                    ChargingHighRecovery = ChargingHighRecovery + (content[6] & 0xFF);
                    int ChargingLowTemp = content[7] << 8;
                    ChargingLowTemp = ChargingLowTemp + (content[8] & 0xFF);
                    int ChargingLowRecovery = content[9] << 8;
                    ChargingLowRecovery = ChargingLowRecovery + (content[10] & 0xFF);
                    int DischargeHighTemp = content[11] << 8;
                    DischargeHighTemp = DischargeHighTemp + (content[12] & 0xFF);
                    int DischargeHighRecovery = content[13] << 8;
                    DischargeHighRecovery = DischargeHighRecovery + (content[14] & 0xFF);
                    int Dischargelowtemp = content[15] << 8;
                    Dischargelowtemp = Dischargelowtemp + (content[16] & 0xFF);
                    int Dischargelowtemprecovery = content[17] << 8;
                    Dischargelowtemprecovery = Dischargelowtemprecovery + (content[18] & 0xFF);

                    //充电
                    mChargingHighTemp = (int) BleCommand.TemperatureConversion(ChargingHighTemp);
                    mChargingHighRecovery = (int) BleCommand.TemperatureConversion(ChargingHighRecovery);
                    mChargingLowTemp = (int) BleCommand.TemperatureConversion(ChargingLowTemp);
                    mChargingLowRecovery = (int) BleCommand.TemperatureConversion(ChargingLowRecovery);

                    //放电
                    mDischargeHighTemp = (int) BleCommand.TemperatureConversion(DischargeHighTemp);
                    mDischargeHighRecovery = (int) BleCommand.TemperatureConversion(DischargeHighRecovery);
                    mDischargeLowTemp = (int) BleCommand.TemperatureConversion(Dischargelowtemp);
                    mDischargeLowRecovery = (int) BleCommand.TemperatureConversion(Dischargelowtemprecovery);

                    // The labels get the same conversions as the cached fields, without the cast;
                    // toTempJson later parses these texts back as doubles.
                    mTvChargingHighTemp.setText(BleCommand.TemperatureConversion(ChargingHighTemp) + "");
                    mTvChargingHighRecovery.setText(BleCommand.TemperatureConversion(ChargingHighRecovery) + "");
                    mTvChargingLowTemp.setText(BleCommand.TemperatureConversion(ChargingLowTemp) + "");
                    mTvChargingLowRecovery.setText(BleCommand.TemperatureConversion(ChargingLowRecovery) + "");
                    mTvDischargeHigh.setText(BleCommand.TemperatureConversion(DischargeHighTemp) + "");
                    mTvDischargeHighRecovery.setText(BleCommand.TemperatureConversion(DischargeHighRecovery) + "");
                    mTvDischargeLow.setText(BleCommand.TemperatureConversion(Dischargelowtemp) + "");
                    mTvDischargeLowRecovery.setText(BleCommand.TemperatureConversion(Dischargelowtemprecovery) + "");

                }
                break;
                // Reached for the reply to the 0x2c read. The four words follow the order of write
                // addresses 0x2c to 0x2f: charge low delay, charge high delay, discharge low
                // delay, discharge high delay.
                case 30044: { //参数返回 充电，放电温度保护延时
                    byte[] content = tempDelayEntity.returnContent;
                    int ChargeLowDelayed = content[3] << 8;
                    ChargeLowDelayed = ChargeLowDelayed + (content[4] & 0xFF);
                    int ChargeHighDelayed = content[5] << 8;
                    ChargeHighDelayed = ChargeHighDelayed + (content[6] & 0xFF);
                    int DischargeLowDelayed = content[7] << 8;
                    DischargeLowDelayed = DischargeLowDelayed + (content[8] & 0xFF);
                    int DischargeHighDelayed = content[9] << 8;
                    DischargeHighDelayed = DischargeHighDelayed + (content[10] & 0xFF);

                    // Delays are stored and shown exactly as decoded, with no conversion.
                    mChargingHighDelayed = ChargeHighDelayed;
                    mChargingLowDelayed = ChargeLowDelayed;
                    mDischargeHighDelayedp = DischargeHighDelayed;
                    mDischargeLowDelayedp = DischargeLowDelayed;

                    mTvChargingLowDelayed.setText(ChargeLowDelayed + "");
                    mTvChargingHighDelayed.setText(ChargeHighDelayed + "");
                    mTvDischargeLowDelayed.setText(DischargeLowDelayed + "");
                    mTvDischargeHighDelayed.setText(DischargeHighDelayed + "");
                    // UpdateTemp parses all twelve labels, including the eight temperature labels
                    // that case 30008 fills.
                    UpdateTemp();
                }
                break;
                // Sent after a write, whatever its outcome, so the device leaves factory mode.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE: { //大包关闭工厂模式
                    // closeFactoryResponse hides the loading indicator on both success and
                    // failure, which ends the write chain.
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                }
                break;
                case Constant_xx.MSG_FACTORY_RESPONSE: {
                    //发送参数写入命令
                    BluetoothUtil.getInstance().send(paramSetEntity);
                }
                break;

            }
        }
    };

    /**
     * Shared by both initial reads. It finds out which read answered from the address at the start
     * of the reply.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            BMSParamsCMDEntity entity = (BMSParamsCMDEntity) bmsCommandEntity;
            byte[] b = bmsCommandEntity.returnContent;
            // The first two reply bytes, both masked, form an unsigned big-endian address.
            // Example: 0x00 and 0x2C give 44.
            int command = (b[0] & 0xFF) << 8;
            command = command + (b[1] & 0xFF);


            Log.i(TAG, "params return :" + entity.cmdStart + "   " + command + "  " + HexConvert.byte2HexStr(b, b.length));
            //按返回的参数地址分发到 timeHandler
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + command);
            // Counted on success as well as on failure, so the loading indicator ends once both
            // reads have answered either way.
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            // A failed read posts no message, so its labels keep the text they had and its cached
            // limits stay as they were.
            checkProcess();
        }
    };

    /**
     * Step two of a write. Closing factory mode is queued whether or not the device accepts it.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        // The label and cached field were already changed at click time; UpdateTemp pushes those
        // texts on.
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            BMSParamsCMDEntity entity = (BMSParamsCMDEntity) bmsCommandEntity;

            showMsg(TemperatureSettingsActivity.this.getString(R.string.txt_Setsuccessfully));
            UpdateTemp();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);

        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            // The label and cached field keep the value typed at click time even though this path
            // reports failure.
            hideLoading();
            showMsg(TemperatureSettingsActivity.this.getString(R.string.txt_Settingfailed));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };

    /**
     * The first reply in a write chain. On failure the chain stops here: neither paramSetEntity
     * nor closeFactoryModeCMDEntity is sent.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            hideLoading();
            showMsg(TemperatureSettingsActivity.this.getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Last step of a write; it only ends the loading indicator, and also shows the failure text
     * when the device reports an error.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity bmsCommandEntity, int cmdCode) {
            hideLoading();
            showMsg(TemperatureSettingsActivity.this.getString(R.string.txt_Settingfailed));
        }
    };


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_temperature_setting;
    }

    /**
     * Binds the twelve label/input/Set triples and the title bar. It then builds the three
     * write-chain requests once, each with its callback, so every Set click reuses them.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        // The title text comes from the launching intent under Constant_xx.KEY_Activity_Title.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        //充电高温保护,恢复
        mTvChargingHighTemp = findViewById(R.id.tv_ChargingHighTemp);
        mEdChargingHighTemp = findViewById(R.id.ed_ChargingHighTemp);
        mTvSetChargingHighTemp = findViewById(R.id.tv_set_ChargingHighTemp);
        mTvChargingHighRecovery = findViewById(R.id.tv_ChargingHighRecovery);
        mEdChargingHighRecovery = findViewById(R.id.ed_ChargingHighRecovery);
        mTvSetChargingHighRecovery = findViewById(R.id.tv_set_ChargingHighRecovery);
        mTvChargingHighDelayed = findViewById(R.id.tv_ChargingHighDelayed);
        mEdChargingHighDelayed = findViewById(R.id.ed_ChargingHighDelayed);
        mTvSetChargingHighDelayed = findViewById(R.id.tv_set_ChargingHighDelayed);

        //充电低温保护,恢复
        mTvChargingLowTemp = findViewById(R.id.tv_ChargingLowTemp);
        mEdChargingLowTemp = findViewById(R.id.ed_ChargingLowTemp);
        mTvSetChargingLowTemp = findViewById(R.id.tv_set_ChargingLowTemp);
        mTvChargingLowRecovery = findViewById(R.id.tv_ChargingLowRecovery);
        mEdChargingLowRecovery = findViewById(R.id.ed_ChargingLowRecovery);
        mTvSetChargingLowRecovery = findViewById(R.id.tv_set_ChargingLowRecovery);
        mTvChargingLowDelayed = findViewById(R.id.tv_ChargingLowDelayed);
        mEdChargingLowDelayed = findViewById(R.id.ed_ChargingLowDelayed);
        mTvSetChargingLowDelayed = findViewById(R.id.tv_set_ChargingLowDelayed);

        //放电高温保护,恢复
        mTvDischargeHigh = findViewById(R.id.tv_DischargeHigh);
        mEdDischargeHighTemp = findViewById(R.id.ed_DischargeHighTemp);
        mTvSetDischargeHighTemp = findViewById(R.id.tv_set_DischargeHighTemp);
        mTvDischargeHighRecovery = findViewById(R.id.tv_DischargeHighRecovery);
        mEdDischargeHighRecovery = findViewById(R.id.ed_DischargeHighRecovery);
        mTvSetDischargeHighRecovery = findViewById(R.id.tv_set_DischargeHighRecovery);
        mTvDischargeHighDelayed = findViewById(R.id.tv_DischargeHighDelayed);
        mEdDischargeHighDelayed = findViewById(R.id.ed_DischargeHighDelayed);
        mTvSetDischargeHighDelayed = findViewById(R.id.tv_set_DischargeHighDelayed);

        //放电低温保护,恢复
        mTvDischargeLow = findViewById(R.id.tv_DischargeLow);
        mEdDischargeLow = findViewById(R.id.ed_DischargeLow);
        mTvSetDischargeLow = findViewById(R.id.tv_set_DischargeLow);
        mTvDischargeLowRecovery = findViewById(R.id.tv_DischargeLowRecovery);
        mEdDischargeLowRecovery = findViewById(R.id.ed_DischargeLowRecovery);
        mTvSetDischargeLowRecovery = findViewById(R.id.tv_set_DischargeLowRecovery);
        mTvDischargeLowDelayed = findViewById(R.id.tv_DischargeLowDelayed);
        mEdDischargeLowDelayed = findViewById(R.id.ed_DischargeLowDelayed);
        mTvSetDischargeLowDelayed = findViewById(R.id.tv_set_DischargeLowDelayed);

        // The three entities are created here and never replaced; onClickTemperature changes only
        // paramSetEntity's parameters.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);

    }

    /**
     * Queues both reads back to back under one loading indicator, which checkProcess hides once
     * both have answered.
     */
    @Override
    protected void initData() {
        BluetoothUtil.QueueTag = TAG;
        showLoading();

        // Case 30008 decodes eight two-byte values from this reply, matching the second argument;
        // 0x8 is also the address its success reply echoes.
        tempProtectionEntity = new BMSParamsCMDEntity(0x8, 8);
        tempProtectionEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(tempProtectionEntity);

        // Case 30044 decodes four two-byte values from this reply, matching the second argument.
        tempDelayEntity = new BMSParamsCMDEntity(0x2c, 4);
        tempDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(tempDelayEntity);

    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg rxMsg) {
    }

    /**
     * Clearing every pending message stops queued replies from updating views or sending further
     * commands after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only the call that brings the count to exactly 0 acts. Example: with 2 pending, the first
     * reply leaves 1 and the second leaves 0, which triggers the update. Any later call takes the
     * count below zero and does nothing.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            UpdateTemp();
            hideLoading();
        }
    }

    /**
     * 同步温度参数到电池信息
     */
    private void UpdateTemp() {
        JSONObject json = new JSONObject();
        try {
            json.put("tempParam",toTempJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * 组装消息到json实体
     */
    public JSONObject toTempJson() throws JSONException {
        JSONObject obj = new JSONObject();
        //充电高温保护
        obj.put("chargeHightempProtect", Double.parseDouble(mTvChargingHighTemp.getText().toString().trim()));
        //充电高温保护恢复
        obj.put("chargeHightempRecover", Double.parseDouble(mTvChargingHighRecovery.getText().toString().trim()));
        //充电高温保护延时
        obj.put("chargeHightempDelay", Double.parseDouble(mTvChargingHighDelayed.getText().toString().trim()));
        //充电低温保护
        obj.put("chargeLowtempProtect", Double.parseDouble(mTvChargingLowTemp.getText().toString().trim()));
        //充电低温保护恢复
        obj.put("chargeLowtempRecover", Double.parseDouble(mTvChargingLowRecovery.getText().toString().trim()));
        //充电低温保护延时
        obj.put("chargeLowtempDelay", Double.parseDouble(mTvChargingLowDelayed.getText().toString().trim()));
        //放电高温保护
        obj.put("dischargingHightempProtect", Double.parseDouble(mTvDischargeHigh.getText().toString().trim()));
        //放电高温保护恢复
        obj.put("dischargingHightempRecover", Double.parseDouble(mTvDischargeHighRecovery.getText().toString().trim()));
        //放电高温保护延时
        obj.put("dischargingHightempDelay", Double.parseDouble(mTvDischargeHighDelayed.getText().toString().trim()));
        //放电低温保护
        obj.put("dischargingLowtempProtect", Double.parseDouble(mTvDischargeLow.getText().toString().trim()));
        //放电低温保护恢复
        obj.put("dischargingLowtempRecover", Double.parseDouble(mTvDischargeLowRecovery.getText().toString().trim()));
        //放电低温保护延时
        obj.put("dischargingLowtempDelay", Double.parseDouble(mTvDischargeLowDelayed.getText().toString().trim()));

        return obj;


    }

    /**
     * 温度设置点击事件
     */
    public void onClickTemperature(View v) {
        switch (v.getId()) {
            // Accepted range is from mChargingHighRecovery up to 85. The else branch treats the
            // second argument of IsInputProtect as the upper limit and the third as the lower.
            case R.id.tv_set_ChargingHighTemp: { //充电高温保护
                if (!mEdChargingHighTemp.getText().toString().trim().equals("")) {
                    // Integer.parseInt throws NumberFormatException for text that is not a plain
                    // integer, such as "1.5" or a lone "-".
                    int value = Integer.parseInt(mEdChargingHighTemp.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 85, mChargingHighRecovery);
                    if (InputPram) {
                        showLoading();
                        // Address 0x08 is the first word of the 0x8 read. The value goes through
                        // SendTemperatureConversion before being packed into bytes.
                        paramSetEntity.setParams(0x08, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        // The label changes before the device answers, so a later failure does not
                        // restore the old text.
                        mTvChargingHighTemp.setText(mEdChargingHighTemp.getText().toString().trim());
                        mEdChargingHighTemp.setText("");
                        mChargingHighTemp = value;
                    } else {
                        // Example: with a recovery value of 40, typing 35 shows the below-recovery
                        // message and typing 90 shows the range "40~85".
                        if (value < mChargingHighRecovery) {
                            //错误  不能低于高温保护恢复值
                            showDefaultMsg(getString(R.string.txt_Charghightempprotectionvalue));
                        } else if (value > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingHighRecovery + "" + "~" + 85));
                        }
                        mEdChargingHighTemp.setText("");
                    }

                } else {
                    // Nothing has been sent yet on this path; only the prompt to enter a value is
                    // shown.
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            }

            // Accepted range is up to 20 below the charge high value. Example: with a protect
            // value of 55, inputs from 35 to 55 are checked as valid.
            case R.id.tv_set_ChargingHighRecovery: { //充电高温保护恢复
                if (!mEdChargingHighRecovery.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdChargingHighRecovery.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mChargingHighTemp, mChargingHighTemp - 20);
                    if (InputPram) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x09, BleCommand.SendTemperatureConversion(value));
                        // Address 0x09, the second word of the 0x8 read.
                        paramSetEntity.setParams(0x09, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvChargingHighRecovery.setText(mEdChargingHighRecovery.getText().toString().trim());
                        mEdChargingHighRecovery.setText("");
                        mChargingHighRecovery = value;
                    } else {
                        if (value < (mChargingHighTemp - 20)) {
                            //错误  超出可设置范围
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingHighTemp - 20 + "" + "~" + mChargingHighTemp));
                        } else if (value > mChargingHighTemp) {
                            //错误  不能超过高温保护值
                            showDefaultMsg(getString(R.string.txt_Chargehightemprecoveryvalue));
                        }
                        mEdChargingHighRecovery.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Delays are checked against 2 to 255 and sent unconverted to address 0x2d, the second
            // word of the 0x2c read.
            case R.id.tv_set_ChargingHighDelayed: { //充电高温保护延时
                if (!mEdChargingHighDelayed.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdChargingHighDelayed.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x2d, 0x01, HexConvert.intToBytes(value));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvChargingHighDelayed.setText(mEdChargingHighDelayed.getText().toString().trim());
                        mEdChargingHighDelayed.setText("");
                        mChargingHighDelayed = value;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingHighDelayed.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Accepted range is -40 up to mChargingLowRecovery. Unlike the high-temperature cases,
            // the input is parsed with BleCommand.StrTransInt.
            case R.id.tv_set_ChargingLowTemp: { //充电低温保护
                if (!mEdChargingLowTemp.getText().toString().trim().equals("")) {
                    int value = BleCommand.StrTransInt(mEdChargingLowTemp.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mChargingLowRecovery, -40);
                    if (InputPram) {
                        showLoading();
                        // Address 0x0a, the third word of the 0x8 read.
                        paramSetEntity.setParams(0x0a, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvChargingLowTemp.setText(mEdChargingLowTemp.getText().toString().trim());
                        mEdChargingLowTemp.setText("");
                        mChargingLowTemp = value;
                    } else {
                        if (value < -40) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-40" + "~" + mChargingLowRecovery));
                        } else if (value > mChargingLowRecovery) {
                            //错误  低温保护值不能大于恢复值
                            showDefaultMsg(getString(R.string.txt_Chargelowtempprotectionvalue));
                        }
                        mEdChargingLowTemp.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Accepted range is from mChargingLowTemp up to 20 above it. Example: with a low value
            // of -10, inputs from -10 to 10 are checked as valid.
            case R.id.tv_set_ChargingLowRecovery: { //充电低温保护恢复
                if (!mEdChargingLowRecovery.getText().toString().trim().equals("")) {
                    int value = BleCommand.StrTransInt(mEdChargingLowRecovery.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mChargingLowTemp + 20, mChargingLowTemp);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x0b, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvChargingLowRecovery.setText(mEdChargingLowRecovery.getText().toString().trim());
                        mEdChargingLowRecovery.setText("");
                        mChargingLowRecovery = value;
                    } else {
                        // Only the above-range failure names the range; every other rejection
                        // shows the recovery message followed by the typed value.
                        if (value > (mChargingLowTemp + 20)) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mChargingLowTemp + "" + "~" + (mChargingLowTemp + 20)));
                        } else {
                            showDefaultMsg(getString(R.string.txt_Chargelowtemprecoveryvalue) + " " + value);
                        }
                        mEdChargingLowRecovery.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Delay checked against 2 to 255 and sent unconverted to address 0x2c, the first word
            // of the delay read.
            case R.id.tv_set_ChargingLowDelayed: { //充电低温保护延时
                if (!mEdChargingLowDelayed.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdChargingLowDelayed.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x2c, 0x01, HexConvert.intToBytes(value));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvChargingLowDelayed.setText(mEdChargingLowDelayed.getText().toString().trim());
                        mEdChargingLowDelayed.setText("");
                        mChargingLowDelayed = value;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdChargingLowDelayed.setText("");
                    }


                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Same rule as charging high: from mDischargeHighRecovery up to 85, written to address
            // 0x0c.
            case R.id.tv_set_DischargeHighTemp: { //放电高温保护
                if (!mEdDischargeHighTemp.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdDischargeHighTemp.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 85, mDischargeHighRecovery);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x0c, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeHigh.setText(mEdDischargeHighTemp.getText().toString().trim());
                        mEdDischargeHighTemp.setText("");
                        mDischargeHighTemp = value;
                    } else {
                        if (value < mDischargeHighRecovery) {
                            //错误  不能低于保护恢复值
                            showDefaultMsg(getString(R.string.txt_Dischargehightempprotectionvalue));
                        } else if (value > 85) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeHighRecovery + "" + "~" + 85));
                        }
                        mEdDischargeHighTemp.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }


                break;
            }

            // Up to 20 below mDischargeHighTemp, written to address 0x0d. Example: a protect value
            // of 60 allows 40 to 60.
            case R.id.tv_set_DischargeHighRecovery: { //放电高温保护恢复
                if (!mEdDischargeHighRecovery.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdDischargeHighRecovery.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mDischargeHighTemp, mDischargeHighTemp - 20);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x0d, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeHighRecovery.setText(mEdDischargeHighRecovery.getText().toString().trim());
                        mEdDischargeHighRecovery.setText("");
                        mDischargeHighRecovery = value;
                    } else {
                        if (value < (mDischargeHighTemp - 20)) {
                            //错误  超出可设置范围
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeHighTemp - 20 + "" + "~" + mDischargeHighTemp));
                        } else if (value > mDischargeHighTemp) {
                            //错误  不能超过高温保护值
                            showDefaultMsg(getString(R.string.Dischargehightemprecoveryvalue));
                        }
                        mEdDischargeHighRecovery.setText("");
                    }


                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Delay checked against 2 to 255 and sent unconverted to address 0x2f, the last word
            // of the delay read.
            case R.id.tv_set_DischargeHighDelayed: { //放电高温保护延时
                if (!mEdDischargeHighDelayed.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdDischargeHighDelayed.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x2f, 0x01, HexConvert.intToBytes(value));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeHighDelayed.setText(mEdDischargeHighDelayed.getText().toString().trim());
                        mEdDischargeHighDelayed.setText("");
                        mDischargeHighDelayedp = value;
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeHighDelayed.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // From -40 up to mDischargeLowRecovery, parsed with StrTransInt and written to address
            // 0x0e.
            case R.id.tv_set_DischargeLow: { //放电低温保护
                if (!mEdDischargeLow.getText().toString().trim().equals("")) {
                    int value = BleCommand.StrTransInt(mEdDischargeLow.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mDischargeLowRecovery, -40);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x0e, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeLow.setText(mEdDischargeLow.getText().toString().trim());
                        mEdDischargeLow.setText("");
                        mDischargeLowTemp = value;
                    } else {
                        if (value < -40) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-40" + "~" + mDischargeLowRecovery));
                        } else if (value > mDischargeLowRecovery) {
                            showDefaultMsg(getString(R.string.txt_Dischargelowtempprotectionvalu));
                        }
                        mEdDischargeLow.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // From mDischargeLowTemp up to 20 above it, written to address 0x0f. Example: a low
            // value of -20 allows -20 to 0.
            case R.id.tv_set_DischargeLowRecovery: { //放电低温保护恢复
                if (!mEdDischargeLowRecovery.getText().toString().trim().equals("")) {
                    int value = BleCommand.StrTransInt(mEdDischargeLowRecovery.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, mDischargeLowTemp + 20, mDischargeLowTemp);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x0f, 0x01, HexConvert.intToBytes(BleCommand.SendTemperatureConversion(value)));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeLowRecovery.setText(mEdDischargeLowRecovery.getText().toString().trim());
                        mEdDischargeLowRecovery.setText("");
                        mDischargeLowRecovery = value;
                    } else {
                        if (value > mDischargeLowTemp + 20) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), mDischargeLowTemp + "" + "~" + (mDischargeLowTemp + 20)));
                        } else if (value < mDischargeLowTemp) {
                            //错误： 不能低于低温保护值
                            showDefaultMsg(getString(R.string.txt_Dischargelowtemprecoveryvalue));
                        }
                        mEdDischargeLowRecovery.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }

            // Delay checked against 2 to 255 and sent unconverted to address 0x2e, the third word
            // of the delay read.
            case R.id.tv_set_DischargeLowDelayed: { //放电低温保护延时
                if (!mEdDischargeLowDelayed.getText().toString().trim().equals("")) {
                    int value = Integer.parseInt(mEdDischargeLowDelayed.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(value, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(0x2e, 0x01, HexConvert.intToBytes(value));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeLowDelayed.setText(mEdDischargeLowDelayed.getText().toString().trim());
                        mEdDischargeLowDelayed.setText("");
                        mDischargeLowDelayedp = value;
                    } else {
                        showDefaultMsg(TemperatureSettingsActivity.this.getString(R.string.txt_setvaluerange));
                        mEdDischargeLowDelayed.setText("");
                    }

                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }

                break;
            }
        }

    }
}
