package com.telvolin.mtsonline.callback;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into saveDir/fileName, reporting the bytes received so far. The
 * constructor sends the request, so getFileSize is known before download starts.
 */
public class ApkDownloader {
	private HttpURLConnection connection;
	private final File file;
	private final int fileSize;
	private ResultCallback callback;
	private volatile boolean stopped;

	/**
	 * @param threads the number of connections; one is used
	 */
	public ApkDownloader(Context context, String url, File saveDir, String fileName, int threads) throws IOException {
		file = new File(saveDir, fileName);
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			int code = connection.getResponseCode();
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + url);
		}
		fileSize = connection.getContentLength();
	}

	/**
	 * The length the server announced, -1 when it sent none.
	 */
	public int getFileSize() {
		return fileSize;
	}

	public void setResultCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public boolean download(ResultCallback callback) throws IOException {
		setResultCallback(callback);
		return download();
	}

	/**
	 * Writes the file, calling the callback with the bytes written after each chunk.
	 *
	 * @return true when cancel or pause stopped it before the end, false when the whole file is
	 *         written
	 */
	public boolean download() throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int done = 0;
			int len;
			while (!stopped && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				ResultCallback cb = callback;
				if (cb != null) {
					cb.onResult(done);
				}
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
		return stopped;
	}

	public void cancel() {
		stopped = true;
	}

	/**
	 * Stops like cancel; the part written stays on disk.
	 */
	public void pause() {
		stopped = true;
	}

	/**
	 * Drops the callback and closes the connection.
	 */
	public void release() {
		callback = null;
		connection.disconnect();
	}
}
