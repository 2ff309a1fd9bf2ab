/*
 * Builds JSON requests for the long-lived socket connection and hands each to
 * NettyClient.sendDatas, one method per server command. Each request is an outer object with
 * command, data and txnNo, serialized and wrapped in a PkgDataBean that carries the same txnNo, a
 * message type and a numeric cmd; NettyClient stores the bean under that txnNo so ClientHandler
 * can match the reply and post it on EventBus under the bean's message type. Pass-through (透传)
 * messages are a two-step exchange sharing the txnNoService field: getPenetrateBack records the
 * server's txnNo and posts the content on EventBus, and postPenetrateBackService later answers
 * under that recorded txnNo. A JSONException is printed and the request is not sent.
 */
package com.zalretro.little_elephant.socket;

import android.text.TextUtils;

import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙信息更新助手
 */
public class BleInfoUpdateHelper {
    private static BleInfoUpdateHelper instance;
    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test, under the class lock, stops two threads that both saw null from each building an
     * instance.
     */
    public static BleInfoUpdateHelper getInstance() {
        if (instance == null) {
            synchronized (BleInfoUpdateHelper.class) {
                if (instance == null) {
                    instance = new BleInfoUpdateHelper();
                }
            }
        }
        return instance;
    }
    /**
     * txnNo of the pass-through request from the server that is still awaiting a Bluetooth reply;
     * empty means none is pending, and postPenetrateBackService then sends nothing.
     */
    private  String txnNoService = "";
    /**
     * Last txnNo handed out, in milliseconds; only newTxnNo reads or writes it, under its lock.
     */
    private long lastTxnNo;

    /**
     * The request's txnNo: the time in ms, moved on by 1 ms when two requests fall in the same ms
     * (replies are matched to requests by txnNo, so two requests must not share one).
     */
    synchronized String newTxnNo() {
        // Taking the max with lastTxnNo + 1 keeps ids strictly increasing even if the clock
        // repeats or steps back: with lastTxnNo 1000, a clock reading of 1000 gives 1001 and a
        // reading of 1005 gives 1005. The method is synchronized because ClientHandler's heartbeat
        // also draws ids here from Netty's thread.
        lastTxnNo = Math.max(System.currentTimeMillis(), lastTxnNo + 1);
        return lastTxnNo + "";
    }

