/*
 * Opens the stub paper through ExamFixture for one candidate, has the page call submit and then
 * answer setResponse, and waits for the alert the app shows. alertLeadsTo checks that the alert's
 * message ends with the expected error number, presses its button and returns the activity that
 * the press starts. The second test logs in a candidate on the stub server and confirms them. It
 * then polls server.getState until the answers show as uploaded, and submits once more to reach
 * ExamState.Success. The upload screen is built with ForResult, and its result code is read once
 * it finishes.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.UploadActivity;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The exam page's reaction to the server's answers to getPostAnswerStatus when the candidate
 * submits: 2501 (unknown candidate) and 2502 (not joined) end in an alert that leads back to the
 * login screen; 2503 (already uploaded) counts as uploaded. The upload screen (UploadActivity)
 * hands the same outcomes back to its caller (2502, or 1 when uploaded).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadErrorTest {

	/**
	 * The session code the candidates log in with on the stub data.
	 */
	private static final String TEST_NUMBER = "26100001";
	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Opens the exam on the stub paper for the candidate with this uuid and ID. */
	private static ExamFixture exam(String uuid, String candidateID) throws Exception {
		// Every call opens a fresh exam on the same paper file.
		return ExamFixture.open("stubs/examserver/paper/struct.xml", -1, uuid, candidateID);
	}

	/** The page submits, saves its item when asked, and the app asks the server about the upload. */
	private static void submit(ExamFixture exam) {
		exam.call("submit", "{}");
		exam.call("setResponse", FormNavigationTest.answer("i1", "A"));
	}

	/** Waits for the alert, checks it names the error and presses its button. */
	private static Intent alertLeadsTo(ExamFixture exam, int errorNo) {
		Dialog alert = null;
		// Waits up to 100 rounds of 100 ms; a dialog without alert_msg does not end the wait.
		for (int i = 0; i < 100 && (alert == null || alert.findViewById(R.id.alert_msg) == null); i++) {
			exam.idle(100);
			alert = ShadowDialog.getLatestDialog();
		}
		assertNotNull(alert);
		String text = ((TextView) alert.findViewById(R.id.alert_msg)).getText().toString();
		// The message must end with the number, for example "...2501".
		assertTrue(text, text.endsWith("" + errorNo));
		alert.findViewById(R.id.alert_negativebutton).performClick();
		// The activity started by the button is read from the application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void unknownCandidateGoesBackToLogin() throws Exception {
		ExamFixture exam = exam("uuid-unknown", "C0");
		submit(exam);
		Intent next = alertLeadsTo(exam, 2501);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// The upload screen (answers saved outside the exam) hands 2502 back to its caller.
		UploadActivity upload = uploadScreen();
		// The upload screen's alert also names 2501, yet the code it hands back after the button
		// is 2502.
		alertLeadsTo(exam, 2501);
		assertEquals(2502, finished(exam, upload));
	}

	private static UploadActivity uploadScreen() {
		return Robolectric.buildActivity(UploadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra("ForResult", true))
				.setup().get();
	}

	/** Waits for the upload screen to close and gives the result it hands back. */
	private static int finished(ExamFixture exam, UploadActivity upload) {
		// Waits up to 100 rounds of 100 ms for the screen to finish.
		for (int i = 0; i < 100 && !upload.isFinishing(); i++) {
			exam.idle(100);
		}
		return shadowOf(upload).getResultCode();
	}

	@Test
	public void notJoinedGoesBackToLoginAndUploadedCountsAsDone() throws Exception {
		// The fixture is idled only so that the time service is bound before the login.
		new ExamFixture().idle(300); // the app binds its time service
		Session.newInstance().setServerURL(server.getBaseUrl());
		// A real login on the stub server supplies the uuid that the exams below use.
		ApiResult login = new ApiClient().login(TEST_NUMBER, "1002");
		String uuid = login.getData().getString("uuid");
		ExamFixture exam = exam(uuid, "C1002");
		submit(exam);
		// The candidate has not yet been confirmed, so the server answers 2502.
		Intent next = alertLeadsTo(exam, 2502);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// Joined, the candidate's answers go up; asked again, the server answers 2503.
		new ApiClient().confirmCandidate(TEST_NUMBER, uuid, true, (CustomApplication) RuntimeEnvironment.getApplication());
		// After confirmCandidate has joined the candidate, a new exam on the same uuid uploads its
		// answers.
		exam = exam(uuid, "C1002");
		submit(exam);
		// Polls the server's state for up to 300 rounds of 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && !uploaded(uuid); i++) {
			exam.idle(100);
		}
		assertTrue(uploaded(uuid));
		// A third submit gets 2503, which counts as uploaded: the state becomes Success and the
		// candidate's upload value becomes 1.
		exam = exam(uuid, "C1002");
		submit(exam);
		for (int i = 0; i < 100 && StateManager.getState() != ExamState.Success; i++) {
			exam.idle(100);
		}
		assertEquals(ExamState.Success, StateManager.getState());
		assertEquals(1, Session.getInstance().getCandidate().getUpload());
		// The upload screen also finishes with 1 for this candidate.
		assertEquals(1, finished(exam, uploadScreen()));
	}

	private static boolean uploaded(String uuid) throws Exception {
		JSONObject state = server.getState();
		// Searches the whole state JSON as text for "uploaded":true.
		return state.toString().contains("\"uploaded\":true");
	}
}
