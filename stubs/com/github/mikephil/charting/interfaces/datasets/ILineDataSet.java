// Stand-in for MPAndroidChart's ILineDataSet (library not served): what the stand-in LineChart
// reads from a line data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    YAxis.AxisDependency getAxisDependency();

    /** Line width in dp. */
    float getLineWidth();

    boolean isDrawCirclesEnabled();

    /** Circle radius in dp. */
    float getCircleRadius();

    int getCircleColor(int index);

    boolean isHighlightEnabled();

    int getHighLightColor();

    /** Highlight line width in dp. */
    float getHighlightLineWidth();

    /** The dash of the highlight lines, or null for solid lines. */
    DashPathEffect getDashPathEffectHighlight();
}
