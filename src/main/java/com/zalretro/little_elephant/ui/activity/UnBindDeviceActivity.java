/*
 * Lists the devices bound to the logged-in user, lets the user unbind one after confirming, and
 * sends an authorization request. Requests go out as JSON over the socket client, and the
 * bound-list request goes through BleInfoUpdateHelper. Replies come back as EventBus messages that
 * onEventBusMsg sorts by message code on the main thread. A loading indicator is shown before each
 * request and hidden when the reply with the matching code arrives. A successful unbind asks for
 * the list again, so the list on screen stays current.
 */
package com.zalretro.little_elephant.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.BindDevicesAdapter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BindDeviceListBean;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.CauseUtils;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UnBindDeviceActivity extends BaseActivity {

    private static final String TAG = UnBindDeviceActivity.class.getName();

    private BindDevicesAdapter bindDevicesAdapter;
    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private RecyclerView bindBleRecycleView;
    private SwipeRefreshLayout bindSwipeRefreshLayout;
    private Button authorizeBt;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_unbind;
    }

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
        authorizeBt = findViewById(R.id.authorizeBt);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_unbind_device),"",
                flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(v -> finishActivity());
        authorizeBt.setOnClickListener(v -> {
            // The authorize button sends the 0x88 request, and its reply is handled in the
            // 0x88/0x89 case of onEventBusMsg.
            requestBlePermissions();
        });

        // Swiping down on this layout calls requestBindList again, as wired up in initData.
        bindSwipeRefreshLayout = findViewById(R.id.sw_refresh);
        //设置进度条颜色,这里只使用了同一种颜色。如果要多个颜色的话在colors中添加
        bindSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.text_blue_1));

        bindBleRecycleView = findViewById(R.id.rv_bind_ble);
        bindBleRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
    /**
     * Builds {"command":0x88,"data":{"token":...},"txnNo":...} and sends it as a PkgDataBean. The
     * cmd 0x88 and msgType 136 are the same number written in hex and in decimal. The loading
     * indicator is hidden here only if building the JSON fails; otherwise it stays up until the
     * reply event arrives.
     */
    private void requestBlePermissions() {
        try {
            JSONObject m = new JSONObject();
            JSONObject param = new JSONObject();
            m.put("command", 0x88);
            m.put("data", param);
            // The decimal millisecond time serves as the transaction number, and the same string
            // goes into both the JSON body and the package.
            String txnNo =  System.currentTimeMillis() + "";
            m.put("txnNo", txnNo + "");
            param.put("token", SPUtils.getInstance().getString("sp_key_user_token"));

            String sndData = m.toString();
            showLoading();
            PkgDataBean data = new PkgDataBean();
            data.setData(sndData);
            data.setTxnNo(txnNo);
            data.setCmd(0x88);
            data.setMsgType(136);
            NettyClient.getInstance().sendDatas(data);
        } catch (JSONException e) {
            e.printStackTrace();
            hideLoading();
        }

    }
    @Override
    protected void initData() {
        // The adapter is set before the first list request, because the list reply in
        // onEventBusMsg writes straight into bindDevicesAdapter.
        bindDevicesAdapter = new BindDevicesAdapter(getActivity());
        bindBleRecycleView.setAdapter(bindDevicesAdapter);
        requestBindList();

        bindSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until it is turned off, either by the list reply or by the
                // not-logged-in branch of requestBindList.
                bindSwipeRefreshLayout.setRefreshing(true);
                requestBindList();
            }
        });

        bindDevicesAdapter.setOnDeviceClickListener(new BindDevicesAdapter.OnDeviceClickListener() {
            @Override
            public void onUnBind(String macAddress, int pos) {
                startUnBind(macAddress);
            }
        });
    }

    /**
     * A null or empty MAC returns before the dialog is shown. Only the right (confirm) button
     * sends anything; the left button and dismiss do nothing, so cancelling leaves the binding as
     * it is.
     */
    private void startUnBind(final String macAddress) {
        if (TextUtils.isEmpty(macAddress))
            return;
        DialogHelper.showDialog(getActivity(), getString(R.string.txt_unbindble),
                new DialogHelper.DialogMyListener() {
                    @Override
                    public void rightBottomViewClick(Dialog dialog, View v) {
                        try {
                            JSONObject m = new JSONObject();
                            JSONObject param = new JSONObject();
                            m.put("command", Constant_xx.SOCKET_UNBIND_DEVICE);
                            // The unbind request carries the stored user token and the MAC inside
                            // "data", next to the command and transaction number.
                            param.put("token", SPUtils.getInstance().getString("sp_key_user_token"));
                            param.put("macAddr", macAddress);
                            m.put("data", param);
                            String txnNo =  System.currentTimeMillis() + "";
                            m.put("txnNo", txnNo + "");

                            String sndData = m.toString();
                            showLoading();
                            PkgDataBean data = new PkgDataBean();
                            data.setData(sndData);
                            data.setTxnNo(txnNo);
                            data.setCmd(Constant_xx.SOCKET_UNBIND_DEVICE);
                            // Both cmd and msgType are SOCKET_UNBIND_DEVICE, and the reply is
                            // handled under that same code in onEventBusMsg.
                            data.setMsgType(Constant_xx.SOCKET_UNBIND_DEVICE);
                            NettyClient.getInstance().sendDatas(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoading();
                        }
                    }

                    @Override
                    public void leftBottomViewClick(Dialog dialog, View v) {

                    }

                    @Override
                    public void DismissListener(Dialog dialog, DialogInterface v) {

                    }
                });
    }
    /**
     * When the user is not logged in, the refresh spinner is stopped, a message is shown and
     * LoginActivity is opened, and nothing is sent. Otherwise the loading indicator is hidden by
     * the SOCKET_BINDA_LIST reply.
     */
    private void requestBindList() {
        if (!isLogin()) {
            bindSwipeRefreshLayout.setRefreshing(false);
            showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        showLoading();
        BleInfoUpdateHelper.getInstance().requestBindList();
    }
    /**
     * Runs on the main thread, so views can be changed directly here. A reply without an integer
     * "status" field, or a failure reply without "code", throws JSONException out of this method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg eventBusMsg) throws JSONException {
        if (eventBusMsg == null) {
            return;
        }

        switch (eventBusMsg.getMsgCode()) {
            // Both codes share the same handling. Status 1 shows a confirmation dialog, 2018 and
            // 2019 each show their own tip, and any other status has its "code" turned into text
            // by CauseUtils.
            case 0x88:
            case 0x89:
                hideLoading();
                JSONObject m889 = new JSONObject(eventBusMsg.getMsg());
                int status889 = m889.getInt("status");
                if (status889 == 1) {
                    DialogHelper.showSureDialog(this,
                            getString(R.string.request_tip),
                            getString(R.string.dialog_define), false, null);
                } else if (status889 == 2018) {
                    showDefaultMsg(getString(R.string.authorize_tip2));
                } else if (status889 == 2019) {
                    showDefaultMsg(getString(R.string.authorize_tip3));
                } else {
                    showDefaultMsg(CauseUtils.getCauseStr(m889.getInt("code")));
                }
                break;
            case Constant_xx.SOCKET_BINDA_LIST:
                Log.d(TAG, "receive event  128");
                hideLoading();
                bindSwipeRefreshLayout.setRefreshing(false);

                JSONObject m = new JSONObject(eventBusMsg.getMsg().toString());
                int status = m.getInt("status");
                if (status == 1) {
                    // On success, the whole message is parsed again with Gson. The adapter is
                    // cleared before the new list is added, so a refresh replaces the rows instead
                    // of appending to them.
                    BindDeviceListBean resBean = new Gson().fromJson(eventBusMsg.getMsg().toString(), BindDeviceListBean.class);
                    bindDevicesAdapter.clear();
                    bindDevicesAdapter.addDeviceList(resBean.getData());
                    bindDevicesAdapter.notifyDataSetChanged();

                } else {
                    showDefaultMsg(CauseUtils.getCauseStr(m.getInt("code")));
                }

                break;
            case Constant_xx.SOCKET_UNBIND_DEVICE:
                Log.d(TAG, "receive event  128");
                hideLoading();

                JSONObject m2 = new JSONObject(eventBusMsg.getMsg().toString());
                int status2 = m2.getInt("status");
                if (status2 == 1) {
                    // After a successful unbind the list is requested again; this shows the
                    // loading indicator again until the list reply arrives.
                    requestBindList();
                } else {
                    showDefaultMsg(CauseUtils.getCauseStr(m2.getInt("code")));
                }

                break;
        }
    }
}
