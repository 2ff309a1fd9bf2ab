/*
 * Wraps a raw frame given as a hex string so it can go through the BMS command path, and keeps the
 * reply as text. The constructor takes the command code from byte 2 and the mode from the second
 * hex pair. formatParams stores the reply in responseStr, and callers read it through
 * getResponseStr.
 */
package com.zalretro.little_elephant.entity;

import android.util.Log;

import com.zalretro.little_elephant.util.HexConvert;

public class BMSTransferCMDEntity extends BMSCommandEntity {

    private static final String TAG = "com.zalretro.little_elephant.entity.BMSTransferCMDEntity";

    public String cmdStr;

    /**
     * 请求的订单号
     */
    private String txnNo;

    public String getTxnNo() {
        return txnNo;
    }

    public void setTxnNo(String txnNo) {
        this.txnNo = txnNo;
    }

    /**
     * BMS Ble 返回的响应结果字符串
     */
    private String responseStr;

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    public BMSTransferCMDEntity(String cmd){
        byte[] cmdBytes = HexConvert.hexStr2Bytes(cmd);
        byte[] content = getContent(cmdBytes);
        // The frame is read as start byte, mode, command. For example, with DD A5 03 the command
        // is 0x03.
        this.cmd = (char) cmdBytes[2];
        this.setContent(content);
        // Read mode 165 stays in place if the second hex pair cannot be parsed.
        this.setMode(165);
        try{
            // For "DDA503…" this parses "A5" to 165, and a "5A" frame gives 90. A string shorter
            // than four characters throws and is only logged.
            this.setMode(Integer.valueOf(cmd.substring(2, 4), 16));
        }catch (Exception e){
            Log.d("devuser", "长度解析错误");
        }
    }

    @Override
    public boolean formatParams(byte[] params) {
        // The reply is converted to hex with every space removed. The method then returns false.
        this.responseStr = HexConvert.byte2HexStr(params, params.length).replaceAll(" ", "");
        return false;
    }

    @Override
    public String getCmdAction(){
        return "com.zalretro.xiaoxiang.ble.batchCMD";
    }
}
