/*
 * Reads a battery board's current-protection settings over Bluetooth, shows them, and writes
 * single registers back when the user edits one. initData sends an IC-type request and four
 * register reads (28, 24, 52, 40). paramsResponse turns each reply into a timeHandler message
 * keyed by its start address, and the handler decodes the bytes into labels and index fields.
 * checkProcess pushes the collected values through UpdateElectric after four outcomes. Every edit
 * puts a register value into the shared paramSetEntity and starts a chain on timeHandler: the
 * factory-mode command, then the write, then the close-factory-mode command. The fields isDouble,
 * ocIndex, ocdelayed, scIndex and scDelayedIndex are shared by the decoder, the pickers, the
 * switch and the JSON export, and registers 40 and 41 are rewritten from them as whole packed
 * bytes.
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
import com.zalretro.little_elephant.entity.BMSICTypeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.BottomSelectBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.view.MyBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectricSettingsActivity extends BaseActivity {

    /**
     * Used both as the log tag and as the value stored in BluetoothUtil.QueueTag when the reads
     * start.
     */
    private static final String TAG = ElectricSettingsActivity.class.getName();
    private byte[] WriteLine = new byte[0];
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    private LinearLayout llyTwoElectric;
    private TextView tvTwoElectric;
    private LinearLayout llyShortProtection;
    private LinearLayout llyShortDelay;
    private LinearLayout mLlySecondProtection;
    private LinearLayout mLlySecondDelay;
    private TextView mTvCharCurrentProtection;
    private TextView mTvCharCurrentDelay;
    private TextView mTvCharCurrentRecoveryDelay;
    private TextView mTvDischargeProtection;
    private TextView mTvDischargeDelay;
    private TextView mTvDischargeRecoveryDelay;
    private Switch mTvSecondaryprotectionvalue;
    private TextView mTvSecondaryprotection;
    private TextView mTvSecondaryDelay;
    private TextView mTvShortprotection;
    private TextView mTvShortprotectionDelay;
    private TextView mTvShortRecoveryDelay;
    private EditText mEdCharCurrentProtection;
    private EditText mEdCharCurrentDelay;
    private EditText mEdCharCurrentRecoveryDelay;
    private EditText mEdDischargeProtection;
    private EditText mEdDischargeDelay;
    private EditText mEdDischargeRecoveryDelay;
    private EditText mEdShortRecoveryDelay;

    private TextView mTvSetCharCurrentProtection;
    /**
     * Holds the result of the most recent IsInputProtect check; each setter reads it right after
     * assigning it, so it carries nothing from one click to the next.
     */
    private boolean InputPram;
    private TextView mTvSetCharCurrentDelay;
    private TextView mTvSetCharCurrentRecoveryDelay;
    private TextView mTvSetDischargeProtection;
    private TextView mTvSetDischargeDelay;
    private TextView mTvSetDischargeRecoveryDelay;

    /**
     * isDouble, ocIndex, ocdelayed, scIndex and scDelayedIndex are the unpacked fields of
     * registers 40 and 41; the 30040 decode sets them and the switch and pickers change them. Each
     * write rebuilds a whole packed byte from them, so a change to one field also sends the
     * current value of the others.
     */
    private boolean isDouble = false;
    private int ocIndex;
    private int ocdelayed;
    private int scIndex;
    private int scDelayedIndex;

    /**
     * Sent once in initData. Its getIcType decides whether llyTwoElectric is visible, and after
     * setCurrentInfo its ocArray, ocDelayArray, scArray and scDelayArray supply the values that
     * the stored indices point into.
     */
    private BMSICTypeCMDEntity icTypeCMD;
    /**
     * Read entities built as (start register, count). Each reply's returnContent is decoded by the
     * handler case whose number ends in that start register. Data words begin at index 3, high
     * byte first, so word k of a reply sits at indices 3+2k and 4+2k.
     */
    private BMSParamsCMDEntity currentResistanceCMD;
    private BMSParamsCMDEntity chgdsgOCEntity;
    private BMSParamsCMDEntity SCEntity;
    private BMSParamsCMDEntity OCDelayEntity;
    /**
     * The write chain: factoryModeCMDEntity is sent first, its success sends paramSetEntity, and
     * the write's reply, success or failure, sends closeFactoryModeCMDEntity. paramSetEntity is
     * the one shared write entity, so its params must be set before the chain starts.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSParamsCMDEntity paramSetEntity;


    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_electric_setting;
    }

    @Override
    protected boolean useEventBus() {
        // Returns true; the empty onEventBusMsg supplies the @Subscribe method that greenrobot
        // EventBus requires of a registered subscriber.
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
        setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        llyTwoElectric = findViewById(R.id.lly_two_electric);
        tvTwoElectric = findViewById(R.id.tv_two_electric);
        llyShortProtection = findViewById(R.id.lly_short_protection);
        llyShortDelay = findViewById(R.id.lly_short_delay);
        mLlySecondProtection = findViewById(R.id.lly_second_protection);
        mLlySecondDelay = findViewById(R.id.lly_second_delay);
        mTvCharCurrentProtection = findViewById(R.id.tv_CharCurrentProtection);
        mTvCharCurrentDelay = findViewById(R.id.tv_CharCurrentDelay);
        mTvCharCurrentRecoveryDelay = findViewById(R.id.tv_CharCurrentRecoveryDelay);
        mTvDischargeProtection = findViewById(R.id.tv_DischargeProtection);
        mTvDischargeDelay = findViewById(R.id.tv_DischargeDelay);
        mTvDischargeRecoveryDelay = findViewById(R.id.tv_DischargeRecoveryDelay);
        mTvSecondaryprotectionvalue = findViewById(R.id.tv_Secondaryprotectionvalue);
        mTvSecondaryprotection = findViewById(R.id.tv_Secondaryprotection);
        mTvSecondaryDelay = findViewById(R.id.tv_SecondaryDelay);
        mTvShortprotection = findViewById(R.id.tv_Shortprotection);
        mTvShortprotectionDelay = findViewById(R.id.tv_ShortprotectionDelay);
        mTvShortRecoveryDelay = findViewById(R.id.tv_ShortRecoveryDelay);

        mEdCharCurrentProtection = findViewById(R.id.ed_CharCurrentProtection);
        mEdCharCurrentDelay = findViewById(R.id.ed_CharCurrentDelay);
        mEdCharCurrentRecoveryDelay = findViewById(R.id.ed_CharCurrentRecoveryDelay);
        mEdDischargeProtection = findViewById(R.id.ed_DischargeProtection);
        mEdDischargeDelay = findViewById(R.id.ed_DischargeDelay);
        mEdDischargeRecoveryDelay = findViewById(R.id.ed_DischargeRecoveryDelay);
        mEdShortRecoveryDelay = findViewById(R.id.ed_ShortRecoveryDelay);

        mTvSetCharCurrentProtection = findViewById(R.id.tv_set_CharCurrentProtection);
        mTvSetCharCurrentDelay = findViewById(R.id.tv_set_CharCurrentDelay);
        mTvSetCharCurrentRecoveryDelay = findViewById(R.id.tv_set_CharCurrentRecoveryDelay);
        mTvSetDischargeProtection = findViewById(R.id.tv_set_DischargeProtection);
        mTvSetDischargeDelay = findViewById(R.id.tv_set_DischargeDelay);
        mTvSetDischargeRecoveryDelay = findViewById(R.id.tv_set_DischargeRecoveryDelay);

        // The three chain entities get their response callbacks here, once; every later write
        // reuses these objects rather than creating new ones.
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
     * Register 28 divided by 10. Only the 30028 case sets it, and it is passed with isDouble to
     * setCurrentInfo. It stays 0 until that reply is decoded, so a 30040 decode handled earlier
     * uses 0.
     */
    private float Detectionresistance = 0;

    @Override
    protected void initData() {
        // QueueTag is a static field of the BluetoothUtil class, so this assignment replaces any
        // tag set elsewhere before the reads go out.
        BluetoothUtil.QueueTag = TAG;
        // The loading view stays up until checkProcess counts the fourth parameter outcome, or
        // until the IC-type request fails.
        showLoading();
        icTypeCMD = new BMSICTypeCMDEntity();
        icTypeCMD.setCmdResponse(icTypeResponse);
        BluetoothUtil.getInstance().send(icTypeCMD);

        // Register 28, one word; its decoded value feeds Detectionresistance for the 30040 case.
        currentResistanceCMD = new BMSParamsCMDEntity(28, 1);
        currentResistanceCMD.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(currentResistanceCMD);


        // Registers 24 and 25, the charge and discharge over-current limits, decoded by case
        // 30024.
        chgdsgOCEntity = new BMSParamsCMDEntity(24, 2);
        chgdsgOCEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(chgdsgOCEntity);

        // Registers 52 to 55: charge delay, charge recovery delay, discharge delay and discharge
        // recovery delay, decoded by case 30052.
        OCDelayEntity = new BMSParamsCMDEntity(52, 4);
        OCDelayEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(OCDelayEntity);

        // Registers 40 to 43, decoded by case 30040: the packed second-level and short-circuit
        // bytes in 40 and 41, and the short recovery delay in 43. The decoder does not read word
        // 42.
        SCEntity = new BMSParamsCMDEntity(40, 4);
        SCEntity.setCmdResponse(paramsResponse);
        BluetoothUtil.getInstance().send(SCEntity);
    }

    /**
     * Counts down once per parameter reply (registers 28, 24, 52 and 40), success or failure; when
     * it reaches zero, checkProcess pushes the values with UpdateElectric and hides the loading
     * view.
     */
    private int paramProcess = 4;

    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * activity, the main thread. Response callbacks post here so that decoding and view updates
     * happen on that thread. Each numeric case matches one read's start register, and the MSG_
     * constants drive the write chain.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30024:
                    // Indices 3–4 and 5–6 hold registers 24 and 25. The high byte is not masked,
                    // so its sign extends and the word is signed: 0x03 0xE8 gives 1000, shown as
                    // 10000, and 0xFC 0x18 gives -1000, shown as -10000.
                    byte[] currentReturn = chgdsgOCEntity.returnContent;
                    int chcurremt = (currentReturn[3] << 8) + (currentReturn[4] & 255);
                    int discurremt = (currentReturn[5] << 8) + (currentReturn[6] & 255);
                    chcurremt = chcurremt * 10;
                    discurremt = discurremt * 10;
                    mTvCharCurrentProtection.setText(chcurremt + "");
                    mTvDischargeProtection.setText(discurremt + "");
                    break;
                case 30040:
                    byte[] scReturn = SCEntity.returnContent;
                    HexConvert.byte2HexStr(scReturn, scReturn.length);

                    // An IC type of 0 shows the llyTwoElectric row; any other value hides it.
                    if (icTypeCMD.getIcType() == 0) {
                        llyTwoElectric.setVisibility(View.VISIBLE);
                    } else {
                        llyTwoElectric.setVisibility(View.GONE);
                    }

                    // Bit 7 of the low byte of register 41 is the double flag; the switch below
                    // shows it.
                    isDouble = (scReturn[6] & 0x80) == 128;

                    // The low nibble of register 41's low byte is the short-circuit delay index;
                    // 0xA1 gives 1.
                    scDelayedIndex = scReturn[6] & 0xF;
                    // Bits 4–6 give scIndex. For 0xA1 the binary text is 10100001, the text left
                    // after the low four digits are removed is 1010, and 1010 & 7 is 2. A byte
                    // below 8 gives a binary string shorter than four digits, so substring throws
                    // and the catch takes the same bits by shift and mask, giving 0.
                    try {
                        String str = Integer.toBinaryString(Integer.valueOf(HexConvert.byte2HexStr(scReturn[6]), 16));
                        String position = str.substring(str.length() - 4, str.length());
                        String finalstr = str.replace(position, "");
                        scIndex = Integer.parseInt(finalstr, 2) & 0x7;
                    } catch (Exception e) {
                        scIndex = scReturn[6] >>> 4 & 0x7;
                    }


                    // Register 40's low byte packs the second-level over-current index in the high
                    // nibble and its delay index in the low nibble; 0x32 gives ocIndex 3 and
                    // ocdelayed 2. The & 0xF after >>> keeps only bits 4–7, so the sign extension
                    // of a byte such as 0xF2 does not reach the result, which is 15.
                    ocdelayed = scReturn[4] & 0xF;
                    ocIndex = scReturn[4] >>> 4 & 0xF;

                    // Called before any table is read, so every table read below follows this call
                    // with the current isDouble and Detectionresistance.
                    icTypeCMD.setCurrentInfo(Detectionresistance, isDouble);

                    // The picker lists are built from the raw indices. The clamps below change
                    // only the indices used for the labels, for later writes and for the JSON
                    // export.
                    SetListSecondaryValue(ocIndex);
                    SetListSecondaryDelay(ocdelayed);
                    SetListShortDelay(scDelayedIndex);
                    SetListShortValue(scIndex);
                    mTvSecondaryprotectionvalue.setChecked(isDouble);
                    // 二级过流 保护值和延时

                    if (ocIndex > icTypeCMD.ocArray.length - 1) {
                        ocIndex = icTypeCMD.ocArray.length - 1;
                    }
                    if (ocdelayed > icTypeCMD.ocDelayArray.length - 1) {
                        ocdelayed = icTypeCMD.ocDelayArray.length - 1;
                    }
                    if (scIndex > icTypeCMD.scArray.length - 1) {
                        scIndex = icTypeCMD.scArray.length - 1;
                    }
                    if (scDelayedIndex > icTypeCMD.scDelayArray.length - 1) {
                        scDelayedIndex = icTypeCMD.scDelayArray.length - 1;
                    }
                    // ocArray and scArray entries are shown as integers and the delay tables as
                    // floats, so a delay entry of 2 shows as 2.0.
                    mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[ocIndex]));
                    mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[ocdelayed]));
                    mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[scIndex]));

                    mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[scDelayedIndex]));


                    // Register 43 at indices 9–10 is the short-circuit recovery delay, signed like
                    // the other words.
                    float srtime = (scReturn[9] << 8) + (scReturn[10] & 255);
                    mTvShortRecoveryDelay.setText(CommonUtil.formatFloat(srtime, 0));
                    // Pushes the current labels and indices right after this decode, in addition
                    // to the push that checkProcess posts after the fourth outcome.
                    UpdateElectric();
                    break;
                case 30052:
                    byte[] ocReturn = OCDelayEntity.returnContent;
                    // Indices 3–4, 5–6, 7–8 and 9–10 hold registers 52 to 55 in order, each a
                    // signed 16-bit word shown without decimals.
                    float ChCurrentDelay = (ocReturn[3] << 8) + (ocReturn[4] & 255);
                    float ChCurrentRecoveryDelay = (ocReturn[5] << 8) + (ocReturn[6] & 255);

                    float DischargeDelay = (ocReturn[7] << 8) + (ocReturn[8] & 255);
                    float DischargeRecoveryDelay = (ocReturn[9] << 8) + (ocReturn[10] & 255);


                    mTvCharCurrentDelay.setText(CommonUtil.formatFloat(ChCurrentDelay, 0));
                    mTvCharCurrentRecoveryDelay.setText(CommonUtil.formatFloat(ChCurrentRecoveryDelay, 0));

                    mTvDischargeDelay.setText(CommonUtil.formatFloat(DischargeDelay, 0));
                    mTvDischargeRecoveryDelay.setText(CommonUtil.formatFloat(DischargeRecoveryDelay, 0));
                    break;
                // Reached after both success and failure of the write, so factory mode is closed
                // either way; closeFactoryResponse then hides the loading view.
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    // 关闭工厂模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    break;
                // The write sends whatever params paramSetEntity holds at this moment, which the
                // click path set before it started the chain.
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    // 已进入工厂模式，发送参数设置
                    BluetoothUtil.getInstance().send(paramSetEntity);
                    break;
                case 30028:
                    // Register 28 divided by 10: 0x00 0x0F gives 1.5, which the 30040 case then
                    // passes to setCurrentInfo.
                    byte[] currentResistance = currentResistanceCMD.returnContent;
                    float ChargeValuess = ((currentResistance[3] << 8) + (currentResistance[4] & 255)) / 10f;
                    Detectionresistance = ChargeValuess;
                    break;
            }

        }
    };
    /**
     * A failure hides the loading view early, but the four parameter reads still run and count
     * down. Either outcome posts MSG_ICTYPE_RESPONSE_RESISTANCE to timeHandler.
     */
    private ICMDResponse icTypeResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int type) {
            timeHandler.sendEmptyMessage(Constant_xx.MSG_ICTYPE_RESPONSE_RESISTANCE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int type) {
            hideLoading();
            timeHandler.sendEmptyMessage(Constant_xx.MSG_ICTYPE_RESPONSE_RESISTANCE);
        }
    };

    /**
     * Shared by all four read entities. The handler case is chosen by the start address echoed in
     * the reply, not by which entity object answered.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int type) {
            BMSParamsCMDEntity params = (BMSParamsCMDEntity) entity;
            // The first two reply bytes are the start address, high byte first: 0x00 0x28 gives
            // 40, posted as MSG_PARAMS_RESPONSE + 40.
            int address = ((entity.returnContent[0] & 0xff) << 8) + (entity.returnContent[1] & 0xff);
            Log.i(TAG, "params return :" + params.cmdStart + "   " + address + "  " + HexConvert.byte2HexStr(entity.returnContent, entity.returnContent.length));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + address);
            checkProcess();
        }

        @Override
        public void fail(BMSCommandEntity entity, int type) {
            // A failed read still counts, so the loading view is hidden after four outcomes; the
            // labels for that read keep the text they had.
            checkProcess();
        }
    };

    /**
     * Only the fourth call reaches zero. Later calls drive the counter negative and trigger
     * nothing.
     */
    private void checkProcess() {
        paramProcess--;
        if (paramProcess == 0) {
            // Posted behind the last reply's decoding, so the shown values are the ones read.
            timeHandler.post(this::UpdateElectric);
            hideLoading();
        }
    }

    /**
     * Option lists for the four bottom-sheet pickers, with one entry per table value and its table
     * position as itemid. The SetList methods fill them in the 30040 case, and they are handed
     * directly to MyBottomSheetDialog.
     */
    List<BottomSelectBean> listShortValue = new ArrayList<>();
    List<BottomSelectBean> listShortDelay = new ArrayList<>();
    List<BottomSelectBean> listSecondary = new ArrayList<>();
    List<BottomSelectBean> listSecondaryDelay = new ArrayList<>();

    /**
     * Appends one entry per scDelayArray value to listShortDelay, flagged when its position equals
     * index, then lets RefreshList re-mark every entry in the list.
     */
    private List<BottomSelectBean> SetListShortDelay(int index) {
        for (int i = 0; i < icTypeCMD.scDelayArray.length; i++) {
            if (index == i) {
                //相等时为默认显示数据
                listShortDelay.add(new BottomSelectBean(true, Float.toString(icTypeCMD.scDelayArray[i]), i, Integer.toString(i)));
            } else {
                listShortDelay.add(new BottomSelectBean(false, Float.toString(icTypeCMD.scDelayArray[i]), i, Integer.toString(i)));
            }
        }
        return RefreshList(listShortDelay, index);
    }

    /**
     * scArray holds integer entries, which Float.toString turns into text such as 5.0, while the
     * short-circuit label shows the same entry as 5.
     */
    private List<BottomSelectBean> SetListShortValue(int index) {
        for (int i = 0; i < icTypeCMD.scArray.length; i++) {
            if (index == i) {
                //相等时为默认显示数据
                listShortValue.add(new BottomSelectBean(true, Float.toString(icTypeCMD.scArray[i]), i, Integer.toString(i)));
            } else {
                listShortValue.add(new BottomSelectBean(false, Float.toString(icTypeCMD.scArray[i]), i, Integer.toString(i)));
            }
        }
        return RefreshList(listShortValue, index);

    }

    /**
     * Same pattern for ocDelayArray, whose entries read the same in the list and on the label
     * because both use Float.toString.
     */
    private List<BottomSelectBean> SetListSecondaryDelay(int index) {
        for (int i = 0; i < icTypeCMD.ocDelayArray.length; i++) {
            if (index == i) {
                //相等时为默认显示数据
                listSecondaryDelay.add(new BottomSelectBean(true, Float.toString(icTypeCMD.ocDelayArray[i]), i, Integer.toString(i)));
            } else {
                listSecondaryDelay.add(new BottomSelectBean(false, Float.toString(icTypeCMD.ocDelayArray[i]), i, Integer.toString(i)));
            }
        }
        return RefreshList(listSecondaryDelay, index);
    }

    /**
     * ocArray entries are integers, so the list shows 5.0 where the second-level label shows 5.
     */
    private List<BottomSelectBean> SetListSecondaryValue(int index) {
        for (int i = 0; i < icTypeCMD.ocArray.length; i++) {
            if (index == i) {
                //相等时为默认显示数据
                listSecondary.add(new BottomSelectBean(true, Float.toString(icTypeCMD.ocArray[i]), i, Integer.toString(i)));
            } else {
                listSecondary.add(new BottomSelectBean(false, Float.toString(icTypeCMD.ocArray[i]), i, Integer.toString(i)));
            }
        }
        return RefreshList(listSecondary, index);
    }

    /**
     * Selects every entry whose itemid equals index and clears all others. With index 2, only
     * entries from the third table position end up selected; an index past the table's last
     * position leaves nothing selected.
     */
    private List<BottomSelectBean> RefreshList(List<BottomSelectBean> listSelect, int index) {
        for (int i = 0; i < listSelect.size(); i++) {
            if (listSelect.get(i).getItemid() == index) {
                //相等时为默认显示数据
                listSelect.get(i).setItemSelect(true);
            } else {
                listSelect.get(i).setItemSelect(false);
            }
        }
        return listSelect;
    }

    /**
     * Dispatches on the clicked view's id. The four rows open pickers, the switch rewrites
     * register 41, and each set button checks its EditText and writes one register through the
     * factory-mode chain.
     */
    public void onClickElectric(View view) {
        switch (view.getId()) {

            case R.id.lly_second_protection:
                //二级过流
                String title = getString(R.string.txt_Secondaryprotection);
                ShowDialog(title, listSecondary);
                break;
            case R.id.lly_second_delay:
                String title1 = getString(R.string.txt_Secondaryoverdelay);
                ShowDialog(title1, listSecondaryDelay);
                break;
            case R.id.lly_short_protection:
                //短路保护值
                String title3 = getString(R.string.txt_Shortcircuitprotection);
                ShowDialog(title3, listShortValue);
                break;
            case R.id.lly_short_delay:
                String title4 = getString(R.string.txt_Shortcircuitprotectiondelay);
                ShowDialog(title4, listShortDelay);
                break;
            case R.id.tv_Secondaryprotectionvalue:
                // As on read, the switch shows the double flag.
                isDouble = mTvSecondaryprotectionvalue.isChecked();
                // setCurrentInfo is rerun with the new flag, and then all four labels are read
                // again from icTypeCMD's tables at the stored indices.
                icTypeCMD.setCurrentInfo(Detectionresistance, isDouble);

                mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[ocIndex]));
                mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[ocdelayed]));
                mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[scIndex]));
                mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[scDelayedIndex]));

                if (scDelayedIndex == 0) {
                    // Bit 7 is set when isDouble, matching the read of register 41. With isDouble,
                    // scIndex 2 and delay 1 this gives 0xA1; without isDouble it gives 0x21. For a
                    // delay index above 3 no branch sets params, and the sequence sends whatever
                    // paramSetEntity last held.
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes((isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4))));
                } else if (scDelayedIndex == 1) {
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes((isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4))));
                } else if (scDelayedIndex == 2) {
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes((isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4))));
                } else if (scDelayedIndex == 3) {
                    paramSetEntity.setParams(41, 1, HexConvert.intToBytes((isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4))));
                }
                // Starts the chain: the factory-mode command, then on its success the
                // paramSetEntity write, then closing factory mode. The switch path does not call
                // showLoading, but closeFactoryResponse hides it anyway.
                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                break;
            // Register 43 takes the value as typed, after IsInputProtect checks it with 255 and 2.
            // The label is updated and the field cleared before the device answers, so a failed
            // write leaves the new text shown.
            case R.id.tv_set_ShortRecoveryDelay:
                if (!mEdShortRecoveryDelay.getText().toString().trim().equals("")) {
                    // The empty check covers only blank text; Integer.parseInt still throws
                    // NumberFormatException on any other text that is not an integer.
                    int ShortRecovery = Integer.parseInt(mEdShortRecoveryDelay.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ShortRecovery, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(43, 1, HexConvert.intToBytes(ShortRecovery));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvShortRecoveryDelay.setText(mEdShortRecoveryDelay.getText().toString().trim());
                        mEdShortRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdShortRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 24 holds tenths of the shown value: 10000 writes 1000, matching the ×10 in
            // the 30024 decode. Integer division drops the last digit, so 10005 writes 1000 while
            // the label shows 10005.
            case R.id.tv_set_CharCurrentProtection:
                if (!mEdCharCurrentProtection.getText().toString().trim().equals("")) {
                    int ChCurrent = Integer.parseInt(mEdCharCurrentProtection.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ChCurrent, 327600, 10000);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(24, 1, HexConvert.intToBytes(ChCurrent / 10));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvCharCurrentProtection.setText(mEdCharCurrentProtection.getText().toString().trim());
                        mEdCharCurrentProtection.setText("");
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "10000~327600"));
                        mEdCharCurrentProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 52, written as typed; the 30052 decode reads the same register as the
            // charge delay.
            case R.id.tv_set_CharCurrentDelay:
                if (!mEdCharCurrentDelay.getText().toString().trim().equals("")) {
                    int ChCurrentDelay = Integer.parseInt(mEdCharCurrentDelay.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ChCurrentDelay, 255, 2);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(52, 1, HexConvert.intToBytes(ChCurrentDelay));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvCharCurrentDelay.setText(mEdCharCurrentDelay.getText().toString().trim());
                        mEdCharCurrentDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 53, the charge recovery delay, written as typed.
            case R.id.tv_set_CharCurrentRecoveryDelay:
                if (!mEdCharCurrentRecoveryDelay.getText().toString().trim().equals("")) {
                    int ChCurrentRecov = Integer.parseInt(mEdCharCurrentRecoveryDelay.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(ChCurrentRecov, 255, 2);
                    if (InputPram) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x35, ChCurrentRecov);
                        paramSetEntity.setParams(53, 1, HexConvert.intToBytes(ChCurrentRecov));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvCharCurrentRecoveryDelay.setText(mEdCharCurrentRecoveryDelay.getText().toString().trim());
                        mEdCharCurrentRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdCharCurrentRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 25 takes negative tenths: -10000 writes -1000, matching the signed decode
            // in case 30024. The text is parsed with BleCommand.StrTransInt rather than
            // Integer.parseInt, and the range message quotes -10000~-327600.
            case R.id.tv_set_DischargeProtection:
                if (!mEdDischargeProtection.getText().toString().trim().equals("")) {
                    int DisCharge = BleCommand.StrTransInt(mEdDischargeProtection.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(DisCharge, -10000, -327600);
                    if (InputPram) {
                        showLoading();
                        paramSetEntity.setParams(25, 1, HexConvert.intToBytes(DisCharge / 10));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeProtection.setText(mEdDischargeProtection.getText().toString().trim());
                        mEdDischargeProtection.setText("");
                    } else {
                        showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-10000~-327600"));
                        mEdDischargeProtection.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 54, the discharge delay, written as typed.
            case R.id.tv_set_DischargeDelay:
                if (!mEdDischargeDelay.getText().toString().trim().equals("")) {
                    int DisChargeD = Integer.parseInt(mEdDischargeDelay.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(DisChargeD, 255, 2);
                    if (InputPram) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x36, DisChargeD);
                        paramSetEntity.setParams(54, 1, HexConvert.intToBytes(DisChargeD));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeDelay.setText(mEdDischargeDelay.getText().toString().trim());
                        mEdDischargeDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
            // Register 55, the discharge recovery delay, written as typed.
            case R.id.tv_set_DischargeRecoveryDelay:
                if (!mEdDischargeRecoveryDelay.getText().toString().trim().equals("")) {
                    int DisChargeR = Integer.parseInt(mEdDischargeRecoveryDelay.getText().toString().trim());
                    InputPram = BleCommand.IsInputProtect(DisChargeR, 255, 2);
                    if (InputPram) {
                        showLoading();
                        WriteLine = BleCommand.getWriteBLECommand((byte) 0x37, DisChargeR);
                        paramSetEntity.setParams(55, 1, HexConvert.intToBytes(DisChargeR));
                        BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                        mTvDischargeRecoveryDelay.setText(mEdDischargeRecoveryDelay.getText().toString().trim());
                        mEdDischargeRecoveryDelay.setText("");
                    } else {
                        showDefaultMsg(getString(R.string.txt_setvaluerange));
                        mEdDischargeRecoveryDelay.setText("");
                    }
                } else {
                    hideLoading();
                    showMsg(getString(R.string.txt_inputparametersmodify));
                }
                break;
        }
    }


    /**
     * Both outcomes post MSG_PARAMS_SET_RESPONSE, so factory mode is closed after any write. On
     * success the loading view stays up until closeFactoryResponse hides it.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int type) {
            showMsg(getString(R.string.txt_Setsuccessfully));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int type) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
            timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
        }
    };
    /**
     * Success continues the chain on timeHandler. Failure ends it, so neither the write nor the
     * close-factory command is sent.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int type) {
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity entity, int type) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * The last link of the chain: either outcome hides the loading view, and only failure shows a
     * message.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity, int type) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity entity, int type) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * Shows a picker over listSelect. The title string also decides which register field the
     * chosen position sets, so the four title resources must differ.
     */
    private void ShowDialog(String title, List<BottomSelectBean> listSelect) {
        MyBottomSheetDialog mBottomDialog = new MyBottomSheetDialog(getActivity(), title, listSelect);
        mBottomDialog.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
            @Override
            public void onClickCheck(View v, int position, boolean boolCheck) {
                showLoading();

                // A fresh IC-type request is sent first, and the selection is applied only when it
                // succeeds. On failure nothing is written and a failure message is shown.
                BMSICTypeCMDEntity cmdEntity = new BMSICTypeCMDEntity();
                cmdEntity.setCmdResponse(new ICMDResponse() {
                    @Override
                    public void success(BMSCommandEntity entity, int type) {
                        runOnUiThread(() -> {
                            // position is the picked entry's index into the matching icTypeCMD
                            // table. The labels read those tables from the activity's icTypeCMD,
                            // not from cmdEntity.
                            if (title.equals(getString(R.string.txt_Secondaryprotection))) {
                                // 二级过流
                                ocIndex = position;
                                // Register 40 is rebuilt from both nibbles: ocIndex 3 with
                                // ocdelayed 2 gives 0x32, which is 50.
                                int value = (ocIndex << 4) + ocdelayed;
                                paramSetEntity.setParams(40, 1, HexConvert.intToBytes(value));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                mTvSecondaryprotection.setText(Integer.toString(icTypeCMD.ocArray[position]));

                            } else if (title.equals(getString(R.string.txt_Secondaryoverdelay))) {
                                // 二级过流延时
                                ocdelayed = position;
                                // Same packing with the new delay index; ocIndex keeps its last
                                // decoded or picked value.
                                int value = (ocIndex << 4) + ocdelayed;
                                paramSetEntity.setParams(40, 1, HexConvert.intToBytes(value));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                mTvSecondaryDelay.setText(Float.toString(icTypeCMD.ocDelayArray[position]));

                            } else if (title.equals(getString(R.string.txt_Shortcircuitprotection))) {
                                scIndex = position;
                                // Bit 7 of the low byte is set when isDouble, as in the
                                // switch path. scIndex 2 and delay 1 without
                                // the flag give 0x21.
                                int value = (isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4));
                                paramSetEntity.setParams(41, 1, HexConvert.intToBytes(value));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                mTvShortprotection.setText(Integer.toString(icTypeCMD.scArray[position]));
                            } else if (title.equals(getString(R.string.txt_Shortcircuitprotectiondelay))) {
                                // 短路保护延时
                                scDelayedIndex = position;
                                // A delay index of 1 with scIndex 2 and isDouble set gives 0xA1.
                                int value = (isDouble ? 0x80 : 0) | (scDelayedIndex | (scIndex << 4));
                                paramSetEntity.setParams(41, 1, HexConvert.intToBytes(value));
                                BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                                mTvShortprotectionDelay.setText(Float.toString(icTypeCMD.scDelayArray[position]));
                            }

                        });
                    }

                    @Override
                    public void fail(BMSCommandEntity entity, int type) {
                        hideLoading();
                        showMsg(getString(R.string.txt_Settingfailed));
                    }
                });
                BluetoothUtil.getInstance().send(cmdEntity);
            }
        });
        mBottomDialog.show();
    }

    /**
     * Drops queued decode messages and any posted UpdateElectric runnable so that none of them
     * runs against this activity's views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != timeHandler) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {

    }

    /**
     * Wraps toElectricJson under the key electricityParam and hands the result to
     * BleInfoUpdateHelper's syncBatteryInformation. A JSONException is only printed, and that call
     * syncs nothing.
     */
    private void UpdateElectric() {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("electricityParam", toElectricJson());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(jsonObject);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public JSONObject toElectricJson() throws JSONException
    {
        JSONObject electricJson = new JSONObject();

        //充电过流
        electricJson.put("occhg", Double.parseDouble(mTvCharCurrentProtection.getText().toString().trim()));
        electricJson.put("chargeOvercurrentDelay", Double.parseDouble(mTvCharCurrentDelay.getText().toString().trim()));
        electricJson.put("chargeOvercurrentRecoverDelay", Double.parseDouble(mTvCharCurrentRecoveryDelay.getText().toString().trim()));

        //放电过流
        electricJson.put("dischargeOvercurrentProtect", Double.parseDouble(mTvDischargeProtection.getText().toString().trim()));
        electricJson.put("dischargeOvercurrentDelay", Double.parseDouble(mTvDischargeDelay.getText().toString().trim()));
        electricJson.put("dischargeOvercurrentRecoverDelay", Double.parseDouble(mTvDischargeRecoveryDelay.getText().toString().trim()));

        //二级过流
        electricJson.put("level2OvercurrentProtectV", isDouble ? 1 : 0);
        electricJson.put("level2OvercurrentProtect", ocIndex);
        electricJson.put("level2OvercurrentProtectVNo", ocIndex);//充电二级过流保护的值 阶梯
        electricJson.put("level2OvercurrentProtectNo", ocIndex);//充电二级过流保护的值 阶梯

        electricJson.put("leve2OvercurrentDelay", ocdelayed);//充电二级过流的延时

        electricJson.put("leve2OvercurrentDelayNo", ocdelayed);//充电二级过流的延时  阶梯
        //短路保护
        electricJson.put("shortcircuiProtect", scIndex);//短路保护
        electricJson.put("shortcircuiProtectNo", scIndex);//阶梯短路保护
        electricJson.put("shortcircuiProtectDelay", scDelayedIndex);//短路保护延时
        electricJson.put("shortcircuiProtectDelayNo", scDelayedIndex);//短路保护延时 阶梯
        // Parsed from the label, which holds either the decoded register 43 or the last value
        // typed.
        electricJson.put("shortcircuiProtectRecoverDelay", Double.parseDouble(mTvShortRecoveryDelay.getText().toString().trim()));
        return electricJson;
    }
}
