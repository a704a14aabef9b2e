package com.telvolin.mtsonline.util;

import android.content.Context;
import android.content.Intent;

/**
 * Hands the screen back to the kiosk launcher when the client exits.
 */
public class ExitHelper {

	/**
	 * Tells the launcher the client is exiting (LauncherBridge state "exit") and brings the
	 * launcher to the front.
	 */
	public void onExit(Context ctx) {
		LauncherBridge.send(ctx, "exit");
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(LauncherBridge.LAUNCHER);
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(launch);
		}
	}
}
