/*
 * Forwards messages to the Android log at each level, but only while the static DEBUG flag is on.
 * The flag starts off, and setDebug changes it for every caller.
 */
package com.zalretro.little_elephant.util;

import android.util.Log;

public class LogUtils {
	private static boolean DEBUG = false;
	public static void setDebug(boolean able){
		DEBUG = able;
	}

	public static void d(String stag, String sti)
	{
		if (DEBUG)
		{
			Log.d(stag, sti);
		}
	}

	public static void i(String stag, String sti)
	{
		if (DEBUG)
		{
			Log.i(stag, sti);
		}
	}

	public static void w(String stag, String sti)
	{
		if(DEBUG){
			Log.w(stag, sti);
		}
	}

	public static void e(String stag, String sti)
	{		
		if (DEBUG)
		{
			Log.e(stag, sti);
		}
	}
	public static void v(String stag, String sti) {
		if (DEBUG) {
			Log.v(stag, sti);
		}
	}
}
