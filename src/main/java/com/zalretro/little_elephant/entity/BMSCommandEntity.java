/*
 * Base for the BMS commands: it assembles the outgoing frame (start byte, read/write mode, command
 * id, content length, content, two checksum bytes, end byte) into cmdApi and its hex form
 * cmdApiString, and rebuilds both whenever mode or content changes. Subclasses supply formatParams
 * to decode a response, usually through getContent. It also keeps send time, read state, retry
 * count, response status and a parameter-change record that callers fill and read.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.LogUtils;

import java.util.Arrays;

/**
 *
 * 命令格式
 * 帧头   读写模式   命令id   数据长度   数据内容      校验和(2字节) 帧尾
 * 0xDD   0xA5       0x03     0x1C       某些命令无   ..            0x77
 */
public abstract class BMSCommandEntity {
    private static final String TAG = BMSCommandEntity.class.getName();
    //继承该类，和需要覆盖formatParams方法，对响应值进行解析，计算出需要的值
    public final static char COMMAND_SENDABLE = 0x00;
    public final static char READ_STATE_WAIT = 0x01;    //表示等待响应的状态位值
    public final static char READ_STATE_READING = 0x02; //表示读取中的状态位值
    public final static char READ_STATE_END = 0x03; //表示响应已经读完的位值

    public final static int READ_MODE = 0xA5;   //读
    public final static int WRITE_MODE = 0x5A;  //写
    public static final int RESPONSE_SUCCESS = 0;
    public final static int RESPONSE_DATA_ERROR = -1;
    public final static int RESPONSE_TIMEOUT = -2;
    public final static int RESPONSE_UNRESPONSE = -10000;

    public final static int CMD_START = 0xDD;
    public final static int CMD_END = 0x77;
    /**
     * Frame bytes besides the content: four header bytes, two checksum bytes and the end byte.
     */
    public final static int BASE_BYTE_LEN = 7; //bs长度

    public int supportVersion = 10; //默认版本号
    public long lastSendTime; //最后一发送命令的时间
    public boolean responseable = true;     //该命令是否可响应
    protected int responseTimeout = 2000;     //响应时间超时的时间，单位为毫秒
    public char cmd; //命令字节i
    protected int retryTime = 3; //失败命令重试次数

    private int rwMode;   //读写模式
    public byte [] cmdContent;    //命令内容
    public char contentLength;
    public byte[] cmdApi; //要发送的命令的字节数组
    public byte[] returnContent;
    public byte[] cmdBaseApi; //指令模式+命令 字节数组
    private byte[] srcDatas;
    private int responseStatus;
    public String cmdApiString;
    /**
     * Starts at 0, the COMMAND_SENDABLE value; startSend, startRead and readComplete move it to 1,
     * 2 and 3.
     */
    public char readState = 0;
    private int callbackID; //回调值
    protected  int cmdTryTimes = 0;
    protected ICMDResponse mCmdResponse;
    //参数修改记录：字段名、修改前值、修改后值，设置成功后上传
    public String paramField;
    public String paramBefore;
    public String paramAfter;
    public String beforeRemark;
    public String afterRemark;

    public BMSCommandEntity() {

    }

    /**
     * 构造函数，通过初始化cmd、命令内容、读写模式拼接命令字节数据
     * @param cmd 16进制命令字节
     * @param cmdContent 命令内容
     * @param rwMode 读写模式
     * cmd:0x03 cmdContent:new byte[]{} rwMode 0xA5
     *
     */
    public BMSCommandEntity(char cmd, byte[] cmdContent, int rwMode) {
        // cmdContent and contentLength must be assigned before calCmdApi, which reads both along
        // with cmd and rwMode; a null cmdContent throws here. Example: cmd 0x03, empty content and
        // READ_MODE give the 7-byte frame DD A5 03 00, two checksum bytes, 77.
        this.cmd = cmd;
        this.cmdContent = cmdContent;
        contentLength = (char) cmdContent.length;
        this.rwMode = rwMode;
        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
        LogUtils.i(TAG,cmdApiString);
    }

    public char getCmd() {
        return cmd;
    }

