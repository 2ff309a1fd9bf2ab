/*
 * Builds the parameter-settings tab: a RecyclerView list of entries, each opening a settings
 * screen for the connected device. When the fragment becomes visible it reads the saved login
 * token and auth flag, rebuilds the entry list with initDataList, then asks BleInfoUpdateHelper
 * for the device's permissions. initDataList picks name and icon arrays from firmware age
 * (isOldVersion) and from the app-key and password state in BleUtils static fields, then posts the
 * result to the adapter created in initData. Taps are routed by comparing an entry's display name
 * with string resources, choosing the old or new activity variant where one exists.
 */
package com.zalretro.little_elephant.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.ParamsAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.ParamsItemBean;
import com.zalretro.little_elephant.eventbus.EventBusBMSMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.activity.BalanceSettingsActivity;
import com.zalretro.little_elephant.ui.activity.BalanceSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.BluetoothInfoActivity;
import com.zalretro.little_elephant.ui.activity.BluetoothPasswordActivity;
import com.zalretro.little_elephant.ui.activity.CapacityVoltmeterActivity;
import com.zalretro.little_elephant.ui.activity.CapacityVoltmeterOldActivity;
import com.zalretro.little_elephant.ui.activity.ConnectResistanceActivity;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsActivity;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.FunctionSettingActivity;
import com.zalretro.little_elephant.ui.activity.FunctionSettingOldActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.ProtectParamsActivity;
import com.zalretro.little_elephant.ui.activity.SystemSettingsActivity;
import com.zalretro.little_elephant.ui.activity.SystemSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.TemperatureSettingsActivity;
import com.zalretro.little_elephant.ui.activity.TemperatureSettingsOldActivity;
import com.zalretro.little_elephant.ui.base.BaseLazyFragment;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lazily loaded fragment. Views come from initView and the adapter from initData. The list
 * contents come from initDataList, which runs on each visibility change and after a failed
 * init-status change.
 */
public class ParamsFragment extends BaseLazyFragment {

    /**
     * Fully qualified class name, used as the log tag and as the value stored in
     * BluetoothUtil.QueueTag while this fragment is shown.
     */
    private static final String TAG = ParamsFragment.class.getName();
    private RecyclerView params_list;
    /**
     * Starts empty and is given to the adapter in initData as its first data set. Later contents
     * come from the new lists built in initDataList, not from this field.
     */
    private List<ParamsItemBean> listItemData = new ArrayList<>();
    /**
     * Created in initData; initDataList skips its update while this is still null.
     */
    private ParamsAdapter paramsAdapter;

    @Override
    protected void lazyLoad() {
        // Records this fragment's tag in the shared BluetoothUtil.QueueTag.
        // onFragmentVisibleChange repeats this, so the tag is restored each time the tab is shown
        // again.
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_params;
    }

