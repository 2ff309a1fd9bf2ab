/*
 * Collects a phone number and an email, sends them to the server over the socket client and waits
 * for the reply on the event bus. initData prefills both fields from SPUtils and wires the button.
 * The button checks both fields, stores the email, builds a JSON request and sends it as a
 * PkgDataBean with command 126 while a loading indicator shows. onEventBusMsg picks up messages
 * with code 126, hides the indicator and shows the server's message; on status 1 it saves both
 * values and moves on to MainV2Activity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.XXEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AddInfoActivity extends BaseActivity {
    private static final String TAG = AddInfoActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private XXEditText edtAddPhone;
    private XXEditText edtAddEmail;
    private Button btnAddInfo;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_add_info;
    }

    /**
     * Answers true to the base class; onEventBusMsg below is the subscriber that receives the
     * reply to the request sent from the button.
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
        setTitle(getResources().getString(R.string.txt_add_info), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddInfoActivity.this.finishActivity();
            }
        });
        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        edtAddPhone = findViewById(R.id.edt_add_phone);
        edtAddEmail = findViewById(R.id.edt_add_email);
        btnAddInfo = findViewById(R.id.btn_add_info);

        edtAddEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    protected void initData() {
        // Records this screen's class name in the shared static BluetoothUtil.QueueTag, as the
        // About screen also does in its initData.
        BluetoothUtil.QueueTag = TAG;

        // Both lines yield an empty string when nothing is stored; the conditions are written in
        // opposite order but behave the same.
        edtAddEmail.setEditTextInput(TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_email"))?"":SPUtils.getInstance().getString("sp_key_user_email"));
        edtAddPhone.setEditTextInput(!TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_phone"))?SPUtils.getInstance().getString("sp_key_user_phone"):"");

        btnAddInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone is checked before email, so when both are empty only the phone error is
                // shown.
                if (TextUtils.isEmpty(edtAddPhone.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error));
                    return;
                }
                if (TextUtils.isEmpty(edtAddEmail.getEditTextText())) {
                    showDefaultMsg(getActivity().getString(R.string.txt_input_error_email));
                    return;
                }

                // The email is saved locally before the request is sent, so it persists even if
                // the server rejects it; the phone is saved only on success.
                SPUtils.getInstance().put("sp_key_user_email", edtAddEmail.getEditTextText());

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObjectData = new JSONObject();
                    jsonObject.put("command", Constant_xx.SOCKET_UPDATE_BASEINFO);
                    jsonObjectData.put("email", edtAddEmail.getEditTextText());
                    jsonObjectData.put("phone", edtAddPhone.getEditTextText());
                    jsonObjectData.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                    jsonObject.put("data", jsonObjectData);
                    // The same millisecond timestamp string is written into the JSON body and onto
                    // the package.
                    String txnNo = System.currentTimeMillis() + "";
                    jsonObject.put("txnNo", txnNo);
                    String json = jsonObject.toString();
                    showLoading();

                    PkgDataBean pkgDataBean = new PkgDataBean();
                    // Command 126 is the same code onEventBusMsg waits for to recognise the reply.
                    pkgDataBean.setCmd(126);
                    pkgDataBean.setMsgType(Constant_xx.SOCKET_UPDATE_BASEINFO);
                    pkgDataBean.setData(json);
                    pkgDataBean.setTxnNo(txnNo);
                    NettyClient.getInstance().sendDatas(pkgDataBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) throws JSONException {
        if (msg == null) return;
        int msgCode = msg.getMsgCode();

        // Only code 126, matching the command sent from the button, is handled; the loading
        // indicator is hidden first so it closes even if the reply cannot be parsed.
        if (msgCode == 126) {
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(msg.getMsg().toString());
                // The server message is shown before the status is read, so it appears on success
                // and failure alike; a missing key throws and is caught below.
                showDefaultMsg(jsonObject.getString("message"));
                int status = jsonObject.getInt("status");
                // Only status 1 stores both values and leaves for MainV2Activity; any other status
                // keeps the user on this form with the message shown.
                if (status == 1) {
                    SPUtils.getInstance().put("sp_key_user_email", edtAddEmail.getEditTextText());
                    SPUtils.getInstance().put("sp_key_user_phone", edtAddPhone.getEditTextText());
                    startActivity(new Intent(getActivity(), MainV2Activity.class));
                    finishActivity();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
