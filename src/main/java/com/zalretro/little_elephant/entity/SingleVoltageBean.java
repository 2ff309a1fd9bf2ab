/*
 * Holds one numbered cell's current voltage and a maximum voltage, set together by the constructor
 * and changed through setters.
 */
package com.zalretro.little_elephant.entity;

public class SingleVoltageBean {
    private float maxVoltage;

    public float getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(float maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    private float nowVoltage;

    /**
     * The argument order is number, nowVoltage, maxVoltage; swapping the two floats compiles but
     * mixes up the readings.
     */
    public SingleVoltageBean(int number, float nowVoltage, float maxVoltage) {
        this.maxVoltage = maxVoltage;
        this.nowVoltage = nowVoltage;
        this.number = number;
    }

    public float getNowVoltage() {
        return nowVoltage;
    }

    public void setNowVoltage(float nowVoltage) {
        this.nowVoltage = nowVoltage;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    private int number;
}
