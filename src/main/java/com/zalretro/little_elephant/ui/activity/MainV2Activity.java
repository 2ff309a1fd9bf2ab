/*
 * Hosts the main screen: a five-page pager with a matching radio bar, plus one EventBus handler
 * that routes Bluetooth and socket messages to the pages, the Bluetooth layer and the server. A
 * message with empty text is treated as a status code from the device side; a message with text is
 * parsed as JSON and switched on its code. The clear and password flow shares state across calls:
 * a request records its type in tcpCleanType and sets startGetRootPsw, a random-number reply is
 * forwarded to the server, and a root-password success runs the recorded command. Passthrough
 * bytes go through timeHandler and the shared BluetoothUtil queue, and the device's reply is
 * posted back to the server. The activity starts the real-time and heartbeat services and stops
 * them when it is destroyed.
 */
package com.zalretro.little_elephant.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.BleManager;
import com.clj.fastble.utils.HexUtil;
import com.gyf.immersionbar.ImmersionBar;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.AppConfig;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.entity.BLENameCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSTransferCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.net.service.BMSRealTimeService;
import com.zalretro.little_elephant.net.service.DownloadIntentService;
import com.zalretro.little_elephant.net.service.HeartbeatService;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.socket.PkgDataBean;
import com.zalretro.little_elephant.socket.SocketClineListener;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.ui.fragment.ControlFragment;
import com.zalretro.little_elephant.ui.fragment.HistoryFragment;
import com.zalretro.little_elephant.ui.fragment.MyFragment;
import com.zalretro.little_elephant.ui.fragment.NowFragment;
import com.zalretro.little_elephant.ui.fragment.ParamsFragment;
import com.zalretro.little_elephant.util.AppUtils;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.zalretro.little_elephant.view.DialogHelper;
import com.zalretro.little_elephant.view.MyViewPager;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment fields are created in initData, so event cases that call mNowFragment,
 * mParamsFragment or mControlFragment rely on initData having run first.
 */
public class MainV2Activity extends BaseActivity {

    private final String TAG = MainV2Activity.class.getName();
    public MyViewPager mVpUserHome; //首页viewpager
    private List<Fragment> fragments = new ArrayList<>();

    private RadioGroup mRdgUserHomeBottom;
    private RadioButton mRbtUserHomeBottom1, mRbtUserHomeBottom2, mRbtUserHomeBottom3;
    private PublicFragmentAdapter mFragmentAdapter;

    private ControlFragment mControlFragment;
    private ParamsFragment mParamsFragment;
    private NowFragment mNowFragment;

    //透传计时器
    private CountDownTimer penetrateTimeCount;
    /**
     * Set once the server reports a newer app version, so later heartbeats in this activity's life
     * do not start another update check.
     */
    private boolean isCheckUpdate = false;//标识防止弹框页面重复弹起控制

    /**
     * True while a random number is being fetched to obtain the root password; it decides whether
     * the random reply goes to the server or to the NowFragment password dialog.
     */
    private boolean startGetRootPsw = false;
    /**
     * Holds the last passthrough command bytes; timeHandler queues them and case 1 compares the
     * head of the queue against them to match the device reply.
     */
    private byte[] blelines = new byte[]{};

