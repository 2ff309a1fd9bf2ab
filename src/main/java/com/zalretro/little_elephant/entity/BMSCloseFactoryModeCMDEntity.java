/*
 * Builds write-mode command 0x01 with two content bytes, starting from the 00 00 pair; setInit and
 * setUnInit switch between the two constant pairs through setContent, which recomputes checksum
 * and frame, and formatParams ignores the response.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

/**
 * 关闭工厂模式进入正常工作模式
 */
public class BMSCloseFactoryModeCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSCloseFactoryModeCMDEntity.class.getName();

    private static final char cmd = 0x01;
    private static final int rwMode = WRITE_MODE;

    private static final String content = "00 00";
    private static final String CONTENT_INIT = "28 28";

    public BMSCloseFactoryModeCMDEntity() {
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }

    public void setUnInit() {
        setContent(HexConvert.hexStr2Bytes(content));
    }

    public void setInit() {
        setContent(HexConvert.hexStr2Bytes(CONTENT_INIT));
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        return true;
    }
}
