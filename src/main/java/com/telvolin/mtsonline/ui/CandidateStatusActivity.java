/*
 * Shows the candidate status layout with its title bar text made visible, and supplies the focused
 * view's window token on request.
 */
package com.telvolin.mtsonline.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class CandidateStatusActivity extends BaseActivity {

	TextView titleTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.candidatestatus);
        findViews();
        titleTextView.setVisibility(View.VISIBLE);
	}
	
    private void findViews() {
        titleTextView = (TextView) findViewById(R.id.title_center_tv);
    }

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}

}
