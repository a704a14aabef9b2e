package com.c.a.c;

import android.util.Log;

/**
 * Writes logs if it's allowed.
 */
public final class c_2 {

	/**
	 * a gates debug output only. b gates every level.
	 */
	private static volatile boolean a = false;
	private static volatile boolean b = true;

	/** @param writeDebugLogs Whether debug logs will be written to LogCat */
	public static void a(boolean writeDebugLogs) {
		a = writeDebugLogs;
	}

	public static void a(String message, Object... args) {
		if (a) {
			a(Log.DEBUG, null, message, args);
		}
	}

	public static void b(String message, Object... args) {
		a(Log.INFO, null, message, args);
	}

	public static void c(String message, Object... args) {
		a(Log.WARN, null, message, args);
	}

	public static void a(Throwable ex){
		a(Log.ERROR, ex, null, new Object[0]);
	}
	
	public static void d(String message, Object... args) {
		a(Log.ERROR, null, message, args);
	}

	private static void a(int priority, Throwable ex, String message, Object... args) {
		if (b) {
			// Formats only when args are given, so a message containing % passes through unchanged
			// without them.
			if (args.length > 0) {
				message = String.format(message, args);
			}
            
			String log;
			if (ex == null) {
				log = message;
			} else {
				// With no message, the exception's own message heads the stack trace.
				String errorMessage = (message == null) ? ex.getMessage() : message;
				String stackTrace = Log.getStackTraceString(ex);
				log = String.format("%1$s\n%2$s", errorMessage, stackTrace);
			}
			Log.println(priority, com.c.a.b.d_2.a, log);
		}
	}
}
