/*
 * Date and time formatting helpers built on SimpleDateFormat, plus conversion between epoch
 * seconds and formatted strings. getDateFormat and formatDate pick the same pattern from the
 * configuration language. Timestamps are handled as whole seconds and turned into milliseconds for
 * Date.
 */
package com.telvolin.mtsonline.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 格式化时间
 */
public class DateUtils {
    /**
     * 24-hour or 12-hour mode
     */
    public static boolean is24HourFormat(Context ctx) {
        boolean is24HourMode = false;
        try {
            String mode = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);
            // A missing or empty setting counts as 24-hour, so the method returns true; a value
            // such as "12" yields false, as does any exception.
            if (mode == null || mode.equals("")) {
                mode = "24";
            }
            if (mode.endsWith("24")) {
                new SimpleDateFormat("HH:mm", Locale.getDefault());
                is24HourMode = true;
            } else {
                String timeStyle = Locale.getDefault().getLanguage().equals("zh") ? "a hh:mm" : "hh:mm a";
                new SimpleDateFormat(timeStyle, Locale.getDefault());
            }
        } catch (Exception ex) {
        }
        return is24HourMode;
    }

    public static long parseToSeconds(String date_str, String format) {
        long timestamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Milliseconds are divided by 1000 with truncation; any parse failure, such as a null
            // or mismatched string, leaves the result at 0.
            timestamp = sdf.parse(date_str).getTime() / 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * 数据格式化
     */
    public static String getDateFormat(Context ctx) {
        ContentResolver cv = ctx.getContentResolver();
        if (cv == null)
            return "";
        String language = ctx.getResources().getConfiguration().locale.getLanguage();

        String value = null;
        // Language picks the pattern: zh gives yyyy-MM-dd, en gives dd/MM/yyyy once the dashes are
        // replaced, and any other language keeps dd-MM-yyyy.
        if (language.equals("zh"))
            value = "yyyy-MM-dd";
        else
            value = "dd-MM-yyyy";

        if (language.equals("en"))
            value = value.replace("-", "/");

        return value;
    }

    public static String getTimeFormat(Context ctx) {
        return "HH:mm";
    }

    /**
     * 时间戳转日期
     */
    public static String formatDate(Context ctx, Date target_date) {
        // Same pattern choice as getDateFormat, then formats with the default locale; the two
        // branches differ only in the en separator swap.
        ContentResolver cv = ctx.getContentResolver();
        if (cv == null)
            return "";
        String language = ctx.getResources().getConfiguration().locale.getLanguage();
        String value = null;
        if (language.equals("zh"))
            value = "yyyy-MM-dd";
        else
            value = "dd-MM-yyyy";

        if (language.equals("en")) {
            value = value.replace("-", "/");
            SimpleDateFormat formatter = new SimpleDateFormat(value, Locale.getDefault());
            return formatter.format(target_date);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(value, Locale.getDefault());
            return formatter.format(target_date);
        }
    }

    /**
     * 时间戳转时间
     */
    public static String formatTime(Context ctx, Date target_date) {
        String res = "";
        try {
            // Always 24-hour, whatever is24HourFormat reports; an exception leaves the empty
            // string.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            res = formatter.format(target_date);
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     *
     * @param timestamp 时间戳(直接传输秒数即可)
     * @param format    格式 = yyyy-MM-dd HH:mm:ss
     */
    public static String formatTimestamp(String timestamp, String format) {
        // The literal string "null" is treated like a missing value and yields an empty result.
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Appending "000" turns seconds into milliseconds as text: "60" becomes 60000 ms, one
        // minute after the epoch; a non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        return sdf.format(new Date(Long.valueOf(timestamp + "000")));
    }

    /**
     * android 对高精度计时器的实现
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
