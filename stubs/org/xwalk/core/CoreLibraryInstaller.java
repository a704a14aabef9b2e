// Stand-in for the web view engine's core-library installer, named for what it does: keeps the downloaded core file in app storage and checks it by SHA-1.
package org.xwalk.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;

public class CoreLibraryInstaller {
	private final File coreFile;

	public CoreLibraryInstaller(Context context) {
		coreFile = new File(context.getDir("xwalkcore", Context.MODE_PRIVATE), "libxwalkcore.so");
	}

	/** Whether the installed core is there and its SHA-1 (hex, any case) is sha1. */
	public boolean isInstalled(String sha1) {
		if (!coreFile.isFile()) {
			return false;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(coreFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					md.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equalsIgnoreCase(sha1);
		} catch (IOException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/** Activates the installed core: the stand-in view runs on the system WebView, so nothing is loaded. */
	public void activate() {
	}

	/** Installs the core file at soPath into app storage. */
	public void install(String soPath) throws IOException {
		InputStream in = new FileInputStream(soPath);
		try {
			OutputStream out = new FileOutputStream(coreFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Deletes the installed core. */
	public void uninstall() {
		coreFile.delete();
	}
}
