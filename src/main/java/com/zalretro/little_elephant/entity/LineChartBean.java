/*
 * Holds one chart point: a text x label and a float y value, both set by the constructor and
 * changeable through setters.
 */
package com.zalretro.little_elephant.entity;

public class LineChartBean {
    private String xChartData;
    private float yChartData;

    public LineChartBean(String xChartData, float yChartData) {
        this.xChartData = xChartData;
        this.yChartData = yChartData;
    }

    public String getxChartData() {
        return xChartData;
    }

    public void setxChartData(String xChartData) {
        this.xChartData = xChartData;
    }

    public float getyChartData() {
        return yChartData;
    }

    public void setyChartData(float yChartData) {
        this.yChartData = yChartData;
    }
}
