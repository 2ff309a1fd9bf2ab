// Stand-in for MPAndroidChart's LineChart (library not served): a View that draws each line data
// set as a polyline in its colour against the left or right y axis, with x labels from the x
// axis formatter, an optional legend, and a tap-selected point shown with the marker. It always
// shows the whole data range: it never pans or zooms.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A View that draws each line data set as a path in its colour, on the left or right y axis, with
 * grid, tick labels, legend rows and a tap-selected point with its marker. Every onDraw call
 * recomputes the ranges, ticks and plot area from the current data, and touch handling and marker
 * placement reuse that plot area. Unlike MPAndroidChart's LineChart, which builds on
 * BarLineChartBase, this stub extends View directly and stores the drag, scale, pinch-zoom and
 * friction settings without using them. It therefore neither pans nor zooms, and it always shows
 * the whole data range.
 */
public class LineChart extends View {
    /**
     * Every drawn point value is formatted by this single formatter, whatever formatter the data
     * set has; MPAndroidChart formats values with each data set's own value formatter.
     */
    private static final ValueFormatter VALUE_FORMATTER = new ValueFormatter() {
    };

    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private OnChartValueSelectedListener mSelectionListener;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    /**
     * This description is handed out for configuration but is never drawn; MPAndroidChart draws an
     * enabled description in a corner of the chart.
     */
    private final Description mDescription = new Description();
    private MarkerView mMarker;
    private Highlight mHighlight;
    private Entry mHighlightEntry;
    // The entry found by the last findHighlight call, and whether the current gesture has moved
    // the selection by dragging.
    private Entry mTouchedEntry;
    private boolean mSelectedByDrag;

    // Kept as set; this stand-in shows the whole range and does not pan or zoom.
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private float mDragDecelerationFrictionCoef = 0.9f;

    private boolean mTouchEnabled = true;
    private boolean mDrawBorders = false;
    private boolean mDrawGridBackground = false;
    private boolean mHighlightPerDragEnabled = true;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    // Value ranges of the x axis and of the left and right y axes, set at the start of onDraw.
    private float mXMin, mXMax;
    private final float[] mLeftRange = new float[2];
    private final float[] mRightRange = new float[2];

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Replaces the data; any selected point is dropped. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    public LineData getLineData() {
        return mData;
    }

    /** Redraws after the data changed; the ranges are taken from the data on every draw. */
    public void notifyDataSetChanged() {
        // Here this call both stands for the recalculation and triggers a redraw. MPAndroidChart's
        // notifyDataSetChanged only recalculates, and the caller must invoke invalidate() to
        // redraw, so setData and this method repaint on their own only in this stub.
        invalidate();
    }

