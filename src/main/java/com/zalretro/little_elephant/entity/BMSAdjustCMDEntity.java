/*
 * Sends a caller-chosen command code in mode 0x5a with an empty initial payload, and keeps the
 * response payload in returnContent. setTempContent encodes a Celsius value in tenths of a kelvin,
 * so 25 becomes 2731 + 250 = 2981, and uses that as the payload.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

public class BMSAdjustCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSAdjustCMDEntity.class.getName();
    private static final int rwMode = 0x5a;
    private static final byte[] cmdContent = new byte[0];
    public char cmd;


    public BMSAdjustCMDEntity(char cmd) {
        super(cmd, cmdContent, rwMode);
        this.cmd = cmd;
    }

    @Override
    public boolean formatParams(byte[] responseDatas) {
        returnContent = getContent(responseDatas);
        return true;
    }


    public void setTempContent(int temp) {
        temp = 2731 + temp * 10;  // 摄氏度转换为 0.1K 单位
        byte[] bytes = HexConvert.intToBytes(temp);
        setContent(bytes);
    }

}
