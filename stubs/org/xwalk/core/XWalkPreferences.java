// Stand-in for the web view engine's preferences: remote debugging maps to WebView's contents debugging.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	public static void setValue(String key, boolean enabled) {
		// Keys other than remote debugging are ignored here, while the engine applies them.
		if (REMOTE_DEBUGGING.equals(key)) {
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}
}
