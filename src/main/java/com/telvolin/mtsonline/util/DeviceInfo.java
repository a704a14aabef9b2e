package com.telvolin.mtsonline.util;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.Arrays;

/**
 * The CPU facts that choose which native web-runtime build fits the device.
 */
public class DeviceInfo {

	/**
	 * True when the device's preferred ABI is an Intel one (x86 or x86_64).
	 */
	public static boolean isX86() {
		return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
	}

	/**
	 * "64" when the app runs as a 64-bit process, else "32"; native libraries must match it.
	 */
	public static String getCpuBits(Context ctx) {
		return Process.is64Bit() ? "64" : "32";
	}

	/**
	 * The supported ABIs and the hardware name, for the log.
	 */
	public static String getCpuInfo() {
		return Arrays.toString(Build.SUPPORTED_ABIS) + " " + Build.HARDWARE;
	}
}
