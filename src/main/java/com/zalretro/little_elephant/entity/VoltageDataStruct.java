/*
 * Holds one cell's serial, voltage and balancing flag, and whether its voltage is the lowest, the
 * highest or ordinary.
 */
package com.zalretro.little_elephant.entity;

public class VoltageDataStruct {
    /**
     * 一般电压
     */
    public static final char VOL_NORMAL = 0;
    /**
     * 最低或最高电压
     */
    public static final char VOL_LOWEST = 1;
    public static final char VOL_HIGHEST = 2;
    public int serial;
    public float voltage;
    //是否是最低或最高电压标识
    public char voltageLevel = VOL_NORMAL;
    public boolean isBalance;
}
