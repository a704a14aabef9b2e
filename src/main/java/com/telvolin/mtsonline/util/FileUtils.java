/*
 * Builds the storage paths under external storage and does file I/O on them: hashing, reading,
 * writing, sizing, saving images and writing daily log files. Every path derives from APP_DIR. The
 * session paths also read the current Session, so they need a session id, uuid, candidate or skin
 * set before they are called. The text writers create missing directories first. Many failures go
 * through FileLog, which itself calls writeLog here, so writeLog reports its own errors only to
 * the stack trace. createAppDirs and createPackageDirs lay out the fixed directories.
 */
package com.telvolin.mtsonline.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Environment;

import com.telvolin.mtsonline.CustomApplication;
import com.telvolin.mtsonline.model.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;

public class FileUtils {
	static final String TAG = FileUtils.class.getSimpleName();
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/MTSOnline/";
	public static final String LOG_DIR = APP_DIR + "/log/";
	/**
	 * SESSION_DIR is the root of each session tree: <sessionId>/Form/,
	 * <sessionId>/answer/<uuid>/<candidateID>/responses/ and <sessionId>/skin/<skinName>/.
	 */
	static final String SESSION_DIR = APP_DIR + "Session/";

	/**
	 * These three have no trailing slash, so their getters add "/" before a name.
	 */
	static final String PACKAGE_DIR = APP_DIR + "/package";
	static final String ANSWER_DIR = APP_DIR + "/answer";
	static final String TEMP_DIR = ANSWER_DIR + "/temp";

	/**
	 * Returns the text after the last '/', e.g. "/a/b/c.txt" gives "c.txt". A path ending in '/'
	 * gives "", and so does a path with no '/'.
	 */
	public static String getFileName(String fullpath) {
		if (fullpath.indexOf('/') != -1 && fullpath.lastIndexOf('/') <= fullpath.length())
			return fullpath.substring(fullpath.lastIndexOf('/') + 1);
		return "";
	}

	/**
	 * Streams the file through SHA-1 in 8 KB reads and returns 40 lowercase hex characters. A
	 * missing file and any failure both return "", so the result alone does not tell them apart.
	 */
	public static String getFileSha1(String path) {
		File file = new File(path);

		if (!file.exists()) {
			return "";
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			FileInputStream fis = new FileInputStream(file);
			byte[] dataBytes = new byte[1024 * 8];

			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			fis.close();
			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			return bytesToHexString(mdbytes);
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}

		return "";
	}

