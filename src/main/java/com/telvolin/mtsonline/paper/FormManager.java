/*
 * Unpacks a form archive with ZipHelper into a destination directory on a background thread,
 * passing the stored password, which stays null under the no-argument constructor. start pushes
 * the caller's parameters onto a stack and runs extractSafely on a new thread; that call turns any
 * exception into false. The thread then hands the result, the stack and the loaded flag to the
 * listener if one is set. start sets the static instance to this manager, and the thread sets it
 * back to null after reporting.
 */
package com.telvolin.mtsonline.paper;

import android.content.Context;

import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Stack;

public class FormManager {

	private String assetsPath;
	Stack stack;
	FormLoadListener callback;

	Thread thread = null;
	boolean loaded = false;

	String password;
	private String srcPath;
	private String dscPath;

	public FormManager(String password) {
		super();
		this.password = password;
		srcPath = null;
		dscPath = null;
	}

	public FormManager() {
		srcPath = null;
		dscPath = null;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	public void setDscPath(String dstPath) {
		this.dscPath = dstPath;
	}
	public void setAssetsPath(String assetsPath) {
		this.assetsPath = assetsPath;
	}
	/**
	 * Unless both paths were set, both are replaced: the source becomes the selected form's file
	 * in the download directory and the destination becomes the form directory. With both set, the
	 * asset at assetsPath is copied over srcPath, read through the listener, which must then be an
	 * Android Context.
	 */
	public boolean extract() {
		if(srcPath == null || dscPath == null){
			this.srcPath = FileUtils.getDownloadDir() + Session.getInstance().findSelectedFormFile().getFileName();
			this.dscPath = FileUtils.getFormDir();
		}else{
			File file = new File(srcPath);
			if (file.exists()) {
				file.delete();
			}
			InputStream imputStreamData = null;
			try {
				imputStreamData = ((Context) callback).getAssets().open(assetsPath);
				FileOutputStream output = new FileOutputStream(srcPath);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = imputStreamData.read(buffer)) != -1) {
					output.write(buffer, 0, length);
				}
				output.close();
				imputStreamData.close();
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logException("FormManager", e);
			}
		}
			
				
		
		// A marker file named after the destination plus .unzip returns true without unzipping
		// again; it is written only after a successful unzip, and a failed write is logged without
		// changing the result.
		File lockFile = new File(dscPath + ".unzip");
		if (lockFile.exists()) {
			return true;

		}

		boolean result = ZipHelper.unzip(srcPath, dscPath, password);

		if (result) {
			try {
				lockFile.createNewFile();
			} catch (Exception e) {
				FileLog.logException("FormManager", e);
			}

			return true;
		}

		return false;

	}

	public static FormManager instance = null;

	public void start(FormLoadListener callback, Object... params) {
		if (instance != null && loaded) return;

		loaded = false;
		this.callback = callback;

		stack = new Stack();

		if (params != null) {
			for (int i = 0; i < params.length; i++)
				stack.push(params[i]);
		}

		thread = new Thread() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				boolean result = extractSafely();
				FileLog.logDebug("FormManager", "解压试卷用时" + (System.currentTimeMillis() - start) + "毫秒");
				if (FormManager.this.callback != null)
					FormManager.this.callback.onLoadFinished(result, stack, loaded);
				instance = null;
			}
		};
		thread.start();
		instance = this;
	}

	public boolean extractSafely() {
		try {
			return extract();
		} catch (Exception e) {

		}

		return false;
	}

}
