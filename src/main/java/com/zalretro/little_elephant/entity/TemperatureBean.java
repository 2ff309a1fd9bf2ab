package com.zalretro.little_elephant.entity;

/**
 * One row of the temperature lists on the live screen: a sensor name ("MOS", "T1", humidity ...)
 * and its value in ℃.
 */
public class TemperatureBean {
    private int index;
    private String name;
    private float temperature;

    /**
     * index is the sensor's position in the device's list, name the label shown, temperature the
     * reading (0 counts as "no reading" in the adapters).
     */
    public TemperatureBean(int index, String name, float temperature) {
        this.index = index;
        this.name = name;
        this.temperature = temperature;
    }

    public String getName() {
        return name;
    }

    public float getTemperature() {
        return temperature;
    }
}