    @Override
    protected boolean useEventBus() {
        // Tells the base class that this fragment does not use EventBus.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only logs on receipt; the message content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)  //在ui线程执行
    public void onEventBusMsg(EventBusBMSMsg msg){
        Log.d(TAG, "ParamsFragment permission event bus");
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Work happens only when the fragment becomes visible; becoming hidden does nothing here.
        if (isVisible) {
            BluetoothUtil.QueueTag = TAG;
            LogUtils.i("----frm:", "onFragmentVisibleChange()+"+listItemData.size());
            // The saved MAC is read before the list is rebuilt and is passed to the permission
            // query at the end.
            String bluetooth_mac = SPUtils.getInstance().getString("BluetoothMac");

            String lastUserToken = SPUtils.getInstance().getString("sp_key_user_token");
            // With no saved user token, the list is built as if no permission were held, whatever
            // the stored auth flag says. With a token, the stored sp_key_ble_auth flag decides.
            if (TextUtils.isEmpty(lastUserToken)) {
                initDataList(false);
            } else {
                initDataList(SPUtils.getInstance().getBoolean("sp_key_ble_auth"));
            }

            // The permission query is sent after the list has been rebuilt, so the list first
            // reflects the stored flag.
            BleInfoUpdateHelper.getInstance().queryDevicePermissions(bluetooth_mac);
        }
    }

    @Override
    protected void initView(View inflate) {
        // Title-bar views; their fields are declared just below this method.
        llyTopTitleBg = (RelativeLayout) inflate.findViewById(R.id.lly_top_title_bg);
        flTopBack = (FrameLayout) inflate.findViewById(R.id.fl_top_back);
        tvTopTitle = (TextView) inflate.findViewById(R.id.tv_top_title);
        tvTopTitleR = (TextView) inflate.findViewById(R.id.tv_top_title_r);
        // Shows the params tab name as the title, with an empty right-hand text.
        setTitle(getResources().getString(R.string.tab_params), "",flTopBack,tvTopTitle,tvTopTitleR);

        params_list = inflate.findViewById(R.id.params_list);
        // Vertical linear list; the adapter is attached later in initData.
        params_list.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Title-bar views found in initView and passed to setTitle.
     */
    private FrameLayout flTopBack;
    private TextView tvTopTitle,tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    /**
     * Builds the menu for the current connection state and posts it to the adapter. Name and icon
     * arrays are parallel: entry i of listItemName is drawn with listItemImg[i], so both arrays
     * must keep the same length and order. The origin-setting entry must stay at index 1 because
     * the loop below skips index 1 by position.
     */
    public void initDataList(boolean isHadPermission){
        // Default icon set, matching the default names below. Both arrays are replaced in every
        // branch except the old-version path where the app key is present and the first-level
        // password is not reported absent.
        int[] listItemImg = {
                R.drawable.ic_params_base,
                R.drawable.ic_params_init,
                R.drawable.ic_params_protect,
                R.drawable.ic_params_protect,
                R.drawable.ic_params_dl,
                R.drawable.ic_params_wd,
                R.drawable.ic_params_jh,
                R.drawable.ic_params_dr,
                R.drawable.ic_params_function,
                R.drawable.ic_params_system,
                R.mipmap.psw_icon,
        };

        // Default 11 names: no connect-resistance entry, with the password entry last.
        String[] listItemName = {
                getResources().getString(R.string.txt_BasicInformation),
                getResources().getString(R.string.txt_OriginSetting),
                getResources().getString(R.string.txt_Protect_param),
                getResources().getString(R.string.txt_Protect_times_param),
                getResources().getString(R.string.txt_Current_Settings),
                getResources().getString(R.string.txt_Temp_Settings),
                getResources().getString(R.string.txt_Balance_Settings),
                getResources().getString(R.string.txt_cap_vol),
                getResources().getString(R.string.txt_Function_Setting),
                getResources().getString(R.string.txt_System_Setting),
                getResources().getString(R.string.set_psw),
        };

        // Old firmware never lists connect resistance. The two checks run in order, so when the
        // app key is missing and the first-level password is reported absent, the second
        // assignment wins. That list keeps the password entry and drops system settings.
        if (isOldVersion()) {
            // Without an app key the trailing password entry is removed, leaving 10 entries.
            if (!BleUtils.isHaveAppKey) {
                listItemName = new String[]{
                        getResources().getString(R.string.txt_BasicInformation),
                        getResources().getString(R.string.txt_OriginSetting),
                        getResources().getString(R.string.txt_Protect_param),
                        getResources().getString(R.string.txt_Protect_times_param),
                        getResources().getString(R.string.txt_Current_Settings),
                        getResources().getString(R.string.txt_Temp_Settings),
                        getResources().getString(R.string.txt_Balance_Settings),
                        getResources().getString(R.string.txt_cap_vol),
                        getResources().getString(R.string.txt_Function_Setting),
                        getResources().getString(R.string.txt_System_Setting),
                };
                listItemImg = new int[]{
                        R.drawable.ic_params_base,
                        R.drawable.ic_params_init,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_dl,
                        R.drawable.ic_params_wd,
                        R.drawable.ic_params_jh,
                        R.drawable.ic_params_dr,
                        R.drawable.ic_params_function,
                        R.drawable.ic_params_system,
                };
            }
            // When the first-level password is reported absent, system settings is dropped and the
            // password entry stays, again 10 entries.
            if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_NO_EXITS){
                listItemName = new String[]{
                        getResources().getString(R.string.txt_BasicInformation),
                        getResources().getString(R.string.txt_OriginSetting),
                        getResources().getString(R.string.txt_Protect_param),
                        getResources().getString(R.string.txt_Protect_times_param),
                        getResources().getString(R.string.txt_Current_Settings),
                        getResources().getString(R.string.txt_Temp_Settings),
                        getResources().getString(R.string.txt_Balance_Settings),
                        getResources().getString(R.string.txt_cap_vol),
                        getResources().getString(R.string.txt_Function_Setting),
                        getResources().getString(R.string.set_psw),
                };

                listItemImg = new int[]{
                        R.drawable.ic_params_base,
                        R.drawable.ic_params_init,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_dl,
                        R.drawable.ic_params_wd,
                        R.drawable.ic_params_jh,
                        R.drawable.ic_params_dr,
                        R.drawable.ic_params_function,
                        R.mipmap.psw_icon,
                };
            }
        }else {
            // New firmware inserts connect resistance at index 8, giving 12 entries before the
            // checks below.
            listItemName = new String[]{
                    getResources().getString(R.string.txt_BasicInformation),
                    getResources().getString(R.string.txt_OriginSetting),
                    getResources().getString(R.string.txt_Protect_param),
                    getResources().getString(R.string.txt_Protect_times_param),
                    getResources().getString(R.string.txt_Current_Settings),
                    getResources().getString(R.string.txt_Temp_Settings),
                    getResources().getString(R.string.txt_Balance_Settings),
                    getResources().getString(R.string.txt_cap_vol),
                    getResources().getString(R.string.txt_Connect_resistance),
                    getResources().getString(R.string.txt_Function_Setting),
                    getResources().getString(R.string.txt_System_Setting),
                    getResources().getString(R.string.set_psw),
            };
            listItemImg=new int[]{
                    R.drawable.ic_params_base,
                    R.drawable.ic_params_init,
                    R.drawable.ic_params_protect,
                    R.drawable.ic_params_protect,
                    R.drawable.ic_params_dl,
                    R.drawable.ic_params_wd,
                    R.drawable.ic_params_jh,
                    R.drawable.ic_params_dr,
                    R.drawable.ic_params_ljnz,
                    R.drawable.ic_params_function,
                    R.drawable.ic_params_system,
                    R.mipmap.psw_icon,
            };

            // Same rule as the old-version branch: with no app key the trailing password entry is
            // dropped, leaving 11 entries.
            if (!BleUtils.isHaveAppKey) {
                listItemName = new String[]{
                        getResources().getString(R.string.txt_BasicInformation),
                        getResources().getString(R.string.txt_OriginSetting),
                        getResources().getString(R.string.txt_Protect_param),
                        getResources().getString(R.string.txt_Protect_times_param),
                        getResources().getString(R.string.txt_Current_Settings),
                        getResources().getString(R.string.txt_Temp_Settings),
                        getResources().getString(R.string.txt_Balance_Settings),
                        getResources().getString(R.string.txt_cap_vol),
                        getResources().getString(R.string.txt_Connect_resistance),
                        getResources().getString(R.string.txt_Function_Setting),
                        getResources().getString(R.string.txt_System_Setting),
                };
                listItemImg=new int[]{
                        R.drawable.ic_params_base,
                        R.drawable.ic_params_init,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_dl,
                        R.drawable.ic_params_wd,
                        R.drawable.ic_params_jh,
                        R.drawable.ic_params_dr,
                        R.drawable.ic_params_ljnz,
                        R.drawable.ic_params_function,
                        R.drawable.ic_params_system,
                };
            }

            // Overrides the previous assignment when both apply: system settings is removed and
            // the password entry is kept, leaving 11 entries.
            if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_NO_EXITS){
                listItemName = new String[]{
                        getResources().getString(R.string.txt_BasicInformation),
                        getResources().getString(R.string.txt_OriginSetting),
                        getResources().getString(R.string.txt_Protect_param),
                        getResources().getString(R.string.txt_Protect_times_param),
                        getResources().getString(R.string.txt_Current_Settings),
                        getResources().getString(R.string.txt_Temp_Settings),
                        getResources().getString(R.string.txt_Balance_Settings),
                        getResources().getString(R.string.txt_cap_vol),
                        getResources().getString(R.string.txt_Connect_resistance),
                        getResources().getString(R.string.txt_Function_Setting),
                        getResources().getString(R.string.set_psw),
                };

                listItemImg = new int[]{
                        R.drawable.ic_params_base,
                        R.drawable.ic_params_init,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_protect,
                        R.drawable.ic_params_dl,
                        R.drawable.ic_params_wd,
                        R.drawable.ic_params_jh,
                        R.drawable.ic_params_dr,
                        R.drawable.ic_params_ljnz,
                        R.drawable.ic_params_function,
                        R.mipmap.psw_icon,
                };
            }
        }

        // Built fresh on each call and captured by the posted Runnable, so a later call cannot
        // change a list that is already queued.
        final List<ParamsItemBean> listItemDataNew = new ArrayList<>();
        // The full list needs either the permission flag or an accepted second-level password. The
        // fragment must also be attached and BluetoothUtil must already hold base info. If any of
        // these fails, the short list below is built instead.
        if ((isHadPermission
                || BleUtils.blePswStatus==Constant_xx.SECOND_LEVEL_PSW_OK)
                && isAdded() && BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null) {
            // Example: new firmware, app key present, password state normal, displayInit false.
            // That gives 12 names; index 1 is skipped, so 11 items result, with ids 0, 2, 3 and so
            // on keeping their array positions.
            for (int i = 0; i < listItemName.length; i++) {
                //初始化配置是否显示
                if (i == 1){
                    // Only position 1 is tested, which is the origin-setting entry in every array
                    // above.
                    if (!BleUtils.displayInit){
                        continue;
                    }
                }
                ParamsItemBean paramsItemBean = new ParamsItemBean(i, listItemName[i], listItemImg[i]);
                listItemDataNew.add(paramsItemBean);
            }
        } else {
            // Basic information is always the first entry of the short list.
            listItemDataNew.add(new ParamsItemBean(0, listItemName[0], listItemImg[0]));

            //无连接状态，未获取到权限，或错误密码状态移除
            if (BleUtils.blePswStatus!=Constant_xx.FIRST_LEVEL_PSW_NO_EXITS &&BleUtils.displayInit){
                // Origin setting is shown only when the first-level password is not reported
                // absent and displayInit is set.
                listItemDataNew.add(new ParamsItemBean(1, getString(R.string.txt_OriginSetting), R.drawable.ic_params_init));
            }

            // With an app key the password entry is appended, so the short list holds one to three
            // entries.
            if (BleUtils.isHaveAppKey){
                //设置手机密码
                listItemDataNew.add(new ParamsItemBean(1, getResources().getString(R.string.set_psw), R.mipmap.psw_icon));
            }
        }

        // View.post queues the update to run on the thread that owns the view, so the adapter is
        // changed on the UI thread.
        params_list.post(new Runnable() {
            @Override
            public void run() {
                // The adapter exists only after initData has run. Before that, the built list is
                // dropped and the adapter keeps its initial data.
                if (paramsAdapter != null && params_list != null) {
                    LogUtils.i("----frm:", "initDataList()222+"+listItemDataNew.size());
                    paramsAdapter.setNewData(listItemDataNew);
                    LogUtils.i("----frm:", "initDataList()+"+listItemDataNew.size());
                }
            }
        });
    }


