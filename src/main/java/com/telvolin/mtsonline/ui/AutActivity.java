/*
 * Reads the testnumber query parameter from the Intent's data URI, starts LoadActivity with it as
 * the testcode extra, and finishes at once so this screen does not stay behind it.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String code = getIntent().getData().getQueryParameter("testnumber");
		
		Intent intent = new Intent();
		intent.putExtra("testcode", code);
		intent.setClass(this, LoadActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ? getCurrentFocus().getWindowToken() : null;
	}
}
