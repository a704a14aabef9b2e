/*
 * Builds a candidate already mid-exam without going through the login and download screens, then
 * gives tests the page bridge and the web view's shadow to play and observe the page. open resets
 * the Session and MtsForm singletons, parses the paper, sets ExamIng, registers the section and
 * form countdowns with TimeCallClient, then starts WebActivity. call, run and idle pump the main
 * looper and collect every URL or script the app loads, in order. Only one fixture is live at a
 * time: the static last lets the next open cancel the previous page's timer.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.TestInfoConfrimActivity;
import com.telvolin.mtsonline.ui.TestLoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;

import examserver.ExamServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The demo test (test number 00000000) on the bundled replies, with its form from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

	/**
	 * Started before the first test and stopped after the last; its base URL builds the form and
	 * skin addresses typed on the confirm screen.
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

	@After
	public void clearRecords() {
		Records.clear();
	}

	@Test
	public void demoTestRunsOnTheBundledReplies() throws Exception {
		Records.wifi();
		AppRunner runner = new AppRunner();
		LoginActivity login = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class, 5000);
		((EditText) login.findViewById(R.id.testcode_tv)).setText("00000000");
		login.findViewById(R.id.login_btnlogin).performClick();
		TestLoginActivity testLogin = runner.waitFor(TestLoginActivity.class, 3000);
		EditText password = (EditText) testLogin.findViewById(R.id.testlogin_tv);
		password.setText("12345678");
		testLogin.findViewById(R.id.testlogin_btnlogin).performClick();
		// There is no screen to wait for here, so this only runs the app for 300 ms to give a
		// rejection time to show.
		runner.waitFor(null, 300);
		assertSame(testLogin, runner.current);
		assertFalse(testLogin.isFinishing());
		password.setText("19283746");
		testLogin.findViewById(R.id.testlogin_btnlogin).performClick();
		TestInfoConfrimActivity info = runner.waitFor(TestInfoConfrimActivity.class, 3000);
		assertNotNull(info);
		// The form and skin addresses are typed over the ones the bundled reply names.
		((EditText) info.findViewById(R.id.test_infoconfirm_formdown)).setText(server.getBaseUrl() + "/demo/form.zip");
		((EditText) info.findViewById(R.id.test_infoconfirm_skindown)).setText(server.getBaseUrl() + "/demo/skin.zip");
		((EditText) info.findViewById(R.id.test_infoconfirm_email)).setText("tester@mail.example");
		info.findViewById(R.id.test_infoconfirm_submit).performClick();
		// The long bound covers downloading both packages from the stub and unpacking them.
		WebActivity web = runner.waitFor(WebActivity.class, 20000);
		assertNotNull(web);
		assertTrue(Session.getInstance().isSpecial());
		WebView view = Records.showPage(runner, web);
		// The sign-in page comes from the typed skin, unpacked in the session's folder.
		assertTrue(shadowOf(view).getLastLoadedUrl().matches("file://.*/skin-00000000/.*/signin\\.html"));
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(view).getJavascriptInterface("atamts");
		// Candidate 0001 signs in, then signin_correct confirms, after which the exam must be in
		// ExamIng on item i1.
		page.invoke("signin", "{\"candidateNumber\":\"0001\"}", "cb");
		runner.waitFor(null, 1500);
		page.invoke("signin_correct", "{}", "cb");
		runner.waitFor(null, 2500);
		assertEquals(ExamState.ExamIng, StateManager.getState());
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/Form/items/i1/index.html"));
		// Submit does not finish at once: the app first asks the page to save, and the page
		// answers next.
		page.invoke("submit", "{}", "cb");
		runner.waitFor(null, 1000);
		// The page answers the save request that comes before the submit.
		page.invoke("setResponse", "{\"id\":\"i1\",\"response\":\"[{\\\"no\\\":1,\\\"response\\\":\\\"B\\\"}]\",\"path\":\"\"}", "cb");
		runner.waitFor(null, 2500);
		assertEquals(ExamState.Success, StateManager.getState());
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/end.html"));
		// No stored object key contains answers/, so the demo's response was never uploaded.
		assertFalse(server.getState().getJSONArray("objects").toString().contains("answers/"));
	}
}
