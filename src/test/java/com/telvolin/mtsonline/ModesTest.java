/*
 * Covers two ways into the exam page that need no server. The debug test copies the stub paper
 * into the dev folder as "devpaper" and adds a ".development" marker. It then taps the logo twice
 * and logs in with the folder name, expecting WebActivity to load a file URL under that folder.
 * The offline test creates the app and package directories and opens WebActivity with the
 * "offline" extra over a login screen. It waits for the unpacked package's index page and checks
 * which screens finish.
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

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The developer's debug mode and the offline exam. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

	@Test
	public void debugModeOpensAPaperFromTheDevFolder() throws Exception {
		// getDevDir ends with a separator, as the URL prefix built in the assertion relies on.
		File dev = new File(FileUtils.getDevDir());
		copy(new File("stubs/examserver/paper").toPath(), new File(dev, "devpaper").toPath());
		new File(dev, ".development").createNewFile();
		AppRunner runner = new AppRunner();
		LoginActivity login = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class, 5000);
		// The test relies on two logo taps, together with the marker file, to switch the login
		// into its debug path.
		login.findViewById(R.id.logo_view).performClick();
		login.findViewById(R.id.logo_view).performClick();
		((EditText) login.findViewById(R.id.testcode_tv)).setText("devpaper");
		login.findViewById(R.id.login_btnlogin).performClick();
		// Answers the dialog the debug login raises with its negative button; the test needs
		// WebActivity to appear after this choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		WebActivity web = runner.waitFor(WebActivity.class, 10000);
		assertNotNull(web);
		// The last loaded URL is read from the shadow of the web view that Records.showPage
		// returns once the page shows.
		String url = shadowOf(Records.showPage(runner, web)).getLastLoadedUrl();
		// Built before the assertion, so whatever it does with the dev folder happens even when
		// the URL check fails.
		new FileCleaner(dev.getPath());
		assertTrue(url, url.startsWith("file://" + FileUtils.getDevDir() + "devpaper/items/"));
	}

	@Test
	public void offlineExamUnpacksTheBundledPackage() throws Exception {
		// What LoadActivity does with ConfigValues.offlineMode on, which is fixed off in this build.
		FileUtils.createAppDirs();
		FileUtils.createPackageDirs();
		// The exam page leaves only itself open: the screen behind it (here the login) finishes.
		LoginActivity behind = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Session.newInstance().setStretch("uniform");
		AppRunner runner = new AppRunner();
		// The offline flag is passed as an intent extra, standing in for what LoadActivity would
		// pass.
		WebActivity web = runner.start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("offline", true), WebActivity.class, 3000);
		String url = shadowOf(Records.showPage(runner, web)).getLastLoadedUrl();
		// The first URL read may come before the unpacked index page, so this polls up to 20 times
		// at 200 ms, about 4 s, rereading the view each time.
		for (int i = 0; i < 20 && !url.endsWith("/package/index.html"); i++) {
			runner.waitFor(null, 200);
			url = shadowOf(Records.webView(web)).getLastLoadedUrl();
		}
		assertTrue(url, url.endsWith("/package/index.html"));
		assertTrue(new File(FileUtils.getPackageDir(), "items").isDirectory());
		assertTrue(behind.isFinishing());
		assertFalse(web.isFinishing());
		// As at the exam's end (message 34) with a screen the page opened standing over it.
		Robolectric.buildActivity(LoginActivity.class).setup();
		// finishOtherActivities is not public, so it is called by reflection; the exam page must
		// survive its own sweep.
		ReflectionHelpers.callInstanceMethod(web, "finishOtherActivities");
		assertFalse(web.isFinishing());
	}

	/**
	 * Files.walk lists each directory before its contents, so every folder exists before files are
	 * copied into it. Paths are relativized and then resolved as strings, so the target mirrors
	 * the source tree, and existing files are overwritten.
	 */
	private static void copy(Path from, Path to) throws Exception {
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
