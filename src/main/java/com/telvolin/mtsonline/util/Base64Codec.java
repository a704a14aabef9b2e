package com.telvolin.mtsonline.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's encodings. Response bodies are standard Base64 (PrefUtil.encode makes the
 * request side). Bucket names and zip passwords are the UTF-8 bytes XORed with the key's UTF-8
 * bytes (the key repeated), then Base64; the server uses the same scheme.
 */
public class Base64Codec {

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Base64(UTF-8(plain)[i] ^ UTF-8(key)[i % key length]).
	 */
	public static String encode(String plain, String key) {
		return Base64.encodeToString(xor(plain.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
	}

	/**
	 * Reverses encode.
	 */
	public static String decrypt(String cipher, String key) {
		return new String(xor(decode(cipher), key), StandardCharsets.UTF_8);
	}

	/**
	 * The bucket name behind a region or bucket prefix: the name itself when there is no prefix,
	 * otherwise prefix + "-" + name.
	 */
	public static String buildBucketName(String name, String prefix) {
		return (prefix == null || prefix.length() == 0) ? name : prefix + "-" + name;
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ k[i % k.length]);
		}
		return out;
	}
}
