/*
 * Builds write-mode command 0x00 with the two content bytes parsed from its constant hex string;
 * nextMsg is an int that callers store and read back, not part of the frame, and formatParams
 * accepts any response.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

/**
 * 启动工厂模式
 */
public class BMSFactoryModeCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSFactoryModeCMDEntity.class.getName();

    private static final char cmd = 0x00;
    private static final int rwMode = WRITE_MODE;
    private static final String content = "56 78"; //默认工厂模式的内容

    private int nextMsg;

    public BMSFactoryModeCMDEntity() {
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }

    public void setNextMsg(int msg) {
        nextMsg = msg;
    }

    public int getNextMsg() {
        return nextMsg;
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        return true;
    }
}
