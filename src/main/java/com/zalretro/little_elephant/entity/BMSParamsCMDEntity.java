/*
 * Reads or writes a block of extended parameters at an address, using command 0xFA in mode 0xa5.
 * setParams builds the body as two address bytes and a length byte, optionally followed by data to
 * write. formatParams keeps the reply body in returnContent and reads the start address from its
 * first two bytes into cmdStart. The format helpers turn slices of that body into a date, UTF-8
 * text or hex.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

import java.io.UnsupportedEncodingException;

/**
 * 参数配置指令（扩展参数指令）
 * 
 */
public class BMSParamsCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSParamsCMDEntity.class.getName();
    
    private static final char cmd = (char)0xFA;
    private static final int rwMode = 0xa5;
    private static final byte[] cmdContent = new byte[]{};
    public int cmdStart = 0;
    
    public BMSParamsCMDEntity(int dataAddr, int len){
        super(cmd, cmdContent, rwMode);
        this.cmdStart = dataAddr;
        setParams(dataAddr, len);
    }

    public BMSParamsCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] responseBytes) {
        this.returnContent = getContent(responseBytes);
        // A body shorter than two bytes carries no address, so the reply is rejected.
        if(returnContent.length < 2)
            return false;
        // The address is big-endian: reply bytes 01 2C give cmdStart 300.
        cmdStart = ((returnContent[0]&0xff)<<8)+(returnContent[1]&0xff);
        return true;
    }
    
    /**
     * @param addr 起始地址
     * @param len 读取长度
     */
    public void setParams(int addr, int len){
        byte[] bytes = new byte[3];
        // Only the first two bytes produced by HexConvert.intToBytes are copied into the body.
        System.arraycopy(HexConvert.intToBytes(addr), 0, bytes, 0, 2);//起始地址
        // len is cast to one byte, so only values 0 to 255 keep their value.
        bytes[2] = (byte)len;
        this.setContent(bytes);
    }
    
    /**
     * @param addr 起始地址
     * @param len 读取长度
     */
    public void setParams(int addr, int len, byte[] data){
        byte[] bytes = new byte[3+data.length];
        System.arraycopy(HexConvert.intToBytes(addr), 0, bytes, 0, 2);//起始地址
        bytes[2] = (byte)len;
        System.arraycopy(data, 0, bytes, 3, data.length);
        this.setContent(bytes);
    }
    
    public String formatProductDate(int date){
        // Packed date layout: bits 9 and up hold the years after 2000, bits 5 to 8 the month, and
        // bits 0 to 4 the day. Month and day are not zero-padded.
        int year = date>>9;
        int month = (date>>5&0xf);
        int day = date&0x1f;
        // year + 2000 is added as ints before the string concatenation starts, because evaluation
        // goes left to right.
        return year+2000+"-"+month+"-"+day;
    }
    public String formatString(byte[] data,int start,int len){
        byte[] tmp = new byte[len];
        System.arraycopy(data, start, tmp, 0, len);
        String val = "";
        try {
            // trim drops leading and trailing characters up to the space, including zero bytes
            // used as padding. If decoding throws, the method returns the empty string.
            val = new String(tmp, "utf-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return val;
    }
    public String formatHex(byte[] data,int start,int len){
        byte[] tmp = new byte[len];
        System.arraycopy(data, start, tmp, 0, len);
        return HexConvert.byte2HexStr(tmp, len);
    }
}
