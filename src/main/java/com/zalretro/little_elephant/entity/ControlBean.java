package com.zalretro.little_elephant.entity;

/**
 * One cell of the control grid: the action type the click is dispatched by, its icon and its
 * label.
 */
public class ControlBean {
    private int type;
    private int res;
    private String name;

    /**
     * res must be a drawable resource id; type is matched in ControlFragment's click handler
     * (1 balance, 2 current calibration, 3 voltage calibration, 4 clear alarm, 5 reset capacity).
     */
    public ControlBean(int type, int res, String name) {
        this.type = type;
        this.res = res;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public int getRes() {
        return res;
    }

    public String getName() {
        return name;
    }
}
