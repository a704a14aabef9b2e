/*
 * Opens UpdateActivity with intents like those LoadActivity builds, serves files from the stub
 * server through putFile, and waits with waitForStart until the screen starts another activity,
 * finishes or shows a dialog. The SHA-1 in the intent is checked against the downloaded bytes. A
 * match either hands an APK to an installer intent or installs the zipped library; a mismatch
 * leaves the network alert.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.UpdateActivity;
import com.telvolin.mtsonline.util.FileUtils;

import examserver.ExamServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update screen downloads the new version or the web view engine's library from the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Returns the lowercase hex of the SHA-1 digest, 40 characters for 20 bytes; b & 0xff turns
	 * each byte into 0 to 255 so it prints as two digits, for example -1 as ff.
	 */
	private static String sha1(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** The screen as LoadActivity opens it for a newer version. */
	private static Intent newVersion(String name, String sha1) {
		// Both download URIs point at the same file on the stub server.
		return new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
				.putExtra("isforce", false).putExtra("releaseDate", 1704067200).putExtra("version", "2.0.0")
				.putExtra("downloadUri", server.getBaseUrl() + "/files/" + name)
				.putExtra("downloadAlternateUri", server.getBaseUrl() + "/files/" + name).putExtra("sha1", sha1);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 seconds), running the main looper each time. It
	 * returns the next started activity, or null if the screen finished or a dialog appeared
	 * without starting one, or if time ran out.
	 */
	private static Intent waitForStart(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null || activity.isFinishing() || ShadowDialog.getLatestDialog() != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void newVersionIsDownloadedAndHandedToInstaller() throws Exception {
		byte[] apk = "new version".getBytes(StandardCharsets.UTF_8);
		// Served under /files/ followed by this path, which is the URL newVersion builds.
		server.putFile("app/MTSOnline2.apk", apk);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
				newVersion("app/MTSOnline2.apk", sha1(apk))).setup().get();
		// Pressing update starts the download; the install intent's data path names the saved
		// file, whose bytes must equal the ones served.
		update.findViewById(R.id.update_udpate).performClick();
		Intent install = waitForStart(update);
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void webViewEngineLibraryIsDownloadedAndInstalled() throws Exception {
		byte[] so = "core library".getBytes(StandardCharsets.UTF_8);
		// Builds, in memory, a zip holding a single entry named libxwalkcore.so.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("libxwalkcore.so"));
			out.write(so);
		}
		server.putFile("libs/libxwalkcore.zip", zip.toByteArray());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
				.putExtra("updateType", 1).putExtra("downloadUri", server.getBaseUrl() + "/files/libs/libxwalkcore.zip")
				.putExtra("sha1", sha1(zip.toByteArray()).toUpperCase());
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		// No button is pressed, because with updateType 1 the download starts by itself, and the
		// screen finishes with result 10001.
		waitForStart(update);
		assertTrue(update.isFinishing());
		assertEquals(10001, shadowOf(update).getResultCode());
		// The installer is checked against the SHA-1 of the unzipped library, not of the zip.
		assertTrue(new org.xwalk.core.CoreLibraryInstaller(update).isInstalled(sha1(so)));
	}

	/** A download whose SHA-1 is not the one the server named is not installed; the retry shows. */
	@Test
	public void wrongSha1IsNotInstalled() throws Exception {
		server.putFile("app/bad.apk", "broken".getBytes(StandardCharsets.UTF_8));
		// The SHA-1 given is that of other bytes, so it cannot match the download.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
				newVersion("app/bad.apk", sha1("other".getBytes(StandardCharsets.UTF_8)))).setup().get();
		update.findViewById(R.id.update_udpate).performClick();
		// null means no installer was started and the dialog ended the wait.
		assertNull(waitForStart(update));
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg);
		assertEquals(update.getString(R.string.update_networkanomaly_msg), message.getText().toString());
		// Deletes the file left in the download folder under the name built from version 2.0.0, so
		// later tests do not find it.
		new File(FileUtils.getDownloadDir() + "MTSOnline2.0.0.apk").delete();
	}
}
