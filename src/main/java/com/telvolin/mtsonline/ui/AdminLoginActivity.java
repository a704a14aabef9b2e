package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Admin login screen: the proctor signs in with the test number and the admin password. On
 * success the admin session (model.candidate.Session.getCurrent()) holds the session uuid
 * (sessionId), the test number (sessionCode) and the incident type maps, and the session
 * dashboard opens.
 */
public class AdminLoginActivity extends BaseActivity implements OnClickListener {
	private ImageButton backButton;
	private View leftTitleLayout;
	private EditText testNumberInput;
	private EditText passwordInput;
	private Button loginButton;
	private String testNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_admin);

		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftTitleLayout = findViewById(R.id.title_left_rl);
		testNumberInput = (EditText) findViewById(R.id.testcode_tv);
		passwordInput = (EditText) findViewById(R.id.login_admin_pwd);
		loginButton = (Button) findViewById(R.id.login_admin_btnlogin);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		leftTitleLayout.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_admin_btnlogin:
			attemptLogin();
			break;
		case R.id.title_back_btn:
		case R.id.title_left_rl:
			finish();
			break;
		default:
			break;
		}
	}

	private void attemptLogin() {
		// Hyphens are stripped as on the candidate login; the dashboard shows the number as 4-4.
		testNumber = testNumberInput.getText().toString().replace("-", "");
		if (testNumber.length() < 8) {
			showMessage(getString(R.string.login_error_tv));
			return;
		}
		try {
			reconnectNetwork();
			showLoading(getString(R.string.wait));
			networkHelper.start(testNumber, passwordInput.getText().toString());
		} catch (Exception e) {
			hideLoading();
			showError(9208, getString(R.string.internalerror_msg));
		}
	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		return new ApiClient().adminLogin(params[0].toString(), params[1].toString());
	}

	@Override
	public void onSuccess(int type, Object... values) {
		hideLoading();
		try {
			ApiResult result = (ApiResult) values[1];
			if (!result.isSuccess()) {
				// A wrong password comes back as the server's error number and message.
				showError(result.getErrorNo(), result.getMessage());
				return;
			}
			saveAdminSession(result.getData());
			Intent intent = new Intent();
			intent.setClass(this, TestInforActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			showError(9201, getString(R.string.internalerror_msg));
		}
	}

	@Override
	public void onRequestError(int type, String message) {
		hideLoading();
		showMessage(message);
	}

	/**
	 * data: uuid (the token the admin calls send), incidents and incidentsCn (incident type id to
	 * its English / Chinese name).
	 */
	private void saveAdminSession(JSONObject data) throws JSONException {
		Session adminSession = Session.createCurrent();
		adminSession.setSessionCode(testNumber);
		adminSession.setSessionId(data.getString("uuid"));
		adminSession.setIncidents(readIncidents(data.getJSONObject("incidents")));
		adminSession.setIncidentsCn(readIncidents(data.getJSONObject("incidentsCn")));
	}

	private Map<Integer, String> readIncidents(JSONObject json) throws JSONException {
		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(Integer.valueOf(key), json.getString(key));
		}
		return map;
	}

	@Override
	IBinder getInputToken() {
		View focused = getCurrentFocus();
		if (focused != null && focused.getWindowToken() != null) {
			return focused.getWindowToken();
		}
		return passwordInput.getWindowToken();
	}
}
