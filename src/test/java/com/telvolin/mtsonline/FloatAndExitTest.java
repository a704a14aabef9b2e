/*
 * Covers the floating ball service, the quick settings screen it opens and the way out through the
 * screen below, plus the back-press warning on the login screen. The first test installs a
 * package, starts LoadActivity, takes the explicit service intent it started and brings up
 * TopFloatService from it. A tap on the ball must open TouchActivity for a result from the login
 * screen in front. That screen's volume and brightness sliders and its exit button are then
 * played, and its result is handed back to the login screen, which must ask whether to exit. The
 * stub server runs for the whole class.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.TopFloatService;
import com.telvolin.mtsonline.ui.TouchActivity;

import examserver.ExamServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The floating ball's quick settings and the ways out of the app. CustomApplication.stopAll ends
 * the process (System.exit), so the tests stop where the app has decided to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatAndExitTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void floatingBallOpensQuickSettingsAndExitAsks() {
		Context app = RuntimeEnvironment.getApplication();
		// A package with this name is installed before LoadActivity starts, so the package manager
		// finds it when the app looks.
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.ata.mtsclientlauncher";
		shadowOf(app.getPackageManager()).installPackage(launcher);
		Robolectric.buildActivity(LoadActivity.class).setup();
		Intent start;
		// Implicit service intents have no component and are skipped until the first explicit one.
		do {
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (start.getComponent() == null);
		assertEquals(TopFloatService.class.getName(), start.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1.
		TopFloatService ball = Robolectric.buildService(TopFloatService.class, start).create().startCommand(0, 1).get();

		// The screen in front (here the login screen) is where the ball's settings open from.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A tap on the ball (down and up at one point) opens the quick settings.
		android.view.View button = ReflectionHelpers.getField(ball, "ballButton");
		// A down and an up at the same point (20, 20), 50 ms apart, form a tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		ball.onTouch(button, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ball.onTouch(button, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TouchActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(88888, settings.requestCode);

		TouchActivity touch = Robolectric.buildActivity(TouchActivity.class, settings.intent).setup().get();
		SeekBar volume = touch.findViewById(R.id.touchsetting_volume);
		// Progress 3, marked as from the user, must set the music stream volume to 3.
		touch.onProgressChanged(volume, 3, true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SeekBar brightness = touch.findViewById(R.id.touchsetting_brightness);
		touch.onProgressChanged(brightness, 51, true);
		assertEquals(0.2f, touch.getWindow().getAttributes().screenBrightness, 0.001f);
		// The exit button does not end the app itself; it finishes with result code 80001 for the
		// screen below to act on.
		touch.findViewById(R.id.touchsetting_exit).performClick();
		assertEquals(80001, shadowOf(touch).getResultCode());

		// The screen below asks whether to exit.
		shadowOf(login).receiveResult(settings.intent, 80001, null);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(login.getString(R.string.exit_msg), ((TextView) ask.findViewById(R.id.alert_msg)).getText().toString());
	}

	/** Back on the login screen first only warns; a second press within 2 s exits (not run here). */
	@Test
	public void firstBackOnLoginWarns() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A single press only; a second press within the window would reach the app's exit, which
		// ends the process.
		login.onBackPressed();
		// The toast uses a custom view, and its text is in toast_msg.
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg);
		assertEquals(login.getString(R.string.login_exit_msg), toast.getText().toString());
		assertTrue(!login.isFinishing());
	}
}
