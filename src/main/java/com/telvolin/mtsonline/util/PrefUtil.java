/*
 * Helpers around the app's default SharedPreferences, plus the small conversions used elsewhere in
 * the app: Unix seconds to display strings, Base64 and SHA-1 text, percentages, prefixes, the
 * local IPv4 address and a split of a duration. The stored device id ties them together.
 * readIdentify creates it once and writes it back through putString, and toIdentify hashes it with
 * hashBytes. Every method is static and keeps no state of its own; everything persistent lives in
 * the preferences file.
 */
package com.telvolin.mtsonline.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Preferences, formatting, the device identify and small string helpers. The preferences are the
 * app's default SharedPreferences.
 */
public class PrefUtil {

	/**
	 * Each getter returns def when the key is absent, so the first run reads the defaults without
	 * any setup step.
	 */
	public static String getString(Context ctx, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}

	public static void putString(Context ctx, String key, String value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a getString straight after this already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context ctx, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, def);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context ctx, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, def);
	}

	/**
	 * Written by the advanced settings screen (mtsonline_value_key_urltype).
	 */
	public static void putInt(Context ctx, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).apply();
	}

	/**
	 * @param seconds Unix time in seconds, as the server sends it
	 */
	public static String formatDate(Context ctx, int seconds) {
		// seconds * 1000L widens to long before multiplying, because in int any value above
		// 2147483 seconds would overflow into a wrong or negative time.
		return DateUtils.formatDate(ctx, new Date(seconds * 1000L));
	}

	/**
	 * "HH:mm" of a Unix time in seconds.
	 */
	public static String formatTime(Context ctx, int seconds) {
		return DateUtils.formatTime(ctx, new Date(seconds * 1000L));
	}

	public static String formatDateTime(Context ctx, int seconds) {
		// Date and time are formatted separately by DateUtils and joined with one space.
		return formatDate(ctx, seconds) + " " + formatTime(ctx, seconds);
	}

	/**
	 * Log time stamp, e.g. "2024-05-01 09:30:00.250".
	 */
	public static String formatMillis(long millis) {
		// A new SimpleDateFormat is made on each call because an instance is not thread-safe, so
		// log lines from any thread can use this.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * Standard Base64 without line breaks; Base64Codec.decode reverses it.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * done as a whole percentage of max; 0 while max is not known yet (0).
	 */
	public static int getPercent(int done, int max) {
		// Multiplying in long keeps a large done from overflowing: done 50 and max 200 give 5000 /
		// 200 = 25. Division truncates, so 199 of 200 gives 99, and a negative max also gives 0.
		return max <= 0 ? 0 : (int) (done * 100L / max);
	}

	public static boolean hasPrefix(String prefix, String s) {
		// A null s gives false; prefix itself must not be null once s is present.
		return s != null && s.startsWith(prefix);
	}

	/**
	 * s without the prefix; s unchanged when it does not start with it.
	 */
	public static String removePrefix(String prefix, String s) {
		// For a null s, hasPrefix is false, so the null comes back unchanged.
		return hasPrefix(prefix, s) ? s.substring(prefix.length()) : s;
	}

	/**
	 * Lowercase hex SHA-1, as FileUtils.getFileSha1 gives for files.
	 */
	public static String hashBytes(byte[] data) {
		try {
			// Any failure gives an empty string instead of an exception, so callers comparing
			// hashes see a mismatch, not a crash.
			return FileUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The device's first non-loopback IPv4 address, or "" when it has none.
	 */
	public static String getIpAddress(Context ctx) {
		try {
			// Interfaces and their addresses are walked in the order the system lists them; the
			// first IPv4 match wins, and IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any exception while listing interfaces is logged, and the method falls through to
			// the empty result.
			ConsoleLog.logException("PrefUtil", e);
		}
		return "";
	}

	/**
	 * @return {days, hours, minutes} of a duration in seconds, e.g. 90061 gives {1, 1, 1}
	 */
	public static long[] splitDuration(int seconds) {
		// Integer division drops the seconds below a whole minute: 3700 gives {0, 1, 1}. A
		// negative input gives negative parts.
		return new long[] { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60 };
	}

	/**
	 * The stored device id. On first run it is ANDROID_ID, or a random UUID where the system has
	 * none, and it is kept so the id stays the same on every later run.
	 */
	public static String readIdentify(Context ctx) {
		// The stored value is read first, so the system id is only fetched on the first run or
		// after the preferences are cleared.
		String id = getString(ctx, "mtsonline_value_key_identify", null);
		if (id == null) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0) {
				id = UUID.randomUUID().toString();
			}
			// The id is written back so later runs return the same value even if the system id
			// changes or the UUID branch was taken.
			putString(ctx, "mtsonline_value_key_identify", id);
		}
		return id;
	}

	/**
	 * The identify sent in the user agent: the uppercase hex SHA-1 of the stored id.
	 */
	public static String toIdentify(String id) {
		// getBytes() uses the platform default charset. If hashing fails, hashBytes gives an empty
		// string and so does this method; a null id throws.
		return hashBytes(id.getBytes()).toUpperCase(Locale.US);
	}
}
