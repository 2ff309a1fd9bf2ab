/*
 * Reads and edits the eleven flag bits of command 0x2D. formatParams takes the two content bytes
 * of a response, keeps them in content, and unpacks bits 0 to 7 of content[1] and bits 0 to 2 of
 * content[0] into int fields holding 0 or 1. Each setter stores the new value, sets the matching
 * bit when the argument is 1 and clears it for any other value, then passes the edited array to
 * setContent so frame and checksum are rebuilt. The frame keeps read mode unless setWriteMode is
 * called.
 */
package com.zalretro.little_elephant.entity;

/**
 * 功能控制1
 * <p/>
 */
public class BMSFunctionCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSFunctionCMDEntity.class.getName();

    private static final char cmd = 0x2D;
    private static final int rwMode = READ_MODE;
    private static final byte[] cmdContent = {};

    private byte[] content;

    private int switchEnable;
    private int loadCheckEnable;
    private int balanceEnable;
    private int balanceMode;
    private int ledEnable;
    private int ledNum;
    private int rtcEnable;
    private int fccLimit;
    private int currentLimit;
    private int gpsEnable;
    private int bzEnable;

    public BMSFunctionCMDEntity() {
        super(cmd, cmdContent, rwMode);
        switchEnable = 0;
        loadCheckEnable = 0;
        balanceEnable = 0;
        balanceMode = 0;
        ledEnable = 0;
        ledNum = 0;
        rtcEnable = 0;
        fccLimit = 0;
        currentLimit = 0;
        gpsEnable = 0;
        bzEnable = 0;
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        // Needs at least two content bytes, else ArrayIndexOutOfBoundsException. Example: content
        // {0x05, 0x13} gives switchEnable 1, loadCheckEnable 1, ledEnable 1 and the other low
        // flags 0, then currentLimit 1, gpsEnable 0, bzEnable 1.
        content = getContent(srcData);  //  0:低字节 content len=2: D0 D1
        switchEnable = content[1]&0x01;  // D0
        loadCheckEnable = (content[1] >> 1)&0x01;   // D1
        balanceEnable = (content[1] >> 2)&0x01;     // D2
        balanceMode = (content[1] >> 3)&0x01;       // D3
        ledEnable = (content[1] >> 4)&0x01;     // D4
        ledNum = (content[1] >> 5)&0x01;    // D5  [不明]
        rtcEnable = (content[1] >> 6)&0x01;     // D6
        // Shifting a negative byte sign-extends, but the & 0x01 keeps only the wanted bit, so 0x80
        // still yields fccLimit 1.
        fccLimit = (content[1] >> 7)&0x01;      // D7

        currentLimit = content[0]&0x01; // D8  充电电流限流
        gpsEnable = (content[0] >> 1)&0x01; // D9
        bzEnable = (content[0] >> 2)&0x01;  // D10
        return true;
    }

    public int getSwitchEnable() {
        return switchEnable;
    }

    public void setSwitchEnable(int enable) {
        switchEnable = enable;
        // Only this setter tolerates a call before formatParams; with content still null it
        // records the value and leaves the frame unchanged.
        if (content == null) {
            return;
        }
        if (enable == 1) {
            content[1] = (byte)(content[1] | 0x01);
        } else {
            content[1] = (byte)(content[1] & 0xFE);
        }
        // After this call cmdContent and content are the same array, so later setters edit the
        // bytes the frame was built from before rebuilding it again.
        setContent(content);
    }

    public int getLoadCheckEnable() {
        return loadCheckEnable;
    }

    public void setLoadCheckEnable(int enable) {
        // Needs formatParams to have run first, because content is null until then and the bit
        // update would throw NullPointerException; the same holds for every setter below.
        loadCheckEnable = enable;
        if (enable == 1) {
            content[1] = (byte)(content[1] | 0x02);
        } else {
            content[1] = (byte)(content[1] & 0xFD);
        }
        setContent(content);
    }

    public int getBalanceEnable() {
        return balanceEnable;
    }

    public void setBalanceEnable(int enable) {
        balanceEnable = enable;
        if (enable == 1) {
            content[1] = (byte)(content[1] | 0x04);
        } else {
            content[1] = (byte)(content[1] & 0xFB);
        }
        setContent(content);
    }

    public int getBalanceMode() {
        return balanceMode;
    }

    public void setBalanceMode(int mode) {
        balanceMode = mode;
        // Example: content[1] 0x13 with mode 1 becomes 0x1B; with mode 0 it stays 0x13, since bit
        // 3 was already clear.
        if (mode == 1) {
            content[1] = (byte)(content[1] | 0x08);
        } else {
            content[1] = (byte)(content[1] & 0xF7);
        }
        setContent(content);
    }

    public int getLedEnable() {
        return ledEnable;
    }

    public void setLedEnable(int enable) {
        ledEnable = enable;
        if (enable == 1) {
            content[1] = (byte)(content[1] | 0x10);
        } else {
            content[1] = (byte)(content[1] & 0xEF);
        }
        setContent(content);
    }

    public int getLedNum() {
        return ledNum;
    }

    public void setLedNum(int num) {
        ledNum = num;
        if (num == 1) {
            content[1] = (byte)(content[1] | 0x20);
        } else {
            content[1] = (byte)(content[1] & 0xDF);
        }
        setContent(content);
    }

    public int getRtcEnable() {
        return rtcEnable;
    }

    public void setRtcEnable(int enable) {
        rtcEnable = enable;
        if (enable == 1) {
            content[1] = (byte)(content[1] | 0x40);
        } else {
            content[1] = (byte)(content[1] & 0xBF);
        }
        setContent(content);
    }

    public int getFccLimit() {
        return fccLimit;
    }

    public void setFccLimit(int limit) {
        fccLimit = limit;
        if (limit == 1) {
            content[1] = (byte)(content[1] | 0x80);
        } else {
            content[1] = (byte)(content[1] & 0x7F);
        }
        setContent(content);
    }

    public int getCurrentLimit() {
        return currentLimit;
    }

    public void setCurrentLimit(int limit) {
        currentLimit = limit;
        // Bits 8 to 10 live in content[0], so this and the next two setters edit the first byte
        // rather than the second.
        if (limit == 1) {
            content[0] = (byte)(content[0] | 0x01);
        } else {
            content[0] = (byte)(content[0] & 0xFE);
        }
        setContent(content);
    }

    public int getGpsEnable() {
        return gpsEnable;
    }

    public void setGpsEnable(int enable) {
        gpsEnable = enable;
        if (enable == 1) {
            content[0] = (byte)(content[0] | 0x02);
        } else {
            content[0] = (byte)(content[0] & 0xFD);
        }
        setContent(content);
    }

    public int getBzEnable() {
        return bzEnable;
    }

    public void setBzEnable(int enable) {
        bzEnable = enable;
        if (enable == 1) {
            content[0] = (byte)(content[0] | 0x04);
        } else {
            content[0] = (byte)(content[0] & 0xFB);
        }
        setContent(content);
    }
}
