/*
 * Sends a password change with command 0x07 in mode 0x5a. setPasswd writes one length byte
 * covering the new and old passwords together. It then writes the bytes HexConvert.intStrToBytes
 * makes from the new password followed by the old one.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

public class BMSPasswdChangeCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSPasswdChangeCMDEntity.class.getName();
    private static final char cmd = (char) 0x07;
    private static final int rwMode = 0x5a;
    private static final byte[] cmdContent = new byte[] {};
    public int supportVersion = 20;
    public BMSPasswdChangeCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public void setPasswd(String newPswd, String oldPswd) {
        int passLength = newPswd.length() + oldPswd.length();
        byte[] body = new byte[1 + passLength];
        // For new "1234" and old "0000" this is 8, in a 9-byte body; lengths over 127 wrap when
        // cast to byte.
        body[0] = (byte) passLength;
        System.arraycopy(
                HexConvert.intStrToBytes(newPswd + oldPswd), 0,
                body, 1, passLength);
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
