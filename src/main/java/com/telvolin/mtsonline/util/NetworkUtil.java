package com.telvolin.mtsonline.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.telvolin.mtsonline.CustomApplication;

import java.util.List;

/**
 * Network state, installed packages, intent actions, screen units and the tasks on top.
 */
public class NetworkUtil {

	/**
	 * @return ConnectivityManager.TYPE_WIFI (1) on Wi-Fi, -100 without a connection, otherwise the
	 *         type of the other connection (TYPE_MOBILE is 0)
	 */
	public static int getNetworkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -100;
		}
		return info.getType();
	}

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The intent action for one of the app's components. The manifest declares the actions under
	 * their base names ("com.telvolin.action.aidl.service", "...aidl.client", "...topfloat",
	 * "...callback"), so the base name is the action; sender and receiver both ask here.
	 */
	public static String resolveAction(Context ctx, String action) {
		return action;
	}

	public static int dpToPx(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pxToDp(Context ctx, int px) {
		return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Free bytes on the external storage that holds the app's files.
	 */
	public static long getAvailableSpace(Context ctx) {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	/**
	 * Class names of the top activities of the two most recent tasks, "" where there is none.
	 * Newer systems list only the app's own tasks, and may list none at all: while the process is
	 * in the foreground the app's current activity then stands for the top task.
	 */
	public static String[] getTopActivities(Context ctx) {
		String[] names = { "", "" };
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
		if (tasks != null && !tasks.isEmpty()) {
			for (int i = 0; i < tasks.size() && i < 2; i++) {
				if (tasks.get(i).topActivity != null) {
					names[i] = tasks.get(i).topActivity.getClassName();
				}
			}
		} else {
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(info);
			CustomApplication app = CustomApplication.getInstance();
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& app != null && app.getContext() != null) {
				names[0] = app.getContext().getClass().getName();
			}
		}
		return names;
	}
}
