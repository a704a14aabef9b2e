/*
 * Keeps in-progress exam state in state.db under the answer directory: the current item ID,
 * overall examining and total times, and per-section times. getInstance shares one helper and
 * builds a new one when the UUID stored at construction differs from the session candidate's UUID.
 * CurrentItem and Time are written by counting rows first, then updating or inserting. Section
 * rows are seeded inside a transaction by calling beginBatch, insertSections and endBatch in that
 * order, because insertSections writes through the handle that beginBatch opens. clearAll empties
 * the four tables.
 */
package com.telvolin.mtsonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.Section;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.List;

public class StateDataBaseHelper extends BaseDatabaseHelper {

	private static StateDataBaseHelper instance = null;
	Context context;
	/**
	 * Session UUID stored at construction, which getInstance compares against the current
	 * candidate's UUID.
	 */
	String userId;

	public static StateDataBaseHelper getInstance(Context context) {
		try {
			// A null instance throws here, and the ignored exception leads to the first helper
			// being created below.
			if (instance.userId != null
					&& !instance.userId.equals(Session.getInstance()
							.getCandidate().getUuid())) {
				instance = null;
			}
		} catch (Exception e) {
		}
		if (instance == null) {

			instance = new StateDataBaseHelper(context);
		}

		return instance;
	}

	/**
	 * Handle held between beginBatch and endBatch; until beginBatch runs it is null, and
	 * insertSections fails on it and logs the exception.
	 */
	SQLiteDatabase transactionDb;

	public StateDataBaseHelper(Context context) {
		// The file name is always state.db, with the directory from FileUtils.getAnswerDir() and
		// schema version 1.
		super(context, FileUtils.getAnswerDir(), "state.db", null, 1);
		this.context = context;
		userId = Session.getInstance().getUuid();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// CurrentItem and Time have no key column, and saveCurrentItem and saveTime keep each one
		// to a single row.
		db.execSQL("CREATE TABLE CurrentItem (CurrentItemID TEXT)");
		db.execSQL("CREATE TABLE SectionTimes (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Section TEXT,Total LONG,Examing LONG,Type INTEGER)");
		db.execSQL("CREATE TABLE Time ("
				+ "Total LONG,Examing LONG)");
		db.execSQL("CREATE TABLE State ("
				+ "StateType TEXT)");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists word");

		onCreate(db);
	}

