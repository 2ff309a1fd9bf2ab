/*
 * Runs the forgot-password screen: the user first asks for a verification code, then submits the
 * code with a new password typed twice. Both requests are JSON strings wrapped in a PkgDataBean
 * and sent through NettyClient. The answers come back as EventBus messages whose code equals the
 * bean's msgType. On the code request, status 1 starts a 60-second countdown that locks the
 * send-code label. On the reset, status 1 opens LoginActivity and closes this screen, and any
 * other status shows the server's message.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.zalretro.little_elephant.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * description:忘记密码
  **/
public class ForgotPwdActivity extends BaseActivity {

    private static final String TAG = ForgotPwdActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;

    private XXEditText edtInputEmailForgot;
    private XXEditText edtInputCodeForgot;
    private TextView tvForgotSendcode;       //获取验证码
    private XXEditText edtInputNewPwd;
    private XXEditText edtInputNewAgainPwd;
    private Button btnForgotOk;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_forgot;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack=findViewById(R.id.fl_top_back);
        ivTopBack=findViewById(R.id.iv_top_back);
        tvTopTitle=findViewById(R.id.tv_top_title);
        tvTopTitleR=findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_forgot_pwd),"",flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        llyTopTitleBg=findViewById(R.id.lly_top_title_bg);

        edtInputEmailForgot = findViewById(R.id.edt_input_email_forgot);
        edtInputCodeForgot = findViewById(R.id.edt_input_code_forgot);
        tvForgotSendcode = findViewById(R.id.tv_forgot_sendcode);
        edtInputNewPwd = findViewById(R.id.edt_input_new_pwd);
        edtInputNewAgainPwd = findViewById(R.id.edt_input_new_again_pwd);
        btnForgotOk = findViewById(R.id.btn_forgot_ok);

        // The password variation masks the typed characters in both new-password fields.
        edtInputNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtInputNewAgainPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        /*            account                             */
        if(isChinaSimCard()) {
            edtInputEmailForgot.setEditTextHint(getString(R.string.txt_info_phone));
            edtInputEmailForgot.setInputType(InputType.TYPE_CLASS_PHONE);
            // TextUtils.isEmpty is true for null as well as for "", so a key that was never saved
            // leaves the field as "" rather than null.
            edtInputEmailForgot.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone")) ? SPUtils.getInstance().getString("sp_key_user_phone") : "");
        } else {
            edtInputEmailForgot.setEditTextHint(getString(R.string.txt_info_email));
            edtInputEmailForgot.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            edtInputEmailForgot.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email")) ? SPUtils.getInstance().getString("sp_key_user_email") : "");
        }
    }

    @Override
    protected void initData() {
        tvForgotSendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here. The text is sent as "email" even when the field
                // was set up for a phone number.
                if (TextUtils.isEmpty(edtInputEmailForgot.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = new JSONObject();
                    // The request has the shape {command, data: {email, type: 3}, txnNo}, and the
                    // same txnNo string is also set on the bean.
                    jsonObject.put("command", Constant_xx.SOCKET_MAIL_CHECK);
                    jsonObject1.put("email", edtInputEmailForgot.getEditTextText());
                    jsonObject1.put("type", 3);
                    jsonObject.put("data", jsonObject1);
                    // The transaction number is the current time in milliseconds written as a
                    // decimal string.
                    String txnno = "" + System.currentTimeMillis();
                    jsonObject.put("txnNo", txnno);
                    String data = jsonObject.toString();
                    //发送验证码请求
                    showLoading();
                    PkgDataBean bean = new PkgDataBean();
                    bean.setCmd(98);
                    bean.setMsgType(Constant_xx.SOCKET_MAIL_CHECK);
                    bean.setData(data);
                    bean.setTxnNo(txnno);
                    NettyClient.getInstance().sendDatas(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });

        btnForgotOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first problem: account, code, new
                // password, confirmation, then whether the two passwords are equal.
                if (TextUtils.isEmpty(edtInputEmailForgot.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    return;
                }

                if (TextUtils.isEmpty(edtInputCodeForgot.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_code));
                    return;
                }
                if (TextUtils.isEmpty(edtInputNewPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }
                if (TextUtils.isEmpty(edtInputNewAgainPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                    return;
                }

                if (!edtInputNewPwd.getEditTextText().equals(edtInputNewAgainPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd2));
                    return;
                }

                // The account text is saved under the email key before sending, which is the key
                // initView reads back in the email layout.
                SPUtils.getInstance().put("sp_key_user_email", edtInputEmailForgot.getEditTextText());

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_RESET_PASSWD);
                    jsonObject1.put("email", edtInputEmailForgot.getEditTextText());
                    jsonObject1.put("code", edtInputCodeForgot.getEditTextText());
                    // newPwd is taken from the confirmation field, which at this point equals the
                    // first password field.
                    jsonObject1.put("newPwd", edtInputNewAgainPwd.getEditTextText());
                    jsonObject.put("data", jsonObject1);
                    String txnno = "" + System.currentTimeMillis();
                    jsonObject.put("txnNo", txnno);
                    String data = jsonObject.toString();
                    //发送重置密码请求
                    showLoading();
                    PkgDataBean bean = new PkgDataBean();
                    bean.setCmd(124);
                    bean.setMsgType(Constant_xx.SOCKET_RESET_PASSWD);
                    bean.setData(data);
                    bean.setTxnNo(txnno);
                    NettyClient.getInstance().sendDatas(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });
    }

    /**
     * Null until the first successful code request. It is kept so that a later request or
     * onDestroy can cancel the running timer.
     */
    public MyCount mCount;

    /**
     * Cancelling the previous timer first keeps two timers from writing the label at the same
     * time. Each call restarts the full 60 seconds, ticking once per second.
     */
    public void startCountdown() {
        if (mCount != null) {
            mCount.cancel();
        }
        mCount = new MyCount(60000L, 1000L);
        mCount.start();
    }

    class MyCount extends CountDownTimer {

        /**
         * @param millisInFuture 从开始调用start()到倒计时完成并onFinish()方法被调用的毫秒数
         *                       即总时长
         * @param countDownInterval 接收onTick（long）回调的间隔时间
         *                          即隔多长时间调用一次onTick（long）方法
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // Restores the resend text and makes the label clickable again once the 60 seconds run
            // out.
            tvForgotSendcode.setText(R.string.resend);
            tvForgotSendcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Example: with 45,300 ms left, integer division gives 45,300 / 1000 = 45, so the
            // label reads "45s", then a tab, then the resend-later text.
            tvForgotSendcode.setText(millisUntilFinished / 1000 + "s\t" + getString(R.string.resend_later));

            // This is set on every tick, so the label stays unclickable for the whole countdown.
            tvForgotSendcode.setClickable(false);

        }

    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the activity is torn down, so no tick or finish runs on
        // its views afterwards.
        if (mCount != null) {
            mCount.cancel();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg ev) throws JSONException {
        // Runs on the main thread, as declared by ThreadMode.MAIN, so views can be changed
        // directly.
        if (ev == null) return;

        // Replies are routed by message code. Codes other than the two request types fall to
        // default and are ignored.
        switch (ev.getMsgCode()) {
            case Constant_xx.SOCKET_MAIL_CHECK:
                // Loading is hidden before parsing, so a malformed reply still ends the wait. The
                // JSONException is only printed.
                hideLoading();
                try {
                    // getMsg() is turned into text and parsed again, so the payload must be a JSON
                    // object string. A missing "status" or "message" throws JSONException, which
                    // is caught below.
                    JSONObject jsonObject = new JSONObject(ev.getMsg().toString());
                    if (jsonObject.getInt("status") == 1) {    //成功
                        ToastUtils.getInstance().showDefault(this, getString(R.string.see_your_email));
                        // The countdown starts only after the server confirms, so a failed request
                        // leaves the label clickable.
                        startCountdown();
                    } else {
                        showDefaultMsg(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Constant_xx.SOCKET_RESET_PASSWD:
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(ev.getMsg().toString());
                    if (jsonObject.getInt("status") == 1) {    //成功
                        // A successful reset opens the login screen and closes this one through
                        // finishActivity.
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        finishActivity();
                    } else {
                        showDefaultMsg(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
