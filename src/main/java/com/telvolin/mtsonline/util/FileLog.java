/*
 * Appends each message to a daily file through FileUtils.writeLog, and all but logException also
 * send it to logcat. Debug, warning and verbose lines go to the "run" log prefixed with the tag
 * and a level letter. Errors and stack traces go to the "error" log without the tag.
 */
package com.telvolin.mtsonline.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLog {
	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
		FileUtils.writeLog("run", tag + " d " + msg);
	}

	public static void logException(String tag, Exception ex) {
		ex.printStackTrace();
		// The trace is captured as text so the error file gets the same lines printStackTrace
		// shows.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		ex.printStackTrace(pw);
		FileUtils.writeLog("error", sw.toString());
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
		FileUtils.writeLog("error", msg);
	}

	public static void logWarning(String tag, String msg) {
		Log.w(tag, msg);
		FileUtils.writeLog("run", tag + " w " + msg);
	}

	public static void logVerbose(String tag, String msg) {
		Log.v(tag, msg);
		FileUtils.writeLog("run", tag + " v " + msg);
	}
}
