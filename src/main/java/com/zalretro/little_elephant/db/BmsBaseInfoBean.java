package com.zalretro.little_elephant.db;

/**
 * Process-wide record of the connected BMS (held in Constant_xx.bmsDataBean). It keeps the model
 * name decoded from the device's ID reply.
 */
public class BmsBaseInfoBean {
    private String bmsModle;

    public void setBmsModle(String bmsModle) {
        this.bmsModle = bmsModle;
    }
}
