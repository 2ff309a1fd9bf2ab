/*
 * Reads a battery management system's resistance values over Bluetooth, shows them in a
 * RecyclerView, and writes one edited value back. On start the activity sends the resistance
 * command once. Its first reply fills the list, hides the loading view and uploads the values
 * through BleInfoUpdateHelper. Confirming a row stores the new value in the command entity and
 * starts a chain: the factory-mode command goes first, its success switches the resistance command
 * to write mode and resends it, and that reply triggers the close-factory-mode command and another
 * upload. The Bluetooth callbacks hand their UI work to timeHandler as message codes.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.ResistanceAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSResistanceCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ResistanceItemBean;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BlueCmdUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * description:调阻器
  **/
public class ConnectResistanceActivity extends BaseActivity {

    private static final String TAG = ConnectResistanceActivity.class.getName();
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;

    private RecyclerView rvResistance;

    private int ResistanceNumber;
    private boolean InputPram;
    /**
     * Starts empty, so the upload methods return early until a read reply replaces it with the
     * entity's own list.
     */
    private List<ResistanceItemBean> resistanceItemBeanList = new ArrayList<>();
    private RelativeLayout llyTopTitleBg;
    private ResistanceAdapter resistanceAdapter;
    /**
     * These three command entities are built once and reused. Each has its own ICMDResponse, so
     * the callback that fires shows which step of the write chain has finished.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSResistanceCMDEntity resistanceEntity;


    Gson gson = new Gson();
    private byte[] WriteLine = new byte[0];
    private byte[] Writecontent = new byte[0];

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

        rvResistance = findViewById(R.id.rv_resistance);
        rvResistance.setLayoutManager(new LinearLayoutManager(getActivity()));

        //工厂模式开 关厂模式闭
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setInit();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);



        resistanceAdapter = new ResistanceAdapter(getActivity());
        rvResistance.setAdapter(resistanceAdapter);
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_connect_resistance;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initData() {

        //连接队列标志
        BluetoothUtil.QueueTag = TAG;

        // The loading view stays up until the first read reply reaches checkProcess, whether that
        // reply succeeds or fails.
        showLoading();

        //调阻
        resistanceEntity = new BMSResistanceCMDEntity();
        resistanceEntity.setCmdResponse(paramsResponse);
        // The reply goes to paramsResponse, where getMode() decides whether it is handled as the
        // initial read or as the reply to a write.
        BluetoothUtil.getInstance().send(resistanceEntity);

        //先开厂模式发送参数 参数发送成功后更新数据显示并关闭厂模式
        resistanceAdapter.setOnItemClickListener(new ResistanceAdapter.OnItemClickListener() {

            /**
             * 确认
             * @param position
             * @param params
             * @param itemBean
             */
            @Override
            public void onButtonClick(int position, String params, ResistanceItemBean itemBean) {
                // Float.parseFloat throws NumberFormatException on text that is not a number. The
                // cast drops the fraction before the range check, so "12.7" is checked as 12,
                // while the full 12.7 is what gets stored and sent.
                int intParams = (int) Float.parseFloat(params);
                InputPram = BleCommand.IsInputProtect(intParams, 100000, -100000);
                if (InputPram) {
                    showLoading();
                    // The value goes into the entity before the factory-mode step, because the
                    // resend in the MSG_FACTORY_RESPONSE case sends whatever the entity holds at
                    // that moment.
                    resistanceEntity.setResistance(position, Float.parseFloat(params));
                    resistanceAdapter.setItemParamsData(position, Float.parseFloat(params));
                    // Starts the write chain. The resistance command itself is only resent after
                    // factoryResponse reports success.
                    BlueCmdUtils.getInstance().setSleepCmd(factoryModeCMDEntity);
                } else {
                    showDefaultMsg(String.format(getResources().getString(R.string.txt_setrangebetween), "-1000~1000"));
                }
            }

