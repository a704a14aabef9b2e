package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.util.PrefUtil;

/**
 * Advanced settings screen: chooses the API server (0 the online server, 1 the test server, 2 a
 * custom URL) and the page engine (0 Crosswalk, 1 the system WebView). Save writes the prefs
 * CustomApplication reads at start and applies them to AppConfig at once. Opened with "Advanced"
 * true, saving goes on to the LAN transfer screen.
 */
public class AdvancedActivity extends BaseActivity implements OnClickListener {
	private ImageButton backButton;
	private View leftTitleLayout;
	private CompoundButton[] urlTypeButtons;
	private CompoundButton[] webkitButtons;
	private View customUrlView;
	private EditText customUrlEdit;
	private View saveButton;
	private boolean advancedMode;
	private int urlType;
	private boolean sysWebkit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced);
		advancedMode = getIntent().getBooleanExtra("Advanced", false);

		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftTitleLayout = findViewById(R.id.title_left_rl);
		urlTypeButtons = new CompoundButton[] {
				(CompoundButton) findViewById(R.id.advanced_urltype_0),
				(CompoundButton) findViewById(R.id.advanced_urltype_1),
				(CompoundButton) findViewById(R.id.advanced_urltype_2) };
		webkitButtons = new CompoundButton[] {
				(CompoundButton) findViewById(R.id.advanced_webkittype_0),
				(CompoundButton) findViewById(R.id.advanced_webkittype_1) };
		customUrlView = findViewById(R.id.advanced_customurlview);
		customUrlEdit = (EditText) findViewById(R.id.advanced_customurl_ed);
		saveButton = findViewById(R.id.advanced_save);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		leftTitleLayout.setOnClickListener(this);
		for (CompoundButton b : urlTypeButtons) b.setOnClickListener(this);
		for (CompoundButton b : webkitButtons) b.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Starts from the settings in force.
		AppConfig config = AppConfig.getInstance();
		if (config.getUrlType() == 2) {
			customUrlEdit.setText(config.getBaseUrl());
		}
		selectUrlType(config.getUrlType());
		selectWebkit(config.isSysWebkit());
	}

	private void selectUrlType(int type) {
		urlType = type;
		for (int i = 0; i < urlTypeButtons.length; i++) {
			urlTypeButtons[i].setChecked(i == type);
		}
		customUrlView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
	}

	private void selectWebkit(boolean system) {
		sysWebkit = system;
		webkitButtons[0].setChecked(!system);
		webkitButtons[1].setChecked(system);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advanced_urltype_0:
			selectUrlType(0);
			break;
		case R.id.advanced_urltype_1:
			selectUrlType(1);
			break;
		case R.id.advanced_urltype_2:
			selectUrlType(2);
			break;
		case R.id.advanced_webkittype_0:
			selectWebkit(false);
			break;
		case R.id.advanced_webkittype_1:
			selectWebkit(true);
			break;
		case R.id.advanced_save:
			save();
			break;
		case R.id.title_back_btn:
		case R.id.title_left_rl:
			finish();
			break;
		default:
			break;
		}
	}

	private void save() {
		PrefUtil.putInt(this, "mtsonline_value_key_urltype", urlType);
		AppConfig.getInstance().setUrlType(urlType);
		if (urlType == 2) {
			String url = customUrlEdit.getText().toString().trim();
			PrefUtil.putString(this, "mtsonline_value_key_url", url);
			AppConfig.getInstance().setUrl(url);
		}
		PrefUtil.putBoolean(this, "mtsonline_value_key_webkit", sysWebkit);
		AppConfig.getInstance().setSysWebkit(sysWebkit);

		if (advancedMode) {
			Intent intent = new Intent();
			intent.setClass(this, AdvancedAdminActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	IBinder getInputToken() {
		View focused = getCurrentFocus();
		if (focused != null && focused.getWindowToken() != null) {
			return focused.getWindowToken();
		}
		return customUrlEdit.getWindowToken();
	}
}
