/*
 * Reads the manufacturer text with command 0xa0 in mode 0xa5 and an empty body. formatParams
 * decodes the stored response rather than its argument, logs it as hex and sets valStr.
 */
package com.zalretro.little_elephant.entity;

import android.util.Log;

import com.zalretro.little_elephant.util.HexConvert;

import java.io.UnsupportedEncodingException;

public class BMSManufacturerCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSManufacturerCMDEntity.class.getName();
    public static char cmd = (char) 0xa0;
    public static char rwMode = (char) 0xa5;
    public static int supportVersion = 10;
 
    public BMSManufacturerCMDEntity() {
         super(cmd, cmdContent, rwMode);
    }

    public BMSManufacturerCMDEntity(char cmd, byte[] cmdContent, char rwMode) {
        super(cmd, cmdContent, rwMode);
    }

    public String valStr;
    public static byte[] cmdContent = new byte[]{};
    @Override
    public boolean formatParams(byte[] responseBytes) {
        try {
            // The body bytes come from getResponseSrcDatas, so the response must already be stored
            // on this entity before formatParams runs.
            byte[] c = getContent(this.getResponseSrcDatas());
            String tmp = HexConvert.byte2HexStr(getResponseSrcDatas(),getResponseSrcDatas().length);
            Log.i("manufacturer", "manufacturer return src:"+tmp);
            // The text is decoded as GB2312. If that charset is unsupported, valStr keeps its
            // previous value (null at first) and the method still returns true.
            valStr = new String(c ,"gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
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
