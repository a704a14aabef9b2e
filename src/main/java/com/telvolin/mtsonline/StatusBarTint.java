package com.telvolin.mtsonline;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the status bar of a screen whose status bar is translucent (KitKat and later): a view
 * of the status bar's height is laid over the top of the window's decor view and takes the tint,
 * and while it is enabled the content view is padded by that height, so it starts below the bar.
 * Every caller passes an R.color resource id.
 */
public class StatusBarTint {

	private final Activity activity;
	private final View tintView;

	public StatusBarTint(Activity activity) {
		this.activity = activity;
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		tintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
		params.gravity = Gravity.TOP;
		tintView.setLayoutParams(params);
		tintView.setVisibility(View.GONE);
		decorView.addView(tintView);
	}

	private int getStatusBarHeight() {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public void setEnabled(boolean enabled) {
		tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		activity.findViewById(android.R.id.content).setPadding(0, enabled ? tintView.getLayoutParams().height : 0, 0, 0);
	}

	public void setTintResource(int res) {
		tintView.setBackgroundColor(activity.getResources().getColor(res));
	}
}
