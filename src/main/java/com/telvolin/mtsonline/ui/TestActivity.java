/*
 * Holds a ProgressWheel and a runnable that pushes an angle to it, adds a random 0 to 9, and
 * reposts itself on refreshHandler one second later.
 */
package com.telvolin.mtsonline.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.telvolin.mtsonline.widget.ProgressWheel;

import java.util.Random;

public class TestActivity extends BaseActivity {

	ProgressWheel progressWheel;
	int progressAngle = 0;
	Handler refreshHandler = new Handler() {

	};
	Runnable progressTicker = new Runnable() {
		public void run() {
			// The wrap check runs before setProgress, so the wheel only receives 0 to 360. For
			// example, 355 plus 9 stores 364, which resets to 0 on the next run.
			if (progressAngle > 360) {
				progressAngle = 0;
			}
			progressWheel.setProgress(progressAngle);
			Random random = new Random();
			progressAngle += random.nextInt(10);
			refreshHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}

}
