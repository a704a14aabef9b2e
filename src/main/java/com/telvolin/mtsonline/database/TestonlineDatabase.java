/*
 * Keeps exam sessions, the candidate sitting each session and the downloaded form files in three
 * local SQLite tables, and maps their rows to and from Session, Candidate and FormFile objects.
 * Rows are tied together only by matching text keys: a session row and a candidate row belong
 * together when both sessionID and uuid agree, and files are joined by sessionID or by uuid. The
 * save methods are upserts that run a find with the same key as the later update, so the find,
 * update and delete filters must stay in step. Each method catches its own exceptions, logs them
 * through FileLog (clearAll excepted) and reports failure as false, null, 0 or an empty list
 * instead of throwing.
 */
package com.telvolin.mtsonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class TestonlineDatabase extends BaseDatabaseHelper {

    /**
     * The single shared helper that getInstance hands out; it stays null until the first call.
     */
    private static TestonlineDatabase instance = null;

    /**
     * The first call builds the helper with the given context, and every later call returns that
     * same object whatever context it passes.
     */
    public static TestonlineDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TestonlineDatabase(context);
        }

        return instance;
    }

    /**
     * Passes the app directory from FileUtils, the file name and schema version 9 to the base
     * helper; onUpgrade's last step handles databases older than 9.
     */
    public TestonlineDatabase(Context context) {
        super(context, FileUtils.getAppDir(), "Testonline.db", null, 9);
    }

    /**
     * Builds the current schema directly, so a fresh install never runs onUpgrade. Column defaults
     * matter to the insert methods: files.protocol starts at 1, sessions.stretch at 'fill' and
     * candidates.isUpload at 0 when a column is not written. candidates.uuid and
     * candidates.sessionID are NOT NULL, so inserting a candidate without them fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [files] ([id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,[fileName] TEXT  NULL,[type] INTEGER  NULL,[formID] TEXT  NULL,[sessionID] TEXT  NULL,[downloadtime] INTEGER  NULL,[path] TEXT  NULL,[size] INTEGER  NULL,[sha1] TEXT  NULL,[expired] INTEGER  NULL,[protocol] INTEGER DEFAULT '1' NULL,[uri] TEXT  NULL,[username] TEXT  NULL,[password] TEXT  NULL,[uuid] TEXT  NULL,[lastModified] INTEGER  NULL,[bucketname] TEXT NULL,[downloadpath] TEXT NULL);");
        db.execSQL("CREATE TABLE [sessions] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[testNumber] TEXT  NULL,[sessionID] TEXT  NULL,[uuid] TEXT  NULL,[testName] TEXT  NULL,[type] INTEGER  NULL,[mode] INTEGER  NULL,[endTime] INTEGER  NULL,[startTime] INTEGER  NULL,[duration] INTEGER  NULL,[testTimeRender] INTEGER  NULL,[subjectName] TEXT  NULL,[candidateNumber] TEXT  NULL,[candidateID] TEXT  NULL,[status] INTEGER  NULL,[candidateStatus] INTEGER  NULL,[testFormInfo] TEXT  NULL,[skinInfo] TEXT  NULL,[zipPassword] TEXT  NULL,[packageSHA1] TEXT  NULL,[answerSHA1] TEXT  NULL,[showScore] INTEGER  NULL,[sponsor] TEXT  NULL,[serverUrl] TEXT NULL,[stretch] TEXT DEFAULT 'fill' NULL,[startType] INTEGER,[suspend] INTEGER,[logo] TEXT);");
        db.execSQL("CREATE TABLE [candidates] ([id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,[uuid] TEXT  NOT NULL,[candidateID] TEXT  NULL,[candidateNumber] TEXT  NULL,[displayName] TEXT  NULL,[dob] INTEGER  NULL,[duration] TEXT  NULL,[firstName] TEXT  NULL,[gender] TEXT  NULL,[identityNumber] TEXT  NULL,[identityType] INTEGER  NULL,[initials] TEXT  NULL,[lastName] TEXT  NULL,[photoURI] TEXT  NULL,[photoSha1] TEXT  NULL,[seat] TEXT  NULL,[startTime] INTEGER  NULL,[subject] TEXT  NULL,[field1] TEXT  NULL,[field2] TEXT  NULL,[field3] TEXT  NULL,[sessionID] TEXT  NOT NULL,[status] INTEGER NULL,[shuffle] TEXT NULL,[password] TEXT NULL,[formID] TEXT NULL,[isUpload] INTEGER DEFAULT '0' NULL,[serverURL] TEXT NULL,[msgMinTime] TEXT,[minTime] INTEGER,[lateTime] INTEGER NULL,[mail] TEXT NULL,[phone1] TEXT NULL,[phone2] TEXT NULL,[score] TEXT NULL);");
    }

    /**
     * Steps are cumulative, each guarded by the old version, so one call can run several. Example:
     * from version 3 the rebuild for 4 runs, then the ALTERs for 5, 6 and 7, then the repeat
     * ALTERs in the 7 block fail on duplicate columns and are swallowed, and finally logo is
     * added. From version 8 only the logo step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Before version 3 there is no migration: all local data is dropped and the current schema
        // is rebuilt, which needs none of the steps below.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS sessions");
            db.execSQL("DROP TABLE IF EXISTS candidates");
            onCreate(db);
            return;
        }
        if (oldVersion < 4) {
            // SQLite here has no way to redefine a table's columns in place, so candidates is
            // renamed aside, recreated and refilled by copy.
            db.execSQL("ALTER TABLE [candidates] RENAME TO [temp_candidates];");
            db.execSQL("CREATE TABLE [candidates] ([id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,[uuid] TEXT  NOT NULL,[candidateID] TEXT  NULL,[candidateNumber] TEXT  NULL,[displayName] TEXT  NULL,[dob] INTEGER  NULL,[duration] TEXT  NULL,[firstName] TEXT  NULL,[gender] TEXT  NULL,[identityNumber] TEXT  NULL,[identityType] INTEGER  NULL,[initials] TEXT  NULL,[lastName] TEXT  NULL,[photoURI] TEXT  NULL,[photoSha1] TEXT  NULL,[seat] TEXT  NULL,[startTime] INTEGER  NULL,[subject] TEXT  NULL,[field1] TEXT  NULL,[field2] TEXT  NULL,[field3] TEXT  NULL,[sessionID] TEXT  NOT NULL,[status] INTEGER NULL,[shuffle] TEXT NULL,[password] TEXT NULL,[formID] TEXT NULL,[isUpload] INTEGER DEFAULT '0' NULL,[serverURL] TEXT NULL,[msgMinTime] TEXT,[minTime] INTEGER,[lateTime] INTEGER NULL,[mail] TEXT NULL,[phone1] TEXT NULL,[phone2] TEXT NULL);");
            // id is left out of the copy, so every candidate gets a new AUTOINCREMENT id, and the
            // new mail, phone1 and phone2 columns start as NULL. The score column is not part of
            // this table yet; the step for version 7 adds it.
            db.execSQL("INSERT INTO [candidates]([uuid],[candidateID],[candidateNumber],[displayName],[dob],[duration],[firstName],[gender],[identityNumber],[identityType],[initials],[lastName],[photoURI],[photoSha1],[seat],[startTime],[subject],[field1],[field2],[field3],[sessionID],[status],[shuffle],[password],[formID],[isUpload],[serverURL],[msgMinTime],[minTime],[lateTime]) SELECT [uuid],[candidateID],[candidateNumber],[displayName],[dob],[duration],[firstName],[gender],[identityNumber],[identityType],[initials],[lastName],[photoURI],[photoSha1],[seat],[startTime],[subject],[field1],[field2],[field3],[sessionID],[status],[shuffle],[password],[formID],[isUpload],[serverURL],[msgMinTime],[minTime],[lateTime] FROM [temp_candidates];");
            db.execSQL("DROP TABLE IF EXISTS temp_candidates");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE [sessions] ADD COLUMN startType INTEGER;");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE [sessions] ADD COLUMN suspend INTEGER;");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE [candidates] ADD COLUMN score TEXT;");
        }
        // Repeats the three ALTERs from the steps above with each failure ignored, so the columns
        // end up present whether or not an earlier step already added them; a duplicate-column
        // error is simply caught.
        if (oldVersion <= 7) {
            try {
                db.execSQL("ALTER TABLE [sessions] ADD COLUMN startType INTEGER;");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE [sessions] ADD COLUMN suspend INTEGER;");
            } catch (Exception e) {
            }
            try {
                db.execSQL("ALTER TABLE [candidates] ADD COLUMN score TEXT;");
            } catch (Exception e) {
            }
        }
        // logo is the only sessions column that exists in onCreate but is added by no earlier
        // step; the catch lets the upgrade go on if the column already exists.
        if (oldVersion <= 8) {
            try {
                db.execSQL("ALTER TABLE [sessions] ADD COLUMN logo TEXT;");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every row but keeps the tables. The three deletes are not in a transaction, so a
     * failure part-way leaves the earlier tables emptied, and the catch drops the error without
     * logging it.
     */
    public void clearAll() {
        try {
            SQLiteDatabase database = getDatabase();
            database.delete("files", null, null);
            database.delete("sessions", null, null);
            database.delete("candidates", null, null);
        } catch (Exception ignored) {

        }
    }

    /**
     * Upsert keyed on sessionId plus uuid. findSession also returns null when its query throws, so
     * a read error leads to an insert attempt rather than an update.
     */
    public boolean saveSession(Session session) {
        Session finded = findSession(session.getSessionId(), session.getUuid());
        if (finded == null) {
            return insertSession(session);
        } else {
            return updateSession(session);
        }
    }

    /**
     * Needs session.getCandidate() to be non-null, because its candidateID is stored on the
     * session row; a null candidate throws, which is caught and returned as false. Columns not
     * written here, such as uuid-linked candidateNumber, testFormInfo and logo, stay NULL or take
     * their defaults.
     */
    public boolean insertSession(Session session) {
        boolean result = false;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("testNumber", session.getSessionCode());
            cv.put("sessionID", session.getSessionId());
            cv.put("uuid", session.getUuid());
            cv.put("testName", session.getTestName());
            cv.put("type", session.getType());
            cv.put("mode", session.getMode());
            cv.put("endTime", session.getEndTime());
            cv.put("startTime", session.getStartTime());
            cv.put("duration", session.getDuration());
            cv.put("testTimeRender", session.getTestTimeRender());
            cv.put("subjectName", session.getSubject());
            cv.put("stretch", session.getStretch());
            cv.put("sponsor", session.getSponsor());
            cv.put("serverUrl", session.getServerURL());
            cv.put("candidateID", session.getCandidate().getCandidateID());
            cv.put("status", session.getStatus());
            cv.put("startType", session.getStartType());
            cv.put("suspend", session.getSuspend());
            database.insert("sessions", null, cv);
            // true only means no exception was thrown; the row id that insert returns is not
            // examined.
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Fills the session's existing Candidate in place, looking it up by that candidate's uuid.
     * When no row matches, the candidate is left unchanged and the method still returns true; when
     * several rows share the uuid, only the first is read.
     */
    public boolean loadCandidate(Session session) {
        boolean result = false;
        try {
            Candidate candidate = session.getCandidate();
            SQLiteDatabase database = getDatabase();
            // The column order of this projection fixes the cursor indexes read below, so adding
            // or moving a name here means renumbering every getString/getInt call.
            Cursor cursor = database.query("candidates", new String[]{"sessionID", "candidateID", "uuid", "seat", "status", "shuffle", "password", "formID", "displayName", "candidateNumber", "dob", "firstName", "gender", "identityNumber", "identityType", "initials", "lastName", "photoURI", "seat", "field1", "field2", "field3", "isUpload", "serverURL", "msgMinTime", "minTime", "lateTime", "subject", "mail", "phone1", "phone2"}, "uuid=?", new String[]{candidate.getUuid()}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                candidate.setSessionID(cursor.getString(0));
                candidate.setCandidateID(cursor.getString(1));
                candidate.setUuid(cursor.getString(2));
                candidate.setSeat(cursor.getString(3));
                candidate.setStatus(cursor.getInt(4));
                candidate.setShuffle(cursor.getString(5));
                candidate.setPassword(cursor.getString(6));
                candidate.setForm(cursor.getString(7));
                candidate.setDisplayName(cursor.getString(8));
                candidate.setCandidateNumber(cursor.getString(9));
                candidate.setDob(cursor.getInt(10));
                candidate.setFirstName(cursor.getString(11));
                candidate.setGender(cursor.getString(12));
                candidate.setIdentityNumber(cursor.getString(13));
                candidate.setIdentityType(cursor.getInt(14));
                candidate.setInitials(cursor.getString(15));
                candidate.setLastName(cursor.getString(16));
                candidate.setPhotoURI(cursor.getString(17));
                candidate.setSeat(cursor.getString(18));
                candidate.setField1(cursor.getString(19));
                candidate.setField2(cursor.getString(20));
                candidate.setField3(cursor.getString(21));
                candidate.setUpload(cursor.getInt(22));
                candidate.setServerURL(cursor.getString(23));
                candidate.setMsgMinTime(cursor.getString(24));
                candidate.setMinTime(cursor.getInt(25));
                candidate.setLateTime(cursor.getInt(26));
                candidate.setSubject(cursor.getString(27));
                candidate.setMail(cursor.getString(28));
                candidate.setPhone1(cursor.getString(29));
                candidate.setPhone2(cursor.getString(30));
            }
            cursor.close();
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Fills the given session in place from the row matching its own sessionId and uuid.
     * serverUrl, status, sponsor and the candidate are not read here, so those fields keep
     * whatever the object already holds; a missing row still returns true.
     */
    public boolean loadSession(Session session) {
        boolean result;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.query("sessions", new String[]{"sessionID", "testNumber", "testName", "type", "mode", "endTime", "startTime", "duration", "testTimeRender", "subjectName", "stretch", "startType", "suspend"}, "sessionID=? and uuid=?", new String[]{session.getSessionId(), session.getUuid()}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                String sessionId = cursor.getString(0);
                session.setSessionId(sessionId);
                session.setSessionCode(cursor.getString(1));
                session.setTestName(cursor.getString(2));
                session.setType(cursor.getInt(3));
                session.setMode(cursor.getInt(4));
                session.setEndTime(cursor.getInt(5));
                session.setStartTime(cursor.getInt(6));
                session.setDuration(cursor.getInt(7));
                session.setTestTimeRender(cursor.getInt(8));
                session.setSubject(cursor.getString(9));
                session.setStretch(cursor.getString(10));
                session.setStartType(cursor.getInt(11));
                session.setSuspend(cursor.getInt(12));
            }
            cursor.close();
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Adds one FormFile to the session for each matching row. Files of types other than 3 are
     * shared by everyone in the session, while type-3 files are loaded only when their uuid equals
     * the session's uuid.
     */
    public boolean loadFormFiles(Session session) {
        boolean result;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.query("files", new String[]{"sessionId", "formID", "fileName", "type", "sha1", "uri", "size", "path", "uuid", "lastModified"}, "sessionID=? and (type!=3 or uuid=?)", new String[]{session.getSessionId(), session.getUuid()}, null, null, null);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and no file is added.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FormFile formFile = session.addFormFile();
                formFile.setSessionId(cursor.getString(0));
                formFile.setFormId(cursor.getString(1));
                formFile.setFileName(cursor.getString(2));
                formFile.setType(cursor.getInt(3));
                formFile.setSha1(cursor.getString(4));
                formFile.setUri(cursor.getString(5));
                formFile.setSize(cursor.getInt(6));
                formFile.setPath(cursor.getString(7));
                formFile.setUuid(cursor.getString(8));
                formFile.setLastModified(cursor.getInt(9));
                cursor.moveToNext();
            }
            cursor.close();
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Returns a new Session built from the first row matching both keys, or null when none matches
     * or the query throws. The result carries no candidate and no files; loadCandidate and
     * loadFormFiles fill those separately.
     */
    public Session findSession(String sessionid, String uuid) {
        Session result = null;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.query("sessions", new String[]{"sessionID", "testNumber", "testName", "type", "mode", "endTime", "startTime", "duration", "testTimeRender", "subjectName", "serverUrl", "stretch", "uuid", "startType", "suspend"}, "sessionID=? and uuid=?", new String[]{sessionid, uuid}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                result = new Session();
                result.setSessionId(cursor.getString(0));
                result.setSessionCode(cursor.getString(1));
                result.setTestName(cursor.getString(2));
                result.setType(cursor.getInt(3));
                result.setMode(cursor.getInt(4));
                result.setEndTime(cursor.getInt(5));
                result.setStartTime(cursor.getInt(6));
                result.setDuration(cursor.getInt(7));
                result.setTestTimeRender(cursor.getInt(8));
                result.setSubject(cursor.getString(9));
                result.setServerURL(cursor.getString(10));
                result.setStretch(cursor.getString(11));
                result.setUuid(cursor.getString(12));
                result.setStartType(cursor.getInt(13));
                result.setSuspend(cursor.getInt(14));
            }
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Rewrites the row found by sessionId plus uuid. uuid itself and candidateID are not in the
     * values, so those columns keep their stored contents. Matching no row still returns true,
     * since only an exception clears the result.
     */
    public boolean updateSession(Session session) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("testNumber", session.getSessionCode());
            cv.put("sessionID", session.getSessionId());
            cv.put("testName", session.getTestName());
            cv.put("type", session.getType());
            cv.put("mode", session.getMode());
            cv.put("endTime", session.getEndTime());
            cv.put("startTime", session.getStartTime());
            cv.put("duration", session.getDuration());
            cv.put("testTimeRender", session.getTestTimeRender());
            cv.put("subjectName", session.getSubject());
            cv.put("sponsor", session.getSponsor());
            cv.put("serverUrl", session.getServerURL());
            cv.put("status", session.getStatus());
            cv.put("stretch", session.getStretch());
            cv.put("startType", session.getStartType());
            cv.put("suspend", session.getSuspend());
            database.update("sessions", cv, "sessionID=? and uuid=?", new String[]{session.getSessionId(), session.getUuid()});
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Stores every candidate field as a new row without checking for an existing uuid;
     * saveCandidate is the entry point that checks first.
     */
    public boolean insertCandidate(Candidate candidate) {
        boolean result = false;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            // SQLite column names are case-insensitive, so the key sessionId fills the sessionID
            // column.
            cv.put("sessionId", candidate.getSessionID());
            cv.put("uuid", candidate.getUuid());
            cv.put("candidateID", candidate.getCandidateID());
            cv.put("candidateNumber", candidate.getCandidateNumber());
            cv.put("displayName", candidate.getDisplayName());
            cv.put("dob", candidate.getDob());
            cv.put("duration", candidate.getDuration());
            cv.put("firstName", candidate.getFirstName());
            cv.put("gender", candidate.getGender());
            cv.put("identityNumber", candidate.getIdentityNumber());
            cv.put("identityType", candidate.getIdentityType());
            cv.put("initials", candidate.getInitials());
            cv.put("lastName", candidate.getLastName());
            cv.put("photoURI", candidate.getPhotoURI());
            cv.put("photoSha1", candidate.getPhotoSha1());
            cv.put("seat", candidate.getSeat());
            cv.put("startTime", candidate.getStartTime());
            cv.put("subject", candidate.getSubject());
            cv.put("field1", candidate.getField1());
            cv.put("field2", candidate.getField2());
            cv.put("field3", candidate.getField3());
            cv.put("status", candidate.getStatus());
            cv.put("shuffle", candidate.getShuffle());
            cv.put("password", candidate.getPassword());
            cv.put("formID", candidate.getForm());
            // A new candidate always starts as not uploaded, whatever its own upload flag says;
            // only updateCandidate writes that flag from the object.
            cv.put("isUpload", 0);
            cv.put("score", candidate.getScore());
            cv.put("serverURL", candidate.getServerURL());
            cv.put("msgMinTime", candidate.getMsgMinTime());
            cv.put("minTime", candidate.getMinTime());
            cv.put("lateTime", candidate.getLateTime());
            cv.put("mail", candidate.getMail());
            cv.put("phone1", candidate.getPhone1());
            cv.put("phone2", candidate.getPhone2());
            database.insert("candidates", null, cv);
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Writes the download details of a file. protocol, username, password, bucketname and
     * downloadpath are not set here, so protocol takes its default of 1 and the rest are NULL
     * until updateFormFile writes them.
     */
    public boolean insertFormFile(FormFile file) {
        boolean result;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("uuid", file.getUuid());
            cv.put("fileName", file.getFileName());
            cv.put("type", file.getType());
            cv.put("formID", file.getFormId());
            cv.put("sessionID", file.getSessionId());
            cv.put("downloadtime", file.getDownloadtime());
            cv.put("path", file.getPath());
            cv.put("size", file.getSize());
            cv.put("sha1", file.getSha1());
            cv.put("expired", file.getExpired());
            cv.put("uri", file.getUri());
            cv.put("uuid", file.getUuid());
            cv.put("lastModified", file.getLastModified());
            database.insert("files", null, cv);
            result = true;
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Lists the files to send for candidates flagged isUpload = 1 whose downloadtime is still
     * below expired. Candidates and files are cross-joined, and group by files.id collapses the
     * duplicates that arise when several candidate rows match one file.
     */
    public List<FormFile> listFilesToUpload() {
        List<FormFile> list = new ArrayList<>();
        try {
            SQLiteDatabase database = getDatabase();
            // AND binds tighter than OR, so the query has two branches: type 0 or 1 files whose
            // sessionID matches a flagged candidate, and type 3 files whose uuid matches a flagged
            // candidate. Example: a type 1 file with downloadtime 100 and expired 200 in a session
            // with a flagged candidate is listed; with downloadtime 250 it is not.
            Cursor cursor = database.rawQuery("select files.sessionId,files.formID,files.fileName,files.type,files.sha1,files.uri,files.expired,files.path,files.size,files.lastModified,files.uuid,files.id from candidates,files where candidates.[sessionID]==files.[sessionID] and ((files.[type]==0 or files.[type]==1) and candidates.[isUpload]==1 and files.[downloadtime] < files.[expired]) or ((candidates.[uuid]==files.[uuid] and files.[type]==3 and candidates.[isUpload]==1) and files.[downloadtime] < files.[expired]) group by files.id", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FormFile file = new FormFile();
                    file.setSessionId(cursor.getString(0));
                    file.setFormId(cursor.getString(1));
                    file.setFileName(cursor.getString(2));
                    file.setType(cursor.getInt(3));
                    file.setSha1(cursor.getString(4));
                    file.setUri(cursor.getString(5));
                    file.setExpired(cursor.getInt(6));
                    file.setPath(cursor.getString(7));
                    file.setSize(cursor.getInt(8));
                    file.setLastModified(cursor.getInt(9));
                    file.setUuid(cursor.getString(10));
                    // The row id is carried so a caller can remove the file afterwards through
                    // deleteFile.
                    file.setId(cursor.getInt(11));
                    list.add(file);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return list;
    }

    /**
     * Finds an existing file row using the same key as updateFormFile: type 3 files by sessionID,
     * uuid, type and fileName, all others by formID and type only. The returned object holds just
     * the projected columns, so path, size, expired and id are left unset.
     */
    public FormFile findFormFile(FormFile file) {
        FormFile result = null;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor;
            if (file.getType() == 3) {
                // The int type is passed as a string argument; the type column has INTEGER
                // affinity, so SQLite converts '3' before comparing.
                cursor = database.query("files", new String[]{"sessionId", "formID", "fileName", "type", "sha1", "uri", "uuid", "lastModified"}, "sessionID=? and uuid=? and type=? and fileName=?", new String[]{file.getSessionId(), file.getUuid(), "" + file.getType(), file.getFileName()}, null, null, null);
            } else {
                cursor = database.query("files", new String[]{"sessionId", "formID", "fileName", "type", "sha1", "uri", "uuid", "lastModified"}, "formID=? and type=?", new String[]{file.getFormId(), "" + file.getType()}, null, null, null);
            }
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                result = new FormFile();
                result.setSessionId(cursor.getString(0));
                result.setFormId(cursor.getString(1));
                result.setFileName(cursor.getString(2));
                result.setType(cursor.getInt(3));
                result.setSha1(cursor.getString(4));
                result.setUri(cursor.getString(5));
                result.setUuid(cursor.getString(6));
                result.setLastModified(cursor.getInt(7));
            }
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Closes the handle that getDatabase returns; the singleton instance itself is kept.
     */
    public void closeDatabase() {
        try {
            SQLiteDatabase db = getDatabase();
            db.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
    }

    /**
     * Upsert for file rows; it relies on findFormFile and updateFormFile using the same key, so
     * changing one filter without the other would make updates miss or duplicate rows.
     */
    public boolean saveFormFile(FormFile file) {
        FormFile finded = findFormFile(file);
        if (finded != null) {
            return updateFormFile(file);
        } else {
            return insertFormFile(file);
        }
    }

    /**
     * size is not among the written values, so an update keeps the size stored at insert time.
     * When no row matches the key nothing is written, and the method still returns true.
     */
    public boolean updateFormFile(FormFile file) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();

            cv.put("sessionID", file.getSessionId());
            cv.put("formID", file.getFormId());
            cv.put("fileName", file.getFileName());
            cv.put("type", file.getType());
            cv.put("sha1", file.getSha1());
            cv.put("uri", file.getUri());
            cv.put("downloadtime", file.getDownloadtime());
            cv.put("path", file.getPath());
            cv.put("expired", file.getExpired());
            cv.put("uuid", file.getUuid());
            cv.put("lastModified", file.getLastModified());
            cv.put("protocol", file.getProtocol());
            cv.put("username", file.getUsername());
            cv.put("password", file.getPassword());
            cv.put("bucketname", file.getBucketName());
            cv.put("downloadpath", file.getDownloadPath());

            if (file.getType() == 3) {
                database.update("files", cv, "sessionID=? and uuid=? and type=? and fileName=?", new String[]{file.getSessionId(), file.getUuid(), "" + file.getType(), file.getFileName()});
            } else {
                database.update("files", cv, "formID=? and type=?", new String[]{file.getFormId(), "" + file.getType()});
            }
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Counts joined session and candidate rows whose candidate is not yet uploaded, so a session
     * with two matching candidate rows counts twice. The ordering has no effect on the count, and
     * an error yields 0.
     */
    public int countPendingSessions() {
        int result = 0;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery("select sessions.* from sessions,candidates where candidates.sessionID=sessions.sessionID and candidates.uuid=sessions.uuid and candidates.isUpload==0 order by sessions.id desc", null);
            result = cursor.getCount();
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return result;
    }

    /**
     * Builds one lightweight Session per joined session and candidate row, newest session id
     * first, each with a candidate from createCandidate holding only the columns listed here. The
     * session's uuid is copied from the candidate's uuid, which equals it by the join condition.
     */
    public List<Session> listSessions() {
        List<Session> sessions = new ArrayList<>();
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery("select sessions.sessionID,sessions.status,sessions.subjectName,sessions.startTime,sessions.sponsor,sessions.testNumber,sessions.serverurl,sessions.stretch,candidates.candidateNumber,candidates.status,candidates.uuid,candidates.candidateID,candidates.isUpload,candidates.minTime,sessions.testTimeRender,sessions.type,sessions.duration,sessions.testName,candidates.displayName,candidates.status,sessions.startType,candidates.lateTime,candidates.score from sessions,candidates where candidates.sessionID=sessions.sessionID and sessions.uuid=candidates.uuid order by sessions.id desc", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Session session = new Session();
                session.setSessionId(cursor.getString(0));
                session.setStatus(cursor.getInt(1));
                session.setSubject(cursor.getString(2));
                session.setStartTime(cursor.getInt(3));
                session.setSponsor(cursor.getString(4));
                session.setSessionCode(cursor.getString(5));
                session.setServerURL(cursor.getString(6));
                session.setStretch(cursor.getString(7));
                Candidate candidate = session.createCandidate();
                candidate.setCandidateNumber(cursor.getString(8));
                candidate.setStatus(cursor.getInt(9));
                candidate.setUuid(cursor.getString(10));
                session.setUuid(cursor.getString(10));
                candidate.setCandidateID(cursor.getString(11));
                candidate.setUpload(cursor.getInt(12));
                candidate.setMinTime(cursor.getInt(13));
                session.setTestTimeRender(cursor.getInt(14));
                session.setType(cursor.getInt(15));
                session.setDuration(cursor.getInt(16));
                session.setTestName(cursor.getString(17));
                candidate.setDisplayName(cursor.getString(18));
                candidate.setStatus(cursor.getInt(19));
                session.setStartType(cursor.getInt(20));
                candidate.setLateTime(cursor.getInt(21));
                candidate.setScore(cursor.getString(22));
                sessions.add(session);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return sessions;
    }

    /**
     * Upsert keyed only on the candidate's uuid; findCandidate returning null, including after a
     * query error, leads to an insert.
     */
    public boolean saveCandidate(Candidate candidate) {
        Candidate finded = findCandidate(candidate.getUuid());
        if (finded == null) {
            return insertCandidate(candidate);
        } else {
            return updateCandidate(candidate);
        }
    }

    /**
     * Sets score and status on every candidate row with the given uuid. true is returned even when
     * no row matches.
     */
    public boolean updateScore(String uuid, String score, int status) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("score", score);
            cv.put("status", status);

            database.update("candidates", cv, "uuid=?", new String[]{uuid});
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Overwrites all candidate columns of rows with this uuid, including isUpload from
     * getUpload(), which is how the upload flag changes after insert.
     */
    public boolean updateCandidate(Candidate candidate) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sessionID", candidate.getSessionID());
            cv.put("uuid", candidate.getUuid());
            cv.put("candidateID", candidate.getCandidateID());
            cv.put("candidateNumber", candidate.getCandidateNumber());
            cv.put("displayName", candidate.getDisplayName());
            cv.put("dob", candidate.getDob());
            cv.put("duration", candidate.getDuration());
            cv.put("firstName", candidate.getFirstName());
            cv.put("gender", candidate.getGender());
            cv.put("identityNumber", candidate.getIdentityNumber());
            cv.put("identityType", candidate.getIdentityType());
            cv.put("initials", candidate.getInitials());
            cv.put("lastName", candidate.getLastName());
            cv.put("photoURI", candidate.getPhotoURI());
            cv.put("photoSha1", candidate.getPhotoSha1());
            cv.put("seat", candidate.getSeat());
            cv.put("startTime", candidate.getStartTime());
            cv.put("subject", candidate.getSubject());
            cv.put("field1", candidate.getField1());
            cv.put("field2", candidate.getField2());
            cv.put("field3", candidate.getField3());
            cv.put("status", candidate.getStatus());
            cv.put("shuffle", candidate.getShuffle());
            cv.put("password", candidate.getPassword());
            cv.put("formID", candidate.getForm());
            cv.put("isUpload", candidate.getUpload());
            cv.put("serverURL", candidate.getServerURL());
            cv.put("msgMinTime", candidate.getMsgMinTime());
            cv.put("minTime", candidate.getMinTime());
            cv.put("lateTime", candidate.getLateTime());
            cv.put("mail", candidate.getMail());
            cv.put("score", candidate.getScore());
            cv.put("phone1", candidate.getPhone1());
            cv.put("phone2", candidate.getPhone2());

            database.update("candidates", cv, "uuid=?", new String[]{candidate.getUuid()});
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Reads only sessionID, candidateID, uuid and status; it serves mainly as the existence check
     * for saveCandidate, and loadCandidate is the method that fills the other fields.
     */
    public Candidate findCandidate(String uuid) {
        Candidate candidate = null;
        try {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.query("candidates", new String[]{"sessionID", "candidateID", "uuid", "status"}, "uuid=?", new String[]{uuid}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                candidate = new Candidate();
                candidate.setSessionID(cursor.getString(0));
                candidate.setCandidateID(cursor.getString(1));
                candidate.setUuid(cursor.getString(2));
                candidate.setStatus(cursor.getInt(3));
            }
            cursor.close();
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
        }
        return candidate;
    }

    /**
     * Deletes one file row by its numeric id, passed as text and converted by SQLite's INTEGER
     * affinity.
     */
    public boolean deleteFile(String id) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            database.delete("files", "id=?", new String[]{id});
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }

    /**
     * Removes the candidate rows before the session row, both matched by sessionId and uuid; rows
     * in files are left in place. The two deletes are not in a transaction, so a failure on the
     * second leaves the candidates already removed and returns false.
     */
    public boolean deleteSession(Session session) {
        boolean result = true;
        try {
            SQLiteDatabase database = getDatabase();
            database.delete("candidates", "sessionID=? and uuid=?", new String[]{session.getSessionId(), session.getUuid()});
            database.delete("sessions", "sessionID=? and uuid=?", new String[]{session.getSessionId(), session.getUuid()});
        } catch (Exception ex) {
            FileLog.logException("TestonlineData", ex);
            result = false;
        }
        return result;
    }
}
