/*
 * Draws a round gauge: a 270° dial whose coloured band, tick ring and needle follow mPercent, a
 * numeric readout with its unit in the centre, and a capacity arc with percentage labels in the
 * gap at the bottom. The constructor reads styled attributes, onMeasure fixes the size, and onDraw
 * builds one Paint that it passes first to drawArcText and then to drawCapacityFG. Each of these
 * steps resets the stroke, colour, style or shader it needs, so their order matters. Setters store
 * a value and call invalidate to request a redraw. Tick and needle positions go through
 * getXByAngle/getYByAngle, whose 0° lies left of centre, 180° away from drawArc's zero.
 */
package com.zalretro.little_elephant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.DimenUtils;
import com.zalretro.little_elephant.util.LogUtils;

public class GaugeView extends View {

    private final static String TAG = GaugeView.class.getName();
    private int mWidth;
    private int mHeight;

    //background wheel
    private int mainArcWidth;// Main arc width
    private int mainArcColor;// main arc coler

    //foreground wheel
    private int mainArcFgWidth;// Main forground arc width
    private int mainArcFgColor;// main forground arc color

    //finger display
    private int fingerColor;
    private float progress;
    private int fontSize;
    private int decimalSize;

    //unit
    private String unit;
    private int unitSize;
    private int unitColor;

    //warning level
    private int warnPercent;
    private int warnStartColor;
    private int warnEndColor;

    //capacity arc
    private int capacityPercent;
    private int capacityBgColor;
    private int capacityFgColor;
    private int capacityFontSize;
    private int capacityFontColor;

    //Background short scale wheel
    private int tikeNum;
    private int tikeLen;
    private int tikeArcPadding;

    //Percentage finger
    private int fingerLen;// Finger length
    private int fingerWidth;// Finger width

    //Capacity information
    private int capacityFontVoffset;// text voffset

    /**
     * At or below this capacity the filled part of the capacity arc is drawn red.
     */
    private int capacityWarnPercent;// warning percent

    /**
     * These are drawArc angles, with 0° at three o'clock and angles running clockwise. The arc
     * goes from 47° to 133° (47 + 86), inside the dial's bottom gap between 45° and 135°.
     */
    private int capacityArcStartAngle;// capacity arc start angle
    private int capacityArcSweepAngle;// capacity arc sweep angle


    private int startAngle = -45, endAngle = 225;


    private Context mContext;

    private int mTikeCount;

    private int mArcColor;

    private int mMinCircleRadius;


    private int mMinCircleColor;

    private int mTextSize;

    private int mScendArcWidth;

    private String mText = "";
    private boolean isShowArcText = true;

    /**
     * Dial value, mapped to mPercent / 100 × 270° of sweep; it is not clamped, so 120 gives 324°
     * and runs past the dial's end.
     */
    private int mPercent;

    private int mTextColor;

    private float mTikeWidth;

    private int mRectWidth;

    private int mRectHeight;


    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        this.mainArcWidth = 10;
        this.mainArcFgWidth = 30;


        tikeNum = 135;
        tikeLen = 200;
        tikeArcPadding = 20;

        fingerLen = 40;

        fingerWidth = 10;

        // The capacity text offset, warning percent and capacity arc angles are set only here,
        // while the other constants above are replaced by attribute values or the defaults below.
        capacityFontVoffset = -40;

        capacityWarnPercent = 25;

        capacityArcStartAngle = 47;
        capacityArcSweepAngle = 86;

        // Each getter returns the given default when the layout does not set that PanelView
        // attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelView, defStyleAttr, 0);

        //background main wheel
        mainArcWidth = a.getDimensionPixelSize(R.styleable.PanelView_mainArcWidth, DimenUtils.sp2px(this.mContext, 3F));
        mainArcColor = a.getColor(R.styleable.PanelView_mainArcColor, Color.parseColor("#7AC5CD"));

        //foreground wheel
        mainArcFgWidth = a.getDimensionPixelSize(R.styleable.PanelView_mainArcFgWidth, DimenUtils.sp2px(this.mContext, 10F));
        mainArcFgColor = a.getColor(R.styleable.PanelView_mainArcFgColor, Color.parseColor("#00FFFF"));

