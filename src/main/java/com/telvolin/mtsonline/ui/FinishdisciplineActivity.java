/*
 * Shows the screen that follows a submission, and closes it with result code 2055 whether the user
 * taps continue, taps the title's right area or presses back.
 */
package com.telvolin.mtsonline.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class FinishdisciplineActivity extends BaseActivity implements
		OnClickListener {
	private TextView titleCenterTv, titleRightTv;
	private Button continueButton;
	private View titleRightView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submitinfo);
		initViews();
		bindListeners();
		// The text is set, and then the line below hides the centre title again, overriding the
		// VISIBLE set in initViews.
		if (titleCenterTv != null) {
			titleCenterTv.setText(R.string.submitSucess);
		}
		titleCenterTv.setVisibility(View.INVISIBLE);
	}

	private void bindListeners() {
		continueButton.setOnClickListener(this);
		titleRightView.setOnClickListener(this);
	}

	private void initViews() {
		titleCenterTv = (TextView) findViewById(R.id.title_center_tv);
		titleCenterTv.setVisibility(View.VISIBLE);
		titleRightTv = (TextView) findViewById(R.id.title_right_tv);
		titleRightTv.setVisibility(View.VISIBLE);
		titleRightTv.setText(R.string.finished_title);
		continueButton = (Button) findViewById(R.id.recovery_continue);
		titleRightView = findViewById(R.id.title_right_rl);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.recovery_continue:
			finishWithResult();
			break;
		case R.id.title_right_rl:
			finishWithResult();
			break;
		default:
			break;
		}
	}

	/**
	 * Every exit from this screen passes through here, so the caller always receives 2055.
	 */
	private void finishWithResult() {
		setResult(2055);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() == null
				|| getCurrentFocus().getWindowToken() == null ? null
				: getCurrentFocus().getWindowToken();
	}

}
