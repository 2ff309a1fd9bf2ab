// Stand-in for MPAndroidChart's Description (library not served): the chart's description
// label, which the app only switches off; the stand-in chart has no description text to draw.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
