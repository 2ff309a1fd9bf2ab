package com.zalretro.little_elephant.entity;

/**
 * One editable value row: connection resistance (mR) or cell voltage calibration (mV). params is
 * the current value, unit the text shown after it.
 */
public class ResistanceItemBean {
    private int id;
    private String name;
    private float params;
    private String unit;

    public ResistanceItemBean(int id, String name, float params, String unit) {
        this.id = id;
        this.name = name;
        this.params = params;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public float getParams() {
        return params;
    }

    public void setParams(float params) {
        this.params = params;
    }

    public String getUnit() {
        return unit;
    }
}
