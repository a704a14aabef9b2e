/*
 * Asks for a password and, when it matches a stored value, either opens AdvancedActivity or signs
 * in with a fixed test code and opens TestInfoConfrimActivity. The isAdvanced extra, read in
 * onCreate, decides which password and which target apply; the super password is accepted in both
 * modes. On the normal path, saveTestSession creates a new model Session and fills it from the
 * sign-in response before navigating.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试密码
 */
public class TestLoginActivity extends BaseActivity implements OnClickListener {
	private ImageButton backButton;
	private View leftTitleLayout;
	private EditText passwordInput;
	private Button loginButton;
	/**
	 * Set once from the isAdvanced intent extra; it defaults to false when the extra is absent.
	 */
	private boolean advancedMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_login);
		advancedMode = getIntent().getBooleanExtra("isAdvanced", false);
		bindViews();
		bindListeners();
	}

	private void bindListeners() {
		loginButton.setOnClickListener(this);
		leftTitleLayout.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftTitleLayout = findViewById(R.id.title_left_rl);
		passwordInput = (EditText) findViewById(R.id.testlogin_tv);
		loginButton = (Button) findViewById(R.id.testlogin_btnlogin);
		passwordInput.setOnTouchListener(passwordTouchListener);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.testlogin_btnlogin:
			// The passwords are settings; their defaults are the built-in ones.
			if(advancedMode) {
				// Either the advanced password or the super password is accepted; any other input
				// only shows the invalid-password toast.
				if(!passwordInput.getText().toString().equals(PrefUtil.getString(this, "mtsonline_value_key_advancedpassword", "zhitest2016")) 
						&& !passwordInput.getText().toString().equals(PrefUtil.getString(this, "mtsonline_value_key_superpassword", "8"))) {
					//高级重做界面密码
					AlertUtils.showShortToast(this, getString(R.string.test_login_invalidpassword_msg));
				} else {
					Intent intent = new Intent();
					intent.setClass(this, AdvancedActivity.class);
					// The Advanced extra is true only when the super password was the one entered.
					intent.putExtra("Advanced", passwordInput.getText().toString().equals(PrefUtil.getString(this, "mtsonline_value_key_superpassword", "8")));
					startActivity(intent);
					finish();	
				}
			} else {
				if(!passwordInput.getText().toString().equals(PrefUtil.getString(this, "mtsonline_value_key_testpassword", "19283746")) 
						&& !passwordInput.getText().toString().equals(PrefUtil.getString(this, "mtsonline_value_key_superpassword", "8"))) {
					//考试密码
					AlertUtils.showShortToast(this, getString(R.string.test_login_invalidpassword_msg));
				} else {
					try {
						ApiClient client = new ApiClient();
						// Sign-in, session save and navigation share one try block; if any step
						// throws, the error is only printed and this screen stays open.
						ApiResult apiResult = client.signInTestCode("00000000");
						saveTestSession(apiResult.getData());
						Intent intent = new Intent();
						intent.setClass(this, TestInfoConfrimActivity.class);
						startActivity(intent);
						finish();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			break;

		case R.id.title_back_btn:
		case R.id.title_left_rl:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Starts a fresh Session and fills it from the response. getString and getInt throw on a
	 * missing key, while isLive falls back to 2 and liveURL is optional.
	 */
	private void saveTestSession(JSONObject data) throws JSONException {
		Session session = Session.newInstance();
		session.setSessionCode("00000000");
		session.setSessionId(data.getString("sessionID"));
		session.setTestName(data.getString("testName"));
		session.setSponsor(data.getString("sponsor"));
		session.setSubject(data.getString("subjectName"));
		session.setStartTime(data.getInt("startTime"));
		session.setDuration(data.getInt("duration"));
		session.setServerURL(data.getString("serverURL"));
		session.setIsLive(data.optInt("isLive", 2));
		session.setLiveURL(data.optString("liveURL"));
		session.setMode(data.getInt("mode"));
		session.setType(data.getInt("type"));
		session.setEndTime(data.getInt("endTime"));
		session.setTestTimeRender(data.getInt("testTimeRender"));
		session.setDiff(data.getInt("diff"));
		session.setStartType(data.getInt("startType"));
	}

	private OnTouchListener passwordTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The listener returns true and consumes the touch, so focus, placing the cursor at
			// the end (position 5 for five characters) and showing the soft keyboard are all done
			// by hand here.
			passwordInput.setFocusable(true);
			passwordInput.setFocusableInTouchMode(true);
			passwordInput.requestFocus();
			passwordInput.setSelection(passwordInput.getText().length());
			InputMethodManager inputManager =(InputMethodManager) passwordInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(passwordInput, 0);
			return true;
		}
	};

	@Override
	IBinder getInputToken() {
		View focused = getCurrentFocus();
		if (focused != null && focused.getWindowToken() != null) {
			return focused.getWindowToken();
		}
		// When nothing has focus, the password field's token is returned instead of null.
		return passwordInput.getWindowToken();
	}

}