    /**
     * 接受服务端透传回来的数据
     */
    public void getPenetrateBack(String msg){
        // Cleared before any check, so a rejected or malformed message leaves no older txnNo
        // behind for a later Bluetooth reply to be sent under.
        txnNoService = "";
        try {
            String assetId = SPUtils.getInstance().getString("BluetoothMac");//设备identity
            // Without a stored Bluetooth address and a live BLE connection the message is dropped
            // and the server gets no reply.
            if (TextUtils.isEmpty(assetId) || !BluetoothUtil.getInstance().isBleConnected()) {
                LogUtils.i("---socket-tc:","透传===蓝牙还未连接");
                return;
            }
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
            if(jsonObject1 == null){
                return;
            }
            JSONObject dataObject = jsonObject.getJSONObject("data");
            // content and txnNo must both be non-empty; a missing key makes getString throw
            // JSONException, caught below, so in every rejected case txnNoService stays empty.
            if(TextUtils.isEmpty(dataObject.getString("content"))){
                return;
            }
            if (TextUtils.isEmpty(jsonObject.getString("txnNo"))) {
                return;
            }

            String content = dataObject.getString("content");
            // Recorded only after every check has passed, and before the post, so
            // postPenetrateBackService can answer under this txnNo.
            txnNoService = jsonObject.getString("txnNo");
            EventBus.getDefault().post(new EventBusMsg(3,content,null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将蓝牙返回的透传信息发送到服务端
     */
    public void postPenetrateBackService(String msg){
        try {
            if(TextUtils.isEmpty(msg)){
                LogUtils.i("---socket-tc:","透传===蓝牙回传信息不能为空");
                return;
            }
            // No pending server request means there is nothing to answer, so the Bluetooth data is
            // dropped.
            if(TextUtils.isEmpty(txnNoService)){
                return;
            }
            JSONObject responseData = new JSONObject();
            JSONObject objData = new JSONObject();
            responseData.put("command", Constant_xx.SOCKET_DATA_TRANSFER_BACK);
            objData.put("content",msg);
            objData.put("message","修改成功");
            responseData.put("data", objData);
            responseData.put("status", 1);
            // The reply reuses the server's txnNo instead of newTxnNo so the server can pair it
            // with its request; NettyClient also files the bean under this txnNo.
            String txnNo = txnNoService;
            responseData.put("txnNo",""+txnNo);
            String data = responseData.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(data);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_DATA_TRANSFER_BACK);
            pkgDataBean.setCmd(121);
            NettyClient.getInstance().sendDatas(pkgDataBean);
            LogUtils.i("---socket-tc:","透传===客户端发送到服务端的透传信息："+data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a send or a JSONException, but not after the early returns above: an empty
        // msg leaves txnNoService set, so a later non-empty reply can still answer the same
        // request.
        txnNoService = "";
    }

    /**
     * 绑定设备
     * @param mac    蓝牙地址
     * @param mClineListener      监听回调
     */
    public void bindDevice(String mac, SocketClineListener mClineListener) {
        try {
            String token = SPUtils.getInstance().getString("sp_key_user_token");//用户身份
            // Both a MAC address and a stored login token are required; otherwise the listener
            // gets code -1 and nothing is sent.
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(token)) {
                LogUtils.i("---socket-tc:","蓝牙地址为空，或未登录");
                // The listener is used only on this failure path; the result of a sent request
                // arrives later through ClientHandler, posted on EventBus with message type
                // SOCKET_BIND_DEVICE.
                mClineListener.clineFaile(-1,"Info can not null，Please try again！");
                return;
            }
            JSONObject bleInfo = new JSONObject();
            JSONObject dataObject = new JSONObject();

            bleInfo.put("command", Constant_xx.SOCKET_BIND_DEVICE);
            dataObject.put("token", token);
            dataObject.put("macAddr", mac);
            bleInfo.put("data", dataObject);
            String txnNo = newTxnNo();
            bleInfo.put("txnNo", "" + txnNo);
            String data = bleInfo.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(data);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_BIND_DEVICE);
            pkgDataBean.setCmd(118);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送检查是否可以绑定的包给服务器
     */
    public void checkCanBindDevicePermissions(String mac, SocketClineListener mClineListener) {
        try {
            String token = SPUtils.getInstance().getString("sp_key_user_token");//用户身份
            // Same checks as bindDevice; the server's answer is posted on EventBus with message
            // type SOCKET_BINDABLE.
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(token)) {
                LogUtils.i("---socket-tc:","蓝牙地址为空，或未登录");
                mClineListener.clineFaile(-1,"Info can not null，Please try again！");
                return;
            }
            JSONObject checkPermissionsObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            checkPermissionsObject.put("command", Constant_xx.SOCKET_BINDABLE);
            dataObject.put("token", token);
            dataObject.put("macAddr", mac);
            checkPermissionsObject.put("data", dataObject);
            String txnNo = newTxnNo();
            checkPermissionsObject.put("txnNo", "" + txnNo);
            String data = checkPermissionsObject.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(data);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_BINDABLE);
            pkgDataBean.setCmd(130);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询设备权限
     */
    public void queryDevicePermissions(String mac) {
        try {
            String userId = SPUtils.getInstance().getString("sp_key_user_token");
            // Only the MAC address is checked; an empty token is still sent.
            if (TextUtils.isEmpty(mac)) {
                return;
            }
            JSONObject permissionGetJson = new JSONObject();
            JSONObject data = new JSONObject();
            permissionGetJson.put("command", Constant_xx.SOCKET_PERMISSION);
            data.put("token", userId);
            data.put("macAddr", mac);
            permissionGetJson.put("data", data);
            String txnNo = newTxnNo();
            permissionGetJson.put("txnNo", "" + txnNo);
            String info = permissionGetJson.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(info);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_PERMISSION);
            pkgDataBean.setCmd(122);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 电池信息数据同步到服务器
     */
    public void syncBatteryInformation(JSONObject dataObject){
        try {
            String macAddr = SPUtils.getInstance().getString("BluetoothMac");
            // Without a stored Bluetooth address nothing is sent.
            if(TextUtils.isEmpty(macAddr)){
                return;
            }

            JSONObject mainObject = new JSONObject();
            mainObject.put("command", Constant_xx.SOCKET_SYNC_DATA);
            // Adds macAddr to the caller's own object, so the caller sees the change and that same
            // object becomes the request's data.
            dataObject.put("macAddr",macAddr);
            mainObject.put("data", dataObject);
            String txnNo = newTxnNo();
            mainObject.put("txnNo", txnNo);
            String info = mainObject.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setCmd(106);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_SYNC_DATA);
            pkgDataBean.setData(info);
            pkgDataBean.setTxnNo(txnNo);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录后查询设备权限
     */
    public void queryMacPermissions(String mac){
        try {
            String token = SPUtils.getInstance().getString("sp_key_user_token");
            // Same shape as queryDevicePermissions but with command SOCKET_MAC_PERMISSION; only
            // the MAC address is checked.
            if (TextUtils.isEmpty(mac)) {
                return;
            }
            JSONObject permissionGetJson = new JSONObject();
            JSONObject data = new JSONObject();
            permissionGetJson.put("command", Constant_xx.SOCKET_MAC_PERMISSION);
            data.put("token", token);
            data.put("macAddr", mac);
            permissionGetJson.put("data", data);
            String txnNo = newTxnNo();
            permissionGetJson.put("txnNo", "" + txnNo);
            String info = permissionGetJson.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setData(info);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_MAC_PERMISSION);
            pkgDataBean.setCmd(154);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询绑定设备列表
     */
    public void requestBindList() {
        try {
            String token = SPUtils.getInstance().getString("sp_key_user_token");//用户身份
            if (TextUtils.isEmpty(token)) {
                LogUtils.i("---socket-tc:","未登录");
                return;
            }
            // Every list request resets the stored BLE authorization flag to false before asking
            // the server.
            SPUtils.getInstance().put("sp_key_ble_auth", false);
            JSONObject m = new JSONObject();
            JSONObject param = new JSONObject();
            m.put("command", Constant_xx.SOCKET_BINDA_LIST);
            param.put("token", token);
            m.put("data", param);
            String txnNo = newTxnNo();
            m.put("txnNo", txnNo + "");

            String sndData = m.toString();
            PkgDataBean data = new PkgDataBean();
            data.setData(sndData);
            data.setTxnNo(txnNo);
            // cmd is set to the same constant as msgType here, while the other requests use fixed
            // numbers for cmd.
            data.setCmd(Constant_xx.SOCKET_BINDA_LIST);
            data.setMsgType(Constant_xx.SOCKET_BINDA_LIST);
            NettyClient.getInstance().sendDatas(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查服务器是否有升级信息
     */
    public void checkUpdate() {
        try {
            JSONObject canUpmsgObject = new JSONObject();
            canUpmsgObject.put("command", Constant_xx.SOCKET_CHECK_UPDATE);
            JSONObject tpyesObject = new JSONObject();
            // The request carries type 1 and the app's version name, and no token, so it can be
            // sent before login.
            tpyesObject.put("type",1);
            tpyesObject.put("version", XXApplication.getInstance().getVersionName());
            String checkRequestId = newTxnNo();
            canUpmsgObject.put("txnNo",checkRequestId);
            canUpmsgObject.put("data", tpyesObject);
            String checkInfo = canUpmsgObject.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setCmd(140);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_CHECK_UPDATE);
            pkgDataBean.setData(checkInfo);
            pkgDataBean.setTxnNo(checkRequestId);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳包
     */
    public void sendHeartPkg() {
        try {
            JSONObject mainObject = new JSONObject();
            JSONObject dataObject = new JSONObject();

            mainObject.put("command", Constant_xx.SOCKET_HEARTBEAT);
            String token = "";
            String mac = "";
            // Reading preferences has its own try so a failure there still sends a heartbeat, with
            // empty token and MAC, as an anonymous client.
            try {
                 token = SPUtils.getInstance().getString("sp_key_user_token");
                 mac = SPUtils.getInstance().getString("BluetoothMac");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null token becomes "" so the JSON always holds a token key, and isAnonymous below
            // is 1.
            if (TextUtils.isEmpty(token)) {
                token="";
            }
            dataObject.put("token", token);
            dataObject.put("appVersion", "android："+XXApplication.getInstance().getVersionName());
            // The stored address is sent, but only while a BLE device object exists.
            if(BluetoothUtil.getInstance().getBleDevice() != null){
                dataObject.put("macAddr",mac);
            }
            mainObject.put("data", dataObject);
            String txnNo = newTxnNo();
            mainObject.put("txnNo", txnNo);

            // The login state goes both into the JSON body and onto the bean: 1 when there is no
            // token, 0 otherwise.
            if (TextUtils.isEmpty(token)) {
                mainObject.put("isAnonymous", 1);//1：匿名没有登录，0：已登录
            } else {
                mainObject.put("isAnonymous", 0);//1：匿名没有登录，0：已登录
            }
            String info = mainObject.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            if (TextUtils.isEmpty(token)) {
                pkgDataBean.setIsAnonymous(1);//1：匿名没有登录，0：已登录
            } else {
                pkgDataBean.setIsAnonymous(0);//1：匿名没有登录，0：已登录
            }
            pkgDataBean.setCmd(96);
            pkgDataBean.setData(info);
            pkgDataBean.setTxnNo(txnNo);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_HEARTBEAT);
            // Going through sendDatas records the heartbeat in the request map, so its reply is
            // matched like any other request.
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将随机数发送到服务端
     * @param randNum    随机数
     */
    public void getRootPsw(String randNum) {
        try {
            JSONObject randomNumGetJson = new JSONObject();
            JSONObject dataObject = new JSONObject();

            randomNumGetJson.put("command", Constant_xx.SOCKET_UP_RANDOM);
            // The MAC is taken from the current BLE device rather than preferences, and is left
            // out when there is no device.
            if(BluetoothUtil.getInstance().getBleDevice() != null){
                dataObject.put("macAddr",BluetoothUtil.getInstance().getBleDevice().getMac());
            }
            dataObject.put("randNum", randNum);
            randomNumGetJson.put("data", dataObject);
            String txnNo = newTxnNo();
            randomNumGetJson.put("txnNo", "" + txnNo);
            String info = randomNumGetJson.toString();
            PkgDataBean pkgDataBean = new PkgDataBean();
            pkgDataBean.setCmd(142);
            pkgDataBean.setMsgType(Constant_xx.SOCKET_UP_RANDOM);
            pkgDataBean.setData(info);
            pkgDataBean.setTxnNo(txnNo);
            NettyClient.getInstance().sendDatas(pkgDataBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
