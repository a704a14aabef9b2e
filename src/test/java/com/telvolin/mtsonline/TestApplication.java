/*
 * Before the normal start runs, copies the examserver.url property into the URL type and URL
 * preferences when that property is set. CustomApplication's own start then finds the stub
 * server's address as if a user had saved it.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.util.PrefUtil;

/**
 * The app as Robolectric starts it: when the system property examserver.url names a stub server,
 * the app's own settings point at it (URL type 2 and that URL) before the app starts.
 */
public class TestApplication extends CustomApplication {

	@Override
	public void onCreate() {
		String url = System.getProperty("examserver.url");
		if (url != null) {
			PrefUtil.putInt(this, "mtsonline_value_key_urltype", 2);
			PrefUtil.putString(this, "mtsonline_value_key_url", url);
		}
		// Runs after the preferences are written, so the start sees them.
		super.onCreate();
	}
}