    public byte[] getCmdApi() {
        return cmdApi;
    }

    public int getCallbackID() {
        return callbackID;
    }

    /**
     * 获取命令语字符串
     *
     * @return 命令字符串，当是发送命令时和响应的action相同
     */
    public String getCmdApiStr() {
        return cmdApiString;
    }

    /**
     * 设置读写模式
     *
     * @param mode 读写模式
     */
    public void setMode(int mode) {
        // Only the mode byte changes, yet the whole frame and its hex string are rebuilt so
        // getCmdApi and getCmdAction stay in step; the checksum bytes stay the same because the
        // checksum does not include the mode.
        rwMode = mode;
        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
    }

    public int getMode() {
        return rwMode;
    }

    /**
     * 设置读模式
     */
    public void setReadMode() {
        setMode(READ_MODE);
    }

    /**
     *  设置写模式
     */
    public void setWriteMode() {
        setMode(WRITE_MODE);
    }

    /**
     * 设置命令内容
     *
     * @param content 命令内容
     */
    public void setContent(byte[] content) {
        // The array is kept, not copied, so a caller editing it afterwards changes cmdContent
        // without the frame being rebuilt until setContent or setMode runs again.
        cmdContent = content;
        contentLength = (char)cmdContent.length;
        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
    }

    /**
     * 计算命令的这样数组
     * @return
     */
    protected byte[] calCmdApi() {
        // For two content bytes len is 9: bytes 0 to 3 are the header, 4 and 5 the content, 6 and
        // 7 the checksum, 8 the end byte.
        byte[] checkSum = checkSum(cmd, cmdContent, contentLength);
        //当命令有数据时，长度为: 0:1:2:3 + content:contentLen + 4:5 + checkSum:2 + 6:1
        int len = contentLength + BASE_BYTE_LEN;
        byte[] tmp = new byte[len];
        //城建tmp顺序为：0xDD，0xA5，0x03，长度0，校验和个2 字节和尾字节
        tmp[0] = (byte) CMD_START;
        tmp[1] = (byte) rwMode;
        tmp[2] = (byte) cmd;
        tmp[3] = (byte) contentLength;
        //数据复制到基础字节数组中
        System.arraycopy(cmdContent, 0, tmp, 4, contentLength);
        System.arraycopy(checkSum, 0, tmp, 4 + contentLength, checkSum.length);
        tmp[len-1] = CMD_END;
        return tmp;
    }

    protected String getCmdBaseReadApiString() {
        byte[] cmdBaseApi = {(byte) CMD_START, (byte) READ_MODE, (byte) cmd};
        return HexConvert.byte2HexStr(cmdBaseApi, cmdBaseApi.length);
    }

    protected String getCmdBaseWriteApiString() {
        byte[] cmdBaseApi = {(byte) CMD_START, (byte) WRITE_MODE, (byte) cmd};
        return HexConvert.byte2HexStr(cmdBaseApi, cmdBaseApi.length);
    }

    protected String getCmdBaseApiString() {
        byte[] cmdBaseApi = {(byte) CMD_START, (byte) rwMode, (byte) cmd};
        return HexConvert.byte2HexStr(cmdBaseApi, cmdBaseApi.length);
    }

    protected String getCmdApiString() {
        return cmdApiString;
    }

    public abstract boolean formatParams(byte[] srcData);

    /**
     * 校验和计算
     * @param cmd
     * @param content
     * @param contentLen
     * @return
     */
    public static byte[] checkSum(char cmd, byte[] content, int contentLen) {
        // Sums the content bytes as unsigned values plus the length and cmd, negates the sum in
        // two's complement and keeps the last two bytes of the array CommonUtil.intToByteArray
        // returns. Example: cmd 0x03 with no content sums to 3, whose negation is 0xFFFFFFFD.
        int checksum = 0;
        for (byte item : content) {
            //  转int
            checksum += item & 0xFF;
        }
        checksum += contentLen + (cmd & 0xFF);

        // 取反加一
        byte[] byteInveting = CommonUtil.intToByteArray(~checksum + 1);

        byte[] rst = new byte[2];
        // 取最后2个字节
        rst[0] = byteInveting[byteInveting.length - 2];
        rst[1] = byteInveting[byteInveting.length - 1];
        return rst;
    }

