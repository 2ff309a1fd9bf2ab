/*
 * Writes tagged messages to the Android log. For d, e, i and v it also appends them to a text file
 * in the app's external files directory, but only while DEBUG_SAVE is set; d2 appends to the same
 * file regardless of that flag. Each append opens the file in append mode, writes one line ending
 * in a date from DateUtils, and closes the file again.
 */
package com.zalretro.little_elephant.util;

import android.util.Log;

import com.zalretro.little_elephant.app.XXApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class IdsLog {
	/**
	 * Public and mutable, so any caller can switch file logging on or off at run time; saveLog
	 * reads it on every call.
	 */
	public static boolean DEBUG_SAVE = false;
	public static void d(String tag,String info) {
		Log.d(tag, info);
		saveLog(tag, info);
	}
	public static void d2(String tag,String info) {
		Log.d(tag, info);
		String strTmp = tag + "log :" + info +" " + DateUtils.getDateEN() + "\n";
		BufferedWriter fw;
		try {
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(XXApplication.getInstance().getExternalFilesDir(null), "jiabai.txt"),true)));
			fw.write(strTmp);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void saveLog(String tag,String info) {
		if(!DEBUG_SAVE){
			return;
		}
		BufferedWriter fw;
		String strTmp = tag + "log:" + info + "  " + DateUtils.getDateEN() + "\n";
		try {
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(XXApplication.getInstance().getExternalFilesDir(null), "jiabai.txt"),true)));
			fw.write(strTmp);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void e(String tag,String info) {
		Log.e(tag, info);
		saveLog(tag, info);
	}
	public static void i(String tag,String info) {
		Log.i(tag, info);
		saveLog(tag, info);
	}
	public static void e(String tag,String info,Exception e) {
		Log.e(tag, info);
		saveLog(tag, info);
	}
	public static void v(String tag,String info) {
		Log.v(tag, info);
		saveLog(tag, info);
	}
	
}
