/*
 * Builds the lock, unlock and custom lock-state command bodies, sent with command 0xfb in mode 90.
 * Each setter makes a string of the password length plus one, the password and a trailing state
 * value, and converts it with HexConvert.intStrToBytes. It stores the result with setContent and
 * records the mode in lockCmd. Replies are accepted without parsing.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

/**
 * 锁车命令和解锁命令
 * 
 */
public class BMSLockCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSLockCMDEntity.class.getName();
    
    public static final char lockFlag = (char) 0x02;
    public static final char unlockFlag = (char) 0x00;
    public static byte OPEN = 0;
    public static byte CHARGE = 1;
    public static byte PREDISCHARGE = 2;
    public static byte DISCHARGE = 0;
    
    public char lockCmd;
    public static char cmd = (char) 0xfb;
    public static int rwMode = 90;
    public static byte[] cmdContent = new byte[]{};
    /**
     * Returned by getVersion; the subclass declares its own field of the same name and overrides
     * getVersion.
     */
    public int supportVersion = 20;
     
    public BMSLockCMDEntity() {
         super(cmd, cmdContent, rwMode);
    }

    /**
     * BMSLockOldCMDEntity passes through here with its cmd 0xe1.
     */
    public BMSLockCMDEntity(char cmd, byte[] cmdContent, int rwMode) {
        super(cmd, cmdContent, rwMode);
    }

    /**
     * 发送锁车命令
     * 
     * @param newPasswd
     */
    public void setLock(String newPasswd) {
        // For password "1234" this gives "5" + "1234" + "2", the string "512342"; the length
        // counts the password plus the state value.
        String contentStr = (newPasswd.length() + 1)
                + newPasswd + (int) lockFlag;
        byte[] content = HexConvert.intStrToBytes(contentStr);
        setContent(content);
        lockCmd = lockFlag;
    }

    /**
     * 发送解锁命令
     * 
     * @param newPasswd
     */
    public void setUnlock(String newPasswd) {
        String contentStr = (newPasswd.length() + 1)
                + newPasswd + (int) unlockFlag;

        byte[] content = HexConvert.intStrToBytes(contentStr);
        setContent(content);
        lockCmd = unlockFlag;
    }

    /**
     * 发送锁自定义模式命令
     * 
     * @param newPasswd
     * @param discharge
     * @param charge
     */
    public void setLockState(String newPasswd, boolean discharge,
            boolean charge) {
        // Bit 1 carries charge and bit 0 carries discharge. Charge only gives 1 shifted to 2,
        // discharge only gives 1, and both give 3.
        byte state = (byte) (((charge ? (byte) 1 : (byte) 0) << 1) | ((discharge ? (byte) 1
                : (byte) 0) & 0xff));

        String contentStr = (newPasswd.length() + 1)
                + newPasswd + (int) state;
        byte[] content = HexConvert.intStrToBytes(contentStr);
        setContent(content);
        // lockCmd records unlockFlag here whatever state value is sent.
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

    /**
     * @return the lockCmd
     */
    public char getLockCmd() {
        return lockCmd;
    }
    @Override
    public int getVersion() {
        return supportVersion;
    }
}