    /** Removes the data, so the no-data text is shown. */
    public void clear() {
        setData(null);
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    /** Without touch, taps select no point. */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Draws a frame around the plot area. */
    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Fills the plot area with light gray. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Also moves the selection while the finger drags, not only on a tap. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** Whether an entry is drawn; a skipped entry breaks its line and cannot be selected. */
    protected boolean shouldDrawEntry(Entry e) {
        return true;
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // ---------------------------------------------------------------- ranges and ticks

    private void calcRanges() {
        mXMin = mData.getXMin();
        mXMax = mData.getXMax();
        if (mXMax == mXMin) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
        calcAxisRange(mAxisLeft, mLeftRange);
        calcAxisRange(mAxisRight, mRightRange);
    }

    /** Data range plus 10 % room above and below; a custom minimum replaces the lower end. */
    private void calcAxisRange(YAxis axis, float[] range) {
        float dataMin = mData.getYMin(axis.getAxisDependency());
        float dataMax = mData.getYMax(axis.getAxisDependency());
        if (dataMax == dataMin) {
            dataMin -= 1f;
            dataMax += 1f;
        }
        float space = (dataMax - dataMin) * 0.1f;
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin - space;
        float max = dataMax + space;
        if (max <= min) {
            max = min + 1f;
        }
        range[0] = min;
        range[1] = max;
    }

    private float[] rangeOf(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? mLeftRange : mRightRange;
    }

    /** Label values of an axis: about getLabelCount() round steps, never finer than granularity. */
    private static List<Float> computeTicks(AxisBase axis, float min, float max) {
        List<Float> ticks = new ArrayList<>();
        double range = max - min;
        int count = axis.getLabelCount();
        if (range <= 0) {
            ticks.add(min);
            return ticks;
        }
        if (axis.isForceLabelsEnabled()) {
            double step = range / (count - 1);
            for (int i = 0; i < count; i++) {
                ticks.add((float) (min + i * step));
            }
            return ticks;
        }
        double raw = range / count;
        if (axis.isGranularityEnabled() && raw < axis.getGranularity()) {
            raw = axis.getGranularity();
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * magnitude;
        double first = Math.ceil(min / step) * step;
        double last = Math.floor(max / step) * step;
        for (double v = first; v <= last + step * 1e-6 && ticks.size() < 50; v += step) {
            ticks.add(Math.abs(v) < step * 1e-6 ? 0f : (float) v);
        }
        return ticks;
    }

    private float xToPixel(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float yToPixel(float y, float[] range) {
        return mContent.bottom - (y - range[0]) / (range[1] - range[0]) * mContent.height();
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            if (mNoDataText != null) {
                mTextPaint.setColor(Color.rgb(247, 189, 51));
                mTextPaint.setTextSize(dp(12f));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        calcRanges();
        List<Float> xTicks = computeTicks(mXAxis, mXMin, mXMax);
        List<Float> leftTicks = computeTicks(mAxisLeft, mLeftRange[0], mLeftRange[1]);
        List<Float> rightTicks = computeTicks(mAxisRight, mRightRange[0], mRightRange[1]);
        List<String> xLabels = new ArrayList<>();
        for (float tick : xTicks) {
            xLabels.add(mXAxis.getValueFormatter().getFormattedValue(tick));
        }

        float margin = dp(8f);
        float textGap = dp(4f);
        // room for the x labels, rotated if asked
        float xLabelArea = 0;
        if (mXAxis.isEnabled()) {
            setTextStyle(mXAxis);
            float labelWidth = 0;
            for (String label : xLabels) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(label));
            }
            double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
            xLabelArea = (float) (Math.abs(labelWidth * Math.sin(angle))
                    + Math.abs(textHeight() * Math.cos(angle))) + textGap;
        }
        List<List<Integer>> legendRows = layoutLegend(getWidth() - 2 * margin);
        float legendRowHeight = 0;
        if (!legendRows.isEmpty()) {
            setTextStyle(mLegend);
            legendRowHeight = textHeight() + dp(3f);
        }
        float legendArea = mLegend.isDrawInsideEnabled() ? 0 : legendRows.size() * legendRowHeight;

        mContent.set(getPaddingLeft() + margin + yLabelWidth(mAxisLeft, leftTicks, textGap),
                getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin - yLabelWidth(mAxisRight, rightTicks, textGap),
                getHeight() - getPaddingBottom() - margin - xLabelArea - legendArea);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }

        if (mDrawGridBackground) {
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mLinePaint);
        }
        drawGridAndAxisLines(canvas, xTicks, leftTicks, rightTicks);
        drawDataSets(canvas);
        drawHighlight(canvas);
        drawXLabels(canvas, xTicks, xLabels, textGap);
        drawYLabels(canvas, mAxisLeft, leftTicks, mLeftRange, textGap);
        drawYLabels(canvas, mAxisRight, rightTicks, mRightRange, textGap);
        if (mDrawBorders) {
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setPathEffect(null);
            mLinePaint.setStrokeWidth(dp(1f));
            mLinePaint.setColor(Color.BLACK);
            canvas.drawRect(mContent, mLinePaint);
        }
        if (!legendRows.isEmpty()) {
            float top = mLegend.isDrawInsideEnabled()
                    ? mContent.bottom - legendRows.size() * legendRowHeight
                    : mContent.bottom + xLabelArea;
            drawLegend(canvas, legendRows, top, legendRowHeight);
        }
        drawMarker(canvas);
    }

    private void setTextStyle(ComponentBase component) {
        mTextPaint.setTextSize(dp(component.getTextSize()));
        mTextPaint.setColor(component.getTextColor());
    }

    private float textHeight() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float yLabelWidth(YAxis axis, List<Float> ticks, float textGap) {
        if (!axis.isEnabled()) {
            return 0;
        }
        setTextStyle(axis);
        float width = 0;
        for (float tick : ticks) {
            width = Math.max(width, mTextPaint.measureText(axis.getValueFormatter().getFormattedValue(tick)));
        }
        return width + textGap;
    }

    private void setGridStyle(AxisBase axis) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1f));
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void setAxisLineStyle() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1f));
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setPathEffect(null);
    }

    private void drawGridAndAxisLines(Canvas canvas, List<Float> xTicks, List<Float> leftTicks,
                                      List<Float> rightTicks) {
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            setGridStyle(mXAxis);
            for (float tick : xTicks) {
                Path path = new Path();
                path.moveTo(xToPixel(tick), mContent.top);
                path.lineTo(xToPixel(tick), mContent.bottom);
                canvas.drawPath(path, mLinePaint);
            }
        }
        drawYGrid(canvas, mAxisLeft, leftTicks, mLeftRange);
        drawYGrid(canvas, mAxisRight, rightTicks, mRightRange);
        setAxisLineStyle();
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mLinePaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mLinePaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mLinePaint);
        }
    }

    private void drawYGrid(Canvas canvas, YAxis axis, List<Float> ticks, float[] range) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawGridLinesEnabled()) {
            setGridStyle(axis);
            for (float tick : ticks) {
                Path path = new Path();
                path.moveTo(mContent.left, yToPixel(tick, range));
                path.lineTo(mContent.right, yToPixel(tick, range));
                canvas.drawPath(path, mLinePaint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && range[0] <= 0 && range[1] >= 0) {
            setAxisLineStyle();
            float y = yToPixel(0, range);
            canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
        }
    }

    private void drawDataSets(Canvas canvas) {
        int saveId = canvas.save();
        canvas.clipRect(mContent);
        for (ILineDataSet set : mData.getDataSets()) {
            float[] range = rangeOf(set.getAxisDependency());
            Path path = new Path();
            boolean open = false;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!shouldDrawEntry(e)) {
                    open = false;
                    continue;
                }
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), range);
                if (open) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    open = true;
                }
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setPathEffect(null);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mLinePaint);
        }
        canvas.restoreToCount(saveId);

        for (ILineDataSet set : mData.getDataSets()) {
            float[] range = rangeOf(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!shouldDrawEntry(e)) {
                    continue;
                }
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), range);
                if (!mContent.contains(px, py)) {
                    continue;
                }
                if (set.isDrawCirclesEnabled()) {
                    mLinePaint.setStyle(Paint.Style.FILL);
                    mLinePaint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(px, py, dp(set.getCircleRadius()), mLinePaint);
                }
                if (mData.isDrawValuesEnabled()) {
                    mTextPaint.setTextSize(dp(mData.getValueTextSize()));
                    mTextPaint.setColor(mData.getValueTextColor());
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(VALUE_FORMATTER.getFormattedValue(e.getY()), px, py - dp(4f), mTextPaint);
                }
            }
        }
    }

    private void drawXLabels(Canvas canvas, List<Float> ticks, List<String> labels, float textGap) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        setTextStyle(mXAxis);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float angle = mXAxis.getLabelRotationAngle();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        double radians = Math.toRadians(angle);
        for (int i = 0; i < ticks.size(); i++) {
            String label = labels.get(i);
            float width = mTextPaint.measureText(label);
            float x = xToPixel(ticks.get(i));
            if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == ticks.size() - 1)) {
                x = Math.max(width / 2, Math.min(x, getWidth() - width / 2));
            }
            float area = (float) (Math.abs(width * Math.sin(radians)) + Math.abs(height * Math.cos(radians)));
            float centerY = mContent.bottom + textGap + area / 2;
            int saveId = canvas.save();
            canvas.rotate(angle, x, centerY);
            canvas.drawText(label, x, centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
            canvas.restoreToCount(saveId);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, List<Float> ticks, float[] range, float textGap) {
        if (!axis.isEnabled()) {
            return;
        }
        setTextStyle(axis);
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float x = left ? mContent.left - textGap : mContent.right + textGap;
        for (float tick : ticks) {
            float y = yToPixel(tick, range) - (fm.ascent + fm.descent) / 2;
            canvas.drawText(axis.getValueFormatter().getFormattedValue(tick), x, y, mTextPaint);
        }
    }

    /** Splits the legend entries (data sets with a label) into rows that fit the given width. */
    private List<List<Integer>> layoutLegend(float maxWidth) {
        List<List<Integer>> rows = new ArrayList<>();
        if (!mLegend.isEnabled()) {
            return rows;
        }
        setTextStyle(mLegend);
        float rowWidth = 0;
        List<Integer> row = null;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            String label = mData.getDataSetByIndex(i).getLabel();
            if (label == null) {
                continue;
            }
            float width = legendEntryWidth(label);
            if (row == null || (rowWidth + width > maxWidth && !row.isEmpty())) {
                row = new ArrayList<>();
                rows.add(row);
                rowWidth = 0;
            }
            row.add(i);
            rowWidth += width;
        }
        return rows;
    }

    private float legendEntryWidth(String label) {
        return dp(8f) + dp(3f) + mTextPaint.measureText(label) + dp(6f);
    }

    /**
     * Each legend entry is an 8 dp line in the set's colour, and each row is centred across the
     * full view width. MPAndroidChart's legend uses square forms and left alignment by default.
     */
    private void drawLegend(Canvas canvas, List<List<Integer>> rows, float top, float rowHeight) {
        setTextStyle(mLegend);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (List<Integer> row : rows) {
            float rowWidth = 0;
            for (int index : row) {
                rowWidth += legendEntryWidth(mData.getDataSetByIndex(index).getLabel());
            }
            float x = (getWidth() - rowWidth) / 2 + dp(3f);
            float centerY = top + rowHeight / 2;
            for (int index : row) {
                ILineDataSet set = mData.getDataSetByIndex(index);
                mLinePaint.setStyle(Paint.Style.STROKE);
                mLinePaint.setPathEffect(null);
                mLinePaint.setStrokeWidth(dp(2f));
                mLinePaint.setColor(set.getColor());
                canvas.drawLine(x, centerY, x + dp(8f), centerY, mLinePaint);
                canvas.drawText(set.getLabel(), x + dp(11f), centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
                x += legendEntryWidth(set.getLabel());
            }
            top += rowHeight;
        }
    }

    // ---------------------------------------------------------------- selection

    private ILineDataSet highlightedSet() {
        if (mHighlight == null || mData == null) {
            return null;
        }
        return mData.getDataSetByIndex(mHighlight.getDataSetIndex());
    }

    private void drawHighlight(Canvas canvas) {
        ILineDataSet set = highlightedSet();
        if (set == null) {
            return;
        }
        float px = xToPixel(mHighlight.getX());
        float py = yToPixel(mHighlight.getY(), rangeOf(set.getAxisDependency()));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getHighLightColor());
        mLinePaint.setStrokeWidth(dp(set.getHighlightLineWidth()));
        mLinePaint.setPathEffect(set.getDashPathEffectHighlight());
        Path path = new Path();
        path.moveTo(px, mContent.top);
        path.lineTo(px, mContent.bottom);
        path.moveTo(mContent.left, py);
        path.lineTo(mContent.right, py);
        canvas.drawPath(path, mLinePaint);
        mLinePaint.setPathEffect(null);
    }

    private void drawMarker(Canvas canvas) {
        ILineDataSet set = highlightedSet();
        if (set == null || mMarker == null) {
            return;
        }
        float px = xToPixel(mHighlight.getX());
        float py = yToPixel(mHighlight.getY(), rangeOf(set.getAxisDependency()));
        mMarker.refreshContent(mHighlightEntry, mHighlight);
        mMarker.draw(canvas, px, py, getWidth(), getHeight());
    }

    /**
     * The drawn entry nearest to the touch point (within 500 dp), or null; the entry itself is
     * left in mTouchedEntry.
     */
    private Highlight findHighlight(float touchX, float touchY) {
        Highlight best = null;
        float bestDistance = dp(500f);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            float[] range = rangeOf(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!shouldDrawEntry(e)) {
                    continue;
                }
                float distance = (float) Math.hypot(xToPixel(e.getX()) - touchX, yToPixel(e.getY(), range) - touchY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                    mTouchedEntry = e;
                }
            }
        }
        return best;
    }

    private void highlightValue(Highlight h, Entry e) {
        mHighlight = h;
        mHighlightEntry = e;
        if (mSelectionListener != null) {
            if (h == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    /**
     * A tap selects the nearest point, or clears the selection when it hits the selected point
     * again or no point; a drag moves the selection if highlight-per-drag is on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries() || mContent.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSelectedByDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHighlightPerDragEnabled) {
                    Highlight h = findHighlight(event.getX(), event.getY());
                    if (h != null && mTouchedEntry != mHighlightEntry) {
                        highlightValue(h, mTouchedEntry);
                        mSelectedByDrag = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSelectedByDrag) {
                    break;
                }
                Highlight h = findHighlight(event.getX(), event.getY());
                if (h == null || (mHighlight != null && mHighlightEntry == mTouchedEntry)) {
                    highlightValue(null, null);
                } else {
                    highlightValue(h, mTouchedEntry);
                }
                performClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
