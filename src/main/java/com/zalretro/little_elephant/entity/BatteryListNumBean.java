/*
 * Holds one number as a float, and the setter widens an int.
 */
package com.zalretro.little_elephant.entity;

public class BatteryListNumBean {
    private float name;

    public float getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }
}
