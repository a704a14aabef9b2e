/*
 * Takes one photo with the camera and saves it in the responses directory as
 * filePrefix-position.png, then finishes. The preview surface drives the camera's lifetime:
 * surfaceCreated opens it, surfaceChanged picks the largest preview and picture sizes and starts
 * the preview, and surfaceDestroyed releases it. The capture button works only while a camera is
 * open. onPictureTaken decodes the JPEG bytes, saves them through FileUtils.saveJpeg with the
 * requested quality, which drops to 30 for photos over 1 MiB, and closes the screen.
 */
package com.telvolin.mtsonline.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraActivity extends BaseActivity implements PictureCallback, Callback, OnClickListener {
	static final String TAG = CameraActivity.class.getSimpleName();
	
	private SurfaceHolder holder = null;
	private SurfaceView previewView;
	private Button captureButton;
	
	private Camera camera;

	private String outputPath;
	private String filePrefix;
	private int position;
	private int quality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera);
		bindViews();

		// The Intent must carry extras, because getExtras is read here without a null check.
		Bundle data = getIntent().getExtras();
		filePrefix = data.getString("filePrefix");
		position = data.getInt("position");
		quality = data.getInt("quality");

		// Example: prefix "q" and position 3 give <responses dir>q-3.png, so the same pair always
		// maps to the same path.
		outputPath = FileUtils.getResponsesDir() + filePrefix + "-" + position + ".png";

		holder = previewView.getHolder();
		holder.addCallback(this);
		// Older Android versions need SURFACE_TYPE_PUSH_BUFFERS for a camera preview; newer ones
		// set it on their own.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		captureButton.setOnClickListener(this);
	}

	private void bindViews() {
		previewView = (SurfaceView) findViewById(R.id.camera_sv);
		captureButton = (Button) findViewById(R.id.camera_takepicture);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_takepicture:
			// The camera is null when surfaceCreated could not open it (busy or missing).
			if (camera != null) {
				camera.takePicture(null, null, this);
			}
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() opens the first back-facing camera; if that fails the error is logged
			// and camera may stay null, which onClick checks.
			camera = Camera.open();
			// Phone layouts turn the preview by 180 degrees, while tablets keep the default.
			if (!getResources().getBoolean(R.bool.use_tablet_ui)) {
				camera.setDisplayOrientation(180);
			}
			camera.setPreviewDisplay(holder);
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);

			List<Size> sizes = parameters.getSupportedPreviewSizes();
			// SizeComparator sorts by width plus height in ascending order, so the last entry is
			// the largest; for example, 640x480 (sum 1120) comes before 1280x720 (sum 2000).
			Collections.sort(sizes, new SizeComparator());

			if (sizes != null && sizes.size() > 0) {
				Size size = sizes.get(sizes.size() - 1);
				parameters.setPreviewSize(size.width, size.height);
			}

			// The saved photo's size is chosen the same way and logged before it is set.
			sizes = parameters.getSupportedPictureSizes();
			Collections.sort(sizes, new SizeComparator());

			if (sizes != null && sizes.size() > 0) {
				Size size = sizes.get(sizes.size() - 1);
				FileLog.logDebug(TAG, size.width + "/" + size.height);
				parameters.setPictureSize(size.width, size.height);
			}

			// All parameters are applied together before startPreview; an unsupported value
			// throws, which is logged, and no preview starts.
			camera.setParameters(parameters);
			camera.startPreview();
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview callback is cleared and the preview stopped before release, and camera is
		// set to null so later taps are ignored.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// data holds JPEG bytes, since this callback was passed as the JPEG callback to
		// takePicture.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		// Example: a 1,500,000-byte photo is over 1,048,576 and is saved at quality 30, while a
		// 900,000-byte one keeps the quality from the Intent.
		long needSize = 1024 * 1024;
		
		// 如果照片大小超过1M，则压缩比例直接调低
		if(data.length > needSize) {
			quality = 30;
		}

		if(quality > 0 && quality <= 100) {
			FileUtils.saveJpeg(bitmap, outputPath, quality);
		} else {
			FileUtils.saveJpeg(bitmap, outputPath, quality);
		}
		
		 // The bitmap is recycled right after saving to free its pixel memory before the screen
		 // closes.
		 bitmap.recycle();
		 System.gc();
		 
		finish();
	}

	/**
	 * Raw Comparator that casts both items to Camera.Size; equal sums, such as 800x600 and
	 * 600x800, return 0, and the stable sort keeps them in their original order.
	 */
	public static final class SizeComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareSize((Size) arg0, (Size) arg1);
		}

		public int compareSize(Size arg0, Size arg1) {
			int m = arg0.width + arg0.height;
			int n = arg1.width + arg1.height;
			int result = 0;
			if (m > n) {
				result = 1;
			}
			if (m < n) {
				result = -1;
			}
			return result;
		}

	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ? getCurrentFocus().getWindowToken() : null;
	}
}
