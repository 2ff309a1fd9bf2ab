/*
 * Sends a password pairing request with command 0x06 in mode 0x5a. setPasswd builds a body of one
 * length byte followed by the bytes HexConvert.intStrToBytes makes from the password. Replies are
 * accepted without parsing.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

public class BMSPasswdPairCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSPasswdPairCMDEntity.class.getName();
    private static final char cmd = (char) 0x06;
    private static final int rwMode = 0x5a;
    private static final byte[] cmdContent = new byte[] {};
    public int supportVersion = 32;
    public BMSPasswdPairCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public void setPasswd(String pswd) {
        int length = pswd.length();
        byte[] body = new byte[1 + length];
        // Password "123456" gives a 7-byte body starting with 6; exactly length bytes are copied
        // from the converted password.
        body[0] = (byte) length;
        System.arraycopy(HexConvert.intStrToBytes(pswd), 0, body, 1,
                length);
        setContent(body);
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
