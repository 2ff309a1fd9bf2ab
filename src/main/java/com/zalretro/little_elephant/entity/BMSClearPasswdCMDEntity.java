/*
 * Builds write-mode command 0x09 whose content is the seven bytes parsed from the fixed hex
 * string, giving a 14-byte frame; formatParams accepts any response without reading it.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

/**
 * 清除密码
 */
public class BMSClearPasswdCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSClearPasswdCMDEntity.class.getName();

    private static final char cmd =  0x09;
    private static final int rwMode = WRITE_MODE;
    private static final String content = "06 4A 31 42 32 44 34";

    public BMSClearPasswdCMDEntity() {
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        return true;
    }


}
