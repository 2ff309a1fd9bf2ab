/*
 * Converts one packed two-byte BMS hardware-protection word to and from six command entities.
 * format splits the bits into table indexes, stores each index as text in tagVal, and sets each
 * entity's value from the lookup tables, dividing the two current values by the sense-resistor
 * entity's val. format2ByteArray packs the stored tagVal indexes and the double-hardware flag back
 * into one word. Writing relies on tagVal text that format or the defaults have set.
 */
package com.zalretro.little_elephant.util;

import android.util.Log;

import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.ParamFormat;

public class HardDSGFormat implements ParamFormat.FormatCMDParam{
    private final String TAG = HardDSGFormat.class.getName();
    private BMSBatchExecCMDEntity mHardSCDelayCMD;
    private BMSBatchExecCMDEntity mHardDisOverCurrentCMD;
    private BMSBatchExecCMDEntity mHardDisOCDelayCMD;
    private BMSBatchExecCMDEntity mHardDSGOverCurrentCMD;
    private BMSBatchExecCMDEntity mSenseResistorCMD;
    private BMSBatchExecCMDEntity mDoubleHardValCmd;

    /**短路延迟时间*/
    public static int[] hardDSGCurrentDelayArray = {70,100,200,400};
    /**放电过流电流 单硬件*/
    public static int[] hardDSGCurrentArray_0 = {22, 33, 44, 56, 67, 78, 89, 100};
    /**放电过流电流 双硬件*/
    public static int[] hardDSGCurrentArray_1 = {44,67,89,111,133,155,178,200};
    /**放电过流延迟时间*/
    public static int[] hardDISCurrentDelayArray = {8,20,40,80,160,320,640,1280};
    /**充电过流电流 单硬件*/
    public static int[] hardDISCurrentArray_0 = {8,11,14,17,19,22,25,28,31,33,36,39,42,44,47,50};
    /**充电过流电流 双硬件*/
    public static int[] hardDISCurrentArray_1 = {17,22,28,33,39,44,50,56,61,67,72,78,83,89,94,100};
    /**
     * Set by format to 0 or 1 to match the double-hardware bit it last read.
     */
    private char isDouble = 0;

    public HardDSGFormat(BMSBatchExecCMDEntity mHardSCDelayCMD, BMSBatchExecCMDEntity mHardDisOverCurrentCMD, BMSBatchExecCMDEntity mHardDisOCDelayCMD, BMSBatchExecCMDEntity mHardDSGOverCurrentCMD, BMSBatchExecCMDEntity mSenseResistorCMD, BMSBatchExecCMDEntity mDoubleHardValCmd) {
        this.mHardSCDelayCMD = mHardSCDelayCMD;
        this.mHardDisOverCurrentCMD = mHardDisOverCurrentCMD;
        this.mHardDisOCDelayCMD = mHardDisOCDelayCMD;
        this.mHardDSGOverCurrentCMD = mHardDSGOverCurrentCMD;
        this.mSenseResistorCMD = mSenseResistorCMD;
        this.mDoubleHardValCmd = mDoubleHardValCmd;
    }

