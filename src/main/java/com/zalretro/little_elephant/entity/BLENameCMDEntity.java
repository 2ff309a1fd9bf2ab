/*
 * Builds the frame for command 0x07 from a caller-supplied payload, and checks incoming frames
 * with a one-byte checksum. setContent stores the payload, rebuilds the frame through calCmdApi
 * and caches its hex text, which getCmdApiString returns. The frame is 0xff, the rwMode byte,
 * 0x07, the payload length, the payload itself, then the checksum byte.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;

import java.util.Arrays;

public class BLENameCMDEntity extends BMSCommandEntity {

    public static final int CMD_START = 0xff;

    private static final char cmd = 7;
    public int rwMode = 0xaa;
    private byte[] cmdContent = new byte[0];
    private static final String TAG = BLENameCMDEntity.class.getName();

    public static final int BASE_BYTE_LEN = 5;

    @Override
    public int getResponseStatus() {
        // Returns RESPONSE_UNRESPONSE before any response is stored; otherwise the byte at index 3
        // of the response, read unsigned.
        if (getResponseSrcDatas() == null) return RESPONSE_UNRESPONSE;
        return (getResponseSrcDatas()[3] & 0xff);
    }

    @Override
    public void setContent(byte[] content) {
        cmdContent = content;
        contentLength = (char) content.length;
        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
    }

    @Override
    protected byte[] calCmdApi() {
        byte[] checkSum = checkSum(cmd, cmdContent, contentLength);
        // The extra 5 bytes are four header bytes plus one checksum byte. The length byte at index
        // 3 keeps only the low 8 bits of contentLength.
        byte[] result = new byte[contentLength + BASE_BYTE_LEN];
        result[0] = (byte) 0xff;
        result[1] = (byte) rwMode;
        result[2] = (byte) 0x07;
        result[3] = (byte) contentLength;

        System.arraycopy(cmdContent, 0, result, 4, contentLength);
        System.arraycopy(checkSum, 0, result, 4 + contentLength, checkSum.length);
        return result;
    }

    @Override
    protected String getCmdApiString() {
        // hex string
        return cmdApiString;
    }


    public static byte[] checkSum(char cmd, byte[] contentByte, int contentLength) {
        int sum = 0;
        for (byte item : contentByte) {
            sum += (item & 0xff);
        }
        // `cmd + contentLength & 0xff` groups as (cmd + contentLength) & 0xff. Example: cmd 7 and
        // payload {0x01, 0x02} give 3 + 9 = 12, and the last byte of the converted int becomes the
        // checksum.
        byte[] result = CommonUtil.intToByteArray(sum + (cmd + contentLength & 0xff));

        return new byte[]{result[result.length - 1]};
    }

    @Override
    public boolean checkSum(byte[] response) {
        // 校验,略过前缀,只比较校验和的低字节
        char cmd = (char) response[2];
        // Takes the command from byte 2, the length from byte 3 and the payload from byte 4
        // onward. It recomputes the sum the same way as the static checkSum, then compares that
        // result with the final byte of the response.
        int contentLength = response[3] & 0xFF;
        byte[] content = Arrays.copyOfRange(response, BASE_BYTE_LEN - 1, BASE_BYTE_LEN - 1 + contentLength);
        int sum = 0;
        for (byte i : content) {
            sum += i & 0xff;
        }
        int s = sum + (cmd + contentLength & 0xff);
        byte[] ints = CommonUtil.intToByteArray(s);

        byte ll = ints[ints.length - 1];
        return ll == response[response.length - 1];
    }

    @Override
    public boolean formatParams(byte[] response) {
        return false;
    }
}
