/*
 * Drives the settings, help, about and advanced screens through AppRunner and Robolectric, with
 * the stub exam server started for the class so that the app's settings point at it. The cache
 * test creates a 3 MB download file, then reads the size the settings screen shows before and
 * after clearing. The gate tests type into the password field and check whether the gate finishes.
 * The last test saves advanced settings, resets AppConfig and the examserver.url property, runs
 * the application's onCreate again and reads the saved values back. login opens the login screen
 * for the other steps, and page reads the web view's last loaded URL to tell which bundled page
 * was shown.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.AdminLoginActivity;
import com.telvolin.mtsonline.ui.AdvancedActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.OtherActivity;
import com.telvolin.mtsonline.ui.SettingActivity;
import com.telvolin.mtsonline.ui.TestLoginActivity;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;

import examserver.ExamServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The settings screen, the help and about pages, and the advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static ExamServer server;

	/** With the app pointed at the stub server (URL type 2), the help pages are the bundled ones. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Starts LoginActivity through the runner, naming it as the screen to wait for with a 5000 ms
	 * limit.
	 */
	private static LoginActivity login(AppRunner runner) {
		return runner.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class, 5000);
	}

	/**
	 * Reads the URL that Robolectric's shadow recorded as last loaded in the screen's web view;
	 * this is how the tests tell which bundled page is showing.
	 */
	private static String page(OtherActivity other) {
		return shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void settingsShowCacheSizeAndVersionAndClearTheCache() throws Exception {
		// Under the host the free space reads as low, so the size counts the sessions' folder too.
		new FileCleaner(FileUtils.getDownloadDir());
		new FileCleaner(FileUtils.getSessionDir());
		FileUtils.createAppDirs();
		File cached = new File(FileUtils.getDownloadDir(), "F001.zip");
		try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
			// setLength makes a file of 3 * 1024 * 1024 = 3145728 bytes without writing any
			// content, and the screen shows that as "3.0MB".
			f.setLength(3 * 1024 * 1024);
		}
		AppRunner runner = new AppRunner();
		login(runner).findViewById(R.id.title_set_btn).performClick();
		SettingActivity settings = runner.waitFor(SettingActivity.class, 3000);
		// Waits 300 ms without naming a screen, so the cache size has time to appear before it is
		// read.
		runner.waitFor(null, 300);
		assertEquals("3.0MB", ((TextView) settings.findViewById(R.id.setting_cache)).getText().toString());
		assertEquals(AppConfig.getInstance().getVersion(), ((TextView) settings.findViewById(R.id.setting_version)).getText().toString());
		settings.findViewById(R.id.setting_clearcache).performClick();
		// In this alert the negative button confirms the clearing; afterwards the file is gone and
		// the size text is empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		runner.waitFor(null, 300);
		assertFalse(cached.exists());
		assertEquals("", ((TextView) settings.findViewById(R.id.setting_cache)).getText().toString());

		// The admin, about and advanced rows each open their own screen, and the about screen must
		// load the bundled English page.
		settings.findViewById(R.id.setting_admin).performClick();
		assertNotNull(runner.waitFor(AdminLoginActivity.class, 2000));
		settings.findViewById(R.id.setting_aboutus).performClick();
		OtherActivity about = runner.waitFor(OtherActivity.class, 2000);
		assertEquals("file:///android_asset/html/about-en.html", page(about));
		settings.findViewById(R.id.setting_advanced).performClick();
		assertNotNull(runner.waitFor(TestLoginActivity.class, 2000));
	}

	@Test
	public void helpPagesComeFromTheBundledPages() throws Exception {
		AppRunner runner = new AppRunner();
		login(runner).findViewById(R.id.login_help).performClick();
		OtherActivity help = runner.waitFor(OtherActivity.class, 2000);
		assertEquals("file:///android_asset/html/testnumber-en.html", page(help));
		// Opening the asset shows that the page the web view loaded exists among the app's assets.
		assertNotNull(help.getAssets().open("html/testnumber-en.html"));
	}

	/** The gate's passwords are settings: where the device's setting gives another, the built-in one is refused. */
	@Test
	public void gatePasswordIsASetting() {
		// Stores a device-specific advanced password in the preferences before the gate is
		// created, so the gate has it when it starts.
		PrefUtil.putString(RuntimeEnvironment.getApplication(), "mtsonline_value_key_advancedpassword", "own-2026");
		// The gate is created with isAdvanced set and taken through its lifecycle by setup().
		TestLoginActivity gate = Robolectric.buildActivity(TestLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TestLoginActivity.class).putExtra("isAdvanced", true)).setup().get();
		((EditText) gate.findViewById(R.id.testlogin_tv)).setText("zhitest2016");
		gate.findViewById(R.id.testlogin_btnlogin).performClick();
		// Because the preference holds a different password, the built-in one is refused and the
		// gate stays open; the stored password then finishes it.
		assertFalse(gate.isFinishing());
		((EditText) gate.findViewById(R.id.testlogin_tv)).setText("own-2026");
		gate.findViewById(R.id.testlogin_btnlogin).performClick();
		assertTrue(gate.isFinishing());
	}

	@Test
	public void advancedSettingsAreWhatTheNextStartUses() throws Exception {
		AppRunner runner = new AppRunner();
		login(runner).findViewById(R.id.title_set_btn).performClick();
		runner.waitFor(SettingActivity.class, 3000).findViewById(R.id.setting_advanced).performClick();
		TestLoginActivity gate = runner.waitFor(TestLoginActivity.class, 2000);
		((EditText) gate.findViewById(R.id.testlogin_tv)).setText("19283746");
		// A wrong password leaves the gate as the current screen.
		gate.findViewById(R.id.testlogin_btnlogin).performClick();
		runner.waitFor(null, 300);
		assertTrue(runner.current instanceof TestLoginActivity);
		((EditText) gate.findViewById(R.id.testlogin_tv)).setText("zhitest2016");
		// The accepted password opens AdvancedActivity.
		gate.findViewById(R.id.testlogin_btnlogin).performClick();
		AdvancedActivity advanced = runner.waitFor(AdvancedActivity.class, 2000);
		// Chooses URL type 2 with a custom URL and web view type 1; saving finishes the screen.
		advanced.findViewById(R.id.advanced_urltype_2).performClick();
		((EditText) advanced.findViewById(R.id.advanced_customurl_ed)).setText("http://127.0.0.1:18081");
		advanced.findViewById(R.id.advanced_webkittype_1).performClick();
		advanced.findViewById(R.id.advanced_save).performClick();
		assertTrue(advanced.isFinishing());

		// Resets the in-memory settings, so the values read back below can only come from what was
		// saved.
		AppConfig.getInstance().setUrlType(0);
		AppConfig.getInstance().setUrl("");
		AppConfig.getInstance().setSysWebkit(false);
		// Clears the property so that TestApplication does not overwrite the saved URL type and
		// URL during onCreate; it is restored afterwards so that later tests still reach the stub
		// server.
		String url = System.clearProperty("examserver.url");
		try {
			// Runs the application's start again, which loads the saved settings into AppConfig.
			RuntimeEnvironment.getApplication().onCreate();
		} finally {
			if (url != null) {
				System.setProperty("examserver.url", url);
			}
		}
		// The saved choices come back as URL type 2, the custom URL as the base URL, and the
		// system web view switched on by web view type 1.
		assertEquals(2, AppConfig.getInstance().getUrlType());
		assertEquals("http://127.0.0.1:18081", AppConfig.getInstance().getBaseUrl());
		assertTrue(AppConfig.getInstance().isSysWebkit());
	}
}
