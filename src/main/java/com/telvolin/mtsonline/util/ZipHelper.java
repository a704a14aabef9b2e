/*
 * Wraps zip4j for extracting a whole archive and for packing a folder into "<folder>.zip", using
 * AES when a password is given. Both methods treat a null or empty password as none. Neither
 * throws: failures are logged to FileLog and reported as false or null.
 */
package com.telvolin.mtsonline.util;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;

/**
 * Zip and unzip, with or without a password (AES when zipping with one).
 */
public class ZipHelper {
	static final String TAG = ZipHelper.class.getSimpleName();

	/**
	 * Extracts every entry of zipPath into destDir.
	 *
	 * @param password null or "" for a zip without one
	 * @return false when the zip is missing, damaged or the password is wrong
	 */
	public static boolean unzip(String zipPath, String destDir, String password) {
		try {
			// A non-empty password selects the char[] constructor; zip4j only uses it when an
			// entry is actually encrypted.
			ZipFile zip = (password == null || password.length() == 0) ? new ZipFile(zipPath)
					: new ZipFile(zipPath, password.toCharArray());
			zip.extractAll(destDir);
			return true;
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			return false;
		}
	}

	public static boolean unzip(String zipPath, String destDir) {
		return unzip(zipPath, destDir, null);
	}

	/**
	 * Zips the folder srcDir into outDir, as "<folder name>.zip"; an older zip of that name is
	 * replaced.
	 *
	 * @param includeRootFolder true to keep the folder itself as the top entry, false to put its
	 *                          contents at the top of the zip
	 * @param password          null or "" for no encryption
	 * @return the path of the zip, or null when zipping failed
	 */
	public static String compress(String srcDir, String outDir, boolean includeRootFolder, String password) {
		try {
			File src = new File(srcDir);
			// java.io.File drops a trailing separator, so a srcDir of "a/responses/" still gives
			// the name "responses.zip".
			File out = new File(outDir, src.getName() + ".zip");
			if (out.exists()) {
				// The old file is removed so the new folder is not added into an existing archive
				// of the same name.
				out.delete();
			}
			ZipParameters parameters = new ZipParameters();
			parameters.setIncludeRootFolder(includeRootFolder);
			ZipFile zip;
			if (password == null || password.length() == 0) {
				zip = new ZipFile(out);
			} else {
				// Encryption flags are set only on the password branch; without a password the
				// entries are stored unencrypted.
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
				zip = new ZipFile(out, password.toCharArray());
			}
			zip.addFolder(src, parameters);
			return out.getPath();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			return null;
		}
	}
}