	/**
	 * Queries only to count rows: with one or more rows it overwrites all of them, otherwise it
	 * inserts the first; returns false only when an exception occurs.
	 */
	public boolean saveCurrentItem(String itemid) {
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("CurrentItem", null, null, null, null,
					null, null);
			ContentValues cv = new ContentValues();
			cv.put("CurrentItemID", itemid);
			if (cursor.getCount() > 0)
				db.update("CurrentItem", cv, null, null);
			else
				db.insert("CurrentItem", null, cv);
			cursor.close();
			return true;
		} catch (Exception ex) {

			FileLog.logException("StateDataBaseHelper", ex);
		}
		return false;
	}

	/**
	 * Returns the first column of the first row, or null when the table is empty or the read
	 * fails.
	 */
	public String getCurrentItem() {
		
		String ItemID = null;
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("CurrentItem", null, null, null, null,
					null, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToNext())
					ItemID = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception ex) {
			ItemID = null;
			FileLog.logException("StateDataBaseHelper", ex);
		}
		return ItemID;
	}

	/**
	 * Same count-then-update-or-insert pattern as saveCurrentItem, so Time keeps a single row
	 * holding the latest pair.
	 */
	public boolean saveTime(long examing, long total) {
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("Time", null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put("Examing", examing);
			cv.put("Total", total);
			if (cursor.getCount() > 0)
				db.update("Time", cv, null, null);
			else
				db.insert("Time", null, cv);
			cursor.close();
			return true;
		} catch (Exception ex) {

			FileLog.logException("StateDataBaseHelper", ex);
		}
		return false;
	}

	public long getExamingTime() {
		// -1 means no Time row exists or the query failed, which keeps it apart from a stored
		// zero.
		long value = -1;
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("Time", new String[] { "Examing" }, null,
					null, null, null, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToNext())
					value = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception ex) {

			FileLog.logException("StateDataBaseHelper", ex);
		}
		return value;
	}

	public void loadTime(MtsForm mtsform) {
		try {
			SQLiteDatabase db = getDatabase();
			// The projection order fixes index 0 as Examing and index 1 as Total, which are passed
			// to recordReadTime in that order.
			Cursor cursor = db.query("Time", new String[] { "Examing", "Total" }, null,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToNext())
					mtsform.recordReadTime(cursor.getLong(0),cursor.getLong(1));
			}
			cursor.close();
		} catch (Exception ex) {

			FileLog.logException("StateDataBaseHelper", ex);
		}
		
	}
	
	/**
	 * Only changes rows seeded by insertSections; for a section with no row nothing is written and
	 * true is still returned.
	 */
	public boolean updateSectionTime(String section,long examing,long total){
		boolean success = true;
		try {
			SQLiteDatabase db = getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("Examing", examing);
			cv.put("Total", total);
			db.update("SectionTimes", cv, "Section=?", new String[] { String.valueOf(section) });
		}catch (Exception ex) {
			success = false;
			FileLog.logException("StateDataBaseHelper", ex);
		}
		return success;
	}
	
	/**
	 * Pushes each saved section's examining and total time into the form; an empty table leaves
	 * the form untouched because isAfterLast is already true after moveToFirst.
	 */
	public void loadSectionTimes(MtsForm mtsform){
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("SectionTimes", new String[] { "Section", "Examing", "Total" }, null,
					null, null, null, null);

			int sectionIndex = cursor.getColumnIndex("Section");
			int examingIndex = cursor.getColumnIndex("Examing");
			int totalIndex = cursor.getColumnIndex("Total");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mtsform.updateSectionTime(cursor.getString(sectionIndex),cursor.getLong(examingIndex),cursor.getLong(totalIndex));
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception ex) {

			FileLog.logException("StateDataBaseHelper", ex);
		}
	}

	public void beginBatch() {
		transactionDb = getDatabase();
		// Android ties a transaction to its thread, so endBatch must be called on the same thread
		// to commit it.
		transactionDb.beginTransaction();
	}
	
	/**
	 * Seeds one row per section of the current form structure, storing its duration as Total and
	 * its remaining time as Examing; existing rows are not checked, so seeding twice adds a second
	 * set.
	 */
	public void insertSections(){
		try {
			List<Section> sections = MtsForm.getInstance().getStructData().getSections();
			for(int i = 0 ;i < sections.size();i++){
				ContentValues cv = new ContentValues();
				cv.put("Section", sections.get(i).getId());
				cv.put("Total", sections.get(i).getDuration());
				cv.put("Examing", sections.get(i).getRemainingTime());
				transactionDb.insert("SectionTimes", null, cv);
			}
		} catch (Exception ex) {
			FileLog.logException("StateDataBaseHelper", ex);
		}
	}
	
	public void endBatch(){
		if (transactionDb != null) {
		    // Marking success before ending commits everything since beginBatch, including rows
		    // inserted before an insertSections failure that was caught and logged.
		    transactionDb.setTransactionSuccessful();
		    transactionDb.endTransaction();
		  }
	}
	
	public void shutdown() {
		try {
			SQLiteDatabase db = getDatabase();
			db.close();
		} catch (Exception ex) {
			FileLog.logException("StateDataBaseHelper", ex);
		}

	}

	public static void release() {
		try {
			// A null instance makes shutdown throw, which is ignored, so instance is always reset
			// to null.
			instance.shutdown();
		} catch (Exception e) {
		}
		instance = null;
	}
	
	/**
	 * Deletes all rows from the four tables one after another without a transaction, so a failure
	 * partway leaves the earlier tables emptied and returns false.
	 */
	public boolean clearAll(){
		boolean success = true;
		try {
			SQLiteDatabase db = getDatabase();
			db.delete("CurrentItem", null, null);
			db.delete("SectionTimes", null, null);
			db.delete("Time", null, null);
			db.delete("State", null, null);
		}catch (Exception ex) {
			success = false;
			FileLog.logException("StateDataBaseHelper", ex);
		}
		return success;
	}

}
