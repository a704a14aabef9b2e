/*
 * Robolectric tests for the codecs, password zips and database helpers. They check that
 * Base64Codec round-trips with the app secret, that PrefUtil.encode is single-line and readable by
 * Base64Codec.decode, and that ZipHelper names and locks archives as expected. They also check
 * that the singleton helpers reopen after being closed or released and keep state per candidate,
 * that logging survives a blocked log folder, and that an old session database is upgraded.
 * Several tests set up the Session first, because the state helpers depend on the current
 * candidate.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvolin.mtsonline.database.DownloadManager;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.util.ZipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rules under the protocol and the stored state: the transport and key encodings, the
 * password zips, and the database helpers opening again.
 * Robolectric for android.util.Base64 and SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecAndStorageTest {

	@Test
	public void encodingsRoundTrip() {
		String key = AppConfig.getInstance().getSecret();
		// One short ASCII value and one mixed-script value longer than the key, so the key has to
		// repeat over the input.
		for (String plain : new String[] {"exam-answers", "一个比密钥更长的密码 with ASCII too, longer than the key"}) {
			String cipher = Base64Codec.encode(plain, key);
			// The cipher text must not contain the plain text, so a plain Base64 of it would fail
			// here.
			assertFalse(cipher.contains(plain));
			assertEquals(plain, Base64Codec.decrypt(cipher, key));
		}
		// Request values: one line of Base64 however long, read back by the reply decoder.
		byte[] value = "{\"deviceInfo\":\"设备 0123456789 0123456789 0123456789 0123456789 0123456789\"}"
				.getBytes(StandardCharsets.UTF_8);
		String encoded = PrefUtil.encode(value);
		// The value is long enough that line-wrapped Base64 would break it, so the absence of a
		// newline shows NO_WRAP is in effect.
		assertFalse(encoded.contains("\n"));
		assertArrayEquals(value, Base64Codec.decode(encoded));
		assertEquals("exam-photos", Base64Codec.buildBucketName("exam-photos", ""));
		// A non-empty region goes in front of the bucket name, joined by a hyphen.
		assertEquals("cn-exam-photos", Base64Codec.buildBucketName("exam-photos", "cn"));
	}

	/** The answer zips as UploadThread makes them: named after the folder, its files at the top, locked by the password. */
	@Test
	public void passwordZipAndUnzip() throws Exception {
		File root = Files.createTempDirectory("zip").toFile();
		File responses = new File(root, "responses");
		responses.mkdirs();
		Files.write(new File(responses, "responses.json").toPath(), "{\"responses\":[]}".getBytes(StandardCharsets.UTF_8));
		String password = Base64Codec.encode("stub-response-pass", AppConfig.getInstance().getSecret());

		// The trailing slash still yields "responses.zip". With includeRootFolder false,
		// responses.json sits at the top of the archive, which is why it is found directly under
		// out.
		String zip = ZipHelper.compress(responses.getPath() + "/", root.getPath(), false, password);
		assertEquals(new File(root, "responses.zip").getPath(), zip);
		File out = new File(root, "out");
		// A wrong password must fail quietly with false before the right one is tried in the same
		// folder.
		assertFalse(ZipHelper.unzip(zip, out.getPath(), "wrong"));
		assertTrue(ZipHelper.unzip(zip, out.getPath(), password));
		assertEquals("{\"responses\":[]}", new String(Files.readAllBytes(new File(out, "responses.json").toPath()), StandardCharsets.UTF_8));
	}

	/** The helpers are singletons whose database is closed after use and must open again; each candidate has its own state. */
	@Test
	public void databaseHelpersReopen() {
		Context context = RuntimeEnvironment.getApplication();
		candidate("U1");
		StateDataBaseHelper state = StateDataBaseHelper.getInstance(context);
		assertTrue(state.saveCurrentItem("i2"));
		// Closing the database and then reading shows the helper opens it again on demand.
		state.shutdown();
		assertEquals("i2", state.getCurrentItem());
		StateDataBaseHelper.release();
		// After release a new instance reads the same value, so the item was stored, not only
		// cached.
		assertEquals("i2", StateDataBaseHelper.getInstance(context).getCurrentItem());

		candidate("U2");
		StateDataBaseHelper other = StateDataBaseHelper.getInstance(context);
		assertNotSame(state, other);
		// A different candidate gets its own helper and sees no current item.
		assertNull(other.getCurrentItem());
		StateDataBaseHelper.release();

		DownloadManager downloads = DownloadManager.getInstance(context);
		downloads.saveDownloadLength("F001.zip", 1000);
		downloads.getDatabase().close();
		// The length is still readable after the database was closed directly from outside.
		assertEquals(1000, downloads.getDownloadLength("F001.zip"));
		downloads.release();
		// After release a fresh instance reports 0 for the same file.
		assertEquals(0, DownloadManager.getInstance(context).getDownloadLength("F001.zip"));
	}

	/** A log folder that can't be written to loses the line; the app goes on. */
	@Test
	public void unwritableLogFolderLosesTheLine() throws Exception {
		File log = new File(FileUtils.LOG_DIR);
		new FileCleaner(log.getPath());
		log.getParentFile().mkdirs();
		// A plain file at the log folder's path means the folder cannot be created.
		assertTrue(log.createNewFile());
		try {
			// The test passes when this returns without throwing.
			FileLog.logError("test", "lost");
		} finally {
			// The file is removed in finally so later tests can write logs.
			log.delete();
		}
	}

	/** A database left at version 2 is rebuilt at the current schema and opens. */
	@Test
	public void oldSessionDatabaseUpgrades() {
		File file = new File(FileUtils.getAppDir(), "Testonline.db");
		file.getParentFile().mkdirs();
		// Any file left from an earlier run is removed so the version-2 database is built fresh.
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE sessions (id INTEGER)");
		old.setVersion(2);
		old.close();
		TestonlineDatabase db = new TestonlineDatabase(RuntimeEnvironment.getApplication());
		// Opening through TestonlineDatabase must raise the version from 2 to 9.
		assertEquals(9, db.getDatabase().getVersion());
		db.getDatabase().close();
	}

	/**
	 * Sets the session and candidate that the per-candidate helpers use; only the uuid differs
	 * between the candidates in databaseHelpersReopen.
	 */
	private static void candidate(String uuid) {
		Session session = Session.newInstance();
		session.setSessionId("S1");
		session.createCandidate().setUuid(uuid);
	}
}
