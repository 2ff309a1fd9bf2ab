/*
 * Shows a battery management board's software and hardware protection thresholds and lets the user
 * change them one at a time over Bluetooth. On start it sends parameter reads whose replies all go
 * through paramsResponse, which posts a message to timeHandler keyed by the reply's first two
 * bytes; the handler decodes the bytes into the TextViews and into the int fields that the click
 * checks use as bounds, while checkProcess counts replies down to hide the loading view. A write
 * is staged in paramSetEntity by onClick or the delay picker, then factory mode is requested, its
 * success sends paramSetEntity, and that success sends the close-factory-mode command, so the
 * order is stage, enter, write, close. A separate factory-mode, cell-count and cell over-voltage
 * read pair sets the battery-type label in the title bar, which opens a dialog that asks
 * BlueCmdUtils to change the battery mode and re-reads everything when an event bus message
 * reports the change.
 */
package com.zalretro.little_elephant.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.BottomSheetListAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSICTypeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.helper.UpDeviceInfoHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.ui.fragment.NowFragment;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.DialogUtils;
import com.zalretro.little_elephant.util.HardTimeFormat;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.view.DialogHelper;
import com.zalretro.little_elephant.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for every set button, both hardware set buttons and both delay
 * rows; onClick tells them apart by view id, while the back button has its own listener.
 */
