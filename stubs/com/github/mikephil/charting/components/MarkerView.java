// Stand-in for MPAndroidChart's MarkerView (library not served): a RelativeLayout holding the
// given layout, drawn by the chart next to the tapped point. Subclasses fill it in
// refreshContent and place it with getOffset.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Called before the marker is drawn for the given entry. Subclasses set their views first and
     * then call this, which measures and lays out the marker at its wrapped size.
     */
    public void refreshContent(Entry e, Highlight highlight) {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker's top-left corner goes relative to the point; none by default. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }

    /**
     * Draws the marker with the offset applied at the point (posX, posY), kept inside a chart of
     * the given size.
     */
    public void draw(Canvas canvas, float posX, float posY, int chartWidth, int chartHeight) {
        MPPointF offset = getOffset();
        float x = posX + offset.x;
        float y = posY + offset.y;
        x = Math.max(0, Math.min(x, chartWidth - getWidth()));
        y = Math.max(0, Math.min(y, chartHeight - getHeight()));
        int saveId = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
