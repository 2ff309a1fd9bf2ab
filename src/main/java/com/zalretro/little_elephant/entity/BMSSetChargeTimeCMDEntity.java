/*
 * Write-mode (90) command 0x40 that carries a charge time. setChargeTime replaces the payload with
 * CommonUtil.charToByteArray of the value. The reply is not parsed, so formatParams always returns
 * true.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.CommonUtil;

public class BMSSetChargeTimeCMDEntity extends BMSCommandEntity {

    private static final char cmd = (char) 0x40;
    private static final byte[] cmdContent = {};
    private static final int rwMode = 90;
    private static final String TAG = "com.zalretro.little_elephant.entity.BMSSetChargeTimeCMDEntity";

    public int supportVersion = 0x14;

    public BMSSetChargeTimeCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] params) {
        return true;
    }

    public void setChargeTime(int chargeTime){
        setContent(CommonUtil.charToByteArray(chargeTime));
    }

    @Override
    public String getCmdApiString(){
        // Returns the base API string instead of any other form.
        return super.getCmdBaseApiString();
    }
}
