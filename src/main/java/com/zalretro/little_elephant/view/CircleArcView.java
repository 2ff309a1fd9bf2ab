/*
 * Draws a progress gauge: a full upper half ring in one colour, a second arc over it whose sweep
 * follows the share childCount/totalCount, that share as a percentage centred in the view, and an
 * optional tag line above the percentage. Colours, stroke width and text sizes come from XML
 * attributes read in the attribute constructor. Callers set the maximum, then set progress
 * directly or through setParams, which animates it from zero; each progress change invalidates, so
 * onDraw recomputes the share and text.
 */
package com.zalretro.little_elephant.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.zalretro.little_elephant.R;

import java.text.DecimalFormat;

public class CircleArcView extends View{

    /**
     * onDraw divides progress by this; while it is 0 the share is not recomputed and keeps its
     * last value, 0 at first.
     */
    private float totalCount=0; //最大进度
    private float childCount=0;  //当前进度
    private float ratio; //当前进度占比
	private float lineWidth;
	private float text_TagSize;
	private float text_RatioSize;
	private String ratioStr;
	private String topTagTxt="";
	private Paint paintMax;
	private Paint paintMin;
	private Paint paintText1;
	private Paint paintText2;
	private int colorArcMax;
	private int colorArcMin;
	private int colorArc_TagText;
	private int colorArc_RatioText;

	/**
	 * Multiplies by 100 and keeps at most one decimal, so a share of 0.256 prints as 25.6% and 0.5
	 * as 50%.
	 */
	private DecimalFormat decimalFormat=new DecimalFormat("##.#%");
	private RectF rectf;

	public CircleArcView(Context context) {
		// Only the attribute constructor builds the paints; built this way they stay null and
		// onDraw returns before drawing.
		super(context);
	}

	public CircleArcView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	//初始化画笔
	private void initPaint(Context context, AttributeSet attrs) {
		// Attributes are read by position in the CircleArcView styleable array, so each index must
		// match the declared attribute order; the second argument is the value used when the
		// attribute is absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleArcView);
		lineWidth = typedArray.getDimension(0,10);
		text_TagSize = typedArray.getDimension(6,10);
		text_RatioSize = typedArray.getDimension(4,10);
		colorArcMax = typedArray.getColor(1, Color.BLUE);
		colorArcMin = typedArray.getColor(2, Color.RED);
		colorArc_TagText = typedArray.getColor(5, Color.BLACK);
		colorArc_RatioText = typedArray.getColor(3, Color.BLACK);

		paintMax = new Paint();
		paintMax.setAntiAlias(true); //设置抗锯齿
		paintMax.setColor(colorArcMax); //设置颜色
		paintMax.setStrokeWidth(lineWidth);  //设置环的宽度
		paintMax.setStyle(Paint.Style.STROKE); //设置空心
		paintMax.setStrokeCap(Paint.Cap.ROUND);//圆角

		paintMin = new Paint();
		paintMin.setAntiAlias(true); //设置抗锯齿
		paintMin.setColor(colorArcMin); //设置颜色
		paintMin.setStrokeWidth(lineWidth);  //设置环的宽度
		paintMin.setStyle(Paint.Style.STROKE); //设置空心
		paintMin.setStrokeCap(Paint.Cap.ROUND);//圆角

		paintText1=new Paint();
		paintText1.setAntiAlias(true); //设置抗锯齿
		paintText1.setColor(colorArc_TagText); //设置颜色
		paintText1.setStyle(Paint.Style.FILL); //实心
		paintText1.setTextSize(text_TagSize); //设置字体大小

		paintText2=new Paint();
		paintText2.setAntiAlias(true); //设置抗锯齿
		paintText2.setColor(colorArc_RatioText); //设置颜色
		paintText2.setStyle(Paint.Style.FILL); //实心
		paintText2.setTextSize(text_RatioSize); //设置字体大小

		typedArray.recycle();
	}