	/**
	 * Each byte is masked to 0..255 so negative bytes do not sign-extend, then padded to two
	 * digits: -1 gives "ff" and 10 gives "0a".
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder string = new StringBuilder();
		for (byte b : bytes) {
			String hexString = Integer.toHexString(0x00FF & b);
			string.append(hexString.length() == 1 ? "0" + hexString : hexString);
		}

		return string.toString();
	}

	/**
	 * Gives the same SHA-1 hex as getFileSha1, but a missing file returns null while a read
	 * failure returns "". It reads in chunks of up to 10 MB and sleeps 50 ms after each read, so
	 * large files take extra time. The finally block closes the stream on every path.
	 */
	public static String getFileDigest(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[10 * 1024 * 1024];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				messagedigest.update(buffer, 0, len);
				Thread.sleep(50);
			}
			return toHexString(messagedigest.digest());
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			return "";
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				FileLog.logException(TAG, e);
			}
		}
	}

	/**
	 * Uses the same two-digit lowercase encoding as bytesToHexString, e.g. {0x0f, (byte) 0xa0}
	 * gives "0fa0".
	 */
	public static String toHexString(byte b[]) {
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		int len = b.length;
		for (int n = 0; n < len; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs.append("0").append(stmp);
			else {
				hs = hs.append(stmp);
			}
		}
		return String.valueOf(hs);
	}

	/**
	 * The size is what available() reports on a freshly opened stream, as an int. A path that
	 * cannot be opened is logged and gives 0.
	 */
	public static int getFileSize(String filepath) {
		int size = 0;
		try {
			FileInputStream fis = new FileInputStream(filepath);
			size = fis.available();
			fis.close();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
		return size;
	}

	/**
	 * Appends one entry to LOG_DIR/<type>_<yyyy-MM-dd>.log: a timestamp line from
	 * PrefUtil.formatMillis, then the message, each ended by CRLF. Each type therefore gets one
	 * file per local day; type "error" goes to error_<date>.log. The bytes use the platform
	 * default charset.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void writeLog(String type, String message) {
		String content = PrefUtil.formatMillis(System.currentTimeMillis()) + "\r\n" + message;
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new java.util.Date());

		String logname = type + "_" + date + ".log";

		// mkdirs also creates APP_DIR when it is missing, so logging works before createAppDirs
		// runs.
		File file = new File(LOG_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		try {
			// The true flag opens in append mode, so entries pile up within the day's file.
			FileOutputStream fos = new FileOutputStream(LOG_DIR + logname, true);
			fos.write((content + "\r\n").getBytes());
			fos.flush();
			fos.close();
		} catch (Exception ex) {
			// Not through FileLog, which would write to this log again.
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the file as UTF-8 and joins the lines with no separator, e.g. "a\nb" gives "ab",
	 * sleeping 50 ms per line. A missing path or a directory gives "". An error partway through
	 * returns the lines read so far.
	 */
	public static String readFileText(String filePath) {
		String content = "";
		try {
			File file = new File(filePath);
			if (file.isFile() && file.exists()) {
				InputStreamReader ipsr = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader br = new BufferedReader(ipsr);
				String line = null;
				while ((line = br.readLine()) != null) {
					content += line;
					Thread.sleep(50);
				}
				ipsr.close();
			}
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
		return content;
	}

	/**
	 * Splits a full path at its last '/', e.g. "/x/y/z.txt" becomes dir "/x/y/" and name "z.txt",
	 * then overwrites the file. Returns false on failure.
	 */
	public static boolean writeFile(String filepath, String content) {
		String filename = getFileName(filepath);
		return writeFileToPathWithMode(filename, filepath.replace(filename, ""), content, false);
	}

	/**
	 * Splits the path the same way as writeFile but honors the append flag; the success result is
	 * dropped.
	 */
	public static void writeFileWithMode(String filepath, String content, boolean append) {
		String filename = getFileName(filepath);
		writeFileToPathWithMode(filename, filepath.replace(filename, ""), content, append);
	}
	
	public static boolean writeFileToPath(String filename, String filepath, String content) {
		return writeFileToPathWithMode(filename, filepath, content, false);
	}

	/**
	 * filepath must end with '/', because the file is opened at filepath + filename. Missing
	 * directories are made first, and content is written as UTF-8. true is returned only after
	 * close succeeds.
	 */
	public static boolean writeFileToPathWithMode(String filename, String filepath, String content, boolean append) {
		boolean rt = false;
		File file = new File(filepath);

		if (!file.exists()) {
			file.mkdirs();
		}

		try {
			FileOutputStream fos = new FileOutputStream(filepath + filename, append);
			fos.write(content.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			rt = true;
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
		return rt;
	}

	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	public static long getDirectorySize(String filepath) {
		return getDirectorySize(new File(filepath));
	}

	/**
	 * Recursively sums the file lengths below the directory. For a missing path or a plain file,
	 * listFiles returns null. The exception that follows is caught, and that level adds 0.
	 */
	public static long getDirectorySize(File file) {
		long size = 0;
		try {
			java.io.File flist[] = file.listFiles();

			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getDirectorySize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Deletes sPath only when it is a file and lastModified >= time; both ints are compared as
	 * passed in, not read from the file. Returns true when deletion was attempted or nothing
	 * exists at the path, and false when something exists but was kept.
	 */
	public static boolean deleteOldFile(String sPath, int time, int lastModified) {
		boolean flag = true;
		File file = new File(sPath);
		if (file.isFile() && file.exists() && lastModified >= time) {
			file.delete();
		} else if (file.exists()) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Inputs under 1024 bytes give "0.1MB". Larger sizes are converted to MB and rounded half-up
	 * to one decimal, e.g. 1572864 gives 1536 KB, then 1.5, so "1.5MB".
	 */
	public static String formatFileSize(double size) {
		double dSize = size;// 初始值（字节）
		double kByte = dSize / 1024;// 使用1024计，也可以1000计
		String s;
		if (kByte < 1) {
			s = "0.1MB";
		} else {
			double mByte = kByte / 1024;
			// Double.toString keeps the decimal text, so 2359296 bytes, which is 2.25 MB, rounds
			// up to "2.3MB".
			BigDecimal bg = new BigDecimal(Double.toString(mByte));
			s = bg.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return s;
	};

	public static String getPhotosDir() {
		return APP_DIR + "admin/photos/";
	}

	public static String getSessionDir() {
		return SESSION_DIR;
	}

	public static String getAppDir() {
		return APP_DIR;
	}

	public static String getDownloadDir() {
		return APP_DIR + "Download/";
	}

	public static String getDevDir() {
		return APP_DIR + "dev/";
	}

	/**
	 * An enabled CustomApplication supplies the form directory from its file path. If it is not
	 * enabled or the lookup throws, the session's Form directory is used.
	 */
	public static String getFormDir() {
		try {
			if (CustomApplication.getInstance().isEnabled()) {
				return CustomApplication.getInstance().getFilePath() + "/";
			}
		} catch (Exception e) {

		}
		return SESSION_DIR + Session.getInstance().getSessionId() + "/Form/";
	}

	/**
	 * Needs a Session with a candidate. Resolves to
	 * SESSION_DIR<sessionId>/answer/<uuid>/<candidateID>/.
	 */
	public static String getFormAnswerDir() {
		return getAnswerDir() + Session.getInstance().getCandidate().getCandidateID() + "/";
	}

	public static String getAnswerDir() {
		return SESSION_DIR + Session.getInstance().getSessionId() + "/answer/" + Session.getInstance().getUuid() + "/";
	}

	/**
	 * Builds the same layout as getAnswerDir for any session and uuid, without reading Session.
	 */
	public static String getAnswerPath(String sessionID, String uuid) {
		return SESSION_DIR + sessionID + "/answer/" + uuid + "/";
	}

	public static String getResponsesDir() {
		return getFormAnswerDir() + "responses/";
	}

	/**
	 * getSessionDir already ends in '/', so the session id is appended directly.
	 */
	public static String getSkinDir() {
		return getSessionDir() + Session.getInstance().getSessionId() + "/skin/"
				+ Session.getInstance().getSkinName() + "/";
	}

	/**
	 * Overwrites filePath with a JPEG at the given quality (0..100 for Bitmap.compress). Errors
	 * are only printed, and the caller gets no result.
	 */
	public static void saveJpeg(Bitmap bitmap, String filePath, int quality) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath, false);
			if (null != fos) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encodes to PNG in memory. PNG is lossless, so Bitmap.compress ignores the 100 quality value.
	 */
	public static byte[] toPngBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	/**
	 * Works like toPngBytes but writes over filePath. Returns true only when the stream was
	 * flushed and closed without an IOException.
	 */
	public static boolean savePng(Bitmap bitmap, String filePath) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath, false);
			if (null != fos) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * mkdir creates only the last level, so the parent answer directory must already exist. It
	 * also needs a current session with a candidate.
	 */
	public static void createResponsesDir() {
		File file = new File(getResponsesDir());
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Each directory is made with mkdirs, so the order does not matter and APP_DIR is created if
	 * it is missing.
	 */
	public static void createPackageDirs() throws IOException {
		File packageDir = new File(PACKAGE_DIR);
		if (!packageDir.exists()) {
			packageDir.mkdirs();
		}

		File answerDir = new File(ANSWER_DIR);
		if (!answerDir.exists()) {
			answerDir.mkdirs();
		}

		File tempDir = new File(TEMP_DIR);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
	}

	/**
	 * Order matters here: the app, download and session directories use mkdir, which needs the
	 * parent to exist, so APP_DIR comes first. The photos path is two levels below APP_DIR and
	 * uses mkdirs.
	 */
	public static void createAppDirs() throws IOException {
		File appDir = new File(FileUtils.getAppDir());
		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File downloadDir = new File(FileUtils.getDownloadDir());
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}

		File sessionDir = new File(FileUtils.getSessionDir());
		if (!sessionDir.exists()) {
			sessionDir.mkdir();
		}

		File photosDir = new File(FileUtils.getPhotosDir());

		if (!photosDir.exists()) {
			photosDir.mkdirs();
		}

		// An empty .nomedia file tells Android's media scanner to skip APP_DIR and its subfolders.
		File nomedia = new File(FileUtils.getAppDir() + ".nomedia");
		if (!nomedia.exists()) {
			nomedia.createNewFile();
		}
	}
	
	/**
	 * Points at init.html in the APK's assets through the android_asset file URL.
	 */
	public static String getInitHtmlUrl() {
		return "file:///android_asset/init.html";
	}
	
	public static String getIndexUrl() {
		return "file://" + PACKAGE_DIR + "/index.html";
	}

	public static String getPackageDir() {
		return PACKAGE_DIR;
	}
	
	public static String getPackageZipPath() {
		return getDownloadDir() + "package.zip";
	}

	public static String getPackageZipName() {
		return "package.zip";
	}

	/**
	 * For example, guid "g1" and name "a.png" give PACKAGE_DIR/items/g1/a.png.
	 */
	public static String getItemPath(String guid, String filename) {
		return PACKAGE_DIR + "/items/" + guid + "/" + filename;
	}

	/**
	 * Unlike getAnswerPath(sessionID, uuid), this resolves under the fixed ANSWER_DIR, not a
	 * session tree.
	 */
	public static String getAnswerPath(String filename) {
		return ANSWER_DIR + "/" +  filename;
	}

	public static String getTempPath(String filename) {
		return TEMP_DIR + "/" +  filename;
	}

	public static String getAnswerRoot() {
		return ANSWER_DIR;
	}
}