    /**
     * BleUtils.isChinese is set from the device language after the base class has finished its own
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleUtils.isChinese = AppUtils.isChineseLanguage(this.getActivity());
    }

    /**
     * Runs on the main thread, so every fragment and view call below happens on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(EventBusMsg busMsg) throws JSONException {

        Log.d(TAG, "Main2Activity event bus");

        // This switch runs only for messages with no text; the block further down runs only for
        // messages with text, so one message never reaches both.
        if (busMsg != null && TextUtils.isEmpty(busMsg.getMsg())) {
            switch (busMsg.getMsgCode()) {
                //后台服务连接成功
                case Constant_xx.MSG_APP_BLE_NOTIFY_SUCCESS:
                    // The app key is sent only when this activity is the one in front.
                    if (CustomActivityManager.currentActivity() instanceof MainV2Activity){
                        mNowFragment.sendAppKey();
                    }

                    break;
                case Constant_xx.FIRST_LEVEL_PSW_NO_EXITS:
                    // When no first-level password exists the check still counts as passed, and
                    // isHaveFirstPsw is set to true.
                    BleUtils.blePswStatus = busMsg.getMsgCode();

                    mNowFragment.pswPass();
                    BleUtils.isHaveFirstPsw = true;
                    break;
                // Both successful levels record the code as the current password level, which
                // later decides whether a clear command can run without the root password.
                case Constant_xx.FIRST_LEVEL_PSW_OK:
                case Constant_xx.SECOND_LEVEL_PSW_OK:
                    BleUtils.blePswStatus = busMsg.getMsgCode();

                    mNowFragment.pswPass();
                    BleUtils.isHaveFirstPsw = false;
                    break;
                // Failures only tell NowFragment to show the error; blePswStatus keeps its
                // previous value.
                case Constant_xx.FIRST_LEVEL_PSW_FAILED:
                case Constant_xx.SECOND_LEVEL_PSW_FAILED://failed
                    mNowFragment.pswError();
                    break;
                    case Constant_xx.SECOND_LEVEL_PSW_SET_SUCCESS:
                        // Success and failure both cancel the timeout scheduled by sendCleanCmd
                        // case "5", so the timeout toast appears only if neither reply arrives
                        // within 4000 ms.
                        timeHandler.removeMessages(1234);
                        ToastUtils.getInstance().showDefault(this.getActivity(),"二级密码预设指令成功!");
                        break;
                case Constant_xx.SECOND_LEVEL_PSW_SET_FAILED:
                    timeHandler.removeMessages(1234);
                    ToastUtils.getInstance().showDefault(this.getActivity(),"二级密码预设指令失败!");
                    break;
                    case Constant_xx.NEW_FIRMWARE_UPDATE:
                        // A firmware file is offered only inside a version window for the chip
                        // type. For example, icType 1 with version 50 offers JBD_V38.bin, while 41
                        // or 56 offers nothing; icType 2 up to 117 offers the 8258 file; icType 5
                        // offers its file for 34–39 or 90–99.
                        if (BleUtils.icType == 1){
                            if(BleUtils.softwareVersion>41&&BleUtils.softwareVersion<56){
                                //提示成功，可以进行升级版本 ：JBD_V38.bin
                                showOtaDialog("JBD_V38.bin");
                            }
                        }else if (BleUtils.icType == 2){
                            if(BleUtils.softwareVersion<=117){
                                //提示成功，可以进行升级版本 ：SP22S003B-8258_V76.bin
                                showOtaDialog("SP22S003B-8258_V76.bin");
                            }
                        }else if (BleUtils.icType == 5){
                            if ((BleUtils.softwareVersion>33&&BleUtils.softwareVersion<40)||(BleUtils.softwareVersion>89&&BleUtils.softwareVersion<100)){
                                //提示成功，可以进行升级版本 ：BLE-DP04S007-V28.bin
                                showOtaDialog("BLE-DP04S007-V28.bin");
                            }
                        }
                        break;
                default:
            }
        }

        // The text is parsed into a JSON object before the switch, so text that is not a JSON
        // object throws, is caught at the end and is only logged.
        if (null != busMsg && !TextUtils.isEmpty(busMsg.getMsg())) {
            try {
                JSONObject jsonObject = new JSONObject(busMsg.getMsg());

                switch (busMsg.getMsgCode()) {
                    //透传指令：服务端回传，蓝牙发送给硬件，硬件回复通过蓝牙发回给服务端
                    case 3:
                        //利用队列发送
                        blelines = HexUtil.hexStringToBytes(busMsg.getMsg());
                        // The bytes are read from the message text as hex; message 0 then waits
                        // until the shared queue is empty before queueing and writing them.
                        timeHandler.sendEmptyMessageDelayed(0, 0);

                        break;

                    // Rebuilds all five pages and restarts the heartbeat service when logged in.
                    case 4:
                        initData();
                        break;

                    // Both the request and its result carry the encoded root password, which is
                    // written to the device through BleUtils.sendRootPsw.
                    case Constant_xx.SOCKET_UP_RANDOM:
                    case Constant_xx.SOCKET_UP_RANDOM_RESULT:
                        BleUtils.sendRootPsw(jsonObject.getJSONObject("data").getString("encodePwd"));
                        break;

                    case Constant_xx.SOCKET_MAC_PERMISSION:
                    case Constant_xx.SOCKET_MAC_PERMISSION_RESULT:
                        JSONObject statusObject = new JSONObject(busMsg.getMsg());
                        // Code 2007 forces the voltage display on; any other code applies only
                        // those of voltageStatus, historyStatus and initStatus that are present in
                        // data.
                        if (statusObject.getInt("code") == 2007) {
                            BleUtils.displayVoltage = true;
                            mNowFragment.changeVoltageStatus(BleUtils.displayVoltage);
                        } else if (statusObject.has("data")) {
                            if (statusObject.getJSONObject("data").has("voltageStatus")) {
                                BleUtils.displayVoltage = statusObject.getJSONObject("data").getBoolean("voltageStatus");
                                mNowFragment.changeVoltageStatus(BleUtils.displayVoltage);
                            }
                            if (statusObject.getJSONObject("data").has("historyStatus")) {
                                boolean historyStatus = statusObject.getJSONObject("data").getBoolean("historyStatus");
                                // historyStatus shows or hides the first tab, which switches to
                                // the history page.
                                mRbtUserHomeBottom1.setVisibility(historyStatus ? View.VISIBLE : View.GONE);
                            }
                            if (statusObject.getJSONObject("data").has("initStatus")) {
                                BleUtils.displayInit = statusObject.getJSONObject("data").getBoolean("initStatus");
                                mParamsFragment.changeInitStatus(BleUtils.displayInit);
                            }
                        }
                        break;

                    // A failed root password cancels the pending clear type and marks the root
                    // check as done, so the permission case will not request it again.
                    case Constant_xx.ROOT_LEVEL_PSW_FAILED:
                        tcpCleanType = "0";
                        startGetRootPsw = false;
                        BleUtils.isCheckRootPsw = true;
                        break;

                    // The reply to a passthrough that this activity sent is only logged.
                    case Constant_xx.SOCKET_DATA_TRANSFER_BACK:
                        LogUtils.i("---socket-tc:", "透传===客户端再次接收服务端回传信息：" + busMsg.getMsg());

                        break;
                    // The server content is wrapped in a transfer command whose reply returns
                    // through transferResponse together with the same txnNo.
                    case Constant_xx.SOCKET_DATA_TRANSFER: //透传代理发送：还是透传
                        LogUtils.i("---socket-tc:", "透传===接收服务端回传信息：" + busMsg.getMsg());

                        String data = jsonObject.getJSONObject("data").getString("content");

                        BMSTransferCMDEntity transferCMDEntity = new BMSTransferCMDEntity(data);
                        transferCMDEntity.setCmdResponse(transferResponse);
                        transferCMDEntity.setTxnNo(jsonObject.getString("txnNo"));
                        // Pending and waiting commands are dropped so the transfer command is the
                        // next one sent.
                        if (BluetoothUtil.getInstance().cmdQueue != null){
                            BluetoothUtil.getInstance().cmdQueue.clear();
                        }
                        if (BluetoothUtil.getInstance().cmdWaitingList != null){
                            BluetoothUtil.getInstance().cmdWaitingList.clear();
                        }
                        BluetoothUtil.getInstance().send(transferCMDEntity);
                        //停止线程
                        if (mNowFragment != null){
                            // NowFragment's polling thread is paused until transferResponse
                            // resumes it on success or failure.
                            mNowFragment.threadPause();
                        }
                        break;

                    case 1:
                        // The reply is matched by comparing the queue head with blelines; on a
                        // match the entry and buffers are cleared and the reply bytes go back to
                        // the server as a hex string without spaces.
                        for (int i = 0; i < BluetoothUtil.mDataQueue.size(); i++) {
                            if (NowFragment.compereByteArray(BluetoothUtil.mDataQueue.peek(), blelines)) {
                                BluetoothUtil.mDataQueue.poll();
                                BluetoothUtil.getInstance().readContent = new byte[]{};
                                blelines = new byte[]{};

                                String resultBackStr = BleCommand.byteHexStrNoSpaces(busMsg.getMsgbyte(), busMsg.getMsgbyte().length);
                                BleInfoUpdateHelper.getInstance().postPenetrateBackService(resultBackStr);
                            }
                        }

                        break;
                    //APP更新处理
                    case Constant_xx.SOCKET_HEARTBEAT:
                        // Versions are compared as integers after the dots are removed. For
                        // example, server "1.3.0" becomes 130 and local "1.2.9" becomes 129, so an
                        // update check starts; "1.2.10" becomes 1210, which compares above 130.
                        String netVersion = jsonObject.getJSONObject("data").getString("android_v").replace(".", "");
                        String localVersion = XXApplication.getInstance().getVersionName().replace(".", "");

                        //服务端版本大于本地版本：需要更新
                        if (Integer.parseInt(netVersion) > Integer.parseInt(localVersion)) {
                            if (!isCheckUpdate){
                                isCheckUpdate = true;
                                //检测更新
                                BleInfoUpdateHelper.getInstance().checkUpdate();
                            }
                        }

                        break;

                    case Constant_xx.SOCKET_CHECK_UPDATE:
                        // Status 1 holds a list of update entries; with one entry the dialog
                        // appears only if needUpdate is true.
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            if (jsonArray.length() == 1) {
                                JSONObject jsonObj = jsonArray.getJSONObject(0);

                                if (jsonObj.getBoolean("needUpdate")) {

                                    String updateUrl = jsonObj.getString("updateUrl");

                                    DialogHelper.showDialog(this,
                                            getString(R.string.foundVersion),
                                            getString(R.string.dialog_cancel),
                                            getString(R.string.dialog_define), false,
                                            new DialogHelper.DialogMyListener() {

                                                @Override
                                                public void rightBottomViewClick(Dialog dialog, View v) {
                                                    downLoadApk(updateUrl);
                                                }

                                                @Override
                                                public void leftBottomViewClick(Dialog dialog, View v) {

                                                }

                                                @Override
                                                public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                                                }
                                            });
                                }
                            } else if (jsonArray.length() >= 2) {
                                // With two or more entries only the first two are read. A dialog
                                // appears if either one needs an update.
                                JSONObject obj1 = jsonArray.getJSONObject(0);
                                JSONObject obj2 = jsonArray.getJSONObject(1);

                                int forced1 = obj1.getInt("forced");
                                String url1 = obj1.getString("updateUrl");
                                String url2 = obj2.getString("updateUrl");
                                String version1 = obj1.getString("version").replace(".", "");
                                String version2 = obj2.getString("version").replace(".", "");

                                if (obj1.getBoolean("needUpdate") || obj2.getBoolean("needUpdate")) {
                                    DialogHelper.showDialog(this, getString(R.string.foundVersion), getString(R.string.dialog_cancel), getString(R.string.dialog_define), false, new DialogHelper.DialogMyListener() {
                                        @Override
                                        public void rightBottomViewClick(Dialog dialog, View v) {
                                            // The confirm button downloads the entry with the
                                            // larger dot-free version number; on a tie the second
                                            // URL is used.
                                            if (Integer.parseInt(version1) > Integer.parseInt(version2)) {
                                                downLoadApk(url1);
                                            } else {
                                                downLoadApk(url2);
                                            }
                                        }

                                        @Override
                                        public void leftBottomViewClick(Dialog dialog, View v) {
                                            // The cancel button also starts a download: the first
                                            // URL when its forced flag is 1, otherwise the second.
                                            downLoadApk(forced1 == 1 ? url1 : url2);
                                        }

                                        @Override
                                        public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                                        }
                                    });
                                }
                            }

                        }

                        break;

                    // NowFragment receives the bind reply first; only status 1 marks the device as
                    // bound and no longer bindable.
                    case Constant_xx.SOCKET_BIND_DEVICE:
                        mNowFragment.bindDevice(jsonObject);
                        //绑定
                        if (jsonObject.getInt("status") == 1) {
                            AppConfig.BleIsCanBind = false;
                            AppConfig.BleBindStatus = true;

                            mNowFragment.changeLayoutVisible(true);
                        }
                        break;

                    // Root access is now granted, so the clear type recorded by getRandom is
                    // carried out; sendCleanCmd then resets it to "0".
                    case Constant_xx.ROOT_LEVEL_PSW_OK:
                        startGetRootPsw = false;
                        BleUtils.blePswStatus = Constant_xx.ROOT_LEVEL_PSW_OK;
                        sendCleanCmd();
                        break;

                    //按类型执行清除操作，未通过二级密码校验时先获取随机数
                    case Constant_xx.SOCKET_CLEAN_PSW:
                        // Types "1" and "2" need second-level or root access, while "3" and "4"
                        // need root. Without that access, getRandom records the type so that
                        // ROOT_LEVEL_PSW_OK can run it later. Other type strings do nothing.
                        String type = jsonObject.getJSONObject("data").getString("type");
                        if (type.equals("1")) {
                            if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK || BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                                BleUtils.cleanAppKey();
                            } else {
                                getRandom(type);
                            }
                        } else if (type.equals("2")) {
                            if (BleUtils.blePswStatus == Constant_xx.SECOND_LEVEL_PSW_OK || BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                                BleUtils.cleanFirstLevPsw();
                            } else {
                                getRandom(type);
                            }
                        } else if (type.equals("3")) {
                            if (BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                                BleUtils.restoreSecondPsw();
                            } else {
                                getRandom(type);
                            }
                        } else if (type.equals("4")) {
                            if (BleUtils.blePswStatus == Constant_xx.ROOT_LEVEL_PSW_OK) {
                                BleUtils.returnFactory();
                            } else {
                                getRandom(type);
                            }
                        }
                        break;

                    //绑定设置
                    case Constant_xx.SOCKET_BINDABLE:
                        // Only the SOCKET_BINDABLE_BACK command with status 1 changes the binding
                        // flags.
                        if (jsonObject.getInt("command") == Constant_xx.SOCKET_BINDABLE_BACK) {
                            //执行绑定
                            if (jsonObject.getInt("status") == 1) {

                                LogUtils.i("--up-" + "BindDevice:", jsonObject.getString("message"));

                                boolean bindCheck = false;

                                // canBind decides BleIsCanBind; when it is true, NowFragment also
                                // gets the reply to offer rebinding.
                                if (jsonObject.getJSONObject("data").getBoolean("canBind")) {   //canBind 可以绑定
                                    bindCheck = false;

                                    AppConfig.BleIsCanBind = true;

                                    //换绑
                                    mNowFragment.canBindDevice(jsonObject);

                                } else {      //不能绑定
                                    bindCheck = true;
                                    AppConfig.BleIsCanBind = false;
                                }

                                // A non-zero isMe means this user already owns the device, so it
                                // is shown as bound; otherwise BleBindStatus is cleared.
                                if (jsonObject.getJSONObject("data").getInt("isMe") != 0) {
                                    AppConfig.BleBindStatus = true;

                                    mNowFragment.changeLayoutVisible(true);
                                } else {
                                    if (bindCheck && jsonObject.getJSONObject("data").getBoolean("canBind")) {
                                        mNowFragment.canBindDevice(jsonObject);
                                    }

                                    AppConfig.BleBindStatus = false;
                                }
                            }
                        }

                        break;

                    // Unbinding hides the bound layout and clears the global bind flag.
                    case Constant_xx.SOCKET_UNBIND_DEVICE:
                        mNowFragment.changeLayoutVisible(false);
                        AppConfig.BleBindStatus = false;
                        break;

                    //具备权限的控制指令
                    case Constant_xx.SOCKET_PERMISSION:
                    case Constant_xx.SOCKET_PERMISSION_BACK:
                        String permission = busMsg.getMsg();
                        Log.d(TAG, "蓝牙权限: permission:" + permission);
                        try {
                            JSONObject jsonObj = new JSONObject(busMsg.getMsg().toString());
                            JSONObject dataObj = jsonObj.getJSONObject("data");
                            // The permission flag is saved under sp_key_ble_auth, which the second
                            // tab's listener reads to block the control page.
                            boolean tPermission = dataObj.getBoolean("hasPermission");
                            //记录当前用户的蓝牙权限状态
                            SPUtils.getInstance().put("sp_key_ble_auth", tPermission);
                            mParamsFragment.initDataList(tPermission);
                            mControlFragment.initDataList(tPermission);

                            //检查二级密码的获取，方便预设二级密码
                            if (!(CustomActivityManager.currentActivity() instanceof ScanBleDevicesActivity) && tPermission ) {//蓝牙权限获取后才获取root密码
                                if (!BleUtils.isCheckRootPsw) {
                                    if (BleUtils.blePswStatus == Constant_xx.FIRST_LEVEL_PSW_OK) {
                                        startGetRootPsw = true;

                                        BleUtils.getRandom();
                                    }
                                }
                            }
                            //是否在显示默认界面：处理历史数据的显示
                            mRbtUserHomeBottom1.setVisibility(dataObj.getBoolean("historyStatus") ? View.VISIBLE : View.GONE);
                            //电压信息的显示控制
                            BleUtils.displayVoltage = dataObj.getBoolean("voltageStatus");
                            mNowFragment.changeVoltageStatus(BleUtils.displayVoltage);
                            //初始化界面显示控制
                            BleUtils.displayInit = dataObj.getBoolean("initStatus");
                            mParamsFragment.changeInitStatus(BleUtils.displayInit);

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        break;

                    case Constant_xx.MSG_APP_BLE_GET_RANDOM:
                        if (!(CustomActivityManager.currentActivity() instanceof ScanBleDevicesActivity)) {
                            // During a root fetch, byte index 4 of the device reply goes to the
                            // server as hex; otherwise NowFragment shows its password dialog with
                            // this reply.
                            if (startGetRootPsw) {
                                BleInfoUpdateHelper.getInstance().getRootPsw(HexConvert.byte2HexStr(busMsg.getMsgbyte()[4]));
                            } else {
                                mNowFragment.showPswDialog(busMsg,!mNowFragment.isCheckSecond);
                            }
                        }
                        break;
                    // On disconnect, NowFragment resets its displayed data.
                    case Constant_xx.MSG_BLE_DISCONNECTED:
                        if (mNowFragment != null) {
                            mNowFragment.setInitData();
                        }
                        break;

                    //退出登录
                    case 1001:
                        // Opens the login screen; this activity is not finished here.
                        Log.d(TAG, "token diable goto login");
                        startActivity(new Intent(this.getActivity(), LoginActivity.class));
                        break;

                    case Constant_xx.MSG_APP_BLE_DISCONNECTED:
                        // The scan screen opens only if neither the scan screen nor the OTA screen
                        // is already in front, and it opens without going straight to code
                        // scanning.
                        boolean scanBleAct = CustomActivityManager.currentActivity() instanceof ScanBleDevicesActivity;
                        boolean otaAct = CustomActivityManager.currentActivity() instanceof OtaActivity;

                        if (!scanBleAct && !otaAct) {
                            Intent intent = new Intent(this.getActivity(), ScanBleDevicesActivity.class);
                            intent.putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, false);
                            startActivity(intent);
                        }
                        break;
                }
            } catch (Exception exception) {
                Log.d(TAG, "JSON解析异常: " + exception.getMessage());

            }
        }
    }

    /**
     * Handles three message codes: 0 writes a passthrough command, 1000 resumes NowFragment
     * polling, and 1234 reports a second-password preset timeout.
     */
    Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Only one passthrough can be in flight; while the queue has entries, the write is
                // retried every 300 ms until case 1 removes the matched entry.
                if (BluetoothUtil.mDataQueue.size() == 0) {
                    BluetoothUtil.mDataQueue.offer(blelines);
                    BluetoothUtil.getInstance().writeData("透传指令", BluetoothUtil.getInstance().getBleDevice(), BluetoothUtil.mDataQueue.peek());
                } else {
                    timeHandler.sendEmptyMessageDelayed(0, 300);
                }
            } else if (msg.what == 1000) {
                if (mNowFragment != null){
                    mNowFragment.threadResume();
                }
            } else if (msg.what == 1234) {
                ToastUtils.getInstance().showDefault(MainV2Activity.this.getActivity(),"二级密码预设指令发送超时!");
            }
        }
    };

    //蓝牙升级提示弹框
    private void showOtaDialog(final String otaName) {
        // The confirm button needs a live connection; it then sends the device name as a command
        // and opens the OTA screen only when that command succeeds.
        DialogHelper.showDialog(this, getString(R.string.found_firmware), getString(R.string.dialog_cancel), getString(R.string.to_upgrade), false,
                new DialogHelper.DialogMyListener() {

                    @Override
                    public void rightBottomViewClick(Dialog dialog, View v) {
                        if (!BluetoothUtil.getInstance().isBleConnected()) {
                            ToastUtils.getInstance().showDefault(MainV2Activity.this, R.string.please_connect_device);
                            return;
                        }
                        String bleName = BluetoothUtil.getInstance().getBleDevice().getName();
                        BLENameCMDEntity bleNameCMDEntity = new BLENameCMDEntity();
                        // The device name is sent as its default-charset bytes.
                        bleNameCMDEntity.setContent(bleName.getBytes());
                        bleNameCMDEntity.setCmdResponse(new ICMDResponse() {
                            @Override
                            public void success(BMSCommandEntity bmsCommandEntity, int connectId) {
                                Intent intent = new Intent(MainV2Activity.this, OtaActivity.class);
                                // OTA_NAME carries the firmware file name chosen in the
                                // NEW_FIRMWARE_UPDATE case.
                                intent.putExtra("OTA_NAME", otaName);
                                startActivity(intent);
                            }

                            @Override
                            public void fail(BMSCommandEntity bmsCommandEntity, int code) {
                                // A failed name command shows the OTA failure text and stays on
                                // this screen.
                                showMsg(getString(R.string.ota_fail));
                            }
                        });

                        BluetoothUtil.getInstance().send(bleNameCMDEntity);
                    }

                    @Override
                    public void leftBottomViewClick(Dialog dialog, View v) {
                    }

                    @Override
                    public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                    }
                });
    }

    /**
     * Sends the device reply to a server passthrough back as a SOCKET_DATA_TRANSFER_BACK packet
     * with the same txnNo, then resumes NowFragment polling.
     */
    private ICMDResponse transferResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int connectId) {
            try {
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                json.put("command", Constant_xx.SOCKET_DATA_TRANSFER_BACK);

                String tokenStr = "";
                String mac = "";
                try {
                    tokenStr = SPUtils.getInstance().getString("sp_key_user_token");
                    mac = SPUtils.getInstance().getString("BluetoothMac");
                } catch (Exception exception) {
                    exception.printStackTrace();

                }
                // An empty token ends the method here, so nothing is sent and this call does not
                // resume NowFragment polling.
                if (TextUtils.isEmpty(tokenStr)) {


                    return;
                }

                jsonData.put("token", tokenStr);
                // The MAC comes from saved preferences; the device object only decides whether the
                // field is included.
                if (BluetoothUtil.getInstance().getBleDevice() != null) {
                    jsonData.put("macAddr", mac);
                }

                jsonData.put("content", ((BMSTransferCMDEntity)cmd).getResponseStr());
                json.put("data",jsonData);

                String txnStr = ((BMSTransferCMDEntity)cmd).getTxnNo();
                json.put("txnNo",txnStr);

                String data = json.toString();
                PkgDataBean pkgData = new PkgDataBean();
                // The JSON string travels as the packet data, with the message type and txnNo also
                // set on the packet itself.
                pkgData.setCmd(121);
                pkgData.setMsgType(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
                pkgData.setData(data);
                pkgData.setTxnNo(txnStr);

                NettyClient.getInstance().sendDatas(pkgData);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            // Polling resumes after the send attempt, including when JSON building threw.
            if (mNowFragment != null){
                mNowFragment.threadResume();
            }

        }

        @Override
        public void fail(BMSCommandEntity cmd, int connectId) {
            // A failed transfer sends nothing back to the server but still resumes polling.
            if (mNowFragment != null){
                mNowFragment.threadResume();
            }

        }
    };

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_main;
    }

    /**
     * Starts the download service unless it is already running, in which case a toast is shown and
     * nothing is started.
     */
    private void downLoadApk(String apkUrl) {
        if (CommonUtil.isServiceRunning(this, DownloadIntentService.class.getName())) {
            ToastUtils.getInstance().showDefault(MainV2Activity.this, getString(R.string.downloading));
            return;
        }

        Intent intent = new Intent(this, DownloadIntentService.class);
        Bundle bundle = new Bundle();
        bundle.putString("download_url", apkUrl);
        bundle.putInt("download_id", 104);
        // The saved file name is the text after the last slash; for example ".../app-2.apk" gives
        // "app-2.apk", and a URL with no slash keeps the whole string because lastIndexOf returns
        // -1.
        bundle.putString("download_file", apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
        intent.putExtras(bundle);

        startService(intent);
    }

    /**
     * Can run again from event case 4, so it first tears down any earlier fragments and rebuilds
     * the pager, its listeners and the fragment fields.
     */
    @Override
    protected void initData() {
        LogUtils.i("--socket:", "===onCreate=service创建前判断登录状态==" + isLogin());

        if (isLogin()) {
            // 开启HeartbeatService：发送心跳包
            LogUtils.i("--socket:", "===onCreate=service创建==");

            Intent service = new Intent(this.getActivity(), HeartbeatService.class);
            // From Android O a service started while the app may be in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        }

        LogUtils.i("---qdy:", "===到达main时间===");

        // onDestroy is called directly on the old fragments before the list is cleared and
        // refilled.
        if (fragments != null && fragments.size() > 0) { //如果之前创建了fragment
            for (int i = 0; i < fragments.size(); i++) {
                fragments.get(i).onDestroy();
            }
        }
        
        mParamsFragment = new ParamsFragment();
        mNowFragment = new NowFragment();
        mControlFragment = new ControlFragment();

        // Page order is fixed: 0 history, 1 control, 2 now, 3 params, 4 my; the radio IDs
        // bottom1–bottom5 map to these indexes in both listeners.
        fragments.clear();
        fragments.add(new HistoryFragment());
        fragments.add(mControlFragment);
        fragments.add(mNowFragment);
        fragments.add(mParamsFragment);
        fragments.add(new MyFragment());

        mFragmentAdapter = new PublicFragmentAdapter(getSupportFragmentManager(), fragments);
        mVpUserHome.setAdapter(mFragmentAdapter);
        // An offscreen limit equal to the page count keeps all five pages created, so event cases
        // can call into fragments that are not visible.
        mVpUserHome.setOffscreenPageLimit(fragments.size());
        // Swiping checks the matching radio button and resets the status bar to the same color and
        // dark font for every page.
        mVpUserHome.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom1);
                        ImmersionBar.with(getActivity())
                                .statusBarColor(R.color.text_blue_1)
                                .statusBarDarkFont(true)
                                .init();
                        break;
                    case 1:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom2);
                        ImmersionBar.with(getActivity())
                                .statusBarColor(R.color.text_blue_1)
                                .statusBarDarkFont(true)
                                .init();
                        break;
                    case 2:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom3);
                        ImmersionBar.with(getActivity())
                                .statusBarColor(R.color.text_blue_1)
                                .statusBarDarkFont(true)
                                .init();
                        break;
                    case 3:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom4);
                        ImmersionBar.with(getActivity())
                                .statusBarColor(R.color.text_blue_1)
                                .statusBarDarkFont(true)
                                .init();
                        break;
                    case 4:
                        mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom5);
                        ImmersionBar.with(getActivity())
                                .statusBarColor(R.color.text_blue_1)
                                .statusBarDarkFont(true)
                                .init();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mRdgUserHomeBottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbt_m_home_bottom1) {
                    mVpUserHome.setCurrentItem(0);
                } else if (checkedId == R.id.rbt_m_home_bottom2) {
                    //权限设置
                    boolean keyStatus = SPUtils.getInstance().getBoolean("sp_key_ble_auth");
                    // The control page is refused only when an app key exists, no first-level
                    // password exists and sp_key_ble_auth is false; any other combination opens
                    // page 1.
                    IdsLog.d("xzx", "AppKey : " + BleUtils.isHaveAppKey + " --PswStatus-- " + BleUtils.blePswStatus+"--bleAuto-- "+keyStatus);
                    //没有权限返回
                    if (BleUtils.isHaveAppKey && BleUtils.blePswStatus == Constant_xx.FIRST_LEVEL_PSW_NO_EXITS && !keyStatus){
                        ToastUtils.getInstance().showDefault(MainV2Activity.this,getString(R.string.no_operation_permission));

                        // When refused, the radio bar is put back on the current page's button; if
                        // the pager is already on page 1 no button is re-checked.
                        if (mVpUserHome.getCurrentItem() == 0){
                            mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom1);
                        }else if (mVpUserHome.getCurrentItem() == 2){
                            mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom3);
                        }else if (mVpUserHome.getCurrentItem() == 3){
                            mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom4);
                        }else if (mVpUserHome.getCurrentItem() == 4){
                            mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom5);
                        }
                    }else {
                        mVpUserHome.setCurrentItem(1);
                    }

                } else if (checkedId == R.id.rbt_m_home_bottom3) {
                    mVpUserHome.setCurrentItem(2);
                } else if (checkedId == R.id.rbt_m_home_bottom4) {
                    mVpUserHome.setCurrentItem(3);
                } else if (checkedId == R.id.rbt_m_home_bottom5) {
                    mVpUserHome.setCurrentItem(4);
                }
            }
        });

        // The pager opens on the "now" page at index 2.
        mVpUserHome.setCurrentItem(2);


        // The intent extra may ask for a bind check right after the pages are built.
        String intentType = getIntent().getStringExtra("intent_type");
        checkBluetoothBind(intentType);
    }

    /**
     * Only the checkBleDeviceBind intent type has an effect; a null, empty or other value does
     * nothing.
     */
    private void checkBluetoothBind(String intentType) {
        if (!TextUtils.isEmpty(intentType)) {                   //有意图
            if ("checkBleDeviceBind".equals(intentType)) {//检测蓝牙是否能被绑定

                //设为蓝牙页
                mVpUserHome.setCurrentItem(2);
                mRdgUserHomeBottom.check(R.id.rbt_m_home_bottom3);

                ImmersionBar.with(this.getActivity())
                        .statusBarColor(R.color.text_blue_1)
                        .statusBarDarkFont(true)
                        .init();

                // The saved MAC is sent to the server to ask whether the device can be bound.
                String macString = SPUtils.getInstance().getString("BluetoothMac");

                BleInfoUpdateHelper.getInstance().checkCanBindDevicePermissions(macString, new SocketClineListener() {
                    @Override
                    public void clineSuccess(int code, String body) {
                    }

                    // A send failure only hides the loading view, while a timeout also shows the
                    // returned text; success does nothing in this listener.
                    @Override
                    public void clineFaile(int code, String errMsg) {  //发送失败
                        MainV2Activity.this.hideLoading();
                    }

                    @Override
                    public void requestTimeOut(String string) {

                        MainV2Activity.this.hideLoading();

                        MainV2Activity.this.showDefaultMsg(string);
                    }
                });
            }
        }
    }

    /**
     * Binds the pager and radio views used by initData and the event handler, then starts the
     * real-time BMS service.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        mVpUserHome = (MyViewPager) findViewById(R.id.vp_user_home);
        mRdgUserHomeBottom = (RadioGroup) findViewById(R.id.rdg_user_home_bottom);
        mRbtUserHomeBottom1 = (RadioButton) findViewById(R.id.rbt_m_home_bottom1);
        mRbtUserHomeBottom2 = (RadioButton) findViewById(R.id.rbt_m_home_bottom2);
        mRbtUserHomeBottom3 = (RadioButton) findViewById(R.id.rbt_m_home_bottom3);

        startRealBmsData();

    }

    /**
     * Clear type waiting for root access: "0" means none, "1"–"4" are the clear commands and "5"
     * the second-password preset.
     */
    private String tcpCleanType = "0";

    /**
     * Runs the recorded command once root access is granted. For example, a type "3" request
     * without root goes through getRandom; when ROOT_LEVEL_PSW_OK arrives, this restores the
     * second password and sets the level back to first-level.
     */
    private void sendCleanCmd(){
        switch (tcpCleanType) {
            case "1"://app key 清除
                BleUtils.cleanAppKey();
                // After each of commands "1"–"4" the stored level drops back to first-level, so a
                // later clear needs a fresh root check.
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            case "2"://清一级密码
                BleUtils.cleanFirstLevPsw();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            case "3"://恢复二级密码
                BleUtils.restoreSecondPsw();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            case "4"://就恢复出厂设置
                BleUtils.returnFactory();
                BleUtils.blePswStatus = Constant_xx.FIRST_LEVEL_PSW_OK;
                break;
            // Sends the preset bytes and schedules message 1234 after 4000 ms; the set success or
            // failure event removes it.
            case "5":
                BleUtils.testBytes();
                ToastUtils.getInstance().showDefault(this.getActivity(),"二级密码预设指令发送成功!");
                timeHandler.sendEmptyMessageDelayed(1234, 4000);
                break;
            // "0" or an unknown type comes from the background root fetch, so only the checked
            // flag is set.
            default:
                BleUtils.isCheckRootPsw = true;
                break;
        }
        // The type is always reset so the same command does not run on the next root success.
        tcpCleanType = "0";
    }

    /**
     * Records the pending clear type and routes the next random reply to the server for a root
     * password.
     */
    private void getRandom(String type){
        tcpCleanType = type;
        startGetRootPsw = true;
        BleUtils.getRandom();
    }

    /**
     * Uses a foreground start from Android O, as in initData; onDestroy stops this service.
     */
    private void startRealBmsData(){
        Intent service = new Intent(this.getActivity(), BMSRealTimeService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(service);
        }else{
            startService(service);
        }
    }


    /**
     * 点击Back 退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AppUtils decides whether this key press exits the app; otherwise the default handling
        // runs.
        if (AppUtils.onKeyDownExit(keyCode, event, this)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Releases what this activity started: pending handler messages, both services, the shared
     * passthrough queue and the BleManager instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (penetrateTimeCount != null) {
            penetrateTimeCount.cancel();
        }
        if (timeHandler != null) {
            // A null token removes every pending callback and message, including the passthrough
            // retry and the 1234 timeout.
            timeHandler.removeCallbacksAndMessages(null);
        }
        Intent vService = new Intent(this, BMSRealTimeService.class);
        stopService(vService);
        Intent hService = new Intent(this, HeartbeatService.class);
        stopService(hService);

        //清空队列
        BluetoothUtil.mDataQueue.clear();

        // Destroying BleManager here ends the Bluetooth session for the whole app, not just this
        // screen.
        BleManager.getInstance().destroy();
    }

    /**
     * Registers this activity with EventBus so onEventBusMsg receives messages.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    /**
     * When the activity is reused with a new intent, the bind check runs with that intent's type;
     * getIntent is not updated here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String intentType = intent.getStringExtra("intent_type");

        checkBluetoothBind(intentType);
    }

}
