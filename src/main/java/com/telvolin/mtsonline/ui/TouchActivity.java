/*
 * Settings panel opened by tapping the floating button, with seek bars for media volume and for
 * this window's brightness. While the panel is open the floating button is hidden. It is shown
 * again when the base class starts polling or when the activity is destroyed. Brightness changes
 * apply to the window at once and are written to the system setting on pause, while volume changes
 * go straight to the music stream.
 */
package com.telvolin.mtsonline.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.telvolin.assessment.R;

public class TouchActivity extends BaseActivity implements OnClickListener,
OnSeekBarChangeListener{
	SeekBar brightnessBar;
	SeekBar volumeBar;
	public AudioManager audioManager;
	private int maxVolume, currentVolume;
	private int brightness, maxBrightness;
	private View exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees it during its own onCreate.
		trackActivity = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touchsetting);
		if (app.getTopFloatService() != null) {
			app.getTopFloatService().hide();
		}
		brightnessBar = (SeekBar) findViewById(R.id.touchsetting_brightness);
		volumeBar = (SeekBar) findViewById(R.id.touchsetting_volume);
		exitButton = findViewById(R.id.touchsetting_exit);
		brightnessBar.setOnSeekBarChangeListener(this);
		volumeBar.setOnSeekBarChangeListener(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取系统当前音量
		// The range 0 to 255 matches the divisor used in applyBrightness.
		maxBrightness = 255; // 亮度调节范围最高为255

		int currentBrightness = getScreenBrightness();
		brightnessBar.setMax(maxBrightness);
		// The listener is already attached, so this setProgress runs onProgressChanged, which
		// seeds the brightness field and applies the value to the window.
		brightnessBar.setProgress(currentBrightness);
		volumeBar.setMax(maxVolume);
		// A music volume of 0 or 1 is raised to 2 on opening, on both the stream and the bar.
		if (currentVolume > 1) {
			volumeBar.setProgress(currentVolume);
		} else {
			currentVolume = 2;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, 0); // 初始化音量进度
			volumeBar.setProgress(currentVolume); // 设置当前音量的进度值   
		}
		exitButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		 super.onPause();
		 saveScreenBrightness(getContentResolver(), brightness);
	}

	@Override
	protected void startPolling() {
		super.startPolling();
		if (app.getTopFloatService() != null) {
			app.getTopFloatService().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.getTopFloatService() != null) {
			app.getTopFloatService().show();
		}
	}

	/*
	 * 开始拖动进度时触发的动作 (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(
	 * android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * 停止拖动进度时触发的动作 (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(
	 * android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * 进度发生改变时触发的动作 (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
	 * .widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		if (seekBar.getId() == R.id.touchsetting_volume) {
			if (fromUser) {
				// Dragging to 0 is refused, and the bar snaps back to the last accepted volume.
				// After a positive value is set, the stream is read back and the bar corrected if
				// the system stored something else. Those setProgress calls come back with
				// fromUser false and are ignored here.
				if (progress > 0) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, 0); // 利用SeekBar来调节系统音量
					currentVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取系统当前音量
					if (currentVolume != progress) {
						seekBar.setProgress(currentVolume);
					}
				} else {
					seekBar.setProgress(currentVolume);
				}

			}
		} else if (seekBar.getId() == R.id.touchsetting_brightness) {
			// Brightness reacts to programmatic changes as well as drags.
			brightness = progress;
			applyBrightness(progress);
		}
	}

	/**
	 * 获取当前屏幕亮度
	 * 
	 * @return 屏幕亮度
	 */
	public int getScreenBrightness() {
		// Returns 0 when the setting is missing.
		int defaultValue = 0;
		ContentResolver contentResolver = getContentResolver();
		try {
			defaultValue = Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
		}
		return defaultValue;
	}

	/**
	 * 调节当前屏幕亮度
	 */
	public void applyBrightness(int value) {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Maps 0..255 onto 0..1, so 128 gives about 0.502. Only this window changes, not the
		// system setting.
		layoutParams.screenBrightness = value / 255f;
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * 保存当前的屏幕亮度值，并使之生效
	 */
	public void saveScreenBrightness(ContentResolver resolver, int brightness) {
		// Writes the system brightness and notifies observers of its URI. onPause passes the last
		// value taken from the brightness bar.
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
				brightness);
		resolver.notifyChange(uri, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.touchsetting_exit:
			// 80001 is the result code handed back to the activity that started this one.
			setResult(80001);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	IBinder getInputToken() {
		// Returns the focused view's window token, or null when nothing has focus.
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}
}
