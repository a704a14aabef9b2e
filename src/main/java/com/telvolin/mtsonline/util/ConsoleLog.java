/*
 * Sends messages to logcat only, with logException also printing the stack trace. String.valueOf
 * turns a null exception message into "null", and logDebug prints "null" for empty or null text.
 */
package com.telvolin.mtsonline.util;

import android.text.TextUtils;
import android.util.Log;

public class ConsoleLog {
	public static void logException(String tag, Exception ex) {
		ex.printStackTrace();
		Log.e(tag, String.valueOf(ex.getMessage()));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logThrowable(String tag, Throwable ex) {
		Log.e(tag, String.valueOf(ex.getMessage()));
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, TextUtils.isEmpty(msg) ? "null" : msg);
	}
}
