// Stand-in for MPAndroidChart's Highlight (library not served): the point selected by a tap,
// as its x/y values and the index of its data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private float x;
    private float y;
    private int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
