package com.telvolin.mtsonline.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Common base of the database helpers. Like SQLiteOpenHelper, but the database is the file
 * dir + fileName (under the app's external folders) rather than one in the app's database folder.
 * The file is opened on first use and opened again after it was closed, because the helpers are
 * singletons that close their database after use and are handed out again.
 */
public abstract class BaseDatabaseHelper {

	private String path;
	private SQLiteDatabase.CursorFactory factory;
	private int version;
	private SQLiteDatabase database;

	public BaseDatabaseHelper(Context context, String dir, String fileName,
			SQLiteDatabase.CursorFactory factory, int version) {
		this.path = (dir == null || fileName == null) ? null : new File(dir, fileName).getPath();
		this.factory = factory;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * The open database, opening or creating the file when there is none or it was closed. A new
	 * file (version 0) runs onCreate, an older version runs onUpgrade; both in one transaction
	 * that also stores the new version.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database != null && database.isOpen()) {
			return database;
		}
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, factory);
		int current = db.getVersion();
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current, version);
				}
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		database = db;
		return db;
	}
}
