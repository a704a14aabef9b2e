/*
 * Hashes a GUID string into a bucket index. The last two dash groups (16 hex digits) become a
 * signed 64-bit value, which is reduced modulo n, made non-negative, and then reduced modulo
 * buckets. Malformed input is logged and lands in bucket 0.
 */
package com.telvolin.mtsonline.util;

import java.math.BigInteger;

public class GuidBucketing {
	private static long guidToLong(String guid) {
		long value = -1;

		// 63c2edef-f0cd-4b04-a37f-b254519f56a6 正确的GUID格式

		String guidPattern = "[a-zA-Z0-9]{8}\\-[a-zA-Z0-9]{4}\\-[a-zA-Z0-9]{4}\\-[a-zA-Z0-9]{4}\\-[a-zA-Z0-9]{12}";

		// 判断GUID格式是否正确
		if (guid.matches(guidPattern)) {

			String[] guids = guid.split("-");

			// 用大数`BigInteger` base16还原字符串
			// Integral number type that represents a signed two's-complement
			// integer of unlimited precision.

			BigInteger bi = new BigInteger(guids[guids.length - 2]
					+ guids[guids.length - 1], 16);
			value = bi.longValue();
		} else {
			FileLog.logError("试卷错误", "不是正确的GUID");	
		}

		return value;
	}

	private static long remainder(long x, long y) {
		return x % y;
	}

	private static long absolute(long x) {
		return Math.abs(x);
	}

	private static long remainderInt(long x, int y) {
		return x % y;
	}

	private static int toInt(long x) {
		return (int) x;
	}

	/**
	 * Maps the last 64 bits of a GUID to a bucket below {@code buckets};
	 * returns 0 for a malformed GUID.
	 */
	public static int bucketOf(String guid, long n, int buckets) {
		long int64GUID = guidToLong(guid);
		int outBucket = 0;

		if (int64GUID == -1) {
			outBucket = 0;
		} else {

			// Example: trailing groups 0000-000000000019 give 25. With n 10 the remainder is 5,
			// and with buckets 3 the result is 2. A zero n or buckets throws ArithmeticException.
			long int64Remainder = remainder(int64GUID, n);

			long int64Abs = absolute(int64Remainder);

			long int64r = remainderInt(int64Abs, buckets);

			outBucket = toInt(int64r);
		}
		return outBucket;
	}
}