        //background small scale wheel
        tikeNum = a.getInteger(R.styleable.PanelView_tikeNum, 135);
        tikeLen = a.getDimensionPixelSize(R.styleable.PanelView_tikeLen, DimenUtils.sp2px(this.mContext, 20F));
        tikeArcPadding = a.getDimensionPixelSize(R.styleable.PanelView_tikeArcPadding, DimenUtils.sp2px(this.mContext, 3F));

        //finger
        fingerLen = a.getDimensionPixelSize(R.styleable.PanelView_fingerLen, DimenUtils.sp2px(this.mContext, 60F));
        fingerWidth = a.getDimensionPixelSize(R.styleable.PanelView_fingerWidth, DimenUtils.sp2px(this.mContext, 3F));
        fingerColor = a.getColor(R.styleable.PanelView_fingerColor, Color.parseColor("#00BFFF"));

        //data
        progress = a.getFloat(R.styleable.PanelView_progress, 0F);
        fontSize = a.getDimensionPixelSize(R.styleable.PanelView_fontSize, DimenUtils.sp2px(this.mContext, 70F));
        decimalSize = a.getDimensionPixelSize(R.styleable.PanelView_decimalSize, DimenUtils.sp2px(this.mContext, 40F));

        //unit
        unit = a.getString(R.styleable.PanelView_unit);
        unitSize = a.getDimensionPixelSize(R.styleable.PanelView_unitSize, DimenUtils.sp2px(this.mContext, 18F));
        unitColor = a.getColor(R.styleable.PanelView_unitColor, Color.parseColor("#ffffff"));

        // warning level
        warnPercent = a.getInteger(R.styleable.PanelView_warnPercent, 60);
        warnStartColor = a.getColor(R.styleable.PanelView_warnStartColor, Color.parseColor("#FFA500"));
        warnEndColor = a.getColor(R.styleable.PanelView_warnEndColor, Color.parseColor("#FF0000"));

        //capacity arc
        capacityPercent = a.getInteger(R.styleable.PanelView_capacityPercent, 0);
        capacityBgColor = a.getColor(R.styleable.PanelView_capacityBgColor, Color.parseColor("#FF87CEEB"));
        capacityFgColor = a.getColor(R.styleable.PanelView_capacityFgColor, Color.parseColor("#7CFC00"));
        capacityFontSize = a.getDimensionPixelSize(R.styleable.PanelView_capacityFontSize, DimenUtils.sp2px(this.mContext, 12F));
        capacityFontColor = a.getColor(R.styleable.PanelView_capacityFontColor, Color.parseColor("#FFFFFF"));

        mArcColor = a.getColor(R.styleable.PanelView_arcColor, Color.parseColor("#5FB1ED"));

        mMinCircleColor = a.getColor(R.styleable.PanelView_pointerColor, Color.parseColor("#C9DEEE"));

        mTikeCount = a.getInt(R.styleable.PanelView_tikeCount, 180);

