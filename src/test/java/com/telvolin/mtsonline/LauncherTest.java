package com.telvolin.mtsonline;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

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

/** The start: the launcher checks the version with the server and routes on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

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
		ExamServer newer = StubServer.start(new JSONObject().put("version", new JSONObject()
				.put("isForce", 0).put("version", "99.0.0").put("releaseDate", 1704067200)
				.put("downloadUri", "").put("downloadAlternateUri", "").put("sha1", "")));
		AppConfig.getInstance().setUrl(newer.getBaseUrl());
		try {
			assertNotNull(launch(UpdateActivity.class));
		} finally {
			newer.stop();
		}
	}
}