	//设置最大加载值
	public void setMaxCount(float total){
		// Does not invalidate; a new maximum shows at the next redraw, such as one triggered by
		// setProgress.
		totalCount=total;
	}

	//设置当前加载值
	synchronized public void setProgress(float childProgress){
		childCount =childProgress;
        invalidate();
	}

	//设置顶部Tag内容
	public void setTopTag(String txt){
		topTagTxt = txt;
		invalidate();
	}


	synchronized public void setParams(String topTag,float currentValue,float maxValue, int animTime) {
		topTagTxt = topTag;
		setMaxCount(maxValue);
		// Runs from 0 to the target over animTime seconds, converted to milliseconds; each frame
		// goes through setProgress, which redraws.
		ValueAnimator anim = ObjectAnimator.ofFloat(0, currentValue);
		anim.setDuration(animTime * 1000);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float currentValue = (float) animation.getAnimatedValue();
				// The cast drops the fraction, so progress moves in whole steps: an animated 7.8
				// is shown as 7, and a target below 1 stays at 0.
				setProgress((int) currentValue);
			}
		});
		anim.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		//处理宽高为wrap_content的情况
		if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
			// Both sides wrap_content gives 160 by 160 pixels; one such side fixes only that side
			// at 160 and the other takes the spec size. Otherwise the size from super.onMeasure
			// stands.
			setMeasuredDimension(160, 160);
		} else if (widthMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(160, heightSize);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(widthSize, 160);
		}
		//画圆形背景的外接矩形，留出画笔宽度的边距
		rectf = new RectF(lineWidth, lineWidth, this.getMeasuredWidth() - lineWidth, this.getMeasuredHeight() - lineWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(paintMax == null || paintMin ==null || paintText1 ==null || paintText2 ==null)
            return;
		if (totalCount != 0) //防止被从 0 整除
			ratio = childCount / totalCount;  //占比

		// Angles run clockwise from the right, so starting at 180 and sweeping 180 traces the top
		// half left to right; the progress arc sweeps 180 times the share, e.g. 45 degrees at
		// 0.25.
		canvas.drawArc(rectf, 180, 180, false, paintMax);  //大圆环
		canvas.drawArc(rectf, 180, 180 * ratio, false, paintMin); //进度

		ratioStr = decimalFormat.format(ratio); //返回百分比
        // The percentage is centred horizontally with its baseline on the vertical centre, so it
        // sits just above the midline inside the half ring.
        float widthText2 = paintText2.measureText("" + ratioStr, 0, ("" + ratioStr).length());
        float startX2 = getWidth()/2 - widthText2/2;
        Paint.FontMetricsInt fontMetricsInt = paintText2.getFontMetricsInt();
		int offset1 = (fontMetricsInt.bottom - fontMetricsInt.top) / 2;
		int baseline2 = fontMetricsInt.bottom;
        float startY =  getHeight()/2;
        if(!TextUtils.isEmpty(ratioStr))
			canvas.drawText("" + ratioStr, startX2, startY, paintText2); //中间的进度百分比

		if(!TextUtils.isEmpty(topTagTxt)) {
			float widthText1 = paintText1.measureText("" + topTagTxt, 0, ("" + topTagTxt).length());
			float startX1 = getWidth() / 2 - widthText1 / 2;
			Paint.FontMetricsInt fontMetricsInt1 = paintText1.getFontMetricsInt();
			int offset2 = (fontMetricsInt1.bottom - fontMetricsInt1.top) / 2;
			int baseline1 = fontMetricsInt1.bottom;
			// Puts the tag's bottom just above the top of the percentage text, using each text's
			// own metrics.
			startY = getHeight()/2 + fontMetricsInt.top - fontMetricsInt1.bottom;
			canvas.drawText("" + topTagTxt, startX1, startY, paintText1);    //完成进度描述
		}
	}
}