        mTextSize = a.getDimensionPixelSize(R.styleable.PanelView_androidTextSize, 24);
        // May be null, which drawArcText shows as "00.0".
        mText = a.getString(R.styleable.PanelView_myText);
        mScendArcWidth = 50;


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);

        //width
        if (widthModel == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            // Any mode but EXACTLY, such as wrap_content's AT_MOST or UNSPECIFIED, gets this fixed
            // default instead of the offered size.
            mWidth = DimenUtils.dip2px(mContext, 200);
        }
        // height
        if (heightModel == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = DimenUtils.dip2px(mContext, 200);
        }

        Log.e("wing", "" + mWidth);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is made for every frame and shared by the steps below and by both helpers.
        Paint mPaint = new Paint();

        // The outermost main frame draws a circular arc
        mPaint.setStrokeWidth(mainArcWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mainArcColor);
        // The inset is mainArcFgWidth - mainArcWidth / 2, so the thin stroke spans from
        // mainArcFgWidth - mainArcWidth to mainArcFgWidth, and its inner edge meets the inner edge
        // of the foreground band.
        RectF oval = new RectF(mainArcFgWidth - mainArcWidth / 2, mainArcFgWidth - mainArcWidth / 2, mWidth - mainArcFgWidth + mainArcWidth / 2, mHeight - mainArcFgWidth + mainArcWidth / 2);
        // Starting at 135° (lower left) and sweeping 270° clockwise over the top ends at 45°
        // (lower right), which leaves the bottom 90° open.
        canvas.drawArc(oval, 135F, 270F, false, mPaint);

        //Draw foreground scale wheel
        mPaint.setStrokeWidth(mainArcFgWidth);
        mPaint.setColor(mainArcFgColor);
        // A half-width inset puts the outer edge of the thick stroke on the view's edge, because a
        // stroke is centred on its path.
        RectF oval1 = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2, mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        // The cast comes before the division so it is not integer division; for example 40 gives
        // 0.4 × 270 = 108°.
        float percentSweep = (float) mPercent / 100 * (270F);
        // A zero or negative sweep draws no band.
        if (percentSweep > 0) {
            canvas.drawArc(oval1, 135F, percentSweep, false, mPaint);
        }
        //Draw the small scale wheel
        mPaint.setColor(mainArcColor);
        mPaint.setStrokeWidth(3);
        // The outer end of each tick sits tikeArcPadding inside the foreground band, and the tick
        // reaches tikeLen further in.
        int r1 = mWidth / 2 - mainArcFgWidth - tikeArcPadding;
        int r2 = r1 - tikeLen;
        // The loop runs to tikeNum inclusive, giving tikeNum + 1 ticks with one at each end; with
        // 135 ticks the step is 2°.
        float da = 270F / tikeNum;
        for (int i = 0; i <= tikeNum; i++) {
            float sweep = da * i;
            // This shifts to the getXByAngle system, where 0° is left of centre. Subtracting 45
            // puts tick 0 at -45°, lower left, the same spot as drawArc's 135°.
            float curSweep = 135F + sweep - 180F;
            // Only ticks strictly before the band's end use the foreground colour, so at mPercent
            // 0 every tick uses mainArcColor.
            if (sweep < percentSweep) {
                mPaint.setColor(mainArcFgColor);
            } else {
                mPaint.setColor(mainArcColor);
            }
            // Both coordinates of the centre are taken from mWidth / 2.
            canvas.drawLine(getXByAngle(mWidth / 2, r2, curSweep), getYByAngle(mWidth / 2, r2, curSweep), getXByAngle(mWidth / 2, r1, curSweep), getYByAngle(mWidth / 2, r1, curSweep), mPaint);
        }

        //Draw the central finger
        mPaint.setColor(fingerColor);
        mPaint.setStrokeWidth(fingerWidth);
        // This uses the same -45° shift as the ticks: a sweep of 0 points lower left (-45°) and
        // 270 points lower right (225°).
        float fingerSweep = percentSweep - 45F;
        // The needle runs from fingerLen inside the outer radius out to mWidth / 2, reusing r1 and
        // r2.
        r1 = mWidth / 2 - fingerLen;
        r2 = mWidth / 2;
        canvas.drawLine(getXByAngle(mWidth / 2, r1, fingerSweep), getYByAngle(mWidth / 2, r1, fingerSweep), getXByAngle(mWidth / 2, r2, fingerSweep), getYByAngle(mWidth / 2, r2, fingerSweep), mPaint);


        if (isShowArcText) {
            //Draw the value and unit in the middle
            drawArcText(canvas, mPaint);
        }

        //Draw capacity information
        drawCapacityFG(canvas, mPaint);

        super.onDraw(canvas);

    }


    private void drawArcText(Canvas canvas, Paint mPaint) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(fontSize);
        mPaint.setTextSkewX(-0.25f);
        mTextColor = Color.WHITE;
        mPaint.setColor(mTextColor);
        // The spacing is measured at fontSize before the size changes, and it sets the baseline of
        // the value.
        float height = mPaint.getFontSpacing();

        if (mText == null || mText.equals("")) {
            // The default is written back into mText, so the field itself changes.
            mText = "00.0";
        }
        // A comma is accepted as the decimal separator. Any other non-numeric text shows as
        // "00.0".
        if (!CommonUtil.isNumeric(mText)) {
            // The comma is swapped only for text that isNumeric rejects.
            mText = mText.replace(',', '.');
        }
        try {
            // Float.valueOf throws NumberFormatException on text it cannot parse, which the catch
            // below handles.
            mText = CommonUtil.formatFloat(Float.valueOf(mText), 1);
        } catch (NumberFormatException e) {
            mText = "00.0";
        }

        LogUtils.i(TAG, "mTxt:" + mText);
        // Split speed integers and decimals
        String[] txts = mText.split("\\.");
        // txts[0] is the text before the first dot (split takes a regex, so the dot is escaped),
        // and its width positions both halves.
        float txtWidth = mPaint.measureText(txts[0]);
        // The integer part starts 0.7 of its own width left of centre, leaving room for the
        // decimals drawn right after it. The baseline sits a fifth of a line below the centre.
        float x = mWidth / 2 - txtWidth * 0.7F;
        float y = mWidth / 2 + height / 5;
        canvas.drawText(txts[0], x, y, mPaint);

        mPaint.setTextSize(decimalSize);
        mPaint.setTextSkewX(-0.25F);
        // Text without a dot, such as "12", gets ".0" appended.
        if (txts.length < 2) {
            canvas.drawText(".0", x + txtWidth, y, mPaint);
        } else {
            canvas.drawText("." + txts[1], x + txtWidth, y, mPaint);

        }

        if (unit == null || unit.equals("")) {
            // The default is stored in the field, so it stays until setUpdateInfo replaces it.
            unit = "km/h";
        }
        mPaint.setTextSize(unitSize);
        mPaint.setColor(unitColor);
        // The unit is centred horizontally, one unitSize line below the value's baseline.
        x = mWidth / 2 - mPaint.measureText(unit) / 2;
        canvas.drawText(unit, x, y + mPaint.getFontSpacing(), mPaint);
        // drawCapacityFG draws arcs with this same Paint, and with FILL still set they would come
        // out as filled wedges.
        mPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawCapacityFG(Canvas canvas, Paint mPaint) {
        //Remaining (empty) part of the capacity arc; red when empty
        int arcFgColor = capacityBgColor;
        // When capacity is zero or negative, the empty part is drawn red.
        if (capacityPercent <= 0) {
            arcFgColor = Color.RED;
        }
        mPaint.setStrokeWidth(mainArcFgWidth);
        mPaint.setColor(arcFgColor);

        // The multiply and divide are done in int before the float conversion: 50% gives 43°, and
        // 25% gives 2150 / 100 = 21, not 21.5.
        float percentSweep = capacityArcSweepAngle * capacityPercent / 100;

        // The filled part takes the far end of the arc. At 50% it starts at 47 + 86 - 43 = 90, so
        // the empty part covers 47–90° and the filled part 90–133°.
        float startX = capacityArcStartAngle + capacityArcSweepAngle - percentSweep;
        RectF oval1 = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2, mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        canvas.drawArc(oval1, capacityArcStartAngle, capacityArcSweepAngle - percentSweep, false, mPaint);

        //Radial glow over the whole capacity band
        mPaint.setShader(new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT | 0x09FFFFFF, capacityBgColor},
                new float[]{0.6F, 0.75F, 0.9F},
                Shader.TileMode.CLAMP));

        // The glow band is tikeLen + tikeArcPadding wide and inset by mainArcFgWidth plus half
        // that width, so it covers the tick ring from the foreground band's inner edge to the
        // inner tick ends. The shader set above is transparent out to 0.6 of the radius and
        // reaches full colour at 0.9, and CLAMP holds that colour beyond.
        mPaint.setStrokeWidth(tikeLen + tikeArcPadding);
        float hw = (tikeLen + tikeArcPadding) / 2F;
        RectF oval2 = new RectF(mainArcFgWidth + hw, mainArcFgWidth + hw, mWidth - hw - mainArcFgWidth, mHeight - hw - mainArcFgWidth);
        canvas.drawArc(oval2, capacityArcStartAngle, capacityArcSweepAngle, false, mPaint);


        // Filled part is red at or below the warning percent
        arcFgColor = Color.RED;
        // For example, 25 is drawn red and 26 uses capacityFgColor.
        if (capacityPercent > capacityWarnPercent) {
            arcFgColor = capacityFgColor;
        }

        LogUtils.i(TAG, "startX:" + startAngle + "  sweep:" + percentSweep);
        mPaint.setColor(arcFgColor);
        mPaint.setStrokeWidth(mainArcFgWidth);
        // The shader must be cleared because, while set, it replaces the paint colour on the plain
        // arc.
        mPaint.setShader(null);

        canvas.drawArc(oval1, startX, percentSweep, false, mPaint);


        // This is the same glow in the fill colour, drawn only over the filled span.
        mPaint.setShader(new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT | 0x09FFFFFF, arcFgColor},
                new float[]{0.6F, 0.75F, 0.9F},
                Shader.TileMode.CLAMP));

        mPaint.setStrokeWidth(tikeLen +

                tikeArcPadding);
        canvas.drawArc(oval2, startX, percentSweep, false, mPaint);

        //Capacity labels along the circle
        Path path = new Path();
        // The circle has radius mWidth / 2 and so a circumference of π·mWidth. Each hOffset below
        // is mWidth·π times a factor, which makes the factor the fraction of the way along the
        // path where a label starts.
        path.addCircle(mWidth / 2, mWidth / 2, mWidth / 2, Path.Direction.CCW);
        mPaint.setShader(null);
        mPaint.setColor(unitColor);
        // Text is drawn with FILL after the stroked arcs.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.LEFT);


        mPaint.setTextSize(capacityFontSize);
        float x = (float) (mWidth * 0.8277778F * Math.PI);
        LogUtils.i(TAG, "x:" + x);

        canvas.drawTextOnPath("100%", path, x, capacityFontVoffset, mPaint);
        canvas.drawTextOnPath("0%", path, (float) (mWidth * 0.6388889F * Math.PI), capacityFontVoffset, mPaint);

        // The current value is always drawn at a fixed offset between the "0%" and "100%" labels,
        // whatever the fill.
        canvas.drawTextOnPath(capacityPercent + "%", path, (float) (mWidth * 0.73888886F * Math.PI), capacityFontVoffset, mPaint);


    }

    /**
     * Set the real-time percentage data
     *
     * @param percent
     */
    public void setPercent(int percent) {
        this.mPercent = percent;
        invalidate();
    }


    /**
     * A null or empty text or unit falls back to "00.0" or "km/h" at the next draw.
     */
    public void setUpdateInfo(int percent, int capacity, String text, String unit) {
        this.mPercent = percent;
        this.capacityPercent = capacity;
        this.mText = text;
        this.unit = unit;
        invalidate();
    }

    public void setText(String text) {
        this.mText = text;
        invalidate();
    }

    public void setArcColor(int color) {
        this.mArcColor = color;
        invalidate();
    }

    public void setPointerColor(int color) {
        this.mMinCircleColor = color;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
        invalidate();
    }

    public void setArcWidth(int width) {
        this.mScendArcWidth = width;
        invalidate();
    }

    public void setArcTextShow() {
        isShowArcText = true;
        invalidate();
    }

    public void setArcTextHide() {
        // This hides only the central value and unit; the capacity arc and its labels are still
        // drawn.
        isShowArcText = false;
        invalidate();
    }


    /**
     * Angle 0 is left of centre, and angles grow clockwise on screen. The % keeps the sign, so -45
     * stays -45. For example, -45 falls in [-90, 90) and lands left (x - |cos|·r), 90 gives x, and
     * 225 lands right.
     */
    private float getXByAngle(float x, float r, float angle) {
        angle = angle % 360;
        if (angle >= -90 && angle < 90) {
            return x - CommonUtil.doubleToFloat(Math.abs((Math.cos(angle / 180F * Math.PI) * r)), 2);
        } else {
            return x + CommonUtil.doubleToFloat(Math.abs((Math.cos(angle / 180F * Math.PI) * r)), 2);
        }
    }

    /**
     * Screen y grows downward, so angles ≤ 0 or > 180 land below centre and those in (0, 180] land
     * above. For example, 90 gives y - r, the top, and -45 lands below.
     */
    private float getYByAngle(float y, float r, float angle) {
        angle = angle % 360;
        if (angle <= 0 || angle > 180) {
            return y + CommonUtil.doubleToFloat(Math.abs((Math.sin(angle / 180F * Math.PI) * r)), 2);
        } else {
            return y - CommonUtil.doubleToFloat(Math.abs((Math.sin(angle / 180F * Math.PI) * r)), 2);
        }
    }

}
