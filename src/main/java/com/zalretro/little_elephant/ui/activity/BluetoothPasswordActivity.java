/*
 * Lets the user set or clear a six-character letters-and-digits first-level password on the
 * connected BLE device. Button clicks send the request through BleUtils, and the result comes back
 * later as an EventBus message handled on the main thread. On success, the new password (or an
 * empty string after a clear) is saved in SPUtils under the MAC stored as "BluetoothMac". The
 * device is then disconnected, and after a half-second pause every activity is cleared and the
 * scan screen is opened. Labels and allowed actions come from static state shared in BleUtils:
 * isHaveFirstPsw, blePswStatus and secondPswStatus.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothPasswordActivity extends BaseActivity {
    /**
     * Holds the password being typed. It is read again when the success event arrives, so the text
     * present at that moment is what gets saved.
     */
    private EditText edPsw;
    @Override
    protected int attachLayoutRes() {
        return R.layout.activity_bluetooth_password;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.iv_top_back).setOnClickListener(view -> finishActivity());
        ((ImageView)findViewById(R.id.iv_top_back)).setImageResource(R.drawable.ic_top_back);
        TextView tvPswType=findViewById(R.id.tv_psw_type);//密码类型
        ((TextView)findViewById(R.id.tv_top_title)).setText(R.string.set_psw);
        edPsw=findViewById(R.id.ed_psw);
        // Accepts only ASCII letters and digits. getInputType is overridden to a text class so the
        // keyboard shows letters instead of the numeric pad that DigitsKeyListener would otherwise
        // ask for.
        edPsw.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            }

            @Override
            public int getInputType() {
                return android.text.InputType.TYPE_CLASS_TEXT;
            }
        });
        // The label depends only on the isHaveFirstPsw flag, whatever blePswStatus says.
        if (BleUtils.isHaveFirstPsw){
            tvPswType.setText(R.string.set_first_lev_psw);
        }else {
            tvPswType.setText(R.string.change_first_lev_psw2);
        }
        // The clear-password row is made visible only at second-level status or when
        // secondPswStatus is set. Nothing here hides it again.
        if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK||BleUtils.secondPswStatus){
            findViewById(R.id.clean_psw_layout).setVisibility(View.VISIBLE);
        }
        //设置密码
        findViewById(R.id.tv_set_psw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent when no first password exists, when the flag is set, or at
                // first, second or root level. Any other status only shows a no-authority toast.
                if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_NO_EXITS||BleUtils.isHaveFirstPsw) {
                    if (checkFormat()) BleUtils.setFirstLevPsw(edPsw.getText().toString().trim());
                }else if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_OK||BleUtils.blePswStatus==Constant_xx.SECOND_LEVEL_PSW_OK||BleUtils.blePswStatus==Constant_xx.ROOT_LEVEL_PSW_OK){
                    if (checkFormat()) BleUtils.setFirstLevPsw(edPsw.getText().toString().trim());
                }else ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.no_authorize_change_first_psw));
            }
        });
        findViewById(R.id.tv_clean_psw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps so only one clear command goes out.
                if (BleUtils.isFastDoubleClick())return;
                BleUtils.cleanFirstLevPsw();
            }
        });
    }

    //校验密码格式
    private boolean checkFormat(){
        String str=edPsw.getText().toString().trim();
        // Surrounding spaces are trimmed before counting. For example, " abc123 " passes as six
        // characters, while "abc12" fails and shows the format tip.
        if (!TextUtils.isEmpty(str)&&str.length()==6)return true;
        ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.password_error_tip));
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg msg) {
        if (msg == null) return;
        if(msg.getMsgCode()==Constant_xx.FIRST_LEVEL_PSW_SET_SUCCESS){//设置密码成功
            // The success toast appears only under the same status conditions used when sending,
            // but saving and navigation below always run.
            if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_NO_EXITS||BleUtils.isHaveFirstPsw)ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.txt_Setsuccessfully));
            else if (BleUtils.blePswStatus==Constant_xx.FIRST_LEVEL_PSW_OK||BleUtils.blePswStatus==Constant_xx.SECOND_LEVEL_PSW_OK||BleUtils.blePswStatus==Constant_xx.ROOT_LEVEL_PSW_OK) ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.txt_Setsuccessfully));
            String MAC =SPUtils.getInstance().getString("BluetoothMac");
            // The password is stored under the MAC string as the key, so each device keeps its own
            // saved value.
            SPUtils.getInstance().put(MAC,edPsw.getText().toString().trim());
            goToBluetoothList();
        }else if(msg.getMsgCode()==Constant_xx.FIRST_LEVEL_PSW_SET_FAILED){//设置密码失败
            ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.txt_Settingfailed));
        }else if(msg.getMsgCode()==Constant_xx.FIRST_LEVEL_PSW_SET_TIMEOUT){//操作超时
            ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.operation_timeout));
        }else if(msg.getMsgCode()==Constant_xx.CLEAN_PSW_SUCCESS){//清除密码成功
            ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.operation_succeeded));
            String MAC = SPUtils.getInstance().getString("BluetoothMac");
            // An empty string is stored under the MAC to record that the device no longer has a
            // saved password.
            SPUtils.getInstance().put(MAC,"");
            goToBluetoothList();
        }else if(msg.getMsgCode() == Constant_xx.CLEAN_PSW_FAILED){//清除密码失败
            ToastUtils.getInstance().showDefault(BluetoothPasswordActivity.this,getString(R.string.operation_failed));
        }
    }

    //返回蓝牙列表界面
    private void goToBluetoothList(){
        // Disconnects and forgets the current device so the scan screen starts with no device
        // attached.
        if(BluetoothUtil.getInstance().getBleDevice() != null){
            BleManager.getInstance().disconnect(BluetoothUtil.getInstance().getBleDevice());
            BluetoothUtil.getInstance().setBleDevice(null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps on a worker thread, so the UI thread is not blocked during the 500 ms
                // pause.
                SystemClock.sleep(500);
                CustomActivityManager.clearAllActivity();
                Intent intent = new Intent(BluetoothPasswordActivity.this, ScanBleDevicesActivity.class);
                // All activities were cleared just before this, so the scan screen is started as a
                // new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }).start();
    }
}
