/*
 * Describes one read-mode command whose id and display name come from the caller and whose frame
 * starts with empty content, so it is the bare 7-byte frame built by BMSCommandEntity. Beside the
 * frame it carries value fields for display and comparison (showVal, tagVal, val, and valUnit
 * holding one of the UNIT_ constants) and a View for callers to fill. formatParams only stores the
 * response content in returnContent, and this class reports one fixed action string for every
 * instance.
 */
package com.zalretro.little_elephant.entity;

import android.view.View;

import com.zalretro.little_elephant.util.CommonUtil;

public class BMSBatchExecCMDEntity2 extends BMSCommandEntity {
    private static final String TAG = BMSBatchExecCMDEntity2.class.getName();

    public static final String UNIT_V = "mV";
    public static final String UNIT_A = "A";
    public static final String UNIT_AH = "mAH";
    public static final String UNIT_TEMP = "\u2103";
    public static final String UNIT_TIME = "S";
    public static final String UNIT_R = "R";
    public static final String UNIT_P = "%";
    public static final String UNIT_MR = "mR";
    public static final String UNIT_MS = "mS";
    public static final String UNIT_US = "uS";

    public String showVal;  //显示给用户的值
    public String tagVal;    //保存用来逻辑对比、判断用的值
    public float val;   //原始值，带实际的信号的值
    public String valUnit;   //实际值的单位，具体参考上方常量
    public View mView;

    private ParamFormat.UnitSwitch unitSwitch;
    private BMSBatchExecCMDEntity2 relativeEntity = null;   //关联的参数


    public BMSBatchExecCMDEntity2(char cmd, String CMDName, ParamFormat.UnitSwitch unitSwitch, String valUnit) {
        super(cmd, new byte[0], READ_MODE);
        this.CMDName = CMDName;
        tagVal = "";
        this.unitSwitch = unitSwitch;
        this.valUnit = valUnit;
    }

    //设置单位转换类型
    public void setUnitSwitch(ParamFormat.UnitSwitch sw) {
        unitSwitch = sw;
    }

    //解析响应内容
    @Override
    public boolean formatParams(byte[] srcData) {
        returnContent = getContent(srcData);

        return true;
    }

    /**
     * Converts the int through CommonUtil.charToByteArray and passes the bytes to the inherited
     * setContent, which rebuilds cmdApi and cmdApiString with the new length and checksum.
     */
    public void setContent(int dat) {
        cmdContent = CommonUtil.charToByteArray(dat);
        setContent(cmdContent);
    }

    public byte[] getCmdContent() {
        return cmdContent;
    }

    public String CMDName;

    public BMSBatchExecCMDEntity2 getRelativeEntity() {
        return relativeEntity;
    }

    @Override
    public String getCmdAction() {
        return "com.zalretro.xiaoxiang.ble.batchCMD";
    }
}
