/*
 * Drives the battery control screen: charge and discharge switches plus a grid of actions, each
 * sent to the device as a command entity through BluetoothUtil. Each time the screen becomes
 * visible, the switch states and grid items are rebuilt from the cached base info, the login state
 * and the stored authorization flag. Current calibration is a three-step chain. The factory-mode
 * command is sent first, and its success posts Tag_Processing so that mHandler sends adjustEntity.
 * The success of adjustEntity, through cmdResponse, then sends the close-factory-mode command,
 * whose response ends the loading state.
 */
package com.zalretro.little_elephant.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.ControlAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSAdjustCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSControlCMDEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSLockOldCMDEntity;
import com.zalretro.little_elephant.entity.BMSSwitchCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ControlBean;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.activity.VoltageCalibrationActivity;
import com.zalretro.little_elephant.ui.base.BaseLazyFragment;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.DisplayUtils;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.InputDialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControlFragment extends BaseLazyFragment implements View.OnClickListener {
    private static final String TAG = ControlFragment.class.getName();
    /**
     * Compared with the cmd of a failed command; a match schedules a refresh of both switches
     * after one second.
     */
    private static final char Tag_Control_Response = '\u00fb';
    /**
     * Message codes handled by mHandler: one re-reads the switch states, the other sends the
     * pending adjustEntity.
     */
    private static final int Tag_Error_Response = 20000;
    private static final int Tag_Processing = 32000;
    private RelativeLayout llyTopTitleBg;
    private FrameLayout flTopBack;
    private TextView tvTopTitle,tvTopTitleR;
    private TextView btn_charge,btn_discharge;
    private TextView switch_charge,switch_discharge;
    private GridView gridView;
    /**
     * Mirrors the last state drawn; onClick reads the state from each switch's view tag instead.
     */
    private boolean switchShargeState=false,switchDisShargeState=false;
    private byte[] WriteLine = new byte[0];
    private ControlAdapter mAdapter;

    /**
     * Created once in initView with types 1 to 5. controlBeans holds the subset currently shown
     * and is the same list given to mAdapter, so it is cleared and refilled rather than replaced.
     */
    private ControlBean autoBalance,currentCalibration,voltageCalibration,cleanAlarm,reset;
    private List<ControlBean> controlBeans=new ArrayList<>();

    /**
     * Built once in initView; adjustEntity is rebuilt for each calibration and is what mHandler
     * sends once factory mode succeeds.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSAdjustCMDEntity adjustEntity;
    private int resProcess=0;

    /**
     * Shared by the grid actions, the switch commands and adjustEntity, so the success of any of
     * them sends the close-factory-mode command.
     */
    private ICMDResponse cmdResponse=new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity,int pagerIndex) {
            BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
        }

        @Override
        public void fail(BMSCommandEntity entity,int pagerIndex) {
            // Only responses with this cmd trigger the delayed re-read. The re-read redraws both
            // switches from the cached base info, replacing the state that onClick drew in
            // advance.
            if (entity.cmd== Tag_Control_Response){
                mHandler.sendEmptyMessageDelayed(Tag_Error_Response,1000);
            }
            // isAdded guards getString, which needs the fragment to be attached.
            if (isAdded()){
                showDefaultMsg(getString(R.string.txt_Settingfailed));
            }
        }
    };

    private ICMDResponse factoryResponse=new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity,int pagerIndex) {
            // Posted through mHandler rather than sent directly, so adjustEntity goes out in a
            // later message after this callback returns.
            mHandler.sendEmptyMessage(Tag_Processing);
        }
        @Override
        public void fail(BMSCommandEntity entity,int pagerIndex) {
            hideLoading();
            if (isAdded()){
                showMsg(getString(R.string.txt_Settingfailed));
            }
        }
    };
    private ICMDResponse closeFactoryResponse=new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity entity,int pagerIndex) {
            hideLoading();
            if (isAdded()){
                showMsg(getString(R.string.txt_Setsuccessfully));
            }
        }
        @Override
        public void fail(BMSCommandEntity entity,int pagerIndex) {
            hideLoading();
            if (isAdded()){
                showMsg(getString(R.string.txt_Settingfailed));
            }
        }
    };

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Tag_Error_Response:
                    if (isAdded()){
                        GetChargeState();
                    }
                    break;
                case Tag_Processing:
                    BluetoothUtil.getInstance().send(adjustEntity);
                    break;
            }
        }
    };

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onFragmentVisibleChange(boolean visible) {
        if (visible){
            BluetoothUtil.QueueTag=TAG;
            GetChargeState();
            // Runs after GetChargeState with the same stored flag, so the grid ends up with the
            // same items; only GetChargeState changes the column count.
            initDataList(SPUtils.getInstance().getBoolean("sp_key_ble_auth",false));
            String mac = SPUtils.getInstance().getString("BluetoothMac");
            BleInfoUpdateHelper.getInstance().queryDevicePermissions(mac);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_control;
    }

    @Override
    protected void initView(View view) {
        llyTopTitleBg = view.findViewById(R.id.lly_top_title_bg);
        flTopBack = view.findViewById(R.id.fl_top_back);
        tvTopTitle = view.findViewById(R.id.tv_top_title);
        tvTopTitleR = view.findViewById(R.id.tv_top_title_r);
        setTitle(getResources().getString(R.string.tab_control),"", flTopBack ,tvTopTitle,tvTopTitleR);
        btn_charge = view.findViewById(R.id.btn_charge);
        btn_discharge = view.findViewById(R.id.btn_discharge);
        gridView = view.findViewById(R.id.gridView);
        switch_charge = view.findViewById(R.id.switch_charge);
        switch_discharge = view.findViewById(R.id.switch_discharge);
        autoBalance = new ControlBean(1, R.drawable.selector_btn_ic_balanced, getString(R.string.txt_AutoBalance));controlBeans.add(autoBalance);
        currentCalibration = new ControlBean(2, R.drawable.selector_btn_ic_voltage, getString(R.string.txt_Currentcalibration));controlBeans.add(currentCalibration);
        voltageCalibration = new ControlBean(3, R.drawable.selector_btn_ic_electric, getString(R.string.txt_Voltagecalibration));controlBeans.add(voltageCalibration);
        cleanAlarm = new ControlBean(4, R.drawable.selector_btn_ic_warn, getString(R.string.txt_Clearalarm));controlBeans.add(cleanAlarm);
        reset = new ControlBean(5, R.drawable.selector_btn_ic_reset, getString(R.string.txt_Resetcapacity));controlBeans.add(reset);

        mAdapter = new ControlAdapter(getActivity(), controlBeans);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Dispatches on the bean type rather than the position because the list is rebuilt
                // with a varying subset. For example, without authorization the new-version list
                // is autoBalance, cleanAlarm and reset, so position 1 is type 4.
                switch (controlBeans.get(position).getType()){
                    case 1:
                        BMSControlCMDEntity ctrl=new BMSControlCMDEntity();
                        ctrl.setContent(BMSControlCMDEntity.openBalance);
                        ctrl.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(ctrl);
                        break;
                    case 2:
                        showAdjustCurrent();
                        break;
                    case 3:
                        // Only voltage calibration is gated by canableOperate; the other actions
                        // are sent without that check.
                        if (!canableOperate()) return;
                        Intent _intent =new Intent(getActivity(),VoltageCalibrationActivity.class);
                        _intent.putExtra(Constant_xx.KEY_Activity_Title,getString(R.string.txt_Voltagecalibration));
                        startActivity(_intent);
                        break;
                    case 4:
                        BMSControlCMDEntity clear=new BMSControlCMDEntity();
                        clear.setContent(BMSControlCMDEntity.clearProtection);
                        clear.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(clear);
                        break;
                    case 5:
                        BMSControlCMDEntity reset=new BMSControlCMDEntity();
                        reset.setContent(BMSControlCMDEntity.resetCapacity);
                        reset.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(reset);
                        break;
                }
            }
        });

        // Both switches start drawn as off until GetChargeState reads the device state.
        switchChargeState(false);
        switchDisChargeState(false);

        // The factory-mode entities are reused for every current calibration, and their responses
        // continue or end the chain.
        factoryModeCMDEntity=new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);

        closeFactoryModeCMDEntity=new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);
    }
    private void switchChargeState(boolean switchState){
        switchShargeState=switchState;
        Drawable drawable = mContext.getResources().getDrawable(switchState?R.drawable.ic_charge_b:R.drawable.ic_charge_a);
        // setCompoundDrawables needs the drawable bounds set beforehand, so the drawable's minimum
        // size is used.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btn_charge.setCompoundDrawables(null,null,null,drawable);

        switch_charge.setBackground(getActivity().getDrawable(switchState?R.drawable.ic_slide_on:R.drawable.ic_slide_off));
        switch_charge.setText(getResources().getString(switchState ? R.string.txt_SwitchTurnedOn : R.string.txt_SwitchTurnedOff));
        // The tag holds the state that onClick reads back to decide which command to send.
        switch_charge.setTag(switchState);
        // The 16 dp padding moves the label to the side opposite the slider knob.
        if(switchState){
            switch_charge.setPadding(0,0,DisplayUtils.dip2px(getActivity(),16),0);
        }else{
            switch_charge.setPadding(DisplayUtils.dip2px(getActivity(),16),0,0,0);
        }
    }
    private void switchDisChargeState(boolean switchState){
        // Same drawing and tag handling as switchChargeState, applied to the discharge button and
        // switch.
        switchDisShargeState=switchState;
        Drawable drawable = mContext.getResources().getDrawable(switchState?R.drawable.ic_discharge_b:R.drawable.ic_discharge_a);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btn_discharge.setCompoundDrawables(null,null,null,drawable);

        switch_discharge.setBackground(getActivity().getDrawable(switchState?R.drawable.ic_slide_on:R.drawable.ic_slide_off));
        switch_discharge.setText(getResources().getString(switchState ? R.string.txt_SwitchTurnedOn : R.string.txt_SwitchTurnedOff));
        switch_discharge.setTag(switchState);
        if(switchState){
            switch_discharge.setPadding(0,0,DisplayUtils.dip2px(getActivity(),16),0);
        }else{
            switch_discharge.setPadding(DisplayUtils.dip2px(getActivity(),16),0,0,0);
        }
    }
    @Override
    protected void initData() {
        btn_charge.setOnClickListener(this);
        switch_charge.setOnClickListener(this);
        btn_discharge.setOnClickListener(this);
        switch_discharge.setOnClickListener(this);
    }

    /**
     * Both lazy-load hooks are empty; this screen refreshes its state each time it becomes visible
     * instead.
     */
    @Override
    protected void initViewPager(View v) {

    }

    @Override
    protected void lazyLoad() {

    }

    private void showAdjustCurrent(){
        // The dialog is prefilled with the current from the cached base info.
        float current = BluetoothUtil.getInstance().getBaseInfoCMDEntity().current;
        InputDialogHelper.showDialog(getActivity(), current, getString(R.string.txt_Currentcalibration), new InputDialogHelper.DialogMyListener() {
            @Override
            public void rightBottomViewClick(Dialog dialog, String etContent, View v) {
                float fcc=BleCommand.StrTransFloat(etContent);
                int MaxA=320,MinA=0;
                // The magnitude is checked against 0 to 320 A, so negative input is accepted too,
                // and its sign is dropped when the payload is built.
                if (BleCommand.IsInputProtect(Math.abs(fcc),MaxA,MinA)){
                    // Zero input sends a dedicated command with a zero payload. Non-zero input
                    // picks the charge or discharge command from the sign of the live current.
                    if (fcc==0){
                        adjustEntity=new BMSAdjustCMDEntity('\u00ad');
                        adjustEntity.setContent(HexConvert.intToBytes(0));
                        adjustEntity.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                    }else {
                        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().current>0){
                            //充电校正
                            adjustEntity=new BMSAdjustCMDEntity('\u00ae');
                            // The payload is the magnitude in hundredths of an ampere, truncated
                            // to int; for example, 12.5 A and -12.5 A both give 1250.
                            adjustEntity.setContent(HexConvert.intToBytes((int)Math.abs(fcc*100)));
                            adjustEntity.setCmdResponse(cmdResponse);
                            // Only the factory-mode command is sent here; adjustEntity follows
                            // after factoryResponse succeeds.
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }else if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().current<0){
                            //放电校正
                            adjustEntity=new BMSAdjustCMDEntity('\u00af');
                            adjustEntity.setContent(HexConvert.intToBytes((int)Math.abs(fcc*100)));
                            adjustEntity.setCmdResponse(cmdResponse);
                            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
                        }else {
                            // With the live current at exactly zero the direction is unknown, so
                            // nothing is sent and an error is shown.
                            hideLoading();
                            showDefaultMsg(getResources().getString(R.string.txt_tip_currentadjust_err));
                        }
                    }
                    // The dialog closes for every in-range input, including the zero-current error
                    // case. Out-of-range input keeps it open and shows the range message.
                    if (dialog!=null){
                        dialog.dismiss();
                    }
                }else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween),MinA+"~"+MaxA+ "A"));
                }
            }

            @Override
            public void leftBottomViewClick(Dialog dialog, View v) {
            }

            @Override
            public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {
            }
        });
    }

    private void GetChargeState(){
        // Nothing is redrawn until the base info exists.
        if(BluetoothUtil.getInstance().getBaseInfoCMDEntity()!=null){
            switchChargeState(BluetoothUtil.getInstance().getBaseInfoCMDEntity().chargeSwithOnOff);
            switchDisChargeState(BluetoothUtil.getInstance().getBaseInfoCMDEntity().outputSwitchOnOff);
            boolean kye_ble_auth = SPUtils.getInstance().getBoolean("sp_key_ble_auth", false);
            // Old-version devices show at most the two calibration items, in two columns. Newer
            // ones show balance, the optional calibration items, alarm clearing and capacity
            // reset, in three columns.
            if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion){
                controlBeans.clear();
                if (isLogin()&&kye_ble_auth){
                    controlBeans.add(currentCalibration);
                    controlBeans.add(voltageCalibration);
                }
                gridView.setNumColumns(2);
                mAdapter.notifyDataSetChanged();
            }else {
                controlBeans.clear();
                controlBeans.add(autoBalance);
                if (isLogin()&&kye_ble_auth){
                    controlBeans.add(currentCalibration);
                    controlBeans.add(voltageCalibration);
                }
                controlBeans.add(cleanAlarm);
                controlBeans.add(reset);
                gridView.setNumColumns(3);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no Bluetooth connection, neither switch command is sent and only a message is
        // shown.
        if(BluetoothUtil.getInstance().isBleConnected()){
            switch (v.getId()){
                case R.id.switch_charge:
                    // The current state comes from the tag written by switchChargeState.
                    boolean charge=(boolean)switch_charge.getTag();
                    if(BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion){
                        // Old-version devices take one lock command carrying both switch states:
                        // the current charge state and the inverted discharge state.
                        BMSLockOldCMDEntity port = new BMSLockOldCMDEntity();
                        port.setLockState("",!(boolean)switch_discharge.getTag(),charge);
                        port.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(port);
                    }else {
                        BMSSwitchCMDEntity chargeSwitch=new BMSSwitchCMDEntity();
                        // A switch drawn as on is sent CLOSE, and one drawn as off is sent OPEN.
                        chargeSwitch.setContent(BMSSwitchCMDEntity.CHARGE,charge?BMSSwitchCMDEntity.CLOSE:BMSSwitchCMDEntity.OPEN);
                        chargeSwitch.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(chargeSwitch);
                    }
                    //点击后直接切换显示状态
                    switchChargeState(!charge);
                    break;
                case R.id.switch_discharge:
                    boolean disCharge=(boolean)switch_discharge.getTag();
                    // Here the lock command carries the current discharge state and the inverted
                    // charge state.
                    if(BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion){
                        BMSLockOldCMDEntity port = new BMSLockOldCMDEntity();
                        port.setLockState("",disCharge,!(boolean)switch_charge.getTag());
                        port.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(port);
                    }else {
                        BMSSwitchCMDEntity disChargeSwitch=new BMSSwitchCMDEntity();
                        disChargeSwitch.setContent(BMSSwitchCMDEntity.DISCHARGE,disCharge?BMSSwitchCMDEntity.CLOSE:BMSSwitchCMDEntity.OPEN);
                        disChargeSwitch.setCmdResponse(cmdResponse);
                        BluetoothUtil.getInstance().send(disChargeSwitch);
                    }
                    //点击后直接切换显示状态
                    switchDisChargeState(!disCharge);
                    break;
            }
        }else {
            showDefaultMsg(getResources().getString(R.string.txt_connect_no));
        }
    }

    /**
     * 初始化数据源
     * @param isBleAuth 蓝牙授权状态
     */
    public void initDataList(boolean isBleAuth){
        // Same item selection as GetChargeState, but the grid column count is left unchanged.
        if (BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion){
            controlBeans.clear();
            if (isLogin()&&isBleAuth){
                controlBeans.add(currentCalibration);
                controlBeans.add(voltageCalibration);
            }
            mAdapter.notifyDataSetChanged();
        }else {
            controlBeans.clear();
            controlBeans.add(autoBalance);
            if (isLogin()&&isBleAuth){
                controlBeans.add(currentCalibration);
                controlBeans.add(voltageCalibration);
            }
            controlBeans.add(cleanAlarm);
            controlBeans.add(reset);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * useEventBus returns true, so this subscriber is declared, but its body is empty and every
     * event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg){
    }
}
