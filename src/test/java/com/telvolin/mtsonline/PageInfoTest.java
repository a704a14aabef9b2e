package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;
import com.telvolin.mtsonline.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** The exam page asks the app what it holds: candidate, device, test, OS, address, status, views. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {

	/**
	 * Opens the exam page with a candidate and a parsed paper through the app's developer mode:
	 * the paper lies in dev/devpaper, the logo is tapped twice, the code is entered.
	 */
	static ExamPage openPage() throws Exception {
		Path dev = Paths.get(FileUtils.getDevDir());
		Path paper = Paths.get("stubs/examserver/paper");
		try (Stream<Path> files = Files.walk(paper)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = dev.resolve("devpaper").resolve(paper.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else if (!Files.exists(to)) {
					Files.copy(from, to);
				}
			}
		}
		Files.write(dev.resolve(".development"), new byte[0]);
		AppRunner runner = new AppRunner();
		LoginActivity login = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class),
				LoginActivity.class, 1000);
		login.findViewById(R.id.logo_view).performClick();
		login.findViewById(R.id.logo_view).performClick();
		((EditText) login.findViewById(R.id.testcode_tv)).setText("devpaper");
		login.findViewById(R.id.login_btnlogin).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		WebActivity web = runner.waitFor(WebActivity.class, 10000);
		assertNotNull(web);
		runner.waitFor(null, 1000);
		return new ExamPage(runner, web);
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
			this.view = ReflectionHelpers.getField(web, "webView");
			this.bridge = (JavaScriptInterface) shadowOf(view).getJavascriptInterface("atamts");
		}

		/** The JSON the app answers command with, or null. */
		JSONObject call(String command, JSONObject param) throws Exception {
			String prefix = "javascript:cb('" + command + "','";
			bridge.invoke(command, param.toString(), "cb");
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				runner.waitFor(null, 50);
				String url = shadowOf(view).getLastLoadedUrl();
				if (url != null && url.startsWith(prefix)) {
					return new JSONObject(url.substring(prefix.length(), url.length() - 3));
				}
			}
			return null;
		}
	}

	@Test
	public void pageGetsWhatTheAppHolds() throws Exception {
		ExamPage page = openPage();
		assertEquals("10010", page.call("getCandidateInfo", new JSONObject()).getJSONObject("data").getString("candidateNumber"));
		JSONObject device = page.call("getDeviceInfo", new JSONObject()).getJSONObject("data");
		assertEquals("android", device.getString("os"));
		assertEquals("phone", device.getString("deviceType"));
		assertEquals(AppConfig.getInstance().getVersion(), device.getString("version"));
		assertEquals(1, page.call("getTestInfo", new JSONObject()).getInt("success"));
		assertEquals("android", page.call("getOS", new JSONObject()).getString("os"));
		assertEquals(device.getString("ip"), page.call("getIpAddress", new JSONObject()).getString("ip"));
		assertEquals(1, page.call("getTestStatus", new JSONObject()).getInt("success"));
		assertEquals(1, page.call("changeView", new JSONObject()).getInt("success"));
		assertEquals(1, page.call("showVirtualKeyboard", new JSONObject()).getInt("success"));
		JSONObject uri = page.call("getUriInfo", new JSONObject().put("type", 101).put("args", "")).getJSONObject("data");
		assertEquals(101, uri.getInt("type"));
	}
}
