/*
 * Registration screen that checks an account name and password pair, sends them as a JSON request
 * over the shared NettyClient socket, and waits for the reply on the event bus. The button handler
 * in initData validates input, stores the account, shows a loading indicator and sends the
 * request. onEventBusMsg receives the reply with message code 100, hides the indicator and either
 * opens LoginActivity or shows the server's message. isChinaSimCard decides the field hint, input
 * type, error text and request language, so all of these stay consistent with each other.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity {
    private static final String TAG = RegistActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private LinearLayout llyRegistGoLogin;
    private Button btnRegistGo;
    private XXEditText edtInputEmail;
    private XXEditText edtInputPwd;
    private XXEditText edtInputPwdAgain;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_regist;
    }

    /**
     * Returning true opts this screen in to event bus delivery, which onEventBusMsg relies on to
     * receive the registration reply.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_login_go_regist), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        llyRegistGoLogin = findViewById(R.id.lly_regist_go_login);
        btnRegistGo = findViewById(R.id.btn_regist_go);

        edtInputEmail = findViewById(R.id.edt_input_email);
        edtInputPwd = findViewById(R.id.edt_input_pwd);
        edtInputPwdAgain = findViewById(R.id.edt_input_pwd_again);
        if (isChinaSimCard()) {
            edtInputEmail.setEditTextHint(getString(R.string.txt_info_phone));
            edtInputEmail.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            edtInputEmail.setEditTextHint(getString(R.string.txt_info_email));
            edtInputEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    protected void initData() {
        llyRegistGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                finishActivity();
            }
        });
        btnRegistGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (empty account, empty password, mismatched confirmation),
                // and only the first failure is shown before returning without sending.
                if (TextUtils.isEmpty(edtInputEmail.getEditTextText())) {
                    if (isChinaSimCard()) {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                    } else {
                        showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    }
                } else if (TextUtils.isEmpty(edtInputPwd.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd));
                } else if (!edtInputPwd.getEditTextText().equals(edtInputPwdAgain.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_pwd2));
                } else {
                    // The account is saved before the request is sent, so it is stored even if
                    // registration later fails.
                    SPUtils.getInstance().put("sp_key_user_email", edtInputEmail.getEditTextText());
                    try {
                        JSONObject jbObj = new JSONObject();
                        JSONObject jdataObj = new JSONObject();
                        jbObj.put("command", Constant_xx.SOCKET_REG);
                        jdataObj.put("email", edtInputEmail.getEditTextText());
                        if (isChinaSimCard()) {
                            jdataObj.put("language", "zh-CN");
                        } else {
                            jdataObj.put("language", "en-US");
                        }
                        jdataObj.put("password", edtInputPwdAgain.getEditTextText());
                        jbObj.put("data", jdataObj);
                        // The current millisecond clock as decimal text serves as the transaction
                        // number and is put both in the JSON body and on the package.
                        String codeTXN = System.currentTimeMillis() + "";
                        jbObj.put("txnNo", codeTXN);
                        String datas = jbObj.toString();
                        // The indicator stays up until a reply with code 100 arrives or JSON
                        // building fails, so a lost reply leaves it showing.
                        showLoading();
                        PkgDataBean pkgDataBean = new PkgDataBean();
                        // Uses the same number, 100, that onEventBusMsg checks for as the
                        // registration reply code.
                        pkgDataBean.setCmd(100);
                        pkgDataBean.setMsgType(Constant_xx.SOCKET_REG);
                        pkgDataBean.setData(datas);
                        pkgDataBean.setTxnNo(codeTXN);
                        NettyClient.getInstance().sendDatas(pkgDataBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideLoading();
                    }
                }
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg event) throws JSONException {
        if (event == null) {
            return;
        }
        // 100: registration reply
        if (event.getMsgCode() == 100) {
            // Hidden before parsing so that a malformed reply still clears the indicator.
            hideLoading();
            try {
                // A missing or non-integer "status" throws JSONException, which is caught and only
                // logged, leaving the user on this screen with no message.
                JSONObject jobj = new JSONObject(event.getMsg().toString());
                // Only status 1 counts as success; any other value shows the server's "message"
                // text.
                if (jobj.getInt("status") == 1) {
                    // Navigation is posted to the UI thread queue, then the screen closes so that
                    // Back does not return to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            finishActivity();
                        }
                    });

                } else {
                    showDefaultMsg(jobj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
