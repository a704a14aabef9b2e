/*
 * Opens screens directly with hand-built intents under Robolectric and checks each one's own
 * behaviour. Before each test a fresh session gets a candidate and the responses folder is
 * created, because the camera and panel tests write there and read back. The open helper builds,
 * shows and resumes an activity, then drains the main looper so posted work has run before any
 * check. The tests cover saving a taken picture and the result code when a shot will not decode.
 * They also cover the video path played, and the old drawing panel's page count and its result on
 * closing.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.CameraActivity;
import com.telvolin.mtsonline.ui.PanelActivity;
import com.telvolin.mtsonline.ui.PictureActivity;
import com.telvolin.mtsonline.ui.VideoActivity;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.widget.FullVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The screens nothing in the app starts: the manifest lets them start, and each opens and does
 * what its code sets out. Their fixed outside addresses are not fetched (WebView loads nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/** The candidate whose responses folder the camera and the panel write into. */
	@Before
	public void candidate() {
		// A new session each test keeps one test's candidate ids from leaking into the next.
		Session session = Session.newInstance();
		session.setSessionId("S1");
		session.setUuid("U1");
		session.createCandidate().setCandidateID("C1");
		// Other paths are built by appending file names to getResponsesDir, so it ends with a
		// separator; the folder must exist before a screen writes into it.
		new File(FileUtils.getResponsesDir()).mkdirs();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		// setup runs create, start and resume; visible attaches the window so views are measured
		// and laid out before the test reads them.
		T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void cameraScreenSavesThePictureItTakes() throws Exception {
		CameraActivity camera = open(CameraActivity.class, new Intent()
				.putExtra("filePrefix", "q1").putExtra("position", 2).putExtra("quality", 80));
		SurfaceView preview = camera.findViewById(R.id.camera_sv);
		// No real surface exists, so the surface callbacks are called by hand, with 540 by 960 as
		// the size.
		camera.surfaceCreated(preview.getHolder());
		camera.surfaceChanged(preview.getHolder(), 0, 540, 960);
		// The camera delivers a JPEG once the shutter is pressed.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The activity's own Camera is read by reflection so the callback gets the instance it
		// opened.
		camera.onPictureTaken(jpeg.toByteArray(), (Camera) ReflectionHelpers.getField(camera, "camera"));
		// filePrefix "q1" and position 2 give the file name q1-2.png.
		assertTrue(new File(FileUtils.getResponsesDir() + "q1-2.png").length() > 0);
		assertTrue(camera.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureScreenClosesWhenTheShotDoesNotDecode() throws Exception {
		String path = FileUtils.getResponsesDir() + "p1-0.jpg";
		// Opening the screen starts a capture intent at once; the test takes it back with
		// getNextStartedActivity to answer it.
		PictureActivity picture = open(PictureActivity.class, new Intent().putExtra("img", path));
		// The camera app reports success but leaves a file that is no picture.
		java.nio.file.Files.write(new File(path).toPath(), "no picture".getBytes());
		shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivity(), Activity.RESULT_OK, null);
		// Sleeps for real between looper drains, up to 100 times at 50 ms, so that work done off
		// the main thread can post its result before the check.
		for (int i = 0; i < 100 && !picture.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The screen must finish with 1013 as its result code when the file does not decode.
		assertEquals(1013, shadowOf(picture).getResultCode());
	}

	@Test
	public void videoScreenPlaysThePathItIsGiven() {
		VideoActivity video = open(VideoActivity.class, new Intent()
				.putExtra("videopath", "/sdcard/v.mp4").putExtra("width", 320).putExtra("height", 240));
		FullVideoView view = video.findViewById(R.id.videoview);
		// Nothing lays this view out, so global layout is fired by hand three times before the
		// path and playing state are read.
		for (int i = 0; i < 3; i++) {
			view.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		assertEquals("/sdcard/v.mp4", shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
	}

	@Test
	public void oldPanelOpensAndCloses() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("x", "0");
		extras.putString("y", "0");
		extras.putString("width", "540");
		extras.putString("height", "800");
		extras.putInt("maxFrame", 3);
		extras.putInt("current", 0);
		extras.putString("bgColor", "#ffffff");
		extras.putString("name", "d1");
		PanelActivity panel = open(PanelActivity.class, new Intent().putExtras(extras));
		// Its canvas is a SurfaceView, which has no surface to draw on under Robolectric.
		assertEquals("1/1", ((android.widget.TextView) panel.findViewById(R.id.panel_page)).getText().toString());
		panel.findViewById(R.id.panel_saveclose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Save-and-close must leave 1 as the result code once the looper has run the click's work.
		assertEquals(1, shadowOf(panel).getResultCode());
	}

	/** A blank page left unsaved before a drawn one still counts, so the drawn page stays reachable. */
	@Test
	public void oldPanelCountsPagesUpToTheLastSaved() {
		// Pages 0 and 2 are saved and page 1 is missing, yet the label must read 1/3: the count
		// runs to the highest saved index plus one.
		FileUtils.writeFile(FileUtils.getResponsesDir() + "d2-0.j", "[]");
		FileUtils.writeFile(FileUtils.getResponsesDir() + "d2-2.j", "[]");
		Bundle extras = new Bundle();
		extras.putInt("maxFrame", 3);
		extras.putString("name", "d2");
		PanelActivity panel = open(PanelActivity.class, new Intent().putExtras(extras));
		assertEquals("1/3", ((android.widget.TextView) panel.findViewById(R.id.panel_page)).getText().toString());
	}
}
