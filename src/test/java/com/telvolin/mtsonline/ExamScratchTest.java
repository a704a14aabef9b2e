package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The candidate's exam from the start to the score: the launcher with the test number, the
 * confirm and download screens, then the exam page's part played through the page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamScratchTest {

	private static ExamServer server;
	private final AppRunner run = new AppRunner();
	private WebView web;

	@BeforeClass
	public static void startServer() throws Exception {
		org.json.JSONObject data = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(StubServer.DATA.toPath()), "UTF-8"));
		org.json.JSONObject sess = data.getJSONArray("sessions").getJSONObject(0);
		data.getJSONObject("papers").getJSONObject("F001").put("dir", "paper-scratch");
		server = StubServer.start(new JSONObject().put("papers", data.getJSONObject("papers")));
		System.setProperty("examserver.url", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void candidateSitsTheExamAndGetsAScore() throws Exception {
		// On Wi-Fi, so the confirm screen goes on to the download without the mobile-data warning.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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

		page.invoke("signin", "{\"candidateNumber\":\"1003\"}", "cb");
		await("confirm.html", 10000);
		page.invoke("signin_correct", "{}", "cb");
		await("/Form/items/wait/index.html", 20000);
		log(await("requestStartTest", 10000));
		page.invoke("gotoItem", "{\"step\":1}", "cb");
		await("/Form/items/i1/index.html", 10000);
		long t = System.currentTimeMillis();
		log(await("showDialog", 30000) + " after " + (System.currentTimeMillis() - t));
		page.invoke("dialog_ok", "{}", "cb");
		log(await("requestSaveResponse", 30000) + " after " + (System.currentTimeMillis() - t));
		page.invoke("setResponse", "{\"id\":\"i1\",\"path\":\"\",\"response\":" + JSONObject.quote("[{\"no\":1,\"response\":\"B\"}]") + "}", "cb");
		log(await("/Form/items/i3/index.html", 30000) + " after " + (System.currentTimeMillis() - t));
		log(await("uploading.html", 40000) + " after " + (System.currentTimeMillis() - t));
		log(await("result.html", 40000) + " after " + (System.currentTimeMillis() - t));
		System.out.println("STATE " + StateManager.getState());
		System.out.println(server.getState().toString(1));
	}

	static void log(String s) { System.out.println("PAGE " + s); }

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
			if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
			} else {
				looper.idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
		}
		throw new AssertionError("page never loaded " + part + "; last: " + url);
	}
}
