/*
 * Defines the schema for an ActionUploads table and a static release that closes the shared
 * instance's database and clears the reference; shutdown closes the database only when it is open.
 */
package com.telvolin.mtsonline.database;

import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.util.FileLog;

public class ActionDataBaseHelper extends BaseDatabaseHelper {
	private static ActionDataBaseHelper instance = null;

	/**
	 * Any exception from shutdown is swallowed, including the one thrown when no instance exists,
	 * so the reference always ends up null.
	 */
	public static void release() {
		try {
			instance.shutdown();
		} catch (Exception e) {
		}
		instance = null;
	}
	


	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite accepts LONG and DATETIME as type names through its affinity rules; Totalsectime
		// has no declared type, so it stores whatever value it is given.
		db.execSQL("CREATE TABLE ActionUploads (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ActionCode INTEGER,ItemID TEXT,Answer TEXT,Path TEXT,FilePath TEXT,Alias TEXT,isUpload INTEGER,"
				+ "CurrentSection TEXT,TotalTimes LONG ,TotalDuration LONG ,"
				+ "Totaltime LONG ,Totalsectime,"
				+ "ExamingTime LONG,SecExamingTime LONG,"
				+ "datetime DATETIME,isFinished INTEGER,isMarked INTEGER)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists word");

		onCreate(db);
	}


	public void shutdown() {
		try {
			SQLiteDatabase db = getDatabase();
			if (db.isOpen()) {
				db.close();
			}
		} catch (Exception ex) {
			// Close failures are logged rather than thrown, so callers such as release carry on.
			FileLog.logException("ActionDataBaseHelper", ex);
		}
	}
	
	protected ActionDataBaseHelper() {
		super(null, null, null, null, 0);
	}





}
