/*
 * Launches LoadActivity through AppRunner with a 15-second limit and prints the class and texts of
 * the screen the app ends on. It then draws that screen's decor view into a bitmap and saves it as
 * a PNG under target. NATIVE graphics mode is set so that the drawing produces real pixels under
 * Robolectric.
 */
package com.telvolin.mtsonline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvolin.mtsonline.ui.LoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's launcher against the server that the system
 * property examserver.url names (TestApplication points the app's settings at it), lets the app
 * run, prints the screen it reached and its texts, and saves a picture of it. Not one of the
 * tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRunner runner = new AppRunner();
		// Passes null as the screen to wait for, with a 15000 ms limit; whichever screen is
		// current afterwards is the one reported.
		runner.start(new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class), null, 15000);
		System.out.println("Screen: " + runner.current.getClass().getName());
		for (String text : runner.texts()) {
			System.out.println("  " + text);
		}
		View root = runner.current.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; for PNG, which is lossless, the quality
		// value of 100 is ignored.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start-screen.png");
	}
}