public class ProtectParamsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ProtectParamsActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private TextView tv_MonomerOvervoltage;
    private TextView tv_MonomerOvervoltagerelease;
    private TextView tv_TotalDelayedrelease;
    private TextView tv_MonomerLowpressure;
    private TextView tv_MonomerLowpressurerelease;
    private TextView tv_TotalDelayedpressure;
    private TextView tv_TotalOvervoltage;
    private TextView tv_TotalOvervoltagerelease;
    private TextView tv_TotalDelayedvoltagerelease;
    private TextView tv_TotalLowpressure;
    private TextView tv_TotalLowpressurerelease;
    private TextView tv_TotalDelayedvoltage;
    private EditText edMonomerOvervoltage;
    private EditText edMonomerOvervoltagerelease;
    private EditText edTotalDelayedrelease;
    private EditText edMonomerLowpressure;
    private EditText edMonomerLowpressurerelease;
    private EditText edTotalDelayedpressure;
    private EditText edTotalOvervoltage;
    private EditText edTotalOvervoltagerelease;
    private EditText edTotalDelayedvoltagerelease;
    private EditText edTotalLowpressure;
    private EditText edTotalLowpressurerelease;
    private EditText edTotalDelayedvoltage;

    private TextView tvSetMonomerOvervoltage;
    private TextView tvSetMonomerOvervoltagerelease;
    private TextView tvSetTotalDelayedrelease;
    private TextView tvSetMonomerLowpressure;
    private TextView tvSetMonomerLowpressurerelease;
    private TextView tvSetTotalDelayedpressure;
    private TextView tvSetTotalOvervoltage;
    private TextView tvSetTotalOvervoltagerelease;
    private TextView tvSetTotalDelayedvoltagerelease;
    private TextView tvSetTotalLowpressure;
    private TextView tvSetTotalLowpressurerelease;
    private TextView tvSetTotalDelayedvoltage;

    /**
     * Kept as a field because timeHandler decodes its returnContent after the reply: eight words
     * from 0x10, decoded in case 30016.
     */
    private BMSParamsCMDEntity protecionVoltageEntity;
    /**
     * Four delay words from 0x30, decoded in case 30048.
     */
    private BMSParamsCMDEntity protecionDelayEntity;
    /**
     * One word from 0x02, decoded in case 30002 into FullVoltage.
     */
    private BMSParamsCMDEntity fullChargeEntity;
    private byte[] WriteLine = new byte[0];
    /**
     * Current thresholds as last decoded from the board or as last staged by a set button; the
     * range checks in onClick use them as each other's bounds, and all stay 0 until case 30016 or
     * 30048 fills them.
     */
    private int MonomerOvervoltage;
    private int MonomerOvervoltagerelease;
    private int TotalOvervoltage;
    private int TotalOvervoltagerelease;
    private int MonomerLowpressure;
    private int MonomerLowpressurerelease;
    private int TotalLowpressure;
    private int TotalLowpressurerelease;
    private int MonomerOverDelayed;
    private int TotalOverDelayed;
    private int MonomerLowpresDelayed;
    private int TotalLowpresDelayed;
    /**
     * Result of the latest range check; it is set and read within the same click.
     */
    private boolean InputPram = true;
    /**
     * Single write command reused by every set button and by the delay picker: each calls
     * setParams on this same object before requesting factory mode, and timeHandler sends whatever
     * it holds when MSG_FACTORY_RESPONSE arrives.
     */
    private BMSParamsCMDEntity paramSetEntity;
    /**
     * Factory-mode command handed to BlueCmdUtils.setSleepCmd on every write; its factoryResponse
     * is what moves the chain on to sending paramSetEntity.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    /**
     * Close command sent only after a successful write; the failure path and the cell-count read
     * chain send fresh BMSCloseFactoryModeCMDEntity objects instead, on which no setInit or
     * response handler is set here.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSParamsCMDEntity hardwareProtectEntity;
    private BMSParamsCMDEntity hardwareDelayEntity;
    /**
     * Number of reads still waiting on paramsResponse: the two hardware reads sent in initView
     * (and again after a failed write), plus the reads initData adds. checkProcess hides the
     * loading view when it reaches zero.
     */
    private int paramProcess = 2;
    private boolean isSetParams = false;
    /**
     * Label text chosen when a battery mode change is confirmed; it reaches the title bar only
     * when the LITHIUM_OR_TERNSRY event arrives.
     */
    private String mCurrentMode = "";

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_protect_params;
    }

    /**
     * Binds views, wires listeners, builds the write-chain commands and sends the two hardware
     * reads and the factory-mode read chain; those two hardware reads are the 2 that paramProcess
     * starts with.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(this.getDrawable(R.drawable.ic_top_back));
        // The title comes from the launching Intent extra; the right-hand title slot is filled
        // later by commonCMDResponse with the battery type.
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        tv_MonomerOvervoltage = findViewById(R.id.tv_MonomerOvervoltage);
        tv_MonomerOvervoltagerelease = findViewById(R.id.tv_MonomerOvervoltagerelease);
        tv_TotalDelayedrelease = findViewById(R.id.tv_TotalDelayedrelease);
        tv_MonomerLowpressure = findViewById(R.id.tv_MonomerLowpressure);
        tv_MonomerLowpressurerelease = findViewById(R.id.tv_MonomerLowpressurerelease);
        tv_TotalDelayedpressure = findViewById(R.id.tv_TotalDelayedpressure);
        tv_TotalOvervoltage = findViewById(R.id.tv_TotalOvervoltage);
        tv_TotalOvervoltagerelease = findViewById(R.id.tv_TotalOvervoltagerelease);
        tv_TotalDelayedvoltagerelease = findViewById(R.id.tv_TotalDelayedvoltagerelease);
        tv_TotalLowpressure = findViewById(R.id.tv_TotalLowpressure);
        tv_TotalLowpressurerelease = findViewById(R.id.tv_TotalLowpressurerelease);

        tv_TotalDelayedvoltage = findViewById(R.id.tv_TotalDelayedvoltage);

        tvSetMonomerOvervoltage = findViewById(R.id.tv_set_MonomerOvervoltage);

        edMonomerOvervoltage = findViewById(R.id.ed_MonomerOvervoltage);
        edMonomerOvervoltage = findViewById(R.id.ed_MonomerOvervoltage);
        edMonomerOvervoltagerelease = findViewById(R.id.ed_MonomerOvervoltagerelease);
        edTotalDelayedrelease = findViewById(R.id.ed_TotalDelayedrelease);
        edMonomerLowpressure = findViewById(R.id.ed_MonomerLowpressure);
        edMonomerLowpressurerelease = findViewById(R.id.ed_MonomerLowpressurerelease);
        edTotalDelayedpressure = findViewById(R.id.ed_TotalDelayedpressure);
        edTotalOvervoltage = findViewById(R.id.ed_TotalOvervoltage);
        edTotalOvervoltagerelease = findViewById(R.id.ed_TotalOvervoltagerelease);
        edTotalDelayedvoltagerelease = findViewById(R.id.ed_TotalDelayedvoltagerelease);
        edTotalLowpressure = findViewById(R.id.ed_TotalLowpressure);
        edTotalLowpressurerelease = findViewById(R.id.ed_TotalLowpressurerelease);
        edTotalDelayedvoltage = findViewById(R.id.ed_TotalDelayedvoltage);

        tvSetMonomerOvervoltage = findViewById(R.id.tv_set_MonomerOvervoltage);
        tvSetMonomerOvervoltagerelease = findViewById(R.id.tv_set_MonomerOvervoltagerelease);
        tvSetTotalDelayedrelease = findViewById(R.id.tv_set_TotalDelayedrelease);
        tvSetMonomerLowpressure = findViewById(R.id.tv_set_MonomerLowpressure);
        tvSetMonomerLowpressurerelease = findViewById(R.id.tv_set_MonomerLowpressurerelease);
        tvSetTotalDelayedpressure = findViewById(R.id.tv_set_TotalDelayedpressure);
        tvSetTotalOvervoltage = findViewById(R.id.tv_set_TotalOvervoltage);
        tvSetTotalOvervoltagerelease = findViewById(R.id.tv_set_TotalOvervoltagerelease);
        tvSetTotalDelayedvoltagerelease = findViewById(R.id.tv_set_TotalDelayedvoltagerelease);
        tvSetTotalLowpressure = findViewById(R.id.tv_set_TotalLowpressure);
        tvSetTotalLowpressurerelease = findViewById(R.id.tv_set_TotalLowpressurerelease);
        tvSetTotalDelayedvoltage = findViewById(R.id.tv_set_TotalDelayedvoltage);
        // The delay rows open bottom-sheet pickers rather than text fields; their TextViews show
        // the HardTimeFormat entry for the chosen step.
        LinearLayout llOvpDelay = findViewById(R.id.ll_set_ovp_delay);
        tv_ovp_delay = (TextView) findViewById(R.id.tv_ovp_delay);
        tv_uvp_delay = (TextView) findViewById(R.id.tv_uvp_delay);
        LinearLayout llUvpDelay = (LinearLayout) findViewById(R.id.ll_set_uvp_delay);
        tvSetMonomerOvervoltage.setOnClickListener(this);
        tvSetMonomerOvervoltagerelease.setOnClickListener(this);
        tvSetTotalDelayedrelease.setOnClickListener(this);
        tvSetMonomerLowpressure.setOnClickListener(this);
        tvSetMonomerLowpressurerelease.setOnClickListener(this);
        tvSetTotalDelayedpressure.setOnClickListener(this);
        tvSetTotalOvervoltage.setOnClickListener(this);
        tvSetTotalOvervoltagerelease.setOnClickListener(this);
        tvSetTotalDelayedvoltagerelease.setOnClickListener(this);
        tvSetTotalLowpressure.setOnClickListener(this);
        tvSetTotalLowpressurerelease.setOnClickListener(this);
        tvSetTotalDelayedvoltage.setOnClickListener(this);
        llOvpDelay.setOnClickListener(this);
        llUvpDelay.setOnClickListener(this);

        // The reply of this command is the first link of the write chain: factoryResponse posts to
        // timeHandler, which sends paramSetEntity.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

        paramSetEntity = new BMSParamsCMDEntity();
        // Write mode is set once here; the same object then carries whichever register the latest
        // set button staged.
        paramSetEntity.setWriteMode();
        paramSetEntity.setCmdResponse(paramSetResponse);

        // Hidden until the '$' read succeeds, so the battery mode switch cannot be tapped before
        // the current type is known; the listener below is attached now but unreachable until
        // then.
        tvTopTitleR.setVisibility(View.GONE);
        tvTopTitleR.setOnClickListener((view) -> {
            String title = getString(R.string.change_battery_ternary);
            // The same 4000 threshold picks the title bar label in commonCMDResponse. With 4200
            // read, the dialog uses the change_battery_lithium title and confirming sends mode 1;
            // with 3650 it uses change_battery_ternary and sends mode 2.
            if (mCellOverVoltage > 4000) {
                title = getString(R.string.change_battery_lithium);
            }
            // Copied into an effectively final local because the anonymous listener below reads
            // it.
            String finalTitle = title;
            DialogHelper.showDialog(getActivity(), title, new DialogHelper.DialogMyListener() {
                @Override
                public void rightBottomViewClick(Dialog mDialog, View view) {
                    isSetParams = true;
                    DialogUtils.getInstances().shawLoginDialogs(ProtectParamsActivity.this, false);
                    // initBatteryMode runs before changeBatteryMode; the second argument is the
                    // cell count from the '/' read, which stays 0 if that read has not succeeded.
                    BlueCmdUtils.getInstance().initBatteryMode();
                    // The mode is chosen from the dialog title fixed at tap time rather than by
                    // re-reading mCellOverVoltage, and mCurrentMode records the label that
                    // onEventBusMsg later puts in the title bar.
                    if (finalTitle.equals(getString(R.string.change_battery_lithium))) {
                        mCurrentMode = getString(R.string.battery_ternary);
                        BlueCmdUtils.getInstance().changeBatteryMode(1, batteryNum);
                    } else {
                        mCurrentMode = getString(R.string.battery_lithium);
                        BlueCmdUtils.getInstance().changeBatteryMode(2, batteryNum);
                    }
                }

                @Override
                public void leftBottomViewClick(Dialog mDialog, View view) {

                }

                @Override
                public void DismissListener(Dialog dialog, DialogInterface dialog1) {

                }
            });
        });

        tv_hardware_over = findViewById(R.id.tv_hardware_over);
        tv_hardware_under = findViewById(R.id.tv_hardware_under);
        findViewById(R.id.tv_set_hardware_over).setOnClickListener(this);
        findViewById(R.id.tv_set_hardware_under).setOnClickListener(this);
        findViewById(R.id.ll_hardware_over).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_hardware_under).setVisibility(View.VISIBLE);
        // Reads four words from 0x26; case 30038 shows the first two as the hardware over and
        // under values, the same registers 0x26 and 0x27 that the hardware set buttons write.
        hardwareProtectEntity = new BMSParamsCMDEntity(0x26, 4);
        hardwareProtectEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(hardwareProtectEntity);
        // Reads the hardware delay steps (0x2A), decoded in case 30042, so that writing one step
        // keeps the other.
        hardwareDelayEntity = new BMSParamsCMDEntity(0x2A, 1);
        hardwareDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(hardwareDelayEntity);

        // Sent after both hardware reads; its replies go to commonCMDResponse and do not touch
        // paramProcess or the loading view.
        sendFactoryCmd();
    }

    /**
     * Uses its own factory-mode command and anonymous response rather than factoryModeCMDEntity,
     * so a success here leads to getOldParams instead of sending paramSetEntity. A failure is
     * ignored, which leaves the battery-type label hidden.
     */
    private void sendFactoryCmd() {
        BMSFactoryModeCMDEntity factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(new ICMDResponse() {
            @Override
            public void success(BMSCommandEntity commandEntity, int status) {
                getOldParams();
            }

            @Override
            public void fail(BMSCommandEntity commandEntity, int status) {
            }
        });
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    private void getOldParams() {
        // Reset before both reads go out because commonCMDResponse closes factory mode when this
        // reaches exactly 2; after a battery mode change the chain runs again and would otherwise
        // start counting from 2.
        process = 0;
        // The '/' read is decoded with a two-byte integer format and its val becomes batteryNum.
        mPackNumCMD = new BMSBatchExecCMDEntity('/', getActivity().getString(R.string.txt_Cellnum), twoByte2Int, null, "");
        mPackNumCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mPackNumCMD);
        // The '$' read uses the two-byte format plus the milli-to-normal unit switch with unit mV;
        // commonCMDResponse compares its val with 4000.
        mCellOverVoltageCMD = new BMSBatchExecCMDEntity('$', getActivity().getString(R.string.txt_CellHighVoltProtect), twoByte2Int, mill2NormalUnitSwitch, "mV");
        mCellOverVoltageCMD.setCmdResponse(commonCMDResponse);
        BluetoothUtil.getInstance().send(mCellOverVoltageCMD);
    }

    @Override
    public void onClick(View v) {
        // Every set branch follows the same steps: reject empty text, parse, range-check with one
        // IsInputProtect helper, then on success stage register and value in paramSetEntity,
        // record before and after text with setParamField, request factory mode, show the new
        // value and update the bound field. Integer.parseInt throws NumberFormatException on text
        // such as 4.2 or one beyond int range, and nothing here catches it.
        int id = v.getId();
        if (id == R.id.tv_set_MonomerOvervoltage) {
            if (!edMonomerOvervoltage.getText().toString().trim().equals("")) {
                // The text is trimmed before both the empty check and the parse, so " 4200 " is
                // accepted as 4200.
                int input_V_MonomerOvervoltage = Integer.parseInt(edMonomerOvervoltage.getText().toString().trim());
                // Cell over-voltage must be above the current release value and at most 4400, or
                // at most 3900 when the full-charge voltage is 4000 or less. With full charge 4200
                // and release 4150, 4151 to 4400 is accepted.
                if (FullVoltage > 4000) {
                    InputPram = IsInputProtect3(input_V_MonomerOvervoltage, 4400, MonomerOvervoltagerelease);
                } else {
                    InputPram = IsInputProtect3(input_V_MonomerOvervoltage, 3900, MonomerOvervoltagerelease);
                }
                if (InputPram) {
                    showLoading();
                    // Register 0x14 takes the cell value unscaled, 4250 goes out as 4250, matching
                    // case 30016, which shows the cell words as they arrive.
                    paramSetEntity.setParams(0x14, 1, HexConvert.intToBytes(input_V_MonomerOvervoltage));
                    // The label is read before it is overwritten below, so the before value passed
                    // to setParamField is the old one that upDeviceInfo later reports.
                    paramSetEntity.setParamField("singleOvervoltageProtect", tv_MonomerOvervoltage.getText().toString(), edMonomerOvervoltage.getText().toString().trim());
                    // This only requests factory mode; paramSetEntity itself is sent from
                    // timeHandler after factoryResponse succeeds.
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    // The label and the field change now, before the board confirms; if the write
                    // fails, paramSetResponse re-reads and case 30016 puts the board's values
                    // back.
                    tv_MonomerOvervoltage.setText(edMonomerOvervoltage.getText().toString().trim());
                    edMonomerOvervoltage.setText("");
                    // MonomerOvervoltage now bounds the release check at 0x15, the hardware
                    // over-voltage window and the pack release floor.
                    MonomerOvervoltage = input_V_MonomerOvervoltage;
                } else {
                    // The message is picked by which bound failed, using the same 4400 or 3900
                    // ceiling as the check above.
                    if (FullVoltage > 4000) {
                        if (input_V_MonomerOvervoltage > 4400) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(MonomerOvervoltagerelease), "4400"));
                        } else if (input_V_MonomerOvervoltage <= MonomerOvervoltagerelease) {
                            showDefaultMsg(getString(R.string.txt_Overvoltageprotection_value));
                        }
                    } else {
                        if (input_V_MonomerOvervoltage > 3900) {
                            showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(MonomerOvervoltagerelease), "3900"));
                        } else if (input_V_MonomerOvervoltage <= MonomerOvervoltagerelease) {
                            showDefaultMsg(getString(R.string.txt_Overvoltageprotection_value));
                        }
                    }
                    edMonomerOvervoltage.setText("");
                }
            } else {
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_MonomerOvervoltagerelease) {
            if (!edMonomerOvervoltagerelease.getText().toString().trim().equals("")) {
                int MonomerOvervoltagerelease_V = Integer.parseInt(edMonomerOvervoltagerelease.getText().toString().trim());
                // Release is accepted from MonomerOvervoltage - 200 to MonomerOvervoltage - 50,
                // both inclusive; with over-voltage 4200 that is 4000 to 4150.
                InputPram = IsInputProtect4(MonomerOvervoltagerelease_V, MonomerOvervoltage - 50, MonomerOvervoltage - 200);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x15, 1, HexConvert.intToBytes(MonomerOvervoltagerelease_V));
                    paramSetEntity.setParamField("singleOverpressureRecovery", tv_MonomerOvervoltagerelease.getText().toString(), edMonomerOvervoltagerelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_MonomerOvervoltagerelease.setText(edMonomerOvervoltagerelease.getText().toString().trim());
                    edMonomerOvervoltagerelease.setText("");
                    // The stored release becomes the floor of the next cell over-voltage check.
                    MonomerOvervoltagerelease = MonomerOvervoltagerelease_V;
                } else {
                    if (MonomerOvervoltagerelease_V >= MonomerOvervoltage) {
                        showDefaultMsg(getString(R.string.txt_Overvoltagerecovery_value));
                    } else if (MonomerOvervoltagerelease_V < MonomerOvervoltage - 200) {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (MonomerOvervoltage - 50) + "~" + (MonomerOvervoltage - 200)));
                    }
                    edMonomerOvervoltagerelease.setText("");
                }
            } else {
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalDelayedrelease) {
            if (!edTotalDelayedrelease.getText().toString().trim().equals("")) {
                int input_times_safety = Integer.parseInt(edTotalDelayedrelease.getText().toString().trim());
                // Delays are accepted from 2 to 255 inclusive; all four delay registers 0x30 to
                // 0x33 use this range.
                InputPram = IsInputProtect(input_times_safety, 255, 2);
                if (InputPram) {
                    showLoading();
                    // 0x33 is the fourth word of the 0x30 read, which case 30048 shows in
                    // tv_TotalDelayedrelease, so write and read land on the same label.
                    paramSetEntity.setParams(0x33, 1, HexConvert.intToBytes(input_times_safety));
                    paramSetEntity.setParamField("singleOverpressureDelay", tv_TotalDelayedrelease.getText().toString(), edTotalDelayedrelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalDelayedrelease.setText(edTotalDelayedrelease.getText().toString().trim());
                    edTotalDelayedrelease.setText("");
                    MonomerOverDelayed = input_times_safety;
                } else {
                    showDefaultMsg(getString(R.string.txt_setvaluerange));
                    edTotalDelayedrelease.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_MonomerLowpressure) {
            if (!edMonomerLowpressure.getText().toString().trim().equals("")) {
                int MonomerLowpressure_V = Integer.parseInt(edMonomerLowpressure.getText().toString().trim());
                // Cell under-voltage must be at least 1500 and below the current release; with
                // release 3000, 1500 to 2999 passes and 3000 is refused.
                InputPram = IsInputProtect2(MonomerLowpressure_V, MonomerLowpressurerelease, 1500);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x16, 1, HexConvert.intToBytes(MonomerLowpressure_V));
                    paramSetEntity.setParamField("singleLowvoltageProtect", tv_MonomerLowpressure.getText().toString(), edMonomerLowpressure.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_MonomerLowpressure.setText(edMonomerLowpressure.getText().toString().trim());
                    edMonomerLowpressure.setText("");
                    // The new under-voltage moves the release window at 0x17, the pack release
                    // ceiling and the hardware under-voltage window.
                    MonomerLowpressure = MonomerLowpressure_V;
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), "1500", String.valueOf(MonomerLowpressurerelease)));
                    edMonomerLowpressure.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_MonomerLowpressurerelease) {
            if (!edMonomerLowpressurerelease.getText().toString().trim().equals("")) {
                int MonomerLowpressurerelease_V = Integer.parseInt(edMonomerLowpressurerelease.getText().toString().trim());
                // Release must be at least under-voltage + 100 and below under-voltage + 500 when
                // full charge is above 4000, or + 1000 otherwise. With under-voltage 2800 and full
                // charge 4200, 2900 to 3299 passes.
                InputPram = IsInputProtect2(MonomerLowpressurerelease_V, MonomerLowpressure + (FullVoltage > 4000 ? 500 : 1000), MonomerLowpressure + 100);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x17, 1, HexConvert.intToBytes(MonomerLowpressurerelease_V));
                    paramSetEntity.setParamField("singleLowvoltageRecover", tv_MonomerLowpressurerelease.getText().toString(), edMonomerLowpressurerelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_MonomerLowpressurerelease.setText(edMonomerLowpressurerelease.getText().toString().trim());
                    edMonomerLowpressurerelease.setText("");
                    MonomerLowpressurerelease = MonomerLowpressurerelease_V;
                } else {
                    // Both out-of-range cases show the same range text built from the same two
                    // bounds.
                    if (MonomerLowpressurerelease_V > MonomerLowpressure + (FullVoltage > 4000 ? 500 : 1000)) {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (MonomerLowpressure + 100) + "~" + (MonomerLowpressure + (FullVoltage > 4000 ? 500 : 1000))));
                    } else if (MonomerLowpressurerelease_V < MonomerLowpressure + 100) {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), (MonomerLowpressure + 100) + "~" + (MonomerLowpressure + (FullVoltage > 4000 ? 500 : 1000))));
                    }
                    edMonomerLowpressurerelease.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalDelayedpressure) {
            if (!edTotalDelayedpressure.getText().toString().trim().equals("")) {
                int input_times_every = Integer.parseInt(edTotalDelayedpressure.getText().toString().trim());
                InputPram = IsInputProtect(input_times_every, 255, 2);
                if (InputPram) {
                    showLoading();
                    // 0x32 is the third word of the 0x30 read, shown by case 30048 in
                    // tv_TotalDelayedpressure.
                    paramSetEntity.setParams(0x32, 1, HexConvert.intToBytes(input_times_every));
                    paramSetEntity.setParamField("singleLowvoltageDelayed", tv_TotalDelayedpressure.getText().toString(), edTotalDelayedpressure.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalDelayedpressure.setText(edTotalDelayedpressure.getText().toString().trim());
                    edTotalDelayedpressure.setText("");
                    MonomerLowpresDelayed = input_times_every;
                } else {
                    showDefaultMsg(getString(R.string.txt_setvaluerange));
                    edTotalDelayedpressure.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalOvervoltage) {
            if (!edTotalOvervoltage.getText().toString().trim().equals("")) {
                int input_V_TotalOvervoltage = Integer.parseInt(edTotalOvervoltage.getText().toString().trim());
                // The pack ceiling scales with NowFragment.serial and the value must exceed the
                // pack release. With serial 13, full charge 4200 and release 53000, 53001 to 57200
                // passes.
                if (FullVoltage > 4000) {
                    InputPram = IsInputProtect3(input_V_TotalOvervoltage, NowFragment.serial * 4400, TotalOvervoltagerelease);
                } else {
                    InputPram = IsInputProtect3(input_V_TotalOvervoltage, NowFragment.serial * 3900, TotalOvervoltagerelease);
                }
                if (InputPram) {
                    showLoading();
                    // Pack values go out divided by 10 with integer division: 54605 is sent as
                    // 5460 and case 30016 multiplies it back to 54600, while this label shows
                    // 54605 until the next read.
                    paramSetEntity.setParams(0x10, 1, HexConvert.intToBytes(input_V_TotalOvervoltage / 10));
                    paramSetEntity.setParamField("allOvervoltageProtect", tv_TotalOvervoltage.getText().toString(), edTotalOvervoltage.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalOvervoltage.setText(edTotalOvervoltage.getText().toString().trim());
                    edTotalOvervoltage.setText("");
                    // TotalOvervoltage keeps the undivided typed value; it is the ceiling of the
                    // pack release check.
                    TotalOvervoltage = input_V_TotalOvervoltage;
                } else {
                    if (FullVoltage > 4000) {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(TotalOvervoltagerelease), String.valueOf(NowFragment.serial * 4400)));
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(TotalOvervoltagerelease), String.valueOf(NowFragment.serial * 3900)));
                    }
                    edTotalOvervoltage.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalOvervoltagerelease) {
            if (!edTotalOvervoltagerelease.getText().toString().trim().equals("")) {
                int input_V_TotalOvervoltagerelease = Integer.parseInt(edTotalOvervoltagerelease.getText().toString().trim());
                // Pack release must be at least (MonomerOvervoltage - 400) times serial and below
                // the pack over-voltage. With cell over-voltage 4200, serial 13 and pack
                // over-voltage 57000, 49400 to 56999 passes.
                InputPram = IsInputProtect2(input_V_TotalOvervoltagerelease, TotalOvervoltage, (MonomerOvervoltage - 400) * NowFragment.serial);
                if (InputPram) {
                    showLoading();
                    // Divided by 10 as well; 0x11 is the second word of the 0x10 read.
                    paramSetEntity.setParams(0x11, 1, HexConvert.intToBytes(input_V_TotalOvervoltagerelease / 10));
                    paramSetEntity.setParamField("allOverpressureRecovery", tv_TotalOvervoltagerelease.getText().toString(), edTotalOvervoltagerelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalOvervoltagerelease.setText(edTotalOvervoltagerelease.getText().toString().trim());
                    edTotalOvervoltagerelease.setText("");
                    TotalOvervoltagerelease = input_V_TotalOvervoltagerelease;
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf((MonomerOvervoltage - 400) * NowFragment.serial), String.valueOf(TotalOvervoltage)));
                    edTotalOvervoltagerelease.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalDelayedvoltagerelease) {
            if (!edTotalDelayedvoltagerelease.getText().toString().trim().equals("")) {
                int input_times_vol_safety = Integer.parseInt(edTotalDelayedvoltagerelease.getText().toString().trim());
                InputPram = IsInputProtect(input_times_vol_safety, 255, 2);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x31, 1, HexConvert.intToBytes(input_times_vol_safety));
                    paramSetEntity.setParamField("allOverpressureDelay", tv_TotalDelayedvoltagerelease.getText().toString(), edTotalDelayedvoltagerelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalDelayedvoltagerelease.setText(edTotalDelayedvoltagerelease.getText().toString().trim());
                    edTotalDelayedvoltagerelease.setText("");
                    TotalOverDelayed = input_times_vol_safety;
                } else {
                    showDefaultMsg(getString(R.string.txt_setvaluerange));
                    edTotalDelayedvoltagerelease.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalLowpressure) {
            if (!edTotalLowpressure.getText().toString().trim().equals("")) {
                int input_V_TotalLowpressure = Integer.parseInt(edTotalLowpressure.getText().toString().trim());
                // Pack under-voltage must be at least 1500 times serial and below the pack
                // release; with serial 13 and release 42000, 19500 to 41999 passes.
                InputPram = IsInputProtect2(input_V_TotalLowpressure, TotalLowpressurerelease, 1500 * NowFragment.serial);
                if (InputPram) {
                    showLoading();
                    // Divided by 10; 0x12 is the third word of the 0x10 read and is multiplied
                    // back by 10 on decode.
                    paramSetEntity.setParams(0x12, 1, HexConvert.intToBytes(input_V_TotalLowpressure / 10));
                    paramSetEntity.setParamField("allLowvoltageProtect", tv_TotalLowpressure.getText().toString(), edTotalLowpressure.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalLowpressure.setText(edTotalLowpressure.getText().toString().trim());
                    edTotalLowpressure.setText("");
                    TotalLowpressure = input_V_TotalLowpressure;
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(1500 * NowFragment.serial), String.valueOf(TotalLowpressurerelease)));
                    edTotalLowpressure.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalLowpressurerelease) {
            if (!edTotalLowpressurerelease.getText().toString().trim().equals("")) {
                int input_V_TotalLowpressurerelease = Integer.parseInt(edTotalLowpressurerelease.getText().toString().trim());
                // Pack release must exceed the pack under-voltage and be at most
                // (MonomerLowpressure + 500) times serial, with +500 whatever FullVoltage is. With
                // cell under-voltage 2800, serial 13 and pack under-voltage 36000, 36001 to 42900
                // passes.
                InputPram = IsInputProtect3(input_V_TotalLowpressurerelease, (MonomerLowpressure + 500) * NowFragment.serial, TotalLowpressure);
                if (InputPram) {
                    showLoading();
                    // Divided by 10; 0x13 is the fourth word of the 0x10 read.
                    paramSetEntity.setParams(0x13, 1, HexConvert.intToBytes(input_V_TotalLowpressurerelease / 10));
                    paramSetEntity.setParamField("allLowvoltageRecover", tv_TotalLowpressurerelease.getText().toString(), edTotalLowpressurerelease.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalLowpressurerelease.setText(edTotalLowpressurerelease.getText().toString().trim());
                    edTotalLowpressurerelease.setText("");
                    TotalLowpressurerelease = input_V_TotalLowpressurerelease;
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), String.valueOf(TotalLowpressure), String.valueOf((MonomerLowpressure + 500) * NowFragment.serial)));
                    edTotalLowpressurerelease.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_TotalDelayedvoltage) {
            if (!edTotalDelayedvoltage.getText().toString().trim().equals("")) {
                int input_times_vol_every = Integer.parseInt(edTotalDelayedvoltage.getText().toString().trim());
                InputPram = IsInputProtect(input_times_vol_every, 255, 2);
                if (InputPram) {
                    showLoading();
                    // 0x30 is the first word of the delay read, shown by case 30048 in
                    // tv_TotalDelayedvoltage.
                    paramSetEntity.setParams(0x30, 1, HexConvert.intToBytes(input_times_vol_every));
                    paramSetEntity.setParamField("allLowvoltageDelay", tv_TotalDelayedvoltage.getText().toString(), edTotalDelayedvoltage.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_TotalDelayedvoltage.setText(edTotalDelayedvoltage.getText().toString().trim());
                    edTotalDelayedvoltage.setText("");
                    TotalLowpresDelayed = input_times_vol_every;
                } else {
                    showDefaultMsg(getString(R.string.txt_setvaluerange));
                    edTotalDelayedvoltage.setText("");
                }
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_hardware_over) {
            EditText ed_hardware_over = findViewById(R.id.ed_hardware_over);
            if (!ed_hardware_over.getText().toString().trim().equals("")) {
                int finalHardware_over_vol = Integer.parseInt(ed_hardware_over.getText().toString().trim());
                // Hardware over-voltage is accepted within 1000 either side of the software cell
                // over-voltage, inclusive: with 4200, 3200 to 5200 passes. It goes out unscaled to
                // 0x26.
                InputPram = IsInputProtect(finalHardware_over_vol, MonomerOvervoltage + 1000, MonomerOvervoltage - 1000);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x26, 1, HexConvert.intToBytes(finalHardware_over_vol));
                    paramSetEntity.setParamField("hardwareOV", tv_hardware_over.getText().toString(), ed_hardware_over.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_hardware_over.setText(ed_hardware_over.getText().toString().trim());
                } else {
                    // Here the edit field is cleared after both outcomes, and no int field takes
                    // the new value; the label holds it until the next 0x26 read.
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), MonomerOvervoltage - 1000, MonomerOvervoltage + 1000));
                }
                ed_hardware_over.setText("");
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.tv_set_hardware_under) {
            EditText ed_hardware_under = findViewById(R.id.ed_hardware_under);
            if (!ed_hardware_under.getText().toString().trim().equals("")) {
                int finalHardware_under_vol = Integer.parseInt(ed_hardware_under.getText().toString().trim());
                // The same inclusive window of 1000 either side, around the software cell
                // under-voltage, written unscaled to 0x27.
                InputPram = IsInputProtect(finalHardware_under_vol, MonomerLowpressure + 1000, MonomerLowpressure - 1000);
                if (InputPram) {
                    showLoading();
                    paramSetEntity.setParams(0x27, 1, HexConvert.intToBytes(finalHardware_under_vol));
                    paramSetEntity.setParamField("hardwareUV", tv_hardware_under.getText().toString(), ed_hardware_under.getText().toString().trim());
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                    tv_hardware_under.setText(ed_hardware_under.getText().toString().trim());
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setmust), MonomerLowpressure - 1000, MonomerLowpressure + 1000));
                }
                ed_hardware_under.setText("");
            } else {
                hideLoading();
                showMsg(getString(R.string.txt_inputparametersmodify));
            }
        } else if (id == R.id.ll_set_ovp_delay) {
            // Both delay rows open the same picker; ShowDialog tells them apart by comparing the
            // title string.
            ShowDialog(getString(R.string.ovp_delay), listOvpDelay);
        } else if (id == R.id.ll_set_uvp_delay) {
            ShowDialog(getString(R.string.uvp_delay), listUvpDelay);
        }
    }

    /**
     * Shows the four steps in a bottom sheet and, on a pick, sends a BMSICTypeCMDEntity; only its
     * success stages and requests the 0x2A write. The title decides which step changes, so the
     * ovp_delay and uvp_delay strings must differ.
     */
    private void ShowDialog(final String title, final List<BottomSelectBean> datas) {
        MyBottomSheetDialog dialog = new MyBottomSheetDialog(getActivity(), title, datas);
        dialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
            @Override
            public void onClickCheck(View view, int position, boolean isCheck) {
                // Loading is shown before the IC type command; its failure hides it below, and on
                // success closeFactoryResponse hides it at the end of the write chain.
                showLoading();
                BMSICTypeCMDEntity icdCmdEntity = new BMSICTypeCMDEntity();
                icdCmdEntity.setCmdResponse(new ICMDResponse() {
                    @Override
                    public void success(BMSCommandEntity commandEntity, int status) {
                        // Moves the work onto the main thread, where onClick and timeHandler also
                        // touch the step fields, paramSetEntity and the labels.
                        runOnUiThread(() -> {
                            if (title.equals(getString(R.string.ovp_delay))) {
                                listOvpPos = position;
                                // Packs both steps into one byte, over-voltage step in bits 7-6
                                // and under-voltage step in bits 5-4, with bits 3-0 zero; the step
                                // not being changed comes from the last 0x2A decode or pick. Over
                                // step 3 and under step 1 give 0xC0 | 0x10 = 0xD0, 208.
                                int mHardCellDelays = (listOvpPos << 6) | (listUvpPos << 4);
                                paramSetEntity.setParams(0x2A, 1, HexConvert.intToBytes(mHardCellDelays));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                tv_ovp_delay.setText("" + HardTimeFormat.hardCellOVDelays[listOvpPos]);
                            } else if (title.equals(getString(R.string.uvp_delay))) {
                                listUvpPos = position;
                                int mHardCellDelays = (listOvpPos << 6) | (listUvpPos << 4);
                                paramSetEntity.setParams(0x2A, 1, HexConvert.intToBytes(mHardCellDelays));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                tv_uvp_delay.setText("" + HardTimeFormat.hardCellUVDelays[listUvpPos]);
                            }
                        });
                    }

                    @Override
                    public void fail(BMSCommandEntity commandEntity, int status) {
                        // A failed IC type command stops here: nothing is staged and the step
                        // fields keep their old values.
                        hideLoading();
                        showMsg(getString(R.string.txt_Settingfailed));
                    }
                });
                BluetoothUtil.getInstance().send(icdCmdEntity);
            }
        });
        dialog.show();
    }

    /**
     * 读取保护参数
     */
    @Override
    protected void initData() {
        // Rebuilds both pick lists, then sends the three software reads. It runs again after a
        // failed write and after a battery mode change, so each list is cleared first and ends
        // with exactly four rows, one per two-bit step decoded in case 30042.
        listOvpDelay.clear();
        // Row order is the step index: row 0 is step 0, and the picked position is what ShowDialog
        // packs into the 0x2A byte.
        listOvpDelay.add(new BottomSelectBean(false, "1", 0, "0"));
        listOvpDelay.add(new BottomSelectBean(false, "2", 1, "1"));
        listOvpDelay.add(new BottomSelectBean(false, "4", 2, "2"));
        listOvpDelay.add(new BottomSelectBean(false, "8", 3, "3"));

        listUvpDelay.clear();
        listUvpDelay.add(new BottomSelectBean(false, "1", 0, "0"));
        listUvpDelay.add(new BottomSelectBean(false, "4", 1, "1"));
        listUvpDelay.add(new BottomSelectBean(false, "8", 2, "2"));
        listUvpDelay.add(new BottomSelectBean(false, "16", 3, "3"));

        BluetoothUtil.QueueTag = TAG;
        // Adds the three reads sent below (event 10100 sends only these).
        paramProcess += 3;
        // Shown before the three sends; checkProcess hides it once the counted replies have all
        // arrived.
        showLoading();
        // Eight words from 0x10: the four pack values then the four cell values, in the same
        // register order that the set buttons write, 0x10 to 0x17.
        protecionVoltageEntity = new BMSParamsCMDEntity(0x10, 8);
        protecionVoltageEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(protecionVoltageEntity);// 保护用电压
        protecionDelayEntity = new BMSParamsCMDEntity(0x30, 4);
        protecionDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(protecionDelayEntity);// 保护间隔延时
        // The full-charge voltage chooses between the 4400 and 3900 ceilings and between the +500
        // and +1000 cell release spans.
        fullChargeEntity = new BMSParamsCMDEntity(0x02, 1);
        fullChargeEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(fullChargeEntity);// 满电电压
    }

    @Override
    protected void onDestroy() {
        // Drops pending handler messages so no decode or send runs against this activity's views
        // after it is gone.
        super.onDestroy();
        if (this.timeHandler != null) {
            this.timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) {
        if (eventBusMsg == null) {
            return;
        }
        // Only the battery mode change message is handled. initData re-reads the software values
        // and adds 3 to paramProcess, and sendFactoryCmd refreshes the cell count and
        // over-voltage, so the label set here is later replaced by commonCMDResponse with the
        // freshly read type.
        if (eventBusMsg.getMsgCode() == Constant_xx.LITHIUM_OR_TERNSRY) {
            initData();
            sendFactoryCmd();
            tvTopTitleR.setText(mCurrentMode);
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    // 检查所有的进程结束
    private void checkProcess() {
        // Called once per paramsResponse reply, success or failure. Loading hides only when the
        // count is exactly 0: the two hardware reads and initData's three make 5, so the fifth
        // reply hides it. After that, a new thread waits 800 ms and calls UpdateProtect(-1).
        paramProcess--;
        if (paramProcess == 0) {
            hideLoading();
            new Thread(() -> {
                SystemClock.sleep(800);
                UpdateProtect(-1);
            }).start();
        }
    }

    /**
     * 获取保护信息json对象
     */
    public JSONObject toProtectJson() throws JSONException {
        // Built from the label text rather than the int fields, so it reflects values shown after
        // a write that the board has not yet confirmed. The keys match the field names given to
        // setParamField. Double.parseDouble throws NumberFormatException if any label holds
        // non-numeric text, and the exception passes to the caller.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("singleOvervoltageProtect", Double.parseDouble(tv_MonomerOvervoltage.getText().toString().trim()));
        jsonObject.put("singleOverpressureRecovery", Double.parseDouble(tv_MonomerOvervoltagerelease.getText().toString().trim()));
        jsonObject.put("singleOverpressureDelay", Double.parseDouble(tv_TotalDelayedrelease.getText().toString().trim()));
        jsonObject.put("singleLowvoltageProtect", Double.parseDouble(tv_MonomerLowpressure.getText().toString().trim()));
        jsonObject.put("singleLowvoltageRecover", Double.parseDouble(tv_MonomerLowpressurerelease.getText().toString().trim()));
        jsonObject.put("singleLowvoltageDelayed", Double.parseDouble(tv_TotalDelayedpressure.getText().toString().trim()));

        jsonObject.put("allOvervoltageProtect", Double.parseDouble(tv_TotalOvervoltage.getText().toString().trim()));
        jsonObject.put("allOverpressureRecovery", Double.parseDouble(tv_TotalOvervoltagerelease.getText().toString().trim()));
        jsonObject.put("allOverpressureDelay", Double.parseDouble(tv_TotalDelayedvoltagerelease.getText().toString().trim()));
        jsonObject.put("allLowvoltageProtect", Double.parseDouble(tv_TotalLowpressure.getText().toString().trim()));
        jsonObject.put("allLowvoltageRecover", Double.parseDouble(tv_TotalLowpressurerelease.getText().toString().trim()));
        jsonObject.put("allLowvoltageDelay", Double.parseDouble(tv_TotalDelayedvoltage.getText().toString().trim()));

        return jsonObject;
    }

    /**
     * Inclusive check, min <= value <= max; the arguments come in the order value, max, min.
     * IsInputProtect(255, 255, 2) is true and IsInputProtect(1, 255, 2) is false.
     */
    private boolean IsInputProtect(int input_value, int Max_value, int Min_value) {
        if (input_value >= Min_value && input_value <= Max_value) {
            return true;
        }
        return false;
    }

    /**
     * Half-open check, min <= value < max: IsInputProtect2(2999, 3000, 1500) is true,
     * IsInputProtect2(3000, 3000, 1500) is false.
     */
    private boolean IsInputProtect2(int input_voltage, int Max_volt, int Min_volt) {
        if (input_voltage >= Min_volt && input_voltage < Max_volt) {
            return true;
        }
        return false;
    }

    /**
     * Excludes the minimum, min < value <= max: IsInputProtect3(4150, 4400, 4150) is false, 4151
     * is true, 4400 is true.
     */
    private boolean IsInputProtect3(int input_voltage, int Max_volt, int Min_volt) {
        if (input_voltage > Min_volt && input_voltage <= Max_volt) {
            return true;
        }
        return false;
    }

    /**
     * The same inclusive check as IsInputProtect, in the same argument order.
     */
    private boolean IsInputProtect4(int input_voltage, int Max_volt, int Min_volt) {
        if (input_voltage >= Min_volt && input_voltage <= Max_volt) {
            return true;
        }
        return false;
    }

    // 批量操作Handler返回
    Handler timeHandler = new Handler() {
        // Runs on the main thread, whose looper it was created on in the activity's field
        // initializer, so decodes and sends here do not race onClick. Each decode skips the first
        // three bytes of returnContent and reads 16-bit words high byte first from index 3.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Until this arrives FullVoltage is 0, so checks made earlier use the 3900 ceiling
                // and the +1000 release span.
                case 30002: // 满电电压
                    FullVoltage = (fullChargeEntity.returnContent[3] << 8) + (fullChargeEntity.returnContent[4] & 0xff);
                    break;
                case 30016:
                    // Eight words at indexes 3-18 in register order 0x10 to 0x17: pack
                    // over-voltage, its release, pack under-voltage, its release, then the same
                    // four for a cell.
                    int infullagevoltage = (protecionVoltageEntity.returnContent[3] << 8) + (protecionVoltageEntity.returnContent[4] & 0xff);
                    int infullagerelease = (protecionVoltageEntity.returnContent[5] << 8) + (protecionVoltageEntity.returnContent[6] & 0xff);
                    int indishvoltage = (protecionVoltageEntity.returnContent[7] << 8) + (protecionVoltageEntity.returnContent[8] & 0xff);
                    int indishrelease = (protecionVoltageEntity.returnContent[9] << 8) + (protecionVoltageEntity.returnContent[10] & 0xff);
                    int insinglefullvoltage = (protecionVoltageEntity.returnContent[11] << 8) + (protecionVoltageEntity.returnContent[12] & 0xff);
                    int insinglefullrelease = (protecionVoltageEntity.returnContent[13] << 8) + (protecionVoltageEntity.returnContent[14] & 0xff);
                    int insingledishvoltage = (protecionVoltageEntity.returnContent[15] << 8) + (protecionVoltageEntity.returnContent[16] & 0xff);
                    int insingledishrelease = (protecionVoltageEntity.returnContent[17] << 8) + (protecionVoltageEntity.returnContent[18] & 0xff);

                    // Pack words come in tens, matching the divide by 10 on write: a word of 5460
                    // becomes 54600.
                    infullagevoltage *= 10;
                    indishvoltage *= 10;
                    infullagerelease *= 10;
                    indishrelease *= 10;

                    // Refreshing the fields here replaces any bounds left by set buttons whose
                    // writes were never confirmed.
                    MonomerOvervoltage = insinglefullvoltage;
                    MonomerOvervoltagerelease = insinglefullrelease;
                    MonomerLowpressure = insingledishvoltage;
                    MonomerLowpressurerelease = insingledishrelease;

                    TotalOvervoltage = infullagevoltage;
                    TotalOvervoltagerelease = infullagerelease;
                    TotalLowpressure = indishvoltage;
                    TotalLowpressurerelease = indishrelease;

                    tv_MonomerOvervoltage.setText(insinglefullvoltage + "");
                    tv_MonomerOvervoltagerelease.setText(insinglefullrelease + "");
                    tv_MonomerLowpressure.setText(insingledishvoltage + "");
                    tv_MonomerLowpressurerelease.setText(insingledishrelease + "");

                    tv_TotalOvervoltage.setText(infullagevoltage + "");
                    tv_TotalOvervoltagerelease.setText(infullagerelease + "");
                    tv_TotalLowpressure.setText(indishvoltage + "");
                    tv_TotalLowpressurerelease.setText(indishrelease + "");
                    break;
                case 30048:
                    // Four words at indexes 3-10 in register order 0x30 to 0x33; each is shown on
                    // the label whose set button writes the same register: 0x30
                    // tv_TotalDelayedvoltage, 0x31 tv_TotalDelayedvoltagerelease, 0x32
                    // tv_TotalDelayedpressure, 0x33 tv_TotalDelayedrelease.
                    int intolovoltagelowtime = (protecionDelayEntity.returnContent[3] << 8) + (protecionDelayEntity.returnContent[4] & 0xff);
                    int introvoltagehightime = (protecionDelayEntity.returnContent[5] << 8) + (protecionDelayEntity.returnContent[6] & 0xff);

                    int inlowvoltagehightime = (protecionDelayEntity.returnContent[7] << 8) + (protecionDelayEntity.returnContent[8] & 0xff);
                    int insinglevoltagelowtime = (protecionDelayEntity.returnContent[9] << 8) + (protecionDelayEntity.returnContent[10] & 0xff);

                    MonomerOverDelayed = insinglevoltagelowtime;
                    MonomerLowpresDelayed = inlowvoltagehightime;

                    TotalOverDelayed = introvoltagehightime;
                    TotalLowpresDelayed = intolovoltagelowtime;

                    tv_TotalDelayedrelease.setText(insinglevoltagelowtime + "");
                    tv_TotalDelayedpressure.setText(inlowvoltagehightime + "");
                    tv_TotalDelayedvoltagerelease.setText(introvoltagehightime + "");
                    tv_TotalDelayedvoltage.setText(intolovoltagelowtime + "");
                    break;
                case 30038:
                    // Only the first two of the four words read from 0x26 are shown, as registers
                    // 0x26 and 0x27; no field stores them.
                    int infullagevoltage1 = (hardwareProtectEntity.returnContent[3] << 8) + (hardwareProtectEntity.returnContent[4] & 0xff);
                    int indishvoltage1 = (hardwareProtectEntity.returnContent[5] << 8) + (hardwareProtectEntity.returnContent[6] & 0xff);
                    tv_hardware_over.setText(infullagevoltage1 + "");
                    tv_hardware_under.setText(indishvoltage1 + "");
                    break;
                // Decodes the packed steps from returnContent[4], the low byte of the single word;
                // hardDelayStr serves only the debug log below.
                case 30042:
                    String hardDelayStr = Integer.toBinaryString(Integer.valueOf(HexConvert.byte2HexStr(hardwareDelayEntity.returnContent[4]), 16));
                    int mHardCellDelays = hardwareDelayEntity.returnContent[4];
                    // 高2位为过压延时档位，其后2位为欠压延时档位
                    int mCellOVDelays = (mHardCellDelays >> 6) & 0x03;
                    // Masking with 0x03 after the shift keeps each step in 0 to 3 even though the
                    // byte is signed: 0x90 gives over step 2 and under step 1.
                    int mCellUVDelays = (mHardCellDelays >> 4) & 0x03;
                    // Stored so that a later pick in ShowDialog repacks the byte without changing
                    // the other step.
                    listOvpPos = mCellOVDelays;
                    listUvpPos = mCellUVDelays;
                    // Marks only the current step in each list so the bottom sheet opens on it;
                    // get() needs the four rows that initData adds.
                    for (BottomSelectBean itemData : listOvpDelay) {
                        itemData.setItemSelect(false);
                    }
                    listOvpDelay.get(listOvpPos).setItemSelect(true);
                    for (BottomSelectBean itemData : listUvpDelay) {
                        itemData.setItemSelect(false);
                    }
                    listUvpDelay.get(listUvpPos).setItemSelect(true);
                    tv_ovp_delay.setText("" + HardTimeFormat.hardCellOVDelays[mCellOVDelays]);
                    tv_uvp_delay.setText("" + HardTimeFormat.hardCellUVDelays[mCellUVDelays]);
                    IdsLog.d("xzx", "硬件时延:" + hardDelayStr);
                    break;
                // Second step of the write chain: factory mode is on, so paramSetEntity goes out
                // now with whatever register and value it last received.
                case Constant_xx.MSG_FACTORY_RESPONSE: // 发送参数设置
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                // Third step: after a successful write, factory mode is closed with
                // closeFactoryModeCMDEntity, whose response hides the loading view.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE: // 关闭工程模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
            }
        }
    };

    /**
     * Set from case 30002 and 0 until that reply arrives.
     */
    private float FullVoltage;
    private int batteryNum;
    /**
     * From the '$' read; above 4000 it selects the battery_lithium label and the
     * change_battery_lithium dialog title.
     */
    private float mCellOverVoltage = 0.0f;
    /**
     * Counts '/' and '$' replies of the current run; reset in getOldParams.
     */
    private int process;
    private BMSBatchExecCMDEntity mCellOverVoltageCMD;
    private BMSBatchExecCMDEntity mPackNumCMD;
    /**
     * Decoders handed to the BMSBatchExecCMDEntity reads and reused each time getOldParams runs.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();

    /**
     * Handles the cell-count and cell over-voltage reads. Each reply, success or failure, adds one
     * to process, and the second closes factory mode.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        // Switches to the main thread, stores the value by command char and, on the second reply,
        // sends a fresh close command. Making tvTopTitleR visible here is what makes the battery
        // mode dialog reachable.
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            runOnUiThread(() -> {
                BMSBatchExecCMDEntity cmdEntity = ((BMSBatchExecCMDEntity) commandEntity);
                if (cmdEntity.getCmd() == '$') {
                    tvTopTitleR.setVisibility(View.VISIBLE);
                    mCellOverVoltage = cmdEntity.val;
                    if (mCellOverVoltage > 4000) {
                        tvTopTitleR.setText(getString(R.string.battery_lithium));
                    } else {
                        tvTopTitleR.setText(getString(R.string.battery_ternary));
                    }
                } else if (cmdEntity.getCmd() == '/') {
                    // The cast drops any fraction, so 13.0 becomes 13.
                    batteryNum = (int) cmdEntity.val;
                }
                process++;
                if (process == 2) {
                    // No response handler is set on this fresh close command, so its outcome is
                    // not checked here.
                    BluetoothUtil.getInstance().send(new BMSCloseFactoryModeCMDEntity());
                }
            });
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            runOnUiThread(() -> {
                // A failed read still counts, so the close is sent even if one of the two reads
                // fails.
                process++;
                if (process == 2) {
                    BluetoothUtil.getInstance().send(new BMSCloseFactoryModeCMDEntity());
                }
            });
        }
    };
    private TextView ed_uvp_delay;
    private TextView tv_ovp_delay;
    private TextView tv_uvp_delay;
    /**
     * Four rows each, filled by initData; a row's position is the step index packed into 0x2A.
     */
    private List<BottomSelectBean> listOvpDelay = new ArrayList<>();
    private List<BottomSelectBean> listUvpDelay = new ArrayList<>();
    /**
     * Current steps from case 30042 or the last successful pick, 0 until one of them runs; both
     * feed every 0x2A write.
     */
    private int listOvpPos;
    private int listUvpPos;
    private TextView tv_hardware_over;
    private TextView tv_hardware_under;

    /**
     * Shared by the five parameter reads, hardware and software alike; it does not serve the write
     * command, which uses paramSetResponse.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) commandEntity;
            // The first two reply bytes form a big-endian number that, added to
            // MSG_PARAMS_RESPONSE, selects the handler case; a new read needs a matching case
            // label, or its reply is only logged and counted.
            int header = (commandEntity.returnContent[0] & 0xff) << 8;
            header += commandEntity.returnContent[1] & 0xff;
            Log.i(TAG, "params return :" + paramsCMDEntity.cmdStart
                    + "   " + header
                    + "  " + HexConvert.byte2HexStr(commandEntity.returnContent, commandEntity.returnContent.length));
            // Decoding happens on timeHandler, while checkProcess runs directly in this callback.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + header);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            // A failed read is still counted, so loading does not wait on it.
            checkProcess();
        }
    };

    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            BMSParamsCMDEntity paramsCMDEntity = (BMSParamsCMDEntity) commandEntity;
            // Byte 5 of the sent command is passed to UpdateProtect; checkProcess passes -1
            // instead.
            byte paramPos = paramsCMDEntity.cmdApi[5];
            showMsg(getString(R.string.txt_Setsuccessfully));
            UpdateProtect(paramPos);
            // Reports the field name and before and after text that setParamField recorded for
            // this write.
            UpDeviceInfoHelper.getInstance().upDeviceInfo(commandEntity.paramField, commandEntity.paramBefore, commandEntity.paramAfter);
            // Cleared because the delay picker stages 0x2A writes without calling setParamField,
            // and those would otherwise report the previous write's field again.
            paramSetEntity.paramField = "";
            // 关闭工程模式
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            // Closes factory mode with a fresh command, then re-reads everything so the labels and
            // bounds changed in onClick return to the board's values. paramProcess gets 2 for the
            // hardware reads sent here plus 3 from initData, 5 in all, one per reply.
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            BluetoothUtil.getInstance().send(new BMSCloseFactoryModeCMDEntity());
            runOnUiThread(() -> {
                paramProcess += 2;
                BluetoothUtil.getInstance().send(hardwareProtectEntity);
                BluetoothUtil.getInstance().send(hardwareDelayEntity);
                initData();
            });
        }
    };
    /**
     * Result of the factory-mode request on the write path: success posts MSG_FACTORY_RESPONSE so
     * the send happens on timeHandler; failure hides loading and shows the failure text, with no
     * re-read.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            // 进入工程模式后发送参数设置
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * End of the write chain: loading hides either way, and a failed close shows the same
     * settings-failed text as a failed write.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity commandEntity, int status) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity commandEntity, int status) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Receives byte 5 of the sent write command after a successful write, or -1 from the thread
     * that checkProcess starts.
     */
    private void UpdateProtect(int flag) {
    }
}
