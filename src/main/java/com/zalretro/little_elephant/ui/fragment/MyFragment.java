/*
 * Shows the account page: the login state, entries for the profile, device unbinding, line
 * selection, about and two web help pages, a battery-optimization shortcut and a debug-log switch.
 * Logout happens in two steps: the confirmation dialog sends a logout packet through NettyClient,
 * removes the token and switches the UI at once, and the logout event that later arrives on
 * EventBus clears the other stored credentials, drops Bluetooth and opens the login screen. State
 * is shared through SPUtils keys such as the user name and token, and through
 * BluetoothUtil.QueueTag, which this fragment claims when it loads or becomes visible. The view
 * fields set in initView are read by initData, RefreshStatus and initLoginState, so those need
 * initView to have run first.
 */
package com.zalretro.little_elephant.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.activity.AboutActivity;
import com.zalretro.little_elephant.ui.activity.AddInfoActivity;
import com.zalretro.little_elephant.ui.activity.CommonWebActivity;
import com.zalretro.little_elephant.ui.activity.LoginActivity;
import com.zalretro.little_elephant.ui.activity.OtaActivity;
import com.zalretro.little_elephant.ui.activity.SelectLineActivity;
import com.zalretro.little_elephant.ui.activity.UnBindDeviceActivity;
import com.zalretro.little_elephant.ui.base.BaseLazyFragment;
import com.zalretro.little_elephant.util.AppUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CauseUtils;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.zalretro.little_elephant.view.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseLazyFragment {


    /**
     * Also written into BluetoothUtil.QueueTag, so the value names this fragment as the current
     * queue owner.
     */
    private static final String TAG = MyFragment.class.getCanonicalName();
    private LinearLayout llyMyInfo;
    private LinearLayout llyUnbindDevice;
    private LinearLayout llyMyBattery;
    private LinearLayout llyMyBms;
    private LinearLayout llyMyAbout;
    private LinearLayout llyMyOutLogin;
    private ImageView ivMyLogin;
    private TextView tvMyLogin;
    private TextView tvMyBattery;
    private TextView tvMyBms;
    /**
     * Shown only while isLogin() is true. changeDevicesGone toggles it each time the fragment
     * becomes visible or resumes.
     */
    private RelativeLayout device_layout;
    private LinearLayout lly_my_line;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_my;
    }

    /**
     * Runs on the main thread because both handled cases touch views. Code 2 only redraws the
     * login area, SOCKET_LOGOUT runs the local logout cleanup, and every other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) {
            return;
        }
        switch (event.getMsgCode()) {
            case 2:
                RefreshStatus();
                break;
            case Constant_xx.SOCKET_LOGOUT:
                Log.d(TAG, "receive event  104");
                hideLoading();
                // The message is read as JSON. A status other than 1 shows the text that
                // CauseUtils maps from "code", but the cleanup below still runs, so a failed reply
                // still logs the user out locally.
                JSONObject object = new JSONObject(event.getMsg().toString());
                if (object.getInt("status") != 1) {
                    showDefaultMsg(CauseUtils.getCauseStr(object.getInt("code")));
                }
                // Overwrites the name, token and password with empty strings and the BLE
                // authorization flag with false, instead of removing the keys.
                SPUtils.getInstance().put("sp_key_user_token", "");
                SPUtils.getInstance().put("sp_key_user_name", "");
                SPUtils.getInstance().put("sp_key_user_pwd", "");
                SPUtils.getInstance().put("sp_key_ble_auth", false);

                //退出时断开所有蓝牙连接
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().disconnectAllDevice();
                // Redraws the page as logged out before the login screen is pushed on top. The
                // fragment itself stays alive underneath.
                initLoginState(false, "");
                startActivity(new Intent(getActivity(), LoginActivity.class));

                break;
        }
    }

    @Override
    protected void lazyLoad() {
        // Claims the Bluetooth queue tag on the first lazy load. onFragmentVisibleChange claims it
        // again on later visits.
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Acts only when the fragment becomes visible: it reapplies the device row's visibility,
        // takes back the queue tag from whichever screen held it, and redraws the login state.
        if (isVisible) {
            changeDevicesGone();
            BluetoothUtil.QueueTag = TAG;
            RefreshStatus();
        }
    }

    @Override
    protected void initView(View view) {

        llyMyInfo = view.findViewById(R.id.lly_my_info);
        device_layout = view.findViewById(R.id.device_layout);
        llyUnbindDevice = view.findViewById(R.id.lly_unbind_device);
        llyMyBattery = view.findViewById(R.id.lly_my_battery);
        llyMyBms = view.findViewById(R.id.lly_my_bms);
        llyMyAbout = view.findViewById(R.id.lly_my_about);
        llyMyOutLogin = view.findViewById(R.id.lly_my_out_login);
        ivMyLogin = view.findViewById(R.id.iv_my_login);
        tvMyLogin = view.findViewById(R.id.tv_my_login);
        tvMyBattery = view.findViewById(R.id.tv_my_battery);
        tvMyBms = view.findViewById(R.id.tv_my_bms);
        lly_my_line = view.findViewById(R.id.lly_my_line);

        ((TextView)view.findViewById(R.id.tv_version)).setText("V "+XXApplication.getInstance().getVersionName());

        // The switch starts from the static IdsLog.DEBUG_SAVE flag. Each toggle updates that flag
        // for the running process and also stores it under "SP_KEY_Log".
        Switch logSwitch = view.findViewById(R.id.logSwitch);
        RelativeLayout debugInfoLayout = view.findViewById(R.id.debugInfoLayout);
        logSwitch.setChecked(IdsLog.DEBUG_SAVE);
        logSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            IdsLog.DEBUG_SAVE = b;
            SPUtils.getInstance().put("SP_KEY_Log", b);
        });
        // When the app is not yet exempt from battery optimization, this opens the system request
        // screen for this package through a "package:" URI. Any exception while starting it is
        // caught and printed, so a device without that screen does not crash. When the app is
        // already exempt, it shows a toast instead.
        view.findViewById(R.id.lly_setting).setOnClickListener(v -> {
            if (!AppUtils.isIgnoringBatteryOptimizations(getContext())) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.getInstance().showDefault(getContext(), getString(R.string.ignored));
            }
        });
        // The OTA entry is hidden, but its listener is still attached. When triggered, it refuses
        // to open OtaActivity unless a BLE device is connected.
        view.findViewById(R.id.tv_ota).setVisibility(View.GONE);
        view.findViewById(R.id.tv_ota).setOnClickListener(v -> {
            if (!BluetoothUtil.getInstance().isBleConnected()) {
                ToastUtils.getInstance().showDefault(requireContext(), R.string.please_connect_device);
                return;
            }
            Intent intent = new Intent(requireContext(), OtaActivity.class);
            startActivity(intent);
        });
    }

    private void changeDevicesGone() {
        // Shows the device section for a logged-in user and removes it from the layout (GONE)
        // otherwise.
        if (isLogin()) {
            device_layout.setVisibility(View.VISIBLE);
        } else {
            device_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming, for example when returning from the login or profile screens, redraws the
        // login state and the device section.
        RefreshStatus();
        changeDevicesGone();

    }

    private void RefreshStatus() {
        // Starts from an empty string. If reading the name throws, it falls back to
        // "sp_key_user_phone". If both reads fail or return empty, the account text passed on
        // stays "".
        String accountStr = "";
        try {
            if (!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_name"))) {
                accountStr = SPUtils.getInstance().getString("sp_key_user_name");
            }
        } catch (Exception e) {
            try {
                if (!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone"))) {
                    accountStr = SPUtils.getInstance().getString("sp_key_user_phone");
                }
            } catch (Exception e1) {
            }
        }
        // The shown name is taken from storage, but whether the page looks logged in is decided by
        // isLogin() alone.
        initLoginState(isLogin(), accountStr);
    }

    @Override
    protected void initData() {
        // Every entry that needs an account sends a logged-out user to LoginActivity and returns
        // early instead of opening its target.
        llyMyInfo.setOnClickListener(v -> {
            if (!isLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }
            startActivity(new Intent(getActivity(), AddInfoActivity.class));
        });
        llyMyAbout.setOnClickListener(v -> startActivity(new Intent(getActivity(), AboutActivity.class)));
        llyMyBattery.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CommonWebActivity.class);
            // The row's label is passed as the web page title only when it is non-empty. The URL
            // extra is always set.
            if (!TextUtils.isEmpty(tvMyBattery.getText().toString())) {
                intent.putExtra(CommonWebActivity.WEB_TITLE, tvMyBattery.getText().toString());
            }
            intent.putExtra(CommonWebActivity.WEB_URL, "http://www.vendor.example/home-lifponotify-index-catId-54.html");
            startActivity(intent);
        });
        llyMyBms.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CommonWebActivity.class);
            if (!TextUtils.isEmpty(tvMyBms.getText().toString())) {
                intent.putExtra(CommonWebActivity.WEB_TITLE, tvMyBms.getText().toString());
            }
            intent.putExtra(CommonWebActivity.WEB_URL, "http://www.vendor.example/home-bmsnotify-index-catId-55.html");
            startActivity(intent);
        });
        // Tapping the name text does something only when logged out. When logged in it shows the
        // account name and does nothing.
        tvMyLogin.setOnClickListener(v -> {
            if (!isLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
        llyMyOutLogin.setOnClickListener(v -> {
            if (!isLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }

            // Only the right dialog button logs out. The left button and dismissing the dialog
            // leave everything unchanged.
            DialogHelper.showDialog(getActivity(), getString(R.string.txt_IsSignout), new DialogHelper.DialogMyListener() {
                @Override
                public void rightBottomViewClick(Dialog dialogs, View v) {
                    try {
                        // Builds the payload {"command", "data": {"token"}, "txnNo"}. The token
                        // comes from storage before it is removed below.
                        JSONObject data = new JSONObject();
                        JSONObject commendData = new JSONObject();
                        data.put("command", Constant_xx.SOCKET_LOGOUT);
                        commendData.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                        data.put("data", commendData);
                        // The current time in milliseconds, as a string, serves as the transaction
                        // number and is put both in the JSON and on the packet bean.
                        String tasNo = System.currentTimeMillis() + "";
                        data.put("txnNo", tasNo + "");
                        String s = data.toString();

                        PkgDataBean pkgDataBean = new PkgDataBean();
                        pkgDataBean.setData(s);
                        pkgDataBean.setTxnNo(tasNo);
                        // The packet carries command 104 and message type SOCKET_LOGOUT, the same
                        // code that onEventBusMsg handles.
                        pkgDataBean.setCmd(104);
                        pkgDataBean.setMsgType(Constant_xx.SOCKET_LOGOUT);
                        NettyClient.getInstance().sendDatas(pkgDataBean);
                        // The token is removed and the UI redrawn right after sending, without
                        // waiting for a reply. The rest of the cleanup runs when the logout event
                        // arrives.
                        SPUtils.getInstance().remove("sp_key_user_token");
                        initLoginState(false, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideLoading();
                    }
                }

                @Override
                public void leftBottomViewClick(Dialog dialogs, View v) {

                }

                @Override
                public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                }
            });

        });
        llyUnbindDevice.setOnClickListener(v -> {
            if (!isLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }
            startActivity(new Intent(getActivity(), UnBindDeviceActivity.class));
        });
        lly_my_line.setOnClickListener(v -> {
            if (!isLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }
            startActivity(new Intent(getActivity(), SelectLineActivity.class));
        });
    }

    /**
     * When logged in, shows the account text in black, the profile and logout rows, and the
     * logged-in avatar. Otherwise shows the register prompt in blue, hides both rows and uses the
     * logged-out avatar.
     */
    private void initLoginState(boolean loginStatus, String accountStr) {
        tvMyLogin.setText(loginStatus ? accountStr : getActivity().getResources().getString(R.string.txt_my_to_regist));
        if (loginStatus) {
            llyMyInfo.setVisibility(View.VISIBLE);
            llyMyOutLogin.setVisibility(View.VISIBLE);
            tvMyLogin.setTextColor(getActivity().getResources().getColor(R.color.black));
            ivMyLogin.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_head_portrait_login));
        } else {
            llyMyInfo.setVisibility(View.GONE);
            llyMyOutLogin.setVisibility(View.GONE);
            tvMyLogin.setTextColor(getActivity().getResources().getColor(R.color.text_blue_1));
            ivMyLogin.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_head_portrait_out));
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initViewPager(View view) {
    }
}
