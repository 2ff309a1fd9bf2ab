/*
 * Blends a start and an end color channel by channel and returns an opaque color for a given
 * fraction. The setters change either end for later calls.
 */
package com.zalretro.little_elephant.util;

import android.graphics.Color;

public class LinearGradientUtil {
	private int mStartColor;
	private int mEndColor;

	public LinearGradientUtil(int nStartColor,int nEndColor) {
		mStartColor = nStartColor;
		mEndColor = nEndColor;
	}

	public void setmStartColor(int nStartColor) {
		mStartColor = nStartColor;
	}

	public void setmEndColor(int nEndColor) {
		mEndColor = nEndColor;
	}

	public int getColor(float fPercent)
	{
		int nRed, nGreen, nBlue;
		// Adding 0.5 before the int cast rounds to the nearest value. For example, red 0 to 255 at
		// 0.5 gives 127.5 + 0.5, stored as 128. The alpha of both ends is ignored.
		nRed = (int)(Color.red(mStartColor) + (Color.red(mEndColor) - Color.red(mStartColor)) * fPercent + 0.5);
		nBlue = (int)(Color.blue(mStartColor) + (Color.blue(mEndColor) - Color.blue(mStartColor)) * fPercent + 0.5);
		nGreen = (int)(Color.green(mStartColor) + (Color.green(mEndColor) - Color.green(mStartColor)) * fPercent + 0.5);
		return Color.argb(255, nRed, nGreen, nBlue);
	}
}
