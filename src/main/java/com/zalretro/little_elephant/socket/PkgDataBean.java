/*
 * Holds one outbound request: the serialized JSON in data, the txnNo that keys it in NettyClient's
 * request map, the msgType ClientHandler uses as the EventBus type for its reply, the cmd and
 * isAnonymous values set by senders, and the parsed reply once one arrives.
 */
package com.zalretro.little_elephant.socket;

import org.json.JSONObject;

/**
 * 请求消息java Bean
 */

public class PkgDataBean {
    private int cmd;
    private String data;
    private byte dataLength;
    private int isAnonymous;
    private int msgType;
    private String txnNo;
    /**
     * Null until ClientHandler parses a matching reply.
     */
    private JSONObject response;

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(int isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setDataLength(byte dataLength) {
        this.dataLength = dataLength;
    }

    public byte getDataLength() {
        return dataLength;
    }

    public String getTxnNo() {
        return txnNo;
    }

    public void setTxnNo(String txnNo) {
        this.txnNo = txnNo;
    }
}