    @Override
    public Integer format(byte[] bytes) {
        // Byte 0 holds the current index in bits 0-2, the short-circuit delay index in bits 3-4
        // and the double-hardware flag in bit 7; byte 1 holds a 4-bit current index in bits 0-3
        // and the delay index in bits 4-6. The masks keep the indexes within the table lengths of
        // 8, 4, 16 and 8, even for negative bytes.
        int index_hardDSGCurrentArray = bytes[0] & 0b00000111;
        int index_hardDSGCurrentDelayArray = (bytes[0] >>> 3) & 0b00000011;
        int index_hardDISCurrentArray = (bytes[1]) & 0b00001111;
        int index_hardDISCurrentDelayArray = ((bytes[1]) >>> 4) & 0b00000111;
        mHardDSGOverCurrentCMD.tagVal = Integer.toString(index_hardDSGCurrentArray);
        mHardDisOverCurrentCMD.tagVal = Integer.toString(index_hardDISCurrentArray);
        mHardDisOCDelayCMD.tagVal = Integer.toString(index_hardDISCurrentDelayArray);
        mHardSCDelayCMD.tagVal = Integer.toString(index_hardDSGCurrentDelayArray);
        // For a negative byte the sign-extended int still has original bit 7 at bit 0 after the
        // shift, so the mask gives 0 or 1.
        mDoubleHardValCmd.setVal(bytes[0] >>> 7 &  0b00000001);
        if (mDoubleHardValCmd.val == 0) {   //单硬件
            isDouble = 0;
            // A zero resistor value gives 0 for both currents instead of a division by zero.
            if (mSenseResistorCMD.val != 0) {
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_0[index_hardDSGCurrentArray] / mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_0[index_hardDISCurrentArray] / mSenseResistorCMD.val);
            } else {
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }
        }else{  //双硬件
            isDouble = 1;
            if (mSenseResistorCMD.val != 0){
                // For example, byte 0 = 0b10010101 gives current index 5, delay index 2 and double
                // flag 1, so this is 155 divided by the resistor value, and format returns 200.
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_1[index_hardDSGCurrentArray]/mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_1[index_hardDISCurrentArray] / mSenseResistorCMD.val);
            }else {
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }
        }
        Log.i(TAG,"resistor:"+mSenseResistorCMD.val);
        mHardDisOCDelayCMD.setVal(hardDISCurrentDelayArray[index_hardDISCurrentDelayArray]);
        mHardSCDelayCMD.setVal(hardDSGCurrentDelayArray[index_hardDSGCurrentDelayArray]);
        return hardDSGCurrentDelayArray[index_hardDSGCurrentDelayArray];

    }

    @Override
    public byte[] format2ByteArray(Object content) {
        int current_hardDISCurrentArray;
        int current_hardDSGCurrentArray;
        int current_hardDISCurrentDelayArray;
        // If no readback has filled the current indexes, index 2 and index 3 are used, and delay
        // index 3 for the over-current delay. The short-circuit delay tagVal is the written
        // entity's own and must hold integer text, or parseInt throws.
        if (mHardDisOverCurrentCMD.tagVal.equals("")||mHardDSGOverCurrentCMD.tagVal.equals("")){
            mHardDisOverCurrentCMD.tagVal = "2";
            mHardDSGOverCurrentCMD.tagVal = "3";
            mHardDisOCDelayCMD.tagVal = "3";
            mDoubleHardValCmd.val = 1;
        }
            current_hardDISCurrentArray = Integer.parseInt(mHardDisOverCurrentCMD.tagVal);
            current_hardDSGCurrentArray = Integer.parseInt(mHardDSGOverCurrentCMD.tagVal);
            current_hardDISCurrentDelayArray = Integer.parseInt(mHardDisOCDelayCMD.tagVal);

        // The high byte is the current index, the short-circuit delay index shifted by 3 and the
        // double flag in bit 7. The low byte is the other current index plus its delay index
        // shifted by 4. With the defaults and a short-circuit tagVal of "1": high byte 3 | 8 | 128
        // = 139 and low byte 2 | 48 = 50.
        int result = ((current_hardDSGCurrentArray & 0b11111111) | (Integer.parseInt(mHardSCDelayCMD.tagVal)<<3)|((int)mDoubleHardValCmd.val << 7));
        result = (result<<8) | (current_hardDISCurrentArray | (current_hardDISCurrentDelayArray << 4));
        Log.i(TAG,Integer.toBinaryString(result));
        return CommonUtil.charToByteArray(result);
    }

    /**
     * Returns the first position whose entry equals target, or 0 if none does, so "not found"
     * looks the same as a match at index 0; for example, 80 in hardDISCurrentDelayArray gives 3.
     */
    public static int getArrayIndex(int target,int[] targetArray){
        int result = 0;
        for (int i = 0; i < targetArray.length; i++) {
            if (targetArray[i] == target){
                result = i;
                break;
            }
        }
        return result;
    }
}
