package com.zalretro.little_elephant.entity;

import android.util.Log;

import java.util.ArrayList;

public class BMSBatteryVoltageCMDEntity extends BMSCommandEntity {
    private static final String TAG = BMSBatteryVoltageCMDEntity.class.getName();
    private static final char cmd = 0x04;
    private static final int rwMode = READ_MODE;
    private static final byte cmdContent[] = {};

    private ArrayList<VoltageDataStruct> mVoltageList;  //保存着每节电池的电压值、序列号

    public float minVoltage; //最低电池节点的电压值
    public float maxVoltage; //最高电池节点的电压值

    public BMSBatteryVoltageCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] srcData) {
        byte[] dats = getContent(srcData);  //获取有效内容
        mVoltageList = new ArrayList<>();
        float min = 0;
        float max = 0;
        float tmpValue;
        int minSerial = 0;
        int maxSerial = 0;
        try {
            if (mVoltageList.size() == dats.length / 2) {
                int idx = 0;
                int low8,high8;
                for (VoltageDataStruct item : mVoltageList) {
                    item.isBalance = false;
                    idx = (item.serial - 1) * 2;
                    high8=dats[idx];
                    low8=dats[idx+1];
                    tmpValue=((high8 << 8) + (low8 & 0xff))/1000.0f;
                    item.voltage = tmpValue;
                    item.voltageLevel = '\0';
                    if (min > tmpValue || min == 0) {
                        min = tmpValue;
                        minSerial = item.serial - 1;
                    }
                    if (max < tmpValue) {
                        max = tmpValue;
                        maxSerial = item.serial - 1;
                    }
                }
            } else {
                mVoltageList.clear();
                int idx = 0;
                int low8,high8;
                for (int i = 0; i < dats.length; i += 2, idx = 0) {
                    //重新定义对象
                    VoltageDataStruct voltage = new VoltageDataStruct();
                    //2 字节为一组有多少组的电池
                    voltage.isBalance = false;
                    voltage.serial = i / 2 + 1;

                    voltage.voltageLevel = '\0';
                    high8=dats[i];
                    low8=dats[i+1];
                    tmpValue=((high8 << 8) + (low8 & 0xff));
                    voltage.voltage = tmpValue/1000;
                    mVoltageList.add(voltage);
                    idx = mVoltageList.size() - 1;
                    if (min > voltage.voltage || min == 0) {
                        min = voltage.voltage;
                        minSerial = idx;
                    }
                    if (max < voltage.voltage) {
                        max = voltage.voltage;
                        maxSerial = idx;
                    }
                }
            }
            maxVoltage = max;
            minVoltage = min;
            if (mVoltageList.size() > 0) {
                if (max - min >= 0.02f) {
                    mVoltageList.get(minSerial).voltageLevel = '\u0001';
                    mVoltageList.get(maxSerial).voltageLevel = '\u0002';
                    Log.i("voltage_info", "min:" + minSerial + "   " + min + "   max:" + maxSerial + "   " + max);
                }
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    public ArrayList<VoltageDataStruct> getVoltageList(byte[] ides) {
        return mVoltageList;
    }

    public ArrayList<VoltageDataStruct> getVoltageList() {
        return mVoltageList;
    }
}
