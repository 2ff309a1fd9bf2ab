/*
 * Runs the sign-in screen. It checks that the account and password fields are filled in, then
 * sends a JSON login request over the NettyClient socket, wrapped in a PkgDataBean. The reply
 * comes back as an EventBus message handled on the main thread. A successful reply stores the
 * token, user name, phone and email in SPUtils and opens the BLE scan screen; if a BLE device is
 * already connected, it also queries that device's permissions. The top back arrow, the
 * connect-device button and the back key all lead to ScanBleDevicesActivity instead of simply
 * returning.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CauseUtils;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "com.zalretro.little_elephant.ui.activity.LoginActivity";


    private Button btnLoginGo;
    private XXEditText edtInputLogin, edtInputPwd;

    private TextView tvLoginRegisg, tvLoginForgot;

    private RelativeLayout llyTopTitleBg;

    /**
     * top
     */
    private FrameLayout flTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;

    /**
     * Opts this screen into EventBus, because the login reply only reaches it through
     * onEventBusMsg.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        /**
         * 顶部bar
         */
        flTopBack = findViewById(R.id.fl_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);


        ImageView iv = findViewById(R.id.iv_top_back);
        iv.setImageResource(R.drawable.ic_top_back);
        setTitle(getResources().getString(R.string.txt_login_login), "", flTopBack, tvTopTitle, tvTopTitleR);
        // Voltage display is switched off while logged out; a successful login sets it again from
        // the live BLE connection state.
        if (!isLogin()) {
            BleUtils.displayVoltage = false;
        }
        // The back arrow does not pop the stack: it opens the scan screen and closes this one.
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 跳转只扫描连接蓝牙模块界面 */
                startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
                finishActivity();
            }
        });


        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

        tvLoginRegisg = findViewById(R.id.tv_login_regisg);
        tvLoginForgot = findViewById(R.id.tv_login_forgot);

        edtInputLogin = findViewById(R.id.edt_input_login);
        edtInputPwd = findViewById(R.id.edt_input_pwd);
        btnLoginGo = findViewById(R.id.btn_login_go);

        // The account field takes either a phone number or an email, so it uses the email-address
        // text variation in both cases.
        edtInputLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edtInputPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        findViewById(R.id.btn_connect_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScanBleDevicesActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Both branches prefill the account field with the value saved under sp_key_user_phone,
        // which is written only after a successful login. The SIM check changes only the hint,
        // phone versus email.
        if (isChinaSimCard()) {
            edtInputLogin.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone")) ? SPUtils.getInstance().getString("sp_key_user_phone") : "");
            edtInputLogin.setEditTextHint(getString(R.string.txt_info_phone));
        } else {
            edtInputLogin.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone")) ? SPUtils.getInstance().getString("sp_key_user_phone") : "");
            edtInputLogin.setEditTextHint(getString(R.string.txt_info_email));
        }
    }

    @Override
    protected void initData() {

        /**
         * 注册
         */
        tvLoginRegisg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegistActivity.class));
            }
        });

        /**
         * 忘记密码
         */
        tvLoginForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ForgotPwdActivity.class));
            }
        });

        /**
         * 登陆
         */
        btnLoginGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs account first, then password, and stops at the first empty
                // field. The wording of the empty-account message depends on the same SIM check
                // used for the hint.
                if (TextUtils.isEmpty(edtInputLogin.getEditTextText())) {
                    if (isChinaSimCard()) {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                    } else {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    }
                    return;
                }

                if (TextUtils.isEmpty(edtInputPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }

                // The typed account is stored before sending. On success it is overwritten with
                // the server's email, or with "" when the reply has none.
                SPUtils.getInstance().put("sp_key_user_email", edtInputLogin.getEditTextText());
                try {
                    JSONObject reqJsonObject = new JSONObject();
                    JSONObject dataJsonObject = new JSONObject();

                    // The request has the form {"command": SOCKET_LOGIN, "data": {"email":
                    // account, "password": pwd}, "txnNo": current time in milliseconds as a
                    // decimal string}.
                    reqJsonObject.put("command", Constant_xx.SOCKET_LOGIN);

                    dataJsonObject.put("email", edtInputLogin.getEditTextText());
                    dataJsonObject.put("password", edtInputPwd.getEditTextText());
                    reqJsonObject.put("data", dataJsonObject);
                    String txnNo = "" + System.currentTimeMillis();
                    reqJsonObject.put("txnNo", "" + txnNo);
                    //转换成字符串
                    String ms = reqJsonObject.toString();

                    // Loading is shown before the send. It is hidden either when the reply event
                    // arrives or right away if building the JSON fails.
                    showLoading();

                    //封装业务请求参数
                    PkgDataBean pkgDataBean = new PkgDataBean();
                    pkgDataBean.setData(ms);
                    pkgDataBean.setTxnNo(txnNo);
                    // The package repeats the txnNo and the command alongside the serialized JSON
                    // body.
                    pkgDataBean.setMsgType(Constant_xx.SOCKET_LOGIN);
                    //发送业务请求数据
                    NettyClient.getInstance().sendDatas(pkgDataBean);

                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) throws JSONException {

        // A null event is ignored.
        if (eventBusMsg == null) {
            return;
        }

        // Only events with code 102 are handled here; any other code falls through untouched.
        if (eventBusMsg.getMsgCode() == 102) {

            Log.d(TAG, "receive event: xzx-->" + eventBusMsg.getMsgCode());

            hideLoading();

            // Parsing errors from the reply body are not caught here; a JSONException propagates
            // out of the subscriber.
            JSONObject jsonObject = new JSONObject(eventBusMsg.getMsg());
            if (jsonObject.getInt("status") == 1) {
                //保存信息至本地
                SPUtils.getInstance().put("sp_key_user_token", TextUtils.isEmpty(jsonObject.getJSONObject("data").getString("token")) ? "" : jsonObject.getJSONObject("data").getString("token"));
                SPUtils.getInstance().put("sp_key_user_name", TextUtils.isEmpty(jsonObject.getJSONObject("data").getString("username")) ? "" : jsonObject.getJSONObject("data").getString("username"));
                String phone = edtInputLogin.getEditTextText();
                SPUtils.getInstance().put("sp_key_user_phone", phone);
                // Email uses isNull, so a missing key or a JSON null both store "" rather than
                // throwing.
                SPUtils.getInstance().put("sp_key_user_email", !jsonObject.getJSONObject("data").isNull("email") ? jsonObject.getJSONObject("data").getString("email") : "");
                //跳转只扫描连接蓝牙模块界面
                startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
                //登陆成功,获取电量
                BleUtils.displayVoltage = BluetoothUtil.getInstance().isBleConnected();

                // The permission query needs the MAC address of the currently connected BLE
                // device, so it runs only while connected.
                if (BluetoothUtil.getInstance().isBleConnected()) {
                    //查询权限
                    BleInfoUpdateHelper.getInstance().queryDevicePermissions(BluetoothUtil.getInstance().getBleDevice().getMac());
                }
                // In both outcomes the user sees the text CauseUtils maps from the reply's "code"
                // field.
                showDefaultMsg(CauseUtils.getCauseStr(jsonObject.getInt("code")));
            } else {
                showDefaultMsg(CauseUtils.getCauseStr(jsonObject.getInt("code")));
            }
        }
    }

    /**
     * When this screen is the only one tracked by CustomActivityManager, the scan screen is
     * started before this one is removed, so the app is not left with no screen. Otherwise this
     * screen is simply removed.
     */
    @Override
    public void onBackPressed() {
        int size = CustomActivityManager.activities.size();

        if (size > 1) {//非首个启动的 activity ， 关闭当前界面
            CustomActivityManager.deleteActivity(this);
        } else {
            /** 跳转只扫描连接蓝牙模块界面 */
            startActivity(new Intent(getActivity(), ScanBleDevicesActivity.class));
            CustomActivityManager.deleteActivity(this);
        }
        Log.d("xzx", "size : " + size);
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_login;
    }
}
