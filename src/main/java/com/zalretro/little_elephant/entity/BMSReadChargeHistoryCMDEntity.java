/*
 * Issues command 0xab in read mode 0xa5 with an empty body, and formatParams accepts any reply
 * without reading it.
 */
package com.zalretro.little_elephant.entity;

public class BMSReadChargeHistoryCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSReadChargeHistoryCMDEntity.class.getName();
    
    private static final char cmd = (char) 0xab;
    private static final int rwMode = 0xa5;
    private static final byte[] cmdContent = new byte[] {};
    public int supportVersion = 20;
    public BMSReadChargeHistoryCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] responseBytes) {
        return true;
    }
    
}
