/*
 * Volume panel for the music stream that keeps a seek bar, two buttons and the volume keys in step
 * with AudioManager, and closes itself when left idle. Each change writes the stream volume, reads
 * it back into currentVolume and marks userAdjusted. idleChecker checks that flag once a second
 * and finishes the activity after enough quiet checks.
 */
package com.telvolin.mtsonline.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.util.PrefUtil;

public class SoundSetting extends BaseActivity implements View.OnClickListener {

	public AudioManager audioManager;
	SeekBar volumeSeekBar;
	Button raiseButton;
	Button lowerButton;
	private int maxVolume;
	private int currentVolume;
	boolean userAdjusted = true;
	final int autoCloseLimit = 2;
	int idleCount = 0;
	Handler closeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			finish();
		}

	};
	Runnable idleChecker = new Runnable() {

		@Override
		public void run() {
			// Checks start in onCreate with userAdjusted true. Check 1 resets the count to 0 and
			// reposts with the count at 1; check 2 sees no change and reposts with the count at 2;
			// check 3 reaches autoCloseLimit and closes. So about three seconds with no change
			// close the panel, and any change in between sets the count back to 0 at the next
			// check.
			if (userAdjusted) {
				idleCount = 0;
			}
			userAdjusted = false;
			if (idleCount >= autoCloseLimit) {
				closeHandler.sendEmptyMessage(0);
			} else {
				closeHandler.postDelayed(idleChecker, 1000L);
				idleCount++;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both orientation fields are set before super.onCreate, so that call already sees these
		// values.
		reverseOrientation = PrefUtil.getBoolean(this, "mtsonline_value_key_forced",
				false);
		lockOrientation = false;
		super.onCreate(savedInstanceState);
		if (!reverseOrientation) {
			setContentView(R.layout.settingsound);
		} else {
			// With the forced preference on, a true tablet flag picks f_settingsound_phone and a
			// false one picks f_settingsound_pad.
			if (getResources().getBoolean(R.bool.use_tablet_ui)) {
				setContentView(R.layout.f_settingsound_phone);
			} else {
				setContentView(R.layout.f_settingsound_pad);
			}
		}

		volumeSeekBar = (SeekBar) findViewById(R.id.seekbar);
		lowerButton = (Button) findViewById(R.id.sound_vo1);
		raiseButton = (Button) findViewById(R.id.sound_vo2);
		lowerButton.setOnClickListener(this);
		raiseButton.setOnClickListener(this);
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeSeekBar.setMax(maxVolume);
		// A starting volume of 0 or 1 is raised to 2 and written to the stream, so the panel opens
		// at 2 or more.
		if (currentVolume > 1) {
			volumeSeekBar.setProgress(currentVolume);
		} else {
			currentVolume = 2;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, 0);
			volumeSeekBar.setProgress(currentVolume);
		}
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Dragging to 0 snaps the bar back to the last volume. Any other value is
					// written, and if the stream stores a different level, the bar moves to that
					// level.
					if (progress > 0) {
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress, 0);
						currentVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						if (currentVolume != progress) {
							seekBar.setProgress(currentVolume);
						}
					} else {
						seekBar.setProgress(currentVolume);
					}

				}
				// This is set on every progress change, including those from setProgress in the
				// key and button handlers, and that is what resets the idle count.
				userAdjusted = true;
			}
		});

		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);// 初始化Seek
		closeHandler.postDelayed(idleChecker, 1000L);//启动自动退出的计时
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// 增大音量
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeSeekBar.getProgress(), 0);
			currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume down stops at 1: progress 2 becomes 1, and progress 1 is left as it is.
			if (volumeSeekBar.getProgress() - 1 > 0) {
				volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volumeSeekBar.getProgress(), 0);
				currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
		}
		// Returns true for every key code, so each key press counts as handled here.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (lowerButton == v) {
			// The lower button also stops at 1; the raise button relies on the seek bar capping
			// progress at maxVolume.
			if (volumeSeekBar.getProgress() > 1) {
				volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
			}
		} else {
			volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				volumeSeekBar.getProgress(), 0);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// This is set even when the bar is already at its limit and did not move, so any press
		// keeps the panel open.
		userAdjusted = true;
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}

}
