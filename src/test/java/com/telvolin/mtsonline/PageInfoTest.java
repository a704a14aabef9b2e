/*
 * Drives the app in Robolectric up to the exam paper's wait page, then plays the page's side of
 * the JavaScript bridge and checks the JSON replies. openPage runs the launch, sign-in and confirm
 * steps and returns an ExamPage, which PageMediaTest also uses. ExamPage.call sends a command
 * through the bridge object and reads the reply back from the javascript: URL the app loads into
 * the WebView. One stub server serves the whole class, and the local database is wiped after every
 * test so no signed-in candidate carries over.
 */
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
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.ui.InfoConfirmActivity;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.WebActivity;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The exam page asks the app what it holds: candidate, device, test, OS, address, status, views. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {

	/**
	 * Shared by every test in the class. liveSessionRegistersOnTheLivePage builds its expected
	 * URLs from this server's base URL, while openPage takes the app's server address from the
	 * examserver.url system property instead.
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

	/** The signed-in candidate would lead later tests' start to the recovery screen. */
	@After
	public void forgetCandidate() {
		// Runs after each test, so the next openPage starts from an empty local database.
		TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
	}

	/**
	 * The exam path's first steps (as in ExamPathTest): on Wi-Fi the launcher joins 26100001 and
	 * confirms it, the paper is downloaded, the candidate signs in and confirms on the page; the
	 * paper opens on its wait page. Each candidate signs in once per server.
	 */
	static ExamPage openPage(String candidateNumber) throws Exception {
		// What an earlier test in this JVM left in the app's singletons: its server and its candidate.
		AppConfig.getInstance().setUrl(System.getProperty("examserver.url"));
		TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Reports a connected Wi-Fi network as the active one, the network state the launch path
		// here is run under.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AppRunner runner = new AppRunner();
		// The session code and the confrim flag go in as intent extras; runner.start then runs the
		// app until a WebActivity is on top, allowing up to 30000 ms.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class)
				.putExtra("testcode", "26100001").putExtra("confrim", true);
		WebActivity web = runner.start(start, WebActivity.class, 30000);
		assertNotNull(web);
		ExamPage page = new ExamPage(runner, web);
		page.view.getRootView().requestLayout();
		page.await("signin.html", 10000);
		// The candidate number is spliced into the JSON text unescaped, so it must hold no
		// characters that need JSON escaping; "cb" is the callback name that ExamPage.call's
		// prefix expects in the reply URL.
		page.bridge.invoke("signin", "{\"candidateNumber\":\"" + candidateNumber + "\"}", "cb");
		page.await("confirm.html", 10000);
		page.bridge.invoke("signin_correct", "{}", "cb");
		page.await("/Form/items/wait/index.html", 20000);
		return page;
	}

	/** Plays the page's part: calls the bridge and reads the reply the app loads into the page. */
	static class ExamPage {
		final AppRunner runner;
		final WebActivity web;
		final WebView view;
		final JavaScriptInterface bridge;

		ExamPage(AppRunner runner, WebActivity web) {
			this.runner = runner;
			this.web = web;
			// Read by reflection from the activity's field named webView, so renaming that field
			// breaks every page test.
			this.view = ReflectionHelpers.getField(web, "webView");
			// The object registered on the WebView under the JavaScript name atamts; calling its
			// invoke directly stands in for the page's script.
			this.bridge = (JavaScriptInterface) shadowOf(view).getJavascriptInterface("atamts");
		}

		/** Runs the app one main-thread task at a time until the page's last URL contains part. */
		String await(String part, long ms) throws InterruptedException {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				String url = shadowOf(view).getLastLoadedUrl();
				if (url != null && url.contains(part)) {
					return url;
				}
				Duration next = looper.getNextScheduledTaskTime();
				// A zero Duration is taken as nothing queued, and a task runs only once its time
				// has come on the simulated clock.
				if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
					// Exactly one task runs before the URL is checked again, so the loop stops at
					// the first matching URL before a later task can load another one over it.
					looper.runOneTask();
				} else {
					// Otherwise the simulated clock moves 10 ms and the thread sleeps 10 ms of
					// real time, giving background threads a chance to post their results to the
					// main looper.
					looper.idleFor(Duration.ofMillis(10));
					Thread.sleep(10);
				}
			}
			// The limit is measured in wall-clock time, so ms bounds real time, not simulated
			// time.
			throw new AssertionError("page never loaded " + part);
		}

		/** The JSON the app answers command with, as the page reads its quoted script argument. */
		JSONObject call(String command, JSONObject param) throws Exception {
			// For command getOS the prefix is javascript:cb('getOS',' which is 23 characters; the
			// reply's JSON follows it as an escaped string argument.
			String prefix = "javascript:cb('" + command + "','";
			bridge.invoke(command, param.toString(), "cb");
			String url = await(prefix, 5000);
			// Cuts off the prefix and the last three characters, which close the argument and the
			// call, then strips each backslash escape so that \" becomes a plain quote before the
			// text is parsed.
			return new JSONObject(url.substring(prefix.length(), url.length() - 3).replaceAll("\\\\(.)", "$1"));
		}
	}

	@Test
	public void pageGetsWhatTheAppHolds() throws Exception {
		ExamPage page = openPage("1001");
		// The reply must carry the same number openPage signed in with.
		assertEquals("1001", page.call("getCandidateInfo", new JSONObject()).getJSONObject("data").getString("candidateNumber"));
		JSONObject deviceInfo = page.call("getDeviceInfo", new JSONObject());
		JSONObject device = deviceInfo.getJSONObject("data");
		// The display list sits at the reply's top level, beside data rather than inside it.
		assertTrue(deviceInfo.getJSONArray("displays").getJSONObject(0).getInt("width") > 0);
		assertEquals("android", device.getString("os"));
		assertEquals("phone", device.getString("deviceType"));
		assertEquals(AppConfig.getInstance().getVersion(), device.getString("version"));
		assertEquals(1, page.call("getTestInfo", new JSONObject()).getInt("success"));
		assertEquals("android", page.call("getOS", new JSONObject()).getString("os"));
		// The address from getIpAddress must match the one getDeviceInfo reported.
		assertEquals(device.getString("ip"), page.call("getIpAddress", new JSONObject()).getString("ip"));
		assertEquals(1, page.call("getTestStatus", new JSONObject()).getInt("success"));
		assertEquals(1, page.call("changeView", new JSONObject()).getInt("success"));
		assertEquals(1, page.call("showVirtualKeyboard", new JSONObject()).getInt("success"));
		// getUriInfo echoes the requested type back inside data.
		JSONObject uri = page.call("getUriInfo", new JSONObject().put("type", 101).put("args", "")).getJSONObject("data");
		assertEquals(101, uri.getInt("type"));
	}

	/**
	 * A live session (26100003) shows its logos on the confirm screen, then registers on the stub's
	 * live page, which asks for the session's logo.
	 */
	@Test
	public void liveSessionRegistersOnTheLivePage() throws Exception {
		Records.wifi();
		AppRunner runner = new AppRunner();
		// No confrim extra is passed here: the test waits for InfoConfirmActivity and presses its
		// confirm button itself later.
		InfoConfirmActivity info = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class)
				.putExtra("testcode", "26100003"), InfoConfirmActivity.class, 30000);
		ImageView logo = info.findViewById(R.id.change_logo), titleLogo = info.findViewById(R.id.change_logo_title);
		// The logos load asynchronously, so the loop polls up to 100 times, letting the app run 50
		// ms each time, about 5 s in all; if a logo never arrives, the assertions below fail on a
		// null drawable.
		for (int i = 0; i < 100 && (logo.getDrawable() == null || titleLogo.getDrawable() == null); i++) {
			runner.waitFor(null, 50);
		}
		assertEquals(48, logo.getDrawable().getIntrinsicHeight());
		assertEquals(48, titleLogo.getDrawable().getIntrinsicHeight());
		info.findViewById(R.id.infoconfirm_confirm).performClick();
		WebActivity web = runner.waitFor(WebActivity.class, 30000);
		ExamPage page = new ExamPage(runner, web);
		page.view.getRootView().requestLayout();
		// Only the URL up to the # is matched, whatever follows it.
		page.await(server.getBaseUrl() + "/files/stubs/examserver/live.html#", 10000);
		String logoUrl = server.getBaseUrl() + "/files/src/main/res/mipmap-mdpi/ic_launcher.png";
		JSONObject data = page.call("getUriInfo", new JSONObject().put("type", 91).put("args", "")).getJSONObject("data");
		// The reply's uri must be the file the image loader's disk cache holds for the logo URL,
		// so the page is given the path of the locally cached copy rather than the server URL.
		assertEquals(ImageLoader.getInstance().getDiskCache().get(logoUrl).getAbsolutePath(), data.getString("uri"));
	}
}
