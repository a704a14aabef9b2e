/*
 * Runs the candidate's whole path against a stub exam server started once for the class, from
 * LoadActivity with a test code through to the score and back to login, and also checks the
 * download screen's error for a missing skin. AppRunner follows the app from screen to screen.
 * Once the exam page is up, await pumps the main looper one task at a time and watches the
 * WebView's last loaded URL, because the page shows its progress only through those loads. Bridge
 * commands are sent as the page would send them, and the callbacks come back as injected
 * javascript: URLs. At the end the stub's state is read to check the upload and the score.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.DownLoadActivity;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The candidate's exam from the start to the score: the launcher with the test number, the
 * confirm and download screens, then the exam page's part played through the page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamPathTest {

	private static ExamServer server;
	/**
	 * run carries the test across activities; web is set once the exam page is reached, and await
	 * reads it.
	 */
	private final AppRunner run = new AppRunner();
	private WebView web;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A skin package missing once the files are down: the unzip failure shows, with its retry. */
	@Test
	public void missingSkinPackageIsReported() throws Exception {
		Session session = Session.newInstance();
		session.setSessionCode("ABCD1234");
		session.setSkin(true);
		// Clearing the list right after adding to it leaves a session with the skin on and no form
		// files.
		session.addFormFile();
		session.getFormFiles().clear();
		DownLoadActivity download = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
		Dialog alert = null;
		// Polls up to 60 times at 100 ms (6 s), idling the looper each round so dialogs posted
		// from background work appear.
		for (int i = 0; i < 60 && alert == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			alert = ShadowDialog.getLatestDialog();
		}
		assertNotNull(alert);
		assertEquals(download.getString(R.string.download_uzipfailure_msg),
				((TextView) alert.findViewById(R.id.alert_msg)).getText().toString());
	}

	@Test
	public void candidateSitsTheExamAndGetsAScore() throws Exception {
		// On Wi-Fi, so the confirm screen goes on to the download without the mobile-data warning.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The start runs through every screen up to WebActivity; the 30 s bound covers the
		// downloads.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class)
				.putExtra("testcode", "26100001").putExtra("confrim", true);
		WebActivity exam = run.start(start, WebActivity.class, 30000);
		assertNotNull("reached the exam page", exam);
		web = exam.findViewById(R.id.webview);
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("atamts");
		// The page loads on the layout pass after the one that sizes it; Robolectric's window
		// (not app-visible) runs that pass only when asked.
		web.getRootView().requestLayout();
		// The skin package was unpacked and its sign-in page shown.
		assertTrue(await("/skin/skin-26100001/signin.html", 10000).startsWith("file://"));

		page.invoke("signin", "{\"candidateNumber\":\"9999\"}", "cb");
		// An unknown candidate number is refused, and the signin callback must carry errorno 1002.
		assertTrue(await("javascript:cb('signin'", 10000).contains("\"errorno\":1002"));
		// Waits just over a second before the next bridge call, matching the hold the bridge puts
		// on repeated calls.
		Thread.sleep(1100);
		page.invoke("signin", "{\"candidateNumber\":\"1001\"}", "cb");
		await("confirm.html", 10000);
		page.invoke("signin_correct", "{}", "cb");
		// The paper opens on its wait page; the start button asks the server, the app has the
		// page request the start, and the page's next step starts the test.
		await("/Form/items/wait/index.html", 20000);
		page.invoke("button_startTest", "{}", "cb");
		await("requestStartTest", 10000);
		page.invoke("gotoItem", "{\"step\":1}", "cb");

		// For each item the test waits for its page, checks the returned data's id and saves one
		// answer; the final check expects rawScore 100 for these four answers.
		for (String[] answer : new String[][]{{"i1", "B"}, {"i2", "C"}, {"i3", "A"}, {"i4", "D"}}) {
			await("/Form/items/" + answer[0] + "/index.html", 10000);
			page.invoke("getItemData", "{\"type\":1}", "cb");
			assertTrue(await("javascript:cb('getItemData'", 5000).contains("\"id\":\"" + answer[0] + "\""));
			page.invoke("setResponse", "{\"id\":\"" + answer[0] + "\",\"path\":\"\",\"response\":"
					+ JSONObject.quote("[{\"no\":1,\"response\":\"" + answer[1] + "\",\"flags\":{\"isMarked\":0},\"panel\":0}]")
					+ "}", "cb");
			assertTrue(await("javascript:cb('setResponse'", 5000).contains("\"success\":1"));
			// i4 is the last item, so no step follows it; submit comes next.
			if (!answer[0].equals("i4")) {
				// A gotoItem within a second of the last one is held back, so each step waits 1.1
				// s.
				Thread.sleep(1100);
				page.invoke("gotoItem", "{\"step\":1}", "cb");
			}
		}
		page.invoke("submit", "{}", "cb");
		// The stub's item pages run no script, so the last save request goes unanswered; the app
		// submits after its save timeout, uploads, and shows the score.
		await("requestSaveResponse", 10000);
		await("uploading.html", 10000);
		await("result.html", 40000);
		page.invoke("getResult", "{}", "cb");
		assertTrue(await("javascript:cb('getResult'", 5000).contains("\"rawScore\":\"100\""));

		// The stub holds the first session's first candidate, which must be marked uploaded with
		// score 100.
		JSONObject cand = server.getState().getJSONArray("sessions").getJSONObject(0)
				.getJSONArray("candidates").getJSONObject(0);
		assertTrue(cand.getBoolean("uploaded"));
		assertEquals(100.0, cand.getDouble("score"), 0);

		// returnToStart leaves the exam and must bring back the login screen.
		page.invoke("returnToStart", "{}", "cb");
		assertNotNull("back at the login screen", run.waitFor(LoginActivity.class, 10000));
	}

	/**
	 * Runs the app, one main-thread task at a time so no page load goes unseen, until the page's
	 * last loaded URL contains part; returns that URL.
	 */
	private String await(String part, long ms) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		String url = null;
		while (System.currentTimeMillis() < end) {
			url = shadowOf(web).getLastLoadedUrl();
			if (url != null && url.contains(part)) {
				return url;
			}
			Duration next = looper.getNextScheduledTaskTime();
			// A zero time means nothing is queued; a task runs only when its time is due on the
			// shadow uptime, otherwise the clock moves 10 ms and real time 10 ms so background
			// threads can progress.
			if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
			} else {
				looper.idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
		}
		// On timeout the error names the last URL seen, which shows where the path stopped.
		throw new AssertionError("page never loaded " + part + "; last: " + url);
	}
}
