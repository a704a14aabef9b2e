/*
 * Keeps a draggable floating button in its own overlay window for as long as the service lives,
 * and registers itself with the application so activities can show or hide it. onCreate inflates
 * the view and adds it to the window at the position saved in preferences. Touch events then move
 * the window; on release the service either opens TouchActivity (a tap) or snaps the button to the
 * nearest screen edge and saves the new position. The button starts selected, and a delayed
 * runnable clears that state two seconds after creation or after each touch ends; every new touch
 * cancels the pending clear.
 */
package com.telvolin.mtsonline.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.CustomApplication;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.PrefUtil;

public class TopFloatService extends Service implements OnClickListener,
		OnTouchListener {
	static final String TAG = TopFloatService.class.getSimpleName();

	/**
	 * Touch point inside the button at ACTION_DOWN. It is subtracted from the raw coordinates so
	 * the window's top-left follows the finger without jumping.
	 */
	float touchOffsetX;
	float touchOffsetY;
	WindowManager windowManager = null;
	LayoutParams layoutParams = null;
	private View floatView;
	private ImageButton ballButton;
	int screenWidth;
	int screenHeight;
	/**
	 * Raw position at ACTION_DOWN and the latest raw position, both with the status bar height
	 * subtracted. ACTION_UP compares them exactly to tell a tap from a drag.
	 */
	float downRawX;
	float downRawY;
	float rawX;
	float rawY;
	int statusBarHeight = 0;
	Window activityWindow;
	int savedX = 0;
	int savedY = 0;
	private CustomApplication app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (CustomApplication) getApplication();
		app.setTopFloatService(this);
		floatView = LayoutInflater.from(this).inflate(R.layout.floatball, null);
		ballButton = (ImageButton) floatView.findViewById(R.id.floatball_touch);
		addToWindow();

		ballButton.setSelected(true);
		handler.postDelayed(hideRunnable, 2000);
	}

	private void addToWindow() {

		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// The params object comes from the application and is changed in place here, so the later
		// writes to x and y act on that same instance.
		layoutParams = ((CustomApplication) getApplication())
				.getLayoutParams();
		layoutParams.type = LayoutParams.TYPE_PHONE;

		layoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;

		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.y = 0;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.RGBA_8888;

		layoutParams.windowAnimations = android.R.style.Animation_Translucent;
		windowManager.addView(floatView, layoutParams);
		// Screen size is read only while the fields are still zero, so later calls never refresh
		// it.
		if (screenWidth == 0 || screenHeight == 0) {
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();
		}

		ballButton.setOnTouchListener(this);
		ballButton.setOnClickListener(this);
		// 恢复上次保存的悬浮球位置，格式为 "x,y"
		String location = PrefUtil.getString(this,
				"mtsonline_value_key_touchlocation", "0,0");
		FileLog.logDebug(TAG, " location " + location);
		// Without a comma the stored string is ignored, leaving x as the application's params had
		// it and y at 0. A non-numeric part makes Integer.valueOf throw NumberFormatException.
		if (location.indexOf(",") != -1) {
			savedX = Integer.valueOf(location.split(",")[0]);
			savedY = Integer.valueOf(location.split(",")[1]);
			layoutParams.x = savedX;
			layoutParams.y = savedY;
			windowManager.updateViewLayout(floatView, layoutParams);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchOffsetX = event.getX();
			touchOffsetY = event.getY();

			downRawX = event.getRawX();
			// Raw Y is measured from the top of the screen, so the status bar height is subtracted
			// from every sample to match the layout y used here.
			downRawY = event.getRawY() - getStatusBarHeight();
			rawX = event.getRawX();
			rawY = event.getRawY() - getStatusBarHeight();
			ballButton.setSelected(true);
			try {
				// Cancels the pending deselect so the button stays selected for the whole touch.
				handler.removeCallbacks(hideRunnable);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			rawX = event.getRawX();
			rawY = event.getRawY() - getStatusBarHeight();
			updatePosition();
			break;
		// Any movement, even a fraction of a pixel, counts as a drag, because the float positions
		// are compared exactly.
		case MotionEvent.ACTION_UP:
			// 按下后未移动视为点击，打开设置页
			if (downRawX == rawX && downRawY == rawY) {
				try {
					// The cast assumes the application's current context is a BaseActivity. If the
					// cast or the launch throws, the exception is only printed.
					Intent intent = new Intent();
					intent.setClass(app.getContext(), TouchActivity.class);
					((BaseActivity) app.getContext()).startActivityForResult(
							intent, 88888);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// The button centre picks a quadrant, and the button then snaps to whichever of
				// that quadrant's two edges is nearer. Example on 1080x1920: centre (900, 1500) is
				// bottom-right; the right gap of 180 is not greater than the bottom gap of 420, so
				// it snaps right. A centre lying exactly on a midline matches no branch and is
				// saved where it was dropped.
				int ballx = layoutParams.x + ballButton.getWidth() / 2;
				int bally = layoutParams.y + ballButton.getHeight() / 2;
				/**
				 * 右下角
				 */
				if (ballx > screenWidth / 2 && bally > screenHeight / 2) {
					if (screenWidth - ballx > screenHeight - bally) {
						snapToBottom();
					} else {
						snapToRight();
					}
				}
				/**
				 * 右上角
				 */
				else if (ballx > screenWidth / 2 && bally < screenHeight / 2) {
					if (screenWidth - ballx > bally) {
						snapToTop();
					} else {
						snapToRight();
					}
				}
				/**
				 * 左上角
				 */
				else if (ballx < screenWidth / 2 && bally < screenHeight / 2) {
					if (ballx > bally) {
						snapToTop();
					} else {
						snapToLeft();
					}
				}
				/**
				 * 左下角
				 */
				else if (ballx < screenWidth / 2 && bally > screenHeight / 2) {
					if (ballx > screenHeight - bally) {
						snapToBottom();
					} else {
						snapToLeft();
					}
				}

				// The position is persisted as "x,y", the same format addToWindow parses.
				savedX = layoutParams.x;
				savedY = layoutParams.y;
				PrefUtil.putString(this, "mtsonline_value_key_touchlocation",
						savedX + "," + savedY);
			}
			try {
				// Reposted after every release, tap or drag, so the deselect runs two seconds
				// after the last touch.
				handler.postDelayed(hideRunnable, 2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		default:
			break;
		}
		// Returning true consumes every event, and the click listener's onClick is empty anyway.
		return true;
	};

	@Override
	public void onDestroy() {
		FileLog.logDebug(TAG, "service onDestroy");
		super.onDestroy();
		// Removes the overlay and clears the application's reference, so callers then see null.
		windowManager.removeView(floatView);
		app.setTopFloatService(null);
	}

	private void updatePosition() {
		// Places the window's top-left so that the original touch point stays under the finger.
		layoutParams.x = (int) (rawX - touchOffsetX);
		layoutParams.y = (int) (rawY - touchOffsetY);
		windowManager.updateViewLayout(floatView, layoutParams);
	}

	private int getStatusBarHeight() {
		// The height is cached after the first nonzero value. While the application has no window,
		// or the frame top is 0, this returns 0 and tries again on the next call.
		if (statusBarHeight == 0) {
			if (activityWindow == null) {
				activityWindow = ((CustomApplication) getApplication())
						.getWindow();
			}
			if (activityWindow != null) {
				Rect rect = new Rect();
				activityWindow.getDecorView().getWindowVisibleDisplayFrame(
						rect);

				statusBarHeight = rect.top;
			}
		}
		return statusBarHeight;
	}

	private void snapToLeft() {
		layoutParams.x = 0;
		windowManager.updateViewLayout(floatView, layoutParams);
	}

	private void snapToRight() {
		layoutParams.x = screenWidth;
		windowManager.updateViewLayout(floatView, layoutParams);
	}

	private void snapToTop() {
		layoutParams.y = 0;
		windowManager.updateViewLayout(floatView, layoutParams);
	}

	private void snapToBottom() {
		layoutParams.y = screenHeight;
		windowManager.updateViewLayout(floatView, layoutParams);
	}

	Handler handler = new Handler() {

	};

	Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			// Only the selected state changes; removeCallbacks also drops any duplicate posting
			// still queued.
			ballButton.setSelected(false);
			handler.removeCallbacks(this);
		}
	};

	public void show() {
		// INVISIBLE hides the button but leaves the overlay window in place.
		ballButton.setVisibility(View.VISIBLE);
	}

	public void hide() {
		ballButton.setVisibility(View.INVISIBLE);
	}
}