    /**
     * 验证返回校验和
     * @param srcData
     * @return
     */
    public boolean checkSum(byte[] srcData) {
        // Byte 2 is taken as the command byte and byte 3 as the content length, so the summed
        // range comes from the declared length rather than from the array size; the result is
        // compared with the third- and second-to-last bytes of the frame.
        final char cmd = (char)srcData[2];  // D[2]=cmd
        int contentLen = srcData[3] & 0xFF;
        final byte[] content = Arrays.copyOfRange(srcData, 4, contentLen + 4);
        int checksum = 0;
        for (byte item : content) {
            checksum += item & 0xFF;
        }
        checksum += contentLen + (cmd & 0xFF);

        byte[] byteInveting = CommonUtil.intToByteArray(~checksum + 1);
        byte[] checksumByte = new byte[2];
        checksumByte[0] = byteInveting[byteInveting.length - 2];
        checksumByte[1] = byteInveting[byteInveting.length - 1];

        return checksumByte[0] == srcData[srcData.length - 3] &&
                checksumByte[1] == srcData[srcData.length - 2];
    }

    public void setResponseSrcDatas(byte[] srcData) {
        srcDatas = srcData;
    }

    public byte[] getResponseSrcDatas() {
        return srcDatas;
    }

    public int getResponseStatus() {
        // Prefers byte 2 of the stored response when one is set; otherwise returns the value given
        // to setResonseStatus, 0 by default.
        return srcDatas == null ? responseStatus : srcDatas[2] & 0xFF;
    }

    public int getVersion() {
        return supportVersion;
    }

    public void setResonseStatus(int status) {
        responseStatus = status;
    }

    public byte[] getContent(byte[] srcData) {
        // Drops the four header bytes and the last three (checksum and end byte). Example: a
        // 9-byte frame returns indices 4 and 5, a 7-byte frame returns an empty array, and
        // anything shorter than 7 makes copyOfRange throw.
        int length = srcData.length - 3;    //去除4字节头、读写标识、命令id、长度，去除尾部一个校验和两个字节、队尾长度
        return Arrays.copyOfRange(srcData, 4, length);
    }

    public void startSend() {   //start标志 下发指令的时间
        lastSendTime = System.currentTimeMillis();
        readState = READ_STATE_WAIT;
    }

    public void startRead() {
        readState = READ_STATE_READING;
    }

    public void readComplete() {
        readState = READ_STATE_END;
    }

    //获取命令
    public String getCmdAction() {
        // Appends the full frame's hex string, so this action changes with content and mode; the
        // base read and write actions below use only the start byte, a fixed mode and cmd, so they
        // stay the same whatever the content.
        return BMSCommandEntity.ACTION_COMMAND_RETURN_BASE + getCmdApiString();
    }

    public String getCmdBaseReadAction() {
        return ACTION_COMMAND_RETURN_BASE + getCmdBaseReadApiString();
    }

    public String getCmdBaseWriteAction() {
        return ACTION_COMMAND_RETURN_BASE + getCmdBaseWriteApiString();
    }

    public void setParamField(String field, String before, String after) {
        paramField = field;
        paramBefore = before;
        paramAfter = after;
    }

    public void setCmdResponse(ICMDResponse iCMDResponse) {
        mCmdResponse = iCMDResponse;
    }

    public ICMDResponse getCMDResponse() {
        return mCmdResponse;
    }


    /**
     * 命令是否可接受尝试
     *
     * @return
     */
    public boolean cmdTryEnable() {
        // Counts before comparing with the literal 3: the first three calls return true, and the
        // fourth and later return false until clearCmdTry resets the count.
        ++cmdTryTimes;
        return cmdTryTimes <= 3;
    }

    public void clearCmdTry() {
        cmdTryTimes = 0;
    }

    public int getCmdTryTimes() {
        return cmdTryTimes;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public final static String ACTION_COMMAND_RETURN_BASE = "com.zalretro.xiaoxiang.ble.";

}
