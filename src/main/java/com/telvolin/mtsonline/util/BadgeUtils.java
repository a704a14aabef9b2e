package com.telvolin.mtsonline.util;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon through the broadcasts the vendors' launchers listen
 * to. Launchers that don't know them ignore them.
 */
public class BadgeUtils {

	public static void setXiaomiBadge(Context ctx, int count) {
		Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
		intent.putExtra("android.intent.extra.update_application_component_name",
				ctx.getPackageName() + "/" + getLauncherClassName(ctx));
		intent.putExtra("android.intent.extra.update_application_message_text", count > 0 ? String.valueOf(count) : "");
		ctx.sendBroadcast(intent);
	}

	public static void setSamsungBadge(Context ctx, String count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", Integer.parseInt(count));
		intent.putExtra("badge_count_package_name", ctx.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName(ctx));
		ctx.sendBroadcast(intent);
	}

	public static void setSonyBadge(Context ctx, String count) {
		Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName(ctx));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", !"0".equals(count));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", count);
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	/**
	 * The activity the launcher starts, whose icon carries the badge.
	 */
	private static String getLauncherClassName(Context ctx) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return launch == null || launch.getComponent() == null ? "" : launch.getComponent().getClassName();
	}
}
