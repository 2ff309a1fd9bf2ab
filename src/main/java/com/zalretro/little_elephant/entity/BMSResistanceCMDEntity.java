/*
 * Parses a battery management system (BMS) reply into a list of per-item resistance values, and
 * rebuilds the outgoing payload after a local edit. formatParams turns each two-byte pair into an
 * item holding tenths as a float. setResistance changes one item and re-encodes the whole list
 * through setContent, so formatParams must have filled the list first.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

import java.util.ArrayList;

public class BMSResistanceCMDEntity extends BMSCommandEntity {

    private static final char cmd = (char) 0xF6;
    private static final byte[] cmdContent = {};
    private static final int rwMode = 165;
    private static final String TAG = "com.zalretro.little_elephant.entity.BMSResistanceCMDEntity";

    private ArrayList<ResistanceItemBean> mResistanceList;

    public BMSResistanceCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] params) {
        // Mode 90 is the write mode (0x5A). The reply has nothing to parse, and the existing list
        // is left as it is.
        if (getMode() == 90 ){
            return true;
        }
        params = getContent(params);
        if (mResistanceList == null){
            mResistanceList = new ArrayList<>();
        }
        try{
            // Clearing first makes a repeated read replace the list instead of appending to it.
            mResistanceList.clear();
            for (int i = 0; i < params.length; i = i + 2){
                // Each pair is big-endian with a signed high byte. For example, 0x01 0x2C gives
                // (1<<8)+44=300, which is stored as 30.0. An odd trailing byte throws here, so
                // false is returned.
                mResistanceList.add(new ResistanceItemBean(i / 2, i / 2 + "", ((params[i] << 8) + (params[i+1] & 0xFF)) / 10f, "mR"));
            }
        }catch (ArrayIndexOutOfBoundsException e){
            return false;
        }
        return true;
    }


    public ArrayList<ResistanceItemBean> getMResistanceList() {
        return mResistanceList;
    }

    /* 本地用，写模式 */
    public void setResistance(int id, float resistance){
        // Throws if formatParams has not created the list yet or if id is outside it.
        mResistanceList.get(id).setParams(resistance);
        setContent();
    }

    /* 根据电阻列表重建要写入的字节内容，每项2字节 */
    public void setContent(){
        byte[] content = new byte[mResistanceList.size() * 2];
        for (int i = 0; i < mResistanceList.size(); i++){
            // Reverses the scaling in formatParams, so 30.0 becomes 300 again. The int cast drops
            // anything beyond one decimal place.
            byte[] voltage = HexConvert.intToBytes((int)(mResistanceList.get(i).getParams() * 10));
            content[i * 2] = voltage[0];
            content[i * 2 + 1] = voltage[1];
        }
        setContent(content);
    }

}
