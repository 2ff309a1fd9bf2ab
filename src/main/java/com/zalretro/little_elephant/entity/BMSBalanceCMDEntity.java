/*
 * Switches charge balancing with command 0xf4 in mode 0x5a. openBalance and closeBalance each turn
 * a two-digit string into a payload, log it as hex and set it as the content. getVersion reports
 * 0x1b, and getCmdApiString returns the base class's API string.
 */
package com.zalretro.little_elephant.entity;

import android.util.Log;

import com.zalretro.little_elephant.util.HexConvert;

public class BMSBalanceCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSBalanceCMDEntity.class.getName();
    /**
     * These fields are static and not final. The no-arg constructor reads them at construction
     * time, so reassigning any of them changes every instance built afterwards.
     */
    public static char cmd = 0xf4;
    public int supportVersion = 0x1b;  //支持的版本
    public static int rwMode = 0x5a;
    public static byte[] cmdContent = new byte[0];
    public char lockCmd;

    public BMSBalanceCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public BMSBalanceCMDEntity(char cmd, byte[] cmdContent, int rwMode) {
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] responseDatas) {
        return true;
    }


    /**
     * 打开充电均衡
     */
    public void openBalance() {
        byte[] bytes = HexConvert.intStrToBytes("01");
        Log.i(TAG, HexConvert.byte2HexStr(bytes, bytes.length));
        setContent(bytes);
    }

    /**
     * 关闭充电均衡
     */
    public void closeBalance() {
        byte[] bytes = HexConvert.intStrToBytes("00");
        Log.i(TAG, HexConvert.byte2HexStr(bytes, bytes.length));
        setContent(bytes);
    }

    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }

    public char getLockCmd() {
        return lockCmd;
    }
}
