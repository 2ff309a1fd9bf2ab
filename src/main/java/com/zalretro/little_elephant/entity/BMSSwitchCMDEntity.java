/*
 * Write-mode (90) command 0xFB whose payload is two bytes: the switch (CHARGE or DISCHARGE)
 * followed by its state (CLOSE, OPEN or PREDISCHARGE). getVersion reports supportVersion. The
 * reply is not parsed.
 */
package com.zalretro.little_elephant.entity;

public class BMSSwitchCMDEntity extends BMSCommandEntity {

    public static char cmd = (char) 0xFB;
    public static byte[] cmdContent = {};
    public static int rwMode = 90;
    public static byte CHARGE = 0x01, DISCHARGE = 0x00;
    public static byte CLOSE = 0x01, OPEN = 0x00, PREDISCHARGE = 0x02;
    private static final String TAG = "com.zalretro.little_elephant.entity.BMSSwitchCMDEntity";

    public int supportVersion = 0x14;

    /**
     * For example, setContent(CHARGE, OPEN) gives the payload 01 00. This matches the payload
     * bytes of BleCommand.BleChargingon.
     */
    public void setContent(byte common, byte substantive){
        setContent(new byte[]{common, substantive});
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }

    public BMSSwitchCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] params) {
        return true;
    }
}
