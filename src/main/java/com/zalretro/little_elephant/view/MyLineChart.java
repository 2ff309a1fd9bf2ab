package com.zalretro.little_elephant.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

/**
 * Line chart of the history screen that can leave out points carrying a marker value: an entry
 * whose y equals the value set by setNoDrawLineValue is not drawn, so the line breaks there.
 */
public class MyLineChart extends LineChart {
    // NaN equals nothing, so until a marker value is set every point is drawn.
    private float noDrawLineValue = Float.NaN;

    public MyLineChart(Context context) {
        super(context);
    }

    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDrawLineValue(float noDrawLineValue) {
        this.noDrawLineValue = noDrawLineValue;
        invalidate();
    }

    @Override
    protected boolean shouldDrawEntry(Entry e) {
        return e.getY() != noDrawLineValue;
    }
}
