/*
 * Builds write-mode command 0x0A that starts with empty content; the static two-byte arrays are
 * payloads a caller passes to setContent to choose an action, with first bytes 0x01 to 0x07 and
 * 0x00 after each. formatParams keeps the response content in returnContent without checking it.
 */
package com.zalretro.little_elephant.entity;

/**
 * 控制命令
 */
public class BMSControlCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSControlCMDEntity.class.getName();

    private static final char cmd = 0x0A;
    private static final int rwMode = WRITE_MODE;
    private static final byte cmdContent[] = {};
    public static byte[] resetCapacity = {0x01, 0x00};
    public static byte[] clearRecord = {0x02, 0x00};
    public static byte[] reboot = {0x03, 0x00};
    public static byte[] clearProtection = {0x04, 0x00};
    public static byte[] gotoSleep = {0x05, 0x00};
    public static byte[] gotoDeepSleep = {0x06, 0x00};
    public static byte[] openBalance = {0x07, 0x00};

    public int cmdStart;

    public BMSControlCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        returnContent = getContent(srcData);
        return true;
    }

}
