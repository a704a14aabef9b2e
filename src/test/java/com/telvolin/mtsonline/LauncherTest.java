/*
 * Drives the app from its launcher against a stub exam server that is started once for the class
 * and stopped after all tests. Each test starts LoadActivity and lets AppRunner wait up to 20
 * seconds for a given screen. With the default server the wait is for the login screen. When a
 * second stub reports a higher version and the app config points at it, the wait is for the update
 * screen. The last test checks the login screen's inline refusal of a short number and its dialog
 * refusal of an unknown one.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvolin.assessment.R;

import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.UpdateActivity;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher checks the version with the server and routes on; the login screen
 * refuses a short or unknown test number.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Shared by every test in the class; it must stay reachable for the whole run, so it is
	 * stopped only in the class-level teardown.
	 */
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
	 * Returns the first activity of the expected class that AppRunner sees within 20000 ms; the
	 * tests treat a null return as failure.
	 */
	private <T extends android.app.Activity> T launch(Class<T> expected) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class);
		return new AppRunner().start(intent, expected, 20000);
	}

	@Test
	public void launcherLandsOnLoginScreen() {
		assertNotNull(launch(LoginActivity.class));
	}

	@Test
	public void newerVersionLeadsToUpdateScreen() throws Exception {
		// A second server whose version reply carries 99.0.0, which the test relies on being newer
		// than the app so the launcher routes to UpdateActivity.
		ExamServer newer = StubServer.start(new JSONObject().put("version", new JSONObject()
				.put("isForce", 0).put("version", "99.0.0").put("releaseDate", 1704067200)
				.put("downloadUri", "").put("downloadAlternateUri", "").put("sha1", "")));
		// The launcher reads its server address from the shared AppConfig singleton, so it must be
		// repointed before launch; the finally block stops the second server even when the
		// assertion fails.
		AppConfig.getInstance().setUrl(newer.getBaseUrl());
		try {
			assertNotNull(launch(UpdateActivity.class));
		} finally {
			newer.stop();
		}
	}

	@Test
	public void loginScreenRefusesShortAndUnknownTestNumbers() {
		AppRunner runner = new AppRunner();
		LoginActivity login = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class),
				LoginActivity.class, 20000);
		((EditText) login.findViewById(R.id.testcode_tv)).setText("1234-567");
		login.findViewById(R.id.login_btnlogin).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());

		((EditText) login.findViewById(R.id.testcode_tv)).setText("99999999");
		login.findViewById(R.id.login_btnlogin).performClick();
		String texts = "";
		// Polls at most 100 times at 100 ms each, about 10 s in total, stopping as soon as "1001"
		// appears. Each pass joins every text of the latest dialog's views with newlines, and a
		// missing dialog counts as empty text.
		for (int i = 0; i < 100 && !texts.contains("1001"); i++) {
			runner.waitFor(null, 100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			texts = dialog == null ? "" : String.join("\n", AppRunner.texts(dialog.getWindow().getDecorView()));
		}
		// The error's pieces keep the space after their labels.
		assertTrue(texts, texts.contains("Error code: 1001"));
	}
}
