package com.telvolin.mtsonline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundled demo replies (assets test/*.txt) that ApiClient returns for the demo test
 * number and for special sessions.
 */
public class ResourceReader {
	static ResourceReader sInstance;

	public static ResourceReader getInstance() {
		if (sInstance == null) {
			sInstance = new ResourceReader();
		}
		return sInstance;
	}

	/**
	 * @param path an asset path, e.g. "test/login.txt"
	 * @return the file's text (UTF-8)
	 */
	public String read(String path) throws IOException {
		InputStream in = CustomApplication.getInstance().getAssets().open(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
