// Replacement for the object storage client's log switch (obfuscated name): when enabled, the client logs each request.
package com.a.a.a.b.b;

import android.util.Log;

public class c_2 {
	private static volatile boolean enabled;

	/** enableLog */
	public static void a() {
		enabled = true;
	}

	public static void log(String message) {
		if (enabled) {
			Log.d("OSS", message);
		}
	}
}
