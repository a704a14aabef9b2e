// Replacement for the object storage client's binary helper (obfuscated name): Base64 of a file's MD5.
package com.a.a.a.a.a;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Base64;

public class a_2 {
	/** calculateBase64Md5 of the file at path */
	public static String b(String path) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	}
}
