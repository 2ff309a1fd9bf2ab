package com.zalretro.little_elephant.util;

import android.util.Log;

import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.ParamFormat;

/**
 * Register 0x39 holds three values in two bytes:
 * byte 0 bits 7-6 = hardware cell over-voltage delay index (hardCellOVDelays),
 * byte 0 bits 5-4 = hardware cell under-voltage delay index (hardCellUVDelays),
 * byte 1 = short-circuit release time in seconds.
 * Only the release-time entity is sent; the two delay entities get their values from its reply.
 * The delay bits are laid out as in FA register 0x2A (ProtectParamsActivity).
 */
public class HardTimeFormat implements ParamFormat.FormatCMDParam {
    private final String TAG = HardTimeFormat.class.getName();
    private BMSBatchExecCMDEntity mSCReleaseTimeCMD;
    private BMSBatchExecCMDEntity mHardCellOVDelayCMD;
    private BMSBatchExecCMDEntity mHardCellUVDelayCMD;

    /**硬件过压保护延时(秒)*/
    public static int[] hardCellOVDelays = {1, 2, 4, 8};
    /**硬件欠压保护延时(秒)*/
    public static int[] hardCellUVDelays = {1, 4, 8, 16};

    public HardTimeFormat(BMSBatchExecCMDEntity mSCReleaseTimeCMD, BMSBatchExecCMDEntity mHardCellOVDelayCMD, BMSBatchExecCMDEntity mHardCellUVDelayCMD) {
        this.mSCReleaseTimeCMD = mSCReleaseTimeCMD;
        this.mHardCellOVDelayCMD = mHardCellOVDelayCMD;
        this.mHardCellUVDelayCMD = mHardCellUVDelayCMD;
    }

    /**
     * Stores the delay indexes in the delay entities' tagVal and their seconds in val, and returns
     * the short-circuit release time. Example: {0x90, 0x05} gives over-voltage index 2 (4 s),
     * under-voltage index 1 (4 s) and 5.
     */
    @Override
    public Integer format(byte[] bytes) {
        int ovIndex = (bytes[0] >> 6) & 0x03;
        int uvIndex = (bytes[0] >> 4) & 0x03;
        mHardCellOVDelayCMD.tagVal = Integer.toString(ovIndex);
        mHardCellOVDelayCMD.setVal(hardCellOVDelays[ovIndex]);
        mHardCellUVDelayCMD.tagVal = Integer.toString(uvIndex);
        mHardCellUVDelayCMD.setVal(hardCellUVDelays[uvIndex]);
        return bytes[1] & 0xFF;
    }

    /**
     * The release time given (text or number) goes to byte 1; byte 0 is rebuilt from the delay
     * entities' tagVal indexes, 0 for one that was never read.
     */
    @Override
    public byte[] format2ByteArray(Object content) {
        int releaseTime = (int) Float.parseFloat(content.toString().trim());
        int ovIndex = indexOf(mHardCellOVDelayCMD.tagVal);
        int uvIndex = indexOf(mHardCellUVDelayCMD.tagVal);
        int result = (((ovIndex << 6) | (uvIndex << 4)) << 8) | (releaseTime & 0xFF);
        Log.i(TAG, Integer.toBinaryString(result));
        return CommonUtil.charToByteArray(result);
    }

    private static int indexOf(String tagVal) {
        if (tagVal == null || tagVal.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(tagVal) & 0x03;
    }
}