    /**
     * Only a failure triggers a rebuild, using the stored auth flag without the token check done
     * in onFragmentVisibleChange. A success leaves the list as it is.
     */
    public void changeInitStatus(boolean success) {
        if (!success) {
            initDataList(SPUtils.getInstance().getBoolean("sp_key_ble_auth"));
        }
    }


    @Override
    protected void initViewPager(View inflate) {
    }

    @Override
    protected void initData() {
        LogUtils.i("----frm:", "initData()+"+listItemData.size());
        // Creating the adapter here lets later initDataList updates apply; until this runs, posted
        // updates are skipped.
        paramsAdapter = new ParamsAdapter(getActivity());
        //第一次初始化的数据
        paramsAdapter.setNewData(listItemData);
        params_list.setAdapter(paramsAdapter);
        // 设置点击事件
        paramsAdapter.setOnItemClickListener(new ParamsAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, ParamsItemBean paramsItemBean) {
                paramsItemBean.getId();

                // Password, basic information and origin setting open without the canableOperate
                // check further down.
                if (paramsItemBean.getName().equals(getString(R.string.set_psw))){
                    Intent in = new Intent(getActivity(), BluetoothPasswordActivity.class);
                    startActivity(in);
                    return;
                }

                if (paramsItemBean.getName().equals(getString(R.string.txt_BasicInformation))){
                    Intent in = new Intent(getActivity(), BluetoothInfoActivity.class);
                    startActivity(in);
                    return;
                }

                //初始化配置
                if (paramsItemBean.getName().equals(getString(R.string.txt_OriginSetting))){
                    Intent in = new Intent(getActivity(), InitSettingsActivity.class);

                    // Old firmware gets the Old variant of the screen. The title extra is set
                    // after that choice, so both variants receive it.
                    if (isOldVersion()){
                        in = new Intent(getActivity(), InitSettingsOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                    return;
                }

                // The remaining screens open only when canableOperate returns true; otherwise the
                // tap does nothing here.
                if (!canableOperate()){
                    return;
                }

                if (paramsItemBean.getName().equals(getString(R.string.txt_Protect_param))) {
                    // ProtectParamsActivity serves old and new firmware alike.
                    Intent in = new Intent(getActivity(), ProtectParamsActivity.class);
                    // Both protection entries open the same activity; the title extra is the only
                    // difference between them.
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                } else if (paramsItemBean.getName().equals(getString(R.string.txt_Protect_times_param))) {
                    // The protection delay times live on the protection-parameter page.
                    Intent in = new Intent(getActivity(), ProtectParamsActivity.class);
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                } else if (paramsItemBean.getName().equals(getString(R.string.txt_Current_Settings))) {
                    Intent in = new Intent(getActivity(), ElectricSettingsActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), ElectricSettingsOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                } else if (paramsItemBean.getName().equals(getString(R.string.txt_Temp_Settings))) {
                    Intent in = new Intent(getActivity(), TemperatureSettingsActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), TemperatureSettingsOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                } else if (paramsItemBean.getName().equals(getString(R.string.txt_Balance_Settings))) {
                    Intent in = new Intent(getActivity(), BalanceSettingsActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), BalanceSettingsOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                }else if (paramsItemBean.getName().equals(getString(R.string.txt_cap_vol))){
                    Intent in =  new Intent(getActivity(), CapacityVoltmeterActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), CapacityVoltmeterOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                }else if (paramsItemBean.getName().equals(getString(R.string.txt_Connect_resistance))){
                    // Connect resistance has a single screen, and initDataList lists it only for
                    // firmware that is not old.
                    Intent in =  new Intent(getActivity(), ConnectResistanceActivity.class);
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                }else if (paramsItemBean.getName().equals(getString(R.string.txt_Function_Setting))){
                    Intent in =  new Intent(getActivity(), FunctionSettingActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), FunctionSettingOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);

                }else if (paramsItemBean.getName().equals(getString(R.string.txt_System_Setting))){
                    // System settings is missing from every list built while the first-level
                    // password is reported absent, so this branch is reached only in other states.
                    Intent in =  new Intent(getActivity(), SystemSettingsActivity.class);

                    if (isOldVersion()){
                        in = new Intent(getActivity(), SystemSettingsOldActivity.class);
                    }
                    in.putExtra(Constant_xx.KEY_Activity_Title, paramsItemBean.getName());
                    startActivity(in);
                }

            }
        });

    }


}
