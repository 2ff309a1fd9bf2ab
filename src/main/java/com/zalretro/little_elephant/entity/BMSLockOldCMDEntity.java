/*
 * Older form of the lock command, sent as 0xe1 in mode 90. It keeps the parent's lock-state
 * methods but ignores the password and sends only a state value converted by
 * CommonUtil.charToByteArray. Its own supportVersion field hides the parent's, and getVersion
 * returns it, so this command reports 13.
 */
package com.zalretro.little_elephant.entity;

import android.util.Log;

import com.zalretro.little_elephant.util.CommonUtil;

public class BMSLockOldCMDEntity extends BMSLockCMDEntity{
    private static final String TAG = BMSLockOldCMDEntity.class.getName();
    public static char cmd = (char) 0xe1;
    public static int rwMode = 90;
    public static byte[] cmdContent = new byte[]{};
    public int supportVersion = 13;

    public BMSLockOldCMDEntity() {
         super(cmd, cmdContent, rwMode);
    }
    
    @Override
    public void setLock(String newPasswd) {
        setContent(CommonUtil.charToByteArray(2));
        lockCmd = lockFlag;
    }
    
    @Override
    public void setUnlock(String newPasswd) {
        setContent(CommonUtil.charToByteArray(0));
        lockCmd = unlockFlag;
    }
    
    @Override
    public void setLockState(String newPasswd, boolean discharge,
            boolean charge) {
        Log.i(TAG, "DD 5A E1 "+"discharge:"+discharge +"   charge:"+charge);
        // Here discharge is bit 1 and charge is bit 0, the reverse of the parent: discharge only
        // gives 2 and charge only gives 1.
        byte state = (byte) (((discharge ? (byte) 1 : (byte) 0) << 1)
                | ((charge ? (byte) 1 : (byte) 0) & 0xff));
        setContent(CommonUtil.charToByteArray(state));
        lockCmd = unlockFlag;
    }

    @Override
    public boolean formatParams(byte[] responseBytes) {
        return true;
    }
    
    @Override
    public String getCmdApiString(){
        return this.getCmdBaseApiString();
    }
    
    @Override
    public int getVersion() {
        return supportVersion;
    }
}
