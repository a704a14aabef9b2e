/*
 * Stores one candidate's exam answers and key/value settings in a SQLite file named after the
 * candidate ID under the form-answer directory; onCreate also creates an Actions table.
 * getInstance hands out a shared helper and replaces it when the candidate UUID captured at
 * construction no longer matches the session's candidate, and release closes it and drops the
 * reference. Answers are written with insertAnswer or updateAnswer (matched on ItemID) and read
 * back as Answer objects, or pushed into an MtsForm by loadResponses. saveKeyValue chooses insert
 * or update by first reading the key through getKeyValue. Most methods catch and log database
 * errors and return false, null, an empty string or a partial list instead of throwing.
 */
package com.telvolin.mtsonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.model.Answer;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends BaseDatabaseHelper {

	/**
	 * Shared helper returned by getInstance; null until first use and again after release.
	 */
	private static DatabaseHelper instance = null;
	Context context;
	/**
	 * Candidate UUID read when the helper is built; getInstance compares it with the session to
	 * tell whether this helper still belongs to the active candidate.
	 */
	String userId = Session.getInstance().getCandidate().getUuid();

	public static DatabaseHelper getInstance(Context context) {
		// a different candidate needs its own answer database
		try {
			// When instance is still null this dereference throws, the empty catch ignores it, and
			// the null check below builds the first helper.
			if (instance.userId != null
					&& !instance.userId.equals(Session.getInstance()
							.getCandidate().getUuid())) {
				instance = null;
			}
		} catch (Exception e) {
		}
		// Example: the helper for candidate A exists and the session switches to candidate B; the
		// UUIDs differ, instance is cleared, and a new helper opens the file named after B's
		// candidate ID.
		if (instance == null) {

			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	public static void release() {
		try {
			// A null instance makes shutdown throw, which is ignored, so a second call still
			// leaves instance null without error.
			instance.shutdown();
		} catch (Exception e) {
		}
		instance = null;
	}

	public DatabaseHelper(Context context) {

		// The file name is the session candidate's ID plus ".db" inside
		// FileUtils.getFormAnswerDir(), schema version 1; both this call and the userId field read
		// the session's candidate.
		super(context, FileUtils.getFormAnswerDir(), Session.getInstance()
				.getCandidate().getCandidateID()
				+ ".db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ItemID in Answers and Key in KeyValues carry no UNIQUE constraint, so one row per item
		// or key holds only as long as callers choose update over insert.
		db.execSQL("CREATE TABLE Actions (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "UtcTimeStamp TEXT,LocaTime TEXT,Type INTEGER,Details TEXT);");

		db.execSQL("CREATE TABLE Answers (ID INTEGER PRIMARY KEY AUTOINCREMENT,ItemNO INTEGER, ItemID TEXT,"
				+ "Answer TEXT,Path TEXT,SectionID TEXT,Finished BOOLEAN, TotalTimes LONG ,TotalDuration LONG , "
				+ "UtcTimeStamp TEXT,isFinished INTEGER,isMarked INTEGER);");

		db.execSQL("CREATE TABLE KeyValues (ID INTEGER PRIMARY KEY AUTOINCREMENT,Key TEXT,Value TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists word");

		onCreate(db);
	}

	public boolean updateKeyValue(String key, String value) {
		boolean success = true;
		try {

			SQLiteDatabase db = getDatabase();

			ContentValues cv = new ContentValues();
			cv.put("Value", value);
			// Overwrites Value on every row whose Key matches; a key with no row updates nothing,
			// yet success stays true because only an exception sets it to false.
			db.update("KeyValues", cv, "Key=?", new String[] { String.valueOf(key) });
			FileLog.logDebug("DatabaseHelper", "update key value" + key + "  "
					+ value);
		} catch (Exception ex) {
			success = false;
			FileLog.logException("DatabaseHelper", ex);
		}
		return success;
	}

	public boolean saveKeyValue(String key, String value) {
		boolean success = false;
		// getKeyValue returns an empty string both when the key is absent and when the lookup
		// fails, so either case falls through to an insert; a stored empty value also looks absent
		// and leads to a second row for that key.
		if (!getKeyValue(key).equals("")) {
			success = updateKeyValue(key, value);
		} else {
			try {

				SQLiteDatabase db = getDatabase();

				ContentValues cv = new ContentValues();
				cv.put("Key", key);
				cv.put("Value", value);
				// SQLiteDatabase.insert reports a failed insert by returning -1 rather than
				// throwing, so success is set to true whatever insert returns.
				db.insert("KeyValues", null, cv);
				success = true;
				FileLog.logDebug("DatabaseHelper", "insert key value" + key
						+ "  " + value);
			} catch (Exception ex) {
				success = false;
				FileLog.logException("DatabaseHelper", ex);
			}
		}
		return success;
	}

	/**
	 * Replays every stored answer row into the form through saveItemResponse, passing ItemID,
	 * isMarked, TotalDuration, TotalTimes and Answer in that order.
	 */
	public void loadResponses(MtsForm mtsform) {
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("Answers", null, null, null, null, null,
					null);
			int itemIDIndex = cursor.getColumnIndex("ItemID");
			int totalTimesIndex = cursor.getColumnIndex("TotalTimes");
			int totalDurationIndex = cursor.getColumnIndex("TotalDuration");
			int isMarkedIndex = cursor.getColumnIndex("isMarked");
			int answerIndex = cursor.getColumnIndex("Answer");
			// On an empty table moveToFirst returns false and isAfterLast is already true, so the
			// loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mtsform.saveItemResponse(cursor.getString(itemIDIndex),
						cursor.getInt(isMarkedIndex),
						cursor.getLong(totalDurationIndex),
						cursor.getLong(totalTimesIndex),
						cursor.getString(answerIndex));
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception ex) {
			FileLog.logException("DatabaseHelper", ex);
		}
	}

	/**
	 * Always adds a new row, even if one with the same ItemID exists; updateAnswer is the method
	 * that changes an existing item's row.
	 */
	public boolean insertAnswer(int itemNo, String itemId, String answer,
			String path, String sectionId, boolean finished, long totalTimes,
			long totalDuration, String utcTimeStamp, int isMarked, int isFinished) {
		boolean success = true;
		try {

			SQLiteDatabase db = getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ItemNO", itemNo);
			cv.put("ItemID", itemId);
			cv.put("Answer", answer);
			cv.put("Path", path);
			cv.put("SectionID", sectionId);
			// The boolean is stored as 1 or 0 in Finished, separately from the isFinished integer
			// passed by the caller.
			cv.put("Finished", finished);
			cv.put("TotalTimes", totalTimes);
			cv.put("TotalDuration", totalDuration);
			cv.put("UtcTimeStamp", utcTimeStamp);
			cv.put("isFinished", isFinished);
			cv.put("isMarked", isMarked);
			db.insert("Answers", null, cv);

		} catch (Exception ex) {
			success = false;
			FileLog.logException("DatabaseHelper", ex);
		}
		return success;
	}

	public boolean updateAnswer(int itemNo, String itemId, String answer,
			String path, boolean finished, long totalTimes,
			long totalDuration, String utcTimeStamp, int isMarked, int isFinished) {
		boolean success = true;
		try {

			SQLiteDatabase db = getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ItemNO", itemNo);
			cv.put("Answer", answer);
			cv.put("Path", path);
			cv.put("Finished", finished);
			cv.put("TotalTimes", totalTimes);
			cv.put("TotalDuration", totalDuration);
			cv.put("UtcTimeStamp", utcTimeStamp);
			cv.put("isFinished", isFinished);
			cv.put("isMarked", isMarked);
			// Rewrites every row with this ItemID while leaving SectionID as it was; with no
			// matching row nothing is written and the method still returns true.
			db.update("Answers", cv, "ItemID=?", new String[] { String.valueOf(itemId) });

		} catch (Exception ex) {
			success = false;
			FileLog.logException("DatabaseHelper", ex);
		}
		return success;
	}

	/**
	 * Reads all answer rows in table order, including the row ID and SectionID that getAnswer
	 * leaves unset; if an exception occurs, the list holds the rows read before it.
	 */
	public List<Answer> getAnswers() {
		List<Answer> answerList = new ArrayList<Answer>();

		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("Answers", null, null, null, null, null,
					null);

			int itemNoIndex = cursor.getColumnIndex("ItemNO");

			int itemIDIndex = cursor.getColumnIndex("ItemID");
			int answerIndex = cursor.getColumnIndex("Answer");
			int pathIndex = cursor.getColumnIndex("Path");

			int totalTimesIndex = cursor.getColumnIndex("TotalTimes");
			int totalDurationIndex = cursor.getColumnIndex("TotalDuration");
			int utcTimeStampIndex = cursor.getColumnIndex("UtcTimeStamp");
			int isFinishedIndex = cursor.getColumnIndex("isFinished");
			int isMarkedIndex = cursor.getColumnIndex("isMarked");
			int sectionIdIndex = cursor.getColumnIndex("SectionID");
			int idIndex = cursor.getColumnIndex("ID");

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				Answer answer = new Answer();
				answer.setItemNO(cursor.getInt(itemNoIndex));
				answer.setItemID(cursor.getString(itemIDIndex));
				answer.setAnswer(cursor.getString(answerIndex));
				answer.setPath(cursor.getString(pathIndex));
				answer.setTotalTimes(cursor.getLong(totalTimesIndex));
				answer.setTotalDuration(cursor.getLong(totalDurationIndex));
				answer.setUtcTimeStamp(cursor.getString(utcTimeStampIndex));
				answer.setIsFinished(cursor.getInt(isFinishedIndex));
				answer.setIsMarked(cursor.getInt(isMarkedIndex));
				answer.setSectionID(cursor.getString(sectionIdIndex));
				answer.setId(cursor.getInt(idIndex));
				answerList.add(answer);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception ex) {
			FileLog.logException("DatabaseHelper", ex);
		}
		return answerList;
	}

	/**
	 * Returns the first row for the item, or null when no row matches or the query fails;
	 * SectionID and ID keep the Answer defaults here.
	 */
	public Answer getAnswer(String itemId) {
		Answer answer = null;
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("Answers", null, "ItemID=?",
					new String[] { String.valueOf(itemId) }, null, null, null);

			int itemNoIndex = cursor.getColumnIndex("ItemNO");

			int itemIDIndex = cursor.getColumnIndex("ItemID");
			int answerIndex = cursor.getColumnIndex("Answer");
			int pathIndex = cursor.getColumnIndex("Path");

			int totalTimesIndex = cursor.getColumnIndex("TotalTimes");
			int totalDurationIndex = cursor.getColumnIndex("TotalDuration");
			int utcTimeStampIndex = cursor.getColumnIndex("UtcTimeStamp");
			int isFinishedIndex = cursor.getColumnIndex("isFinished");
			int isMarkedIndex = cursor.getColumnIndex("isMarked");

			// A fresh cursor sits before the first row, so moveToNext lands on the first match and
			// returns false when there is none.
			if (cursor.moveToNext()) {
				answer = new Answer();
				answer.setItemNO(cursor.getInt(itemNoIndex));
				answer.setItemID(cursor.getString(itemIDIndex));
				answer.setAnswer(cursor.getString(answerIndex));
				answer.setPath(cursor.getString(pathIndex));
				answer.setTotalTimes(cursor.getLong(totalTimesIndex));
				answer.setTotalDuration(cursor.getLong(totalDurationIndex));
				answer.setUtcTimeStamp(cursor.getString(utcTimeStampIndex));
				answer.setIsFinished(cursor.getInt(isFinishedIndex));
				answer.setIsMarked(cursor.getInt(isMarkedIndex));

			}

			cursor.close();
		} catch (Exception e) {
			FileLog.logException("DatabaseHelper", e);
		}
		return answer;
	}

	/**
	 * Returns the stored Value as a String typed as Object, or an empty string when the key is
	 * missing or the query throws; when several rows share the key, only the first is read.
	 */
	public Object getKeyValue(String key) {
		String s = "";
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("KeyValues", new String[] { "Value" },
					"Key=?", new String[] { String.valueOf(key) }, null, null, null);

			int valueindex = cursor.getColumnIndex("Value");

			if (cursor.moveToNext()) {

				s = cursor.getString(valueindex);
			}

			cursor.close();
			FileLog.logDebug("DatabaseHelper", "getvalue " + s);
		} catch (Exception ex) {
			s = "";
			FileLog.logException("DatabaseHelper", ex);
		}
		return s;
	}

	public void shutdown() {
		try {
			SQLiteDatabase db = getDatabase();
			// Closes the handle returned by getDatabase without checking whether it is open; an
			// exception from either call is logged.
			db.close();
		} catch (Exception ex) {
			FileLog.logException("DatabaseHelper", ex);
		}

	}

}
