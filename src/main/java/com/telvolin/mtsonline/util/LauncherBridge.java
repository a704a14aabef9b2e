package com.telvolin.mtsonline.util;

import android.content.Context;
import android.content.Intent;

import com.telvolin.mtsonline.CustomApplication;

/**
 * Tells the kiosk launcher (package com.ata.mtsclientlauncher) whether the exam client is in
 * front, by a broadcast to that package: action "com.ata.mtsclientlauncher.action.CLIENT_STATE",
 * extras "package" (this app) and "state" ("start", "stop" or "exit").
 */
public class LauncherBridge {
	static final String LAUNCHER = "com.ata.mtsclientlauncher";

	/**
	 * An activity of the client has come to the front.
	 */
	public void start() {
		CustomApplication app = CustomApplication.getInstance();
		if (app != null) {
			send(app, "start");
		}
	}

	/**
	 * The client's activity has gone to the background.
	 */
	public void stop(Context ctx) {
		send(ctx, "stop");
	}

	static void send(Context ctx, String state) {
		Intent intent = new Intent(LAUNCHER + ".action.CLIENT_STATE");
		intent.setPackage(LAUNCHER);
		intent.putExtra("package", ctx.getPackageName());
		intent.putExtra("state", state);
		ctx.sendBroadcast(intent);
	}
}
