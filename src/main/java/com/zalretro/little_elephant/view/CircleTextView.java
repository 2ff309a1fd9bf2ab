/*
 * Lets the TextView draw its text as usual, then strokes a circle outline over it, centred in the
 * view, with colour and stroke width taken from XML attributes or the setters.
 */
package com.zalretro.little_elephant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalretro.little_elephant.R;

/*
 *Desc: 圆形镂空背景的TextView
 */
public class CircleTextView extends AppCompatTextView {

	private float lineWidth;
	private int colorArcMax;
	private Paint paintMax;

	public CircleTextView(Context context) {
		super(context);
		initPaint(context, null);
	}

	/**
	 * Both constructors run initPaint and create paintMax. The setters below and onDraw rely
	 * on it.
	 */
	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	private void initPaint(Context context, AttributeSet attrs) {
		// The second argument of each read is the value used when the attribute is absent: 1 for
		// the width and blue for the colour.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleTextView);
		lineWidth = typedArray.getDimension(1, 1);
		colorArcMax = typedArray.getColor(0, Color.BLUE);

		paintMax = new Paint();
		paintMax.setAntiAlias(true); //设置抗锯齿
		paintMax.setColor(colorArcMax);
		paintMax.setStrokeWidth(lineWidth);  //设置环的宽度
		paintMax.setStyle(Paint.Style.STROKE); //设置空心
		paintMax.setStrokeCap(Paint.Cap.ROUND);//圆角

		typedArray.recycle();
	}


	/**
	 * Each setter updates both the field and the paint, since onDraw reads lineWidth for the
	 * radius and the paint for the stroke.
	 */
	public void setCircleLineColor(int color){
		colorArcMax = color;
		paintMax.setColor(colorArcMax);
		invalidate();
	}

	public void setCircleLineWidth(int width){
		lineWidth = width;
		paintMax.setStrokeWidth(lineWidth);  //设置环的宽度
		invalidate();
	}

	public void setCircle(int color,int width){
		lineWidth = width;
		paintMax.setStrokeWidth(lineWidth);  //设置环的宽度
		colorArcMax = color;
		paintMax.setColor(colorArcMax);
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw, so the ring lies over the text; the radius is half the smaller
		// side minus twice the stroke width, e.g. 100 by 80 with width 4 gives 40 - 8 = 32.
		canvas.drawCircle(getWidth()/2,getHeight()/2,Math.min(getWidth()/2,getHeight()/2)-lineWidth * 2,paintMax);  //大圆环
	}
}
