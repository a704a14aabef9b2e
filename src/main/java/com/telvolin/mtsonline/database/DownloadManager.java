package com.telvolin.mtsonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

/**
 * Resume records of downloads, kept in Download.db under the app directory: for each download name
 * the number of bytes already written, so an interrupted download goes on from there.
 */
public class DownloadManager extends BaseDatabaseHelper {

	private static DownloadManager instance = null;

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public DownloadManager(Context context) {
		super(context, FileUtils.getAppDir(), "Download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Downloads (Name TEXT PRIMARY KEY,Length INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Downloads");
		onCreate(db);
	}

	/**
	 * Bytes already written for this name; 0 when nothing is recorded or on error.
	 */
	public int getDownloadLength(String name) {
		int length = 0;
		try {
			Cursor cursor = getDatabase().query("Downloads", new String[] { "Length" },
					"Name=?", new String[] { name }, null, null, null);
			if (cursor.moveToFirst()) {
				length = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception ex) {
			FileLog.logException("DownloadManager", ex);
		}
		return length;
	}

	public void saveDownloadLength(String name, int length) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("Name", name);
			cv.put("Length", length);
			getDatabase().replace("Downloads", null, cv);
		} catch (Exception ex) {
			FileLog.logException("DownloadManager", ex);
		}
	}

	/**
	 * Called once the downloads have finished: their resume records are dropped, so a later
	 * download of the same name starts from the beginning, and the database is closed.
	 */
	public void release() {
		try {
			SQLiteDatabase db = getDatabase();
			db.delete("Downloads", null, null);
			db.close();
		} catch (Exception ex) {
			FileLog.logException("DownloadManager", ex);
		}
		synchronized (DownloadManager.class) {
			instance = null;
		}
	}
}
