package com.zalretro.little_elephant.eventbus;

/**
 * EventBus message for the BMS polling screens (NowFragment, ParamsFragment). Its codes are a
 * separate space from EventBusMsg: 1001 pauses and 1002 resumes the 0x03/0x04 polling thread
 * (Constant_xx.PAUSE_SEND_THREAD / RESUME_SENDTHREAD), 13 carries the BMS ID frame and 118 a bind
 * reply JSON. It is deliberately not a parent of EventBusMsg: EventBusMsg code 1001 means
 * "token invalid", not "pause polling".
 */
public class EventBusBMSMsg {
    private int msgCode;
    private String msg;
    private byte[] msgbyte;

    public EventBusBMSMsg(int msgCode, String msg, byte[] msgbyte) {
        this.msgCode = msgCode;
        this.msg = msg;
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
