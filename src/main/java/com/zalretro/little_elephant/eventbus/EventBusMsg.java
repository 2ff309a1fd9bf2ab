package com.zalretro.little_elephant.eventbus;

/**
 * App-wide EventBus message: a code, an optional text (JSON for socket replies, "{}" or null for
 * BLE reports) and optional raw bytes (the BLE frame that produced it).
 *
 * Codes in use: socket command numbers (96-155, posted by ClientHandler with the reply JSON),
 * 1001 token invalid, 4 / 9000 / 10001 connection changes, 10003-10022 BLE password reports
 * (BluetoothUtil.readData), 10024 / 10025 display pair-state and pair replies, 10100 battery
 * type switched, 10101 IC type read (BleUtils), 4006 HTTP error body.
 */
public class EventBusMsg {
    private int msgCode;
    /**
     * May be null; callers test it with TextUtils.isEmpty.
     */
    private String msg;
    private byte[] msgbyte;
    /**
     * Extra JSON text of the 4-argument form (HttpResultSubscriber passes "{}").
     */
    private String json;

    public EventBusMsg(int msgCode) {
        this.msgCode = msgCode;
    }

    public EventBusMsg(int msgCode, String msg, byte[] msgbyte) {
        this.msgCode = msgCode;
        this.msg = msg;
        this.msgbyte = msgbyte;
    }

    public EventBusMsg(int msgCode, String msg, String json, byte[] msgbyte) {
        this.msgCode = msgCode;
        this.msg = msg;
        this.json = json;
        this.msgbyte = msgbyte;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public String getMsg() {
        return msg;
    }

    public byte[] getMsgbyte() {
        return msgbyte;
    }
}
