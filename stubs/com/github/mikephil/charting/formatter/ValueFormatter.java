// Stand-in for MPAndroidChart's ValueFormatter (library not served): turns an axis value into
// its label text. Subclasses override getFormattedValue.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return new DecimalFormat("0.##").format(value);
    }
}