            @Override
            public void onItemClick(int position, ResistanceItemBean itemBean) {

            }
        });
    }

    /**
     * Counts the outstanding initial read replies. Starting at 1 means only the first reply,
     * success or fail, brings it to 0 and runs the hide-and-upload block in checkProcess.
     */
    private int paramProcess = 1;

    /*                      Bluetooth handle                   */
    Handler timeHandler = new Handler() {
        // Callbacks from the Bluetooth layer post codes here instead of touching views directly.
        // The no-argument Handler is bound to the looper of the thread that constructed the
        // activity.
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant_xx.MSG_PARAMS_RESPONSE_RESISTANCE:
                    //首次发送调阻指令成功后，刷新界面
                    resistanceAdapter.setData(resistanceEntity.getMResistanceList());
                    break;
                case Constant_xx.MSG_PARAMS_SET_RESPONSE:
                    //调阻返回响应后，关闭工厂模式
                    BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                    // Loading is hidden here without waiting for closeFactoryResponse, which hides
                    // it again when that command finishes.
                    hideLoading();
                    break;
                case Constant_xx.MSG_FACTORY_RESPONSE:
                    //发送工厂模式响应 发送调阻指令
                    resistanceEntity.setWriteMode();
                    BluetoothUtil.getInstance().send(resistanceEntity);
                    break;
            }
        }
    };

    /**
     * Handles replies to resistanceEntity in both of its uses. The entity's mode, not the
     * callback, tells the initial read apart from a write.
     */
    private ICMDResponse paramsResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity iCommand, int times) {
            //首次进入和设置参数类型不同
            if (resistanceEntity.getMode() == 0xA5) {
                // The list synced and shown is the entity's own, which setResistance changes.
                resistanceItemBeanList = resistanceEntity.getMResistanceList();
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE_RESISTANCE);
                checkProcess();
            } else {
                // On a write reply, the success toast and the upload happen here, while the
                // handler message sends the close-factory-mode command and hides loading.
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
                showMsg(getString(R.string.txt_Setsuccessfully));
                UpdateResis();
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
            }

        }

        @Override
        public void fail(BMSCommandEntity iCommand, int times) {
            // A failed initial read still counts paramProcess down, so the loading view is hidden.
            // The list is still empty at that point, so UpdateResis returns without uploading.
            if (resistanceEntity.getMode() == 0xA5) {
                checkProcess();
            } else {
                showMsg(getString(R.string.txt_Settingfailed));
                hideLoading();
                timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
            }
        }
    };

    /**
     * Either outcome of closing factory mode ends the wait. Only a failure also shows the
     * settings-failed message.
     */
    private ICMDResponse closeFactoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity iCommand, int times) {
            hideLoading();
        }

        @Override
        public void fail(BMSCommandEntity iCommand, int times) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };
    /**
     * Success moves on to the write step through the handler. Failure ends the chain and is
     * reported to the user.
     */
    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity iCommand, int times) {
            timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
        }

        @Override
        public void fail(BMSCommandEntity iCommand, int times) {
            hideLoading();
            showMsg(getString(R.string.txt_Settingfailed));
        }
    };

    /**
     * 首次读取调阻器数据完成后的处理判断
     */
    private void checkProcess() {
        // Example: the first reply takes the count from 1 to 0 and runs the block. Any later reply
        // in read mode takes it to -1, -2 and so on, and does nothing.
        paramProcess--;
        if (paramProcess == 0) {
            //更新返回的调阻器数据
            hideLoading();
            UpdateResis();
        }
    }

    //region 上传调阻器数据

    /**
     * 数据同步更新 调阻
     */
    private void UpdateResis() {
        JSONObject obj = new JSONObject();
        // An empty list means no successful read has happened yet, so nothing is sent.
        if (resistanceItemBeanList.size() == 0)return;
        try {
            // The values go up as one comma-joined string, not as a JSON array.
            obj.put("internalResistance", GetResisArray());
            BleInfoUpdateHelper.getInstance().syncBatteryInformation(obj);//更新调阻阻值
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设备调阻器数据 转逗号分隔String
     */
    private String GetResisArray() {
        int i;
        String joined = "";
        // This check also keeps substring from being called on an empty string with an end index
        // of -1.
        if (resistanceItemBeanList.size() == 0) {
            return "";
        }
        // Example: params 1.5, 2 and 3 build "1.5,2,3,", and the substring drops the last comma to
        // give "1.5,2,3".
        for (i = 0; i < resistanceItemBeanList.size(); i++) {
            joined = joined + resistanceItemBeanList.get(i).getParams() + ",";
        }
        return joined.substring(0, joined.length() - 1);
    }

    //endregion

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg ev) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued messages, so no case runs against the adapter or sends a command after
        // the activity is gone.
        if(null != timeHandler)
            timeHandler.removeCallbacksAndMessages(null);
    }
}
