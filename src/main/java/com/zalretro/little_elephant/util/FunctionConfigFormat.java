/*
 * Maps two flag bits of a BMS parameter word: bit 2 of byte 1 is balancing, kept on the given
 * entity, and bit 3 is the contactor state, returned and written.
 */
package com.zalretro.little_elephant.util;

import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.ParamFormat;

public class FunctionConfigFormat implements ParamFormat.FormatCMDParam{
    private final String TAG = FunctionConfigFormat.class.getName();
    private BMSBatchExecCMDEntity mOpenBalanceCMD;

    public FunctionConfigFormat(BMSBatchExecCMDEntity openBalanceCMD) {
        mOpenBalanceCMD = openBalanceCMD;
    }

    @Override
    public Integer format(byte[] bytes) {
        //均衡开启
        mOpenBalanceCMD.setVal((bytes[1] & 0b00000100) >> 2);
        //接触器状态
        return (bytes[1] & 0b00001000) >> 3;
    }

    @Override
    public byte[] format2ByteArray(Object content) {
        //均衡开启
        byte[] temp = mOpenBalanceCMD.getContent(mOpenBalanceCMD.getResponseSrcDatas());
        // Only byte 1 of the stored response changes; for example, byte 0x00 with val 1 and
        // content 1 becomes 0x0C. The content must be an Integer for the cast.
        int src = temp[1] & 0b11111111;
        if (mOpenBalanceCMD.val == 1){
            //开启均衡
            src = src | 0b00000100;
        }else {
            //关闭均衡
            src = src & ~0b00000100;
        }
        //接触器状态
        if ((int)content == 1 ){
            src = src | 0b00001000;
        }else {
            src = src & ~0b00001000;
        }
        temp[1] = CommonUtil.charToByteArray(src)[1];
        return temp;
    }

}
