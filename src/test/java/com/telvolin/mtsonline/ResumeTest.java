/*
 * Checks what the launcher does with an unfinished stored exam. After Records.sitPartway leaves a
 * session, starting LoadActivity opens RecoveryActivity. Its continue button returns to the web
 * page. Its cancel button, confirmed in a dialog, uploads, finishes or drops the session,
 * depending on the stored status and the session type. Most tests use the stub server shared by
 * the class; tests that stop or restart a server use their own, set through AppConfig before
 * sitting. Each test compares the stored candidate's status code with the server's candidate
 * flags.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.RecoveryActivity;
import com.telvolin.mtsonline.ui.UploadActivity;
import com.telvolin.mtsonline.ui.WebActivity;
import com.telvolin.mtsonline.util.FileUtils;

import examserver.ExamServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Resuming an interrupted exam from the launcher: continue, exit to the upload, return home. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	@After
	public void clearRecords() {
		Records.clear();
	}

	/**
	 * Finds the candidate by number in the first session of the server's state; a missing number
	 * fails the test with the number as its message.
	 */
	private static JSONObject candidate(ExamServer on, String number) throws Exception {
		JSONArray cands = on.getState().getJSONArray("sessions").getJSONObject(0).getJSONArray("candidates");
		for (int i = 0; i < cands.length(); i++) {
			if (cands.getJSONObject(i).getString("candidateNumber").equals(number)) {
				return cands.getJSONObject(i);
			}
		}
		throw new AssertionError(number);
	}

	/**
	 * The first stored session's candidate, or null when the database holds no session, which
	 * returnHomeDropsTheRecord checks for.
	 */
	private static Candidate stored() {
		List<Session> sessions = TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).listSessions();
		return sessions.isEmpty() ? null : sessions.get(0).getCandidate();
	}

	@Test
	public void continueReturnsToTheCurrentItem() throws Exception {
		String left = Records.sitPartway("1001");
		// Taken in seconds just after the sign-in, as the base for the expected time left.
		long started = System.currentTimeMillis() / 1000L;
		// 16 is the stored status right after sitPartway; the type 2 test without a server expects
		// it to stay the same.
		assertEquals(16, stored().getStatus());
		AppRunner runner = new AppRunner();
		RecoveryActivity recovery = runner.start(Records.launcher(), RecoveryActivity.class, 20000);
		assertNotNull(recovery);
		recovery.findViewById(R.id.recovery_continue).performClick();
		WebActivity web = runner.waitFor(WebActivity.class, 20000);
		assertNotNull(web);
		// showPage forces the second layout that lets the page load, so the last loaded URL
		// belongs to the resumed item.
		String url = shadowOf(Records.showPage(runner, web)).getLastLoadedUrl();
		assertEquals("i2", left);
		assertTrue(url, url.endsWith("/Form/items/i2/index.html"));
		assertEquals(ExamState.ExamIng, StateManager.getState());
		// The form's time left is the server's remaining time (from the candidate's start, 1200 s)
		// less the candidate's late time.
		long late = stored().getLateTime();
		assertTrue(late > 5);
		// Expected value is 1200 minus the seconds since started minus late, give or take 4; for
		// example, 10 s after started with late 7 the form should hold 1183, and anything from
		// 1179 to 1187 passes.
		assertEquals(1200 - (System.currentTimeMillis() / 1000L - started) - late, MtsForm.getInstance().getLeftTime(), 4);
	}

	@Test
	public void exitUploadsTheAnswers() throws Exception {
		Records.sitPartway("1002");
		AppRunner runner = new AppRunner();
		RecoveryActivity recovery = runner.start(Records.launcher(), RecoveryActivity.class, 20000);
		recovery.findViewById(R.id.recovery_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		assertNotNull(runner.waitFor(UploadActivity.class, 10000));
		// Polls the server for up to 15 s for the uploaded flag, then waits one more second before
		// reading the local upload mark, which must be 1.
		long end = System.currentTimeMillis() + 15000;
		while (!candidate(server, "1002").getBoolean("uploaded") && System.currentTimeMillis() < end) {
			runner.waitFor(null, 500);
		}
		assertTrue(candidate(server, "1002").getBoolean("uploaded"));
		runner.waitFor(null, 1000);
		assertEquals(1, stored().getUpload());
	}

	/** Sits 1001 partway on its own server and confirms the exit of its recovery as a type 2 session. */
	private static RecoveryActivity exitTypeTwo(AppRunner runner, ExamServer own, boolean serverGone) throws Exception {
		// Set before sitting, so the candidate joins and signs in on the given server, which the
		// caller may then stop without touching the shared one.
		AppConfig.getInstance().setUrl(own.getBaseUrl());
		Records.sitPartway("1001");
		RecoveryActivity recovery = runner.start(Records.launcher(), RecoveryActivity.class, 20000);
		// Type 2 is forced on the session singleton once the recovery screen is up, so the exit
		// takes the path the two tests below compare with and without a server.
		Session.getInstance().setType(2);
		if (serverGone) {
			// Stopping the server only after recovery opened means that only the exit's own
			// requests find no server.
			own.stop();
		}
		recovery.findViewById(R.id.recovery_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		return recovery;
	}

	@Test
	public void typeTwoExitFinishesTheTest() throws Exception {
		ExamServer own = StubServer.start(new JSONObject());
		try {
			AppRunner runner = new AppRunner();
			exitTypeTwo(runner, own, false);
			assertNotNull(runner.waitFor(LoginActivity.class, 10000));
			assertTrue(candidate(own, "1001").getBoolean("finished"));
			// After a type 2 exit, the server marks the candidate finished and the stored status
			// becomes 1792.
			assertEquals(1792, stored().getStatus());
		} finally {
			own.stop();
		}
	}

	@Test
	public void typeTwoExitWithoutTheServerKeepsTheRecord() throws Exception {
		AppRunner runner = new AppRunner();
		// The server started here is stopped inside exitTypeTwo, so this test needs no finally
		// block.
		RecoveryActivity recovery = exitTypeTwo(runner, StubServer.start(new JSONObject()), true);
		runner.waitFor(null, 3000);
		// With the server gone, recovery stays open and the stored status stays 16.
		assertFalse(recovery.isFinishing());
		assertEquals(16, stored().getStatus());
	}

	@Test
	public void returnHomeDropsTheRecord() throws Exception {
		Records.sitPartway("1003");
		TestonlineDatabase db = TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication());
		Candidate candidate = stored();
		// Setting status 5 on the stored candidate makes cancel take the return-home path instead
		// of the upload.
		candidate.setStatus(5);
		db.updateCandidate(candidate);
		// The answers directory is checked to exist first, so its absence afterwards shows that
		// the exit removed it.
		String answers = FileUtils.getFormAnswerDir();
		assertTrue(new File(answers).exists());
		AppRunner runner = new AppRunner();
		RecoveryActivity recovery = runner.start(Records.launcher(), RecoveryActivity.class, 20000);
		recovery.findViewById(R.id.recovery_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		assertNotNull(runner.waitFor(LoginActivity.class, 10000));
		// Return home clears the candidate's joined flag on the server, deletes the stored session
		// and removes the answers directory.
		assertFalse(candidate(server, "1003").getBoolean("joined"));
		assertEquals(null, stored());
		assertFalse(new File(answers).exists());
	}

	@Test
	public void candidateTheServerDoesNotKnowGoesBackToLogin() throws Exception {
		ExamServer own = StubServer.start(new JSONObject());
		AppConfig.getInstance().setUrl(own.getBaseUrl());
		Records.sitPartway("1001");
		own.stop();
		// A new server on the same port, built from StubServer.DATA, holds none of the sign-in
		// made on the stopped one.
		ExamServer restarted = new ExamServer(own.getPort(), StubServer.DATA);
		restarted.start();
		try {
			AppRunner runner = new AppRunner();
			RecoveryActivity recovery = runner.start(Records.launcher(), RecoveryActivity.class, 20000);
			recovery.findViewById(R.id.recovery_continue).performClick();
			assertNotNull(runner.waitFor(LoginActivity.class, 10000));
			// Continuing then leads to login and keeps the record, with status 1536, rather than
			// deleting it.
			assertEquals(1536, stored().getStatus());
		} finally {
			restarted.stop();
		}
	}
}
