/*
 * Receives server bytes, rebuilds them into whole JSON objects and dispatches each on EventBus.
 * Bytes are decoded as UTF-8 with any trailing incomplete character held back, the text collects
 * in returnDatas until braces balance, and then the first whole object is cut off and parsed. A
 * reply whose txnNo is in NettyClient's request map is posted under that request's message type;
 * other messages are forwarded only for a few server-pushed commands. A heartbeat goes out on
 * connect and whenever reading goes idle, and a closed channel makes NettyClient reconnect.
 */
package com.zalretro.little_elephant.socket;

import android.text.TextUtils;
import android.util.Log;

import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读数据消息处理
 */
class ClientHandler extends SimpleChannelInboundHandler<Object> {
    private static final String TAG = ClientHandler.class.getSimpleName();
    /**
     * Received text not yet parsed; it can hold part of an object or several objects.
     */
    private String returnDatas = "";
    /**
     * Trailing bytes of an incomplete UTF-8 character, prefixed to the next read.
     */
    private byte[] pendingBytes = new byte[0];

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object o) {
        String message = getMessage((ByteBuf) o);
        Log.i(TAG, "resonse read start:" + message);
        returnDatas += message;
        // 花括号未配平时继续等待后续数据
        int readState = getReadState(returnDatas);

        // A positive count means more '{' than '}' so far; the object is still arriving.
        if (readState > 0) {
            return;
        }
        // More '}' than '{' cannot become balanced, so the whole buffer is dropped.
        if (readState < 0) {
            Log.e(TAG, "resonse data error::" + returnDatas);
            returnDatas = "";
            return;
        }
        try {
            // 完整的消息(拼接后的第一个完整对象), 而不是最后一次读到的片段
            int end = getFirstObjectEnd(returnDatas);
            message = returnDatas.substring(0, end);
            returnDatas = returnDatas.substring(end);
            JSONObject jsonObject = new JSONObject(message);
            HashMap<String, PkgDataBean> requestMap = NettyClient.getInstance().getRequestMap();

            // Without a txnNo only SOCKET_PERMISSION_BACK is forwarded; a missing command throws
            // JSONException, handled below.
            if (!jsonObject.has("txnNo")) {
                Log.e(TAG, "txnNo is null");
                int command = jsonObject.getInt("command");
                if (command == Constant_xx.SOCKET_PERMISSION_BACK) {
                    EventBusMsg msg = new EventBusMsg(Constant_xx.SOCKET_PERMISSION_BACK, message, null);
                    EventBus.getDefault().post(msg);
                }
                return;
            }
            String txnNo = jsonObject.get("txnNo").toString();
            PkgDataBean pkgDataBean = requestMap.get(txnNo);
            // Removed at once, so each request is answered once; a second reply with the same
            // txnNo finds no bean and falls to the server-push branch.
            requestMap.remove(txnNo);
            int code = (int) jsonObject.get("code");
            // Code 1001 is posted under its own event type whether or not a request matched; the
            // request has already been removed from the map.
            if (code == 1001) {
                EventBusMsg msg = new EventBusMsg(1001, message, null);
                EventBus.getDefault().post(msg);
            } else {
                if (pkgDataBean != null) {
                    EventBusMsg msg = new EventBusMsg(pkgDataBean.getMsgType(), message, null);
                    // The reply is stored on a bean already removed from the map, so only code
                    // that kept the bean can read it.
                    pkgDataBean.setResponse(jsonObject);
                    EventBus.getDefault().post(msg);
                } else {
                    // 无对应请求时，只转发服务器主动下发的指令
                    int msgType = jsonObject.getInt("command");
                    if ((msgType == Constant_xx.SOCKET_DATA_TRANSFER) || (msgType == Constant_xx.SOCKET_PERMISSION_BACK) || (msgType == Constant_xx.SOCKET_CLEAN_PSW)) {
                        EventBusMsg msg = new EventBusMsg(msgType, message, null);
                        EventBus.getDefault().post(msg);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "resonse parse data error::" + message);
        } finally {
            // 缓冲区中还有完整的对象时继续处理
            if (!TextUtils.isEmpty(returnDatas.trim()) && getReadState(returnDatas) == 0) {
                channelRead0(channelHandlerContext, Unpooled.EMPTY_BUFFER);
            }
        }
    }

    /**
     * Index just past the '}' that brings brace depth back to zero, or the string's length if
     * depth never returns to zero.
     */
    private int getFirstObjectEnd(String item) {
        int depth = 0;
        for (int i = 0; i < item.length(); i++) {
            char c = item.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return item.length();
    }

    /**
     * Number of leading bytes that form whole UTF-8 characters. It walks back over at most three
     * trailing bytes, skips continuation bytes (10xxxxxx) and sizes the sequence from the first
     * lead byte found. Example: 41 E4 B8 → index 1 holds E4, which needs 3 bytes but only 2
     * remain, so it returns 1: "A" is decoded and E4 B8 wait for the next read.
     */
    private int getCompleteLength(byte[] con) {
        for (int i = con.length - 1; i >= 0 && i >= con.length - 3; i--) {
            int b = con[i] & 0xFF;
            if ((b & 0xC0) == 0x80) {
                continue;
            }
            int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
            return con.length - i < need ? i : con.length;
        }
        return con.length;
    }

    /**
     * Count of '{' minus count of '}'; zero for blank text.
     */
    private int getReadState(String item) {
        int index1 = getStringCharCount(item, "{");
        int index2 = getStringCharCount(item, "}");
        return index1 - index2;
    }

    /**
     * Counts non-overlapping occurrences of key; a null or blank item or key counts 0.
     */
    private int getStringCharCount(String item, String key) {
        int count = 0, len = 0;
        if (item == null || key == null || "".equals(item.trim()) || "".equals(key.trim())) {
            return count;
        }
        while ((len = item.indexOf(key, len)) != -1) {
            len += key.length();
            count++;
        }
        return count;
    }

    /**
     * Reads every readable byte, which moves the buffer's reader index, behind any held bytes, and
     * decodes only the complete prefix; the rest becomes pendingBytes.
     */
    private String getMessage(ByteBuf buf) {
        byte[] con = new byte[pendingBytes.length + buf.readableBytes()];
        System.arraycopy(pendingBytes, 0, con, 0, pendingBytes.length);
        buf.readBytes(con, pendingBytes.length, con.length - pendingBytes.length);
        int end = getCompleteLength(con);
        pendingBytes = Arrays.copyOfRange(con, end, con.length);
        try {
            return new String(con, 0, end, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        Log.d(TAG, "与服务端连接成功：" + ctx.toString());
        // Each new connection announces itself, with token and MAC, at once.
        sendHeartPkg(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Log.d(TAG, "与服务端断开连接：" + ctx.toString());
        // Every close, including one caused by exceptionCaught, starts a reconnect; doConnect
        // returns early only if NettyClient's current channel is active.
        NettyClient.getInstance().doConnect();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // With IdleStateHandler(30, 10, 10) this fires after 30 seconds without reading;
            // writer and all-idle events are ignored and not passed on.
            if (state == IdleState.READER_IDLE) {
                sendHeartPkg(ctx);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super passes the exception on before the channel is closed, and the close leads to
        // channelInactive and a reconnect.
        super.exceptionCaught(ctx, cause);
        Log.i(TAG, "exceptionCaught");
        cause.printStackTrace();
        ctx.close();
    }

    /**
     * 发送心跳包
     */
    private void sendHeartPkg(ChannelHandlerContext ctx) throws JSONException {
        JSONObject mainObject = new JSONObject();
        JSONObject dataObject = new JSONObject();

        mainObject.put("command", Constant_xx.SOCKET_HEARTBEAT);
        String token = "";
        String mac = "";
        try {
            token = SPUtils.getInstance().getString("sp_key_user_token");
            mac = SPUtils.getInstance().getString("BluetoothMac");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(token)) {
            token="";
        }
        dataObject.put("token", token);
        dataObject.put("appVersion", "android："+ XXApplication.getInstance().getVersionName());
        if(BluetoothUtil.getInstance().getBleDevice() != null){
            dataObject.put("macAddr",mac);
        }
        mainObject.put("data", dataObject);
        // Uses the shared txnNo counter, so heartbeat ids cannot clash with request ids.
        String txnNo = BleInfoUpdateHelper.getInstance().newTxnNo();
        mainObject.put("txnNo", txnNo);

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
        // Written on this connection: NettyClient's channel is set only once the connect has
        // returned, so on a (re)connect it would still be the old channel, or none.
        NettyClient.getInstance().getRequestMap().put(txnNo, pkgDataBean);
        ctx.writeAndFlush(info);
        Log.d(TAG, "客户端发送心跳成功");
    }
}
