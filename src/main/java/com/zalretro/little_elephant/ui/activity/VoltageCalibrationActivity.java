/*
 * Shows per-cell voltages in mV and lets the user write a calibration value for one cell over
 * Bluetooth. When a row's button is pressed with a value from 3000 to 4400, three commands are
 * sent in order: enter factory mode, adjust that cell, close factory mode. All three report to
 * cmdResponse, which counts successes in resProcess and posts the result to mHandler. After a
 * success the voltages are read again, and 1.5 s later the list and adapter are rebuilt. At start
 * the list is taken from a shared list in Constant_xx, then rebuilt from BluetoothUtil's voltage
 * entity if that entity has data.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.VoltageAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSAdjustCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ResistanceItemBean;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoltageCalibrationActivity extends BaseActivity {
    private static final String TAG = VoltageCalibrationActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private RelativeLayout llyTopTitleBg;
    private TextView tvTopTitle, tvTopTitleR;

    private RecyclerView recyclerViewVoltage;
    private LinearLayout llyRootParamsTitle;
    private VoltageAdapter voltageAdapter;

    /**
     * initView may swap this for the list object held in Constant_xx.NowsingleVoltageBeanList.
     */
    private List<ResistanceItemBean> voltageItemBeanList = new ArrayList<>();
    private boolean InputPram;

    private byte[] WriteLine = new byte[0];
    private BMSAdjustCMDEntity adjustCMDEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Counts successful command replies. It is reset to 0 before each batch of three sends and
     * again after a reported success.
     */
    private int resProcess = 0;

    /**
     * The Handler is created while the activity's fields are initialized, so handleMessage runs on
     * that thread's looper, and the command callbacks reach the views only through the messages
     * posted here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //设置成功
                case Constant_xx.MSG_ADJUST_VOLTAGE:
                    resProcess = 0;
                    showDefaultMsg(getString(R.string.txt_Setsuccessfully));
                    hideLoading();
                    // After success the voltages are read again (the Now tab, whose entity this is,
                    // does not poll while this screen covers it) and shown 1.5 s later.
                    BluetoothUtil.getInstance().send(BluetoothUtil.getInstance().getVoltageCMDEntity());
                    mHandler.sendEmptyMessageDelayed(Constant_xx.MSG_ADJUST_VOLTAGE_REFRESH, 1500);
                    break;
                //设置失败
                case Constant_xx.MSG_ADJUST_VOLTAGE_FAIL:
                    showDefaultMsg(getString(R.string.txt_Settingfailed));
                    hideLoading();
                    break;

                //读取
                case Constant_xx.MSG_ADJUST_VOLTAGE_REFRESH:
                    // A new adapter replaces the old one, so initData is called again to attach
                    // the click listener to it; without that call the rows' buttons would do
                    // nothing.
                    if (BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList() != null) {
                        voltageItemBeanList.clear();
                        for (int i = 0; i < BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size(); i++) {
                            // The reading is multiplied by 1000 to match the "mV" unit, so a
                            // reading of 3.5 becomes 3500.
                            float voltage = BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().get(i).voltage * 1000;
                            voltageItemBeanList.add(new ResistanceItemBean(i,
                                    String.format(getResources().getString(R.string.txt_voltage_calibration), (i + 1)), voltage, "mV"));
                        }
                        voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
                        recyclerViewVoltage.setAdapter(voltageAdapter);
                        initData();
                    }
                    break;

            }
        }
    };

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_connect_resistance;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    private ICMDResponse cmdResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int result) {
            // All three entities sent per click report here, and every successful reply adds one
            // to resProcess. The reply with cmd 0x01 then decides the result: 3 means three
            // replies succeeded since the reset. fail() posts the failure result when the deciding
            // 0x01 reply fails, so the loading state always ends.
            if (cmdEntity.cmd == 0x00) {
                resProcess++;
            } else if (cmdEntity.cmd == 0x01) {
                resProcess++;
                if (resProcess == 3) {
                    mHandler.sendEmptyMessage(Constant_xx.MSG_ADJUST_VOLTAGE);
                } else {
                    mHandler.sendEmptyMessage(Constant_xx.MSG_ADJUST_VOLTAGE_FAIL);
                }
            } else {
                resProcess++;
            }
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int result) {
            if (cmdEntity.cmd == 0x01) {
                mHandler.sendEmptyMessage(Constant_xx.MSG_ADJUST_VOLTAGE_FAIL);
            }
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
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

        llyRootParamsTitle = findViewById(R.id.lly_root_params_title);
        llyRootParamsTitle.setVisibility(View.GONE);

        recyclerViewVoltage = findViewById(R.id.rv_resistance);
        recyclerViewVoltage.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The field now points at the shared list object, so the clear and refill below also
        // change the list that Constant_xx holds.
        if (Constant_xx.NowsingleVoltageBeanList != null) {
            voltageItemBeanList = Constant_xx.NowsingleVoltageBeanList;
            voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
            recyclerViewVoltage.setAdapter(voltageAdapter);
        }

        // When the Bluetooth voltage entity has a list, its readings replace whatever was loaded
        // from the shared list.
        if (BluetoothUtil.getInstance().getVoltageCMDEntity() != null && BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList() != null) {
            voltageItemBeanList.clear();
            for (int i = 0; i < BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().size(); i++) {
                float voltage = BluetoothUtil.getInstance().getVoltageCMDEntity().getVoltageList().get(i).voltage * 1000;
                voltageItemBeanList.add(new ResistanceItemBean(i,
                        String.format(getResources().getString(R.string.txt_voltage_calibration), (i + 1)), voltage, "mV"));
            }
            voltageAdapter = new VoltageAdapter(voltageItemBeanList, getActivity());
            recyclerViewVoltage.setAdapter(voltageAdapter);
        }


        // The factory-mode and close-factory-mode entities are built once and reused on every
        // click, while a new adjust entity is built for each click.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(cmdResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(cmdResponse);
    }

    @Override
    protected void initData() {
        voltageAdapter.setOnItemClickListener(new VoltageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ResistanceItemBean bean) {
            }


            @Override
            public void onButtonClick(int position, String value, ResistanceItemBean bean) {
                // The value must be a decimal integer. Integer.parseInt throws
                // NumberFormatException on anything else, including an empty string, and the
                // range message is shown instead.
                int rValue;
                try {
                    rValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3000" + "~" + "4400"));
                    return;
                }
                final int voltageMax = 4400;
                final int voltageMin = 3000;
                // IsInputProtect gets the input followed by the maximum and then the minimum.
                // Parse failures and values it rejects show the same range message.
                InputPram = BleCommand.IsInputProtect(rValue, voltageMax, voltageMin);

                if (InputPram) {
                    showLoading();
                    // The counter is reset before sending, so the three replies of this click
                    // start counting from 0.
                    resProcess = 0;
                    BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    // The target code is 0xb0 plus the row position, so row 0 gives 0xb0 and row 3
                    // gives 0xb3.
                    BMSAdjustCMDEntity adjustEntity = new BMSAdjustCMDEntity((char) (position + 0xb0));
                    adjustEntity.setContent(HexConvert.intToBytes(rValue));
                    adjustEntity.setCmdResponse(cmdResponse);
                    BluetoothUtil.getInstance().send(adjustEntity);

                    // setInit is called on the reused close-factory-mode entity before each new
                    // send.
                    closeFactoryModeCMDEntity.setInit();
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "3000" + "~" + "4400"));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {

    }
}
