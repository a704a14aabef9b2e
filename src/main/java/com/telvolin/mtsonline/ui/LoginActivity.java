/*
 * Login screen where a candidate types or is handed a test code and joins an exam session.
 * Creation resets the shared Session, MtsForm and StateManager state, then, after the first layout
 * pass, shows a popup when the local database still holds pending sessions. attemptLogin routes
 * the dash-stripped code: short codes show an error, one special code opens TestLoginActivity,
 * debug mode builds a fake session and loads a paper from a local directory, and any other code
 * goes through networkHelper. The networkHelper callbacks onRequest, onSuccess and onRequestError
 * sign in, store the returned session and move on to InfoConfirmActivity. On tablet layouts, eight
 * one-character boxes mirror the real input field.
 */
package com.telvolin.mtsonline.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Logo;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.widget.PanelDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Button loginButton; // 登录按钮
	private View scanQrView; // 扫二维码按钮
	private ImageButton settingButton; // 系统设置按钮
	private ImageButton listButton; // 列表按钮
	private EditText testCodeInput; // 输入考试代码

	private View titleRightView, titleLeftView; // 标题栏左右按钮区
	private View contentView; // 内容区
	private View logoView; // 用于激活开发调试模式的Logo图片
	private View errorView; // 错误信息
	private TextView helpView; // 帮助按钮

	/**
	 * Created only when use_tablet_ui is true and null otherwise; every use below sits behind the
	 * same resource check.
	 */
	private EditText[] editTexts;//平板显示一个一位数输入框

	private PopupWindow popupWindow; // 弹出菜单对话框
	/**
	 * Read from the intent extra spelled "confrim" and passed on under the same key to
	 * InfoConfirmActivity.
	 */
	private boolean confirmMode = false; // 是否为确认信息模式

	PanelDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		// The error-1004 handler sets this flag before it retries, so clearing it here keeps a
		// forced switch from carrying over into a new login screen.
		PrefUtil.putBoolean(this, "mtsonline_value_key_forced", false); // 清除强制标记
		// The tablet flag starts from the resource value; the force-switch button in
		// handleLoginResult flips it before retrying.
		AppConfig.getInstance().setPad(getResources().getBoolean(R.bool.use_tablet_ui));

		initViews();
		bindListeners();
		// Session, paper and state singletons are cleared before any login path runs; a login then
		// builds a fresh Session through Session.newInstance().
		Session.reset();
		MtsForm.clearInstance();
		StateManager.resetState();
		// The pending-session check waits for a layout pass because showAsDropDown needs
		// listButton attached and measured to place the popup under it.
		listButton.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// 检查是否存在未上传的记录, 有则显示弹出菜单
						TestonlineDatabase data = TestonlineDatabase
								.getInstance(LoginActivity.this);
						boolean isExistSave = data.countPendingSessions() > 0;
						if (isExistSave) {
							showPopup();
						}

						// onGlobalLayout fires on every layout pass, so the listener removes
						// itself; otherwise a new popup would be created each time the layout
						// changed.
						listButton.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
		// When the intent carries a "testcode" extra, the field is filled and login starts at
		// once, with no tap from the user.
		String code = getIntent().getStringExtra("testcode");
		confirmMode = getIntent().getBooleanExtra("confrim", false);
		if (code != null) {
			testCodeInput.setText(code);
			attemptLogin();
		}

		// The status bar is tinted only on API 19 and above, and only when the base class created
		// statusBarTint.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarTint!=null){
			statusBarTint.setTintResource(R.color.color_03);
		}

	}

	@Override
	protected void onPause() {
		// Closes the loading dialog whenever the screen leaves the foreground, so it never stays
		// over another activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		popupWindow = null;
	}


	// 显示弹出菜单
	private void showPopup() {
		// Each call inflates a new layout and replaces the popupWindow field; the popup sizes
		// itself to its content.
		final View view = LayoutInflater.from(this).inflate(R.layout.popup,
				null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The popup hangs under the list button, 10 dp lower, converted to pixels for this
		// screen's density.
		popupWindow.showAsDropDown(listButton, 0,
				NetworkUtil.dpToPx(this, 10.0F));
	}

	// 隐藏弹出菜单对话框
	private void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	private void initViews() {
		loginButton = (Button) findViewById(R.id.login_btnlogin);
		scanQrView = findViewById(R.id.login_scanQR);
		listButton = (ImageButton) findViewById(R.id.title_list_btn);
		settingButton = (ImageButton) findViewById(R.id.title_set_btn);
		titleLeftView = findViewById(R.id.title_left_rl);
		titleRightView = findViewById(R.id.title_right_rl);
		contentView = findViewById(R.id.login_contentview);
		logoView = findViewById(R.id.logo_view);
		listButton.setVisibility(View.VISIBLE);
		settingButton.setVisibility(View.VISIBLE);

		helpView = (TextView) findViewById(R.id.login_help);
		errorView = findViewById(R.id.login_error);
		testCodeInput = (EditText) findViewById(R.id.testcode_tv);

		if(getResources().getBoolean(R.bool.use_tablet_ui)){
			// Eight boxes match the minimum code length that attemptLogin requires.
			editTexts = new EditText[]{
					(EditText)findViewById(R.id.edittext_01),
					(EditText)findViewById(R.id.edittext_02),
					(EditText)findViewById(R.id.edittext_03),
					(EditText)findViewById(R.id.edittext_04),
					(EditText)findViewById(R.id.edittext_05),
					(EditText)findViewById(R.id.edittext_06),
					(EditText)findViewById(R.id.edittext_07),
					(EditText)findViewById(R.id.edittext_08)
			};
		}
	}

	private void bindListeners() {
		loginButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		scanQrView.setOnClickListener(this);
		titleRightView.setOnClickListener(this);
		titleLeftView.setOnClickListener(this);
		helpView.setOnClickListener(this);
		

		if(getResources().getBoolean(R.bool.use_tablet_ui)){
			testCodeInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Box i shows character i of the field. For "1234", charAt(4) through
					// charAt(7) throw, the catch clears boxes five to eight, and characters past
					// the eighth never show.
					if(s.length() > 0){
						for(int i = 0;i <editTexts.length;i++){
							try{
								editTexts[i].setText(s.charAt(i) + "");
							}catch(Exception e){
								editTexts[i].setText("");
							}
						}
					}else{
						for(int i = 0;i <editTexts.length;i++){
							editTexts[i].setText("");
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			testCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (EditorInfo.IME_ACTION_DONE == actionId) {// 关闭键盘
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(testCodeInput.getWindowToken(), 0);
						attemptLogin();
						return true;
					}
					return false;
				}
			});
			
			// Touching any digit box sends focus and the keyboard to testCodeInput, so every
			// keystroke lands in the single real field.
			for (EditText et : editTexts) {
				et.setOnTouchListener(editTouchListener);
			}
		}
		testCodeInput.setOnTouchListener(inputTouchListener);
		testCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key hides the keyboard and then starts the same login path as the login
				// button.
				if (EditorInfo.IME_ACTION_DONE == actionId) {// 关闭键盘
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(testCodeInput.getWindowToken(), 0);
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// The logo answers clicks only when the development marker file exists in the dev
		// directory; without it toggleDebugMode can never run.
		if (logoView != null
				&& FileUtils.fileExists(FileUtils.getDevDir() + developmentSuffix)) {
			logoView.setOnClickListener(this);
		}
	}

	private View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The field is made focusable again on each touch, then the cursor is moved to the end
			// and the error view hidden.
			testCodeInput.setFocusable(true);
			testCodeInput.setFocusableInTouchMode(true);
			testCodeInput.requestFocus();
			testCodeInput.setSelection(testCodeInput.getText().length());
			hideError();

			InputMethodManager inputManager = (InputMethodManager) testCodeInput
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(testCodeInput, 0);

			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}

			// Returning true consumes the touch, so the default handling never moves the cursor to
			// the tapped spot; input always appends at the end.
			return true;
		}
	};

	private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			
			testCodeInput.setFocusable(true);
			testCodeInput.setFocusableInTouchMode(true);
			testCodeInput.requestFocus();
			testCodeInput.setSelection(testCodeInput.getText().length());
			hideError();

			InputMethodManager inputManager = (InputMethodManager) testCodeInput
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(testCodeInput, 0);

			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
			
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		try {
			// The view is disabled while its action runs, and the finally block enables it again
			// even when startActivity throws.
			v.setEnabled(false);

			switch (v.getId()) {
			// The left title area and the list button share one action, as do the right title area
			// and the settings button below.
			case R.id.title_left_rl:
			case R.id.title_list_btn:// 显示未保存的列表
				dismissPopup();
				Intent intentToListActivity = new Intent();
				intentToListActivity.setClass(this, ListActivity.class);
				startActivity(intentToListActivity);
				break;
			case R.id.title_right_rl:
			case R.id.title_set_btn:
				Intent intent = new Intent();
				intent.setClass(this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.login_btnlogin:
				attemptLogin();
				break;
			case R.id.logo_view: // 激活MTS开发调试模式
				toggleDebugMode();
				break;
			case R.id.login_help: {
				// 帮助页面
				Intent helpIntent = new Intent();
				helpIntent.setClass(this, OtherActivity.class);
				helpIntent.putExtra("type", 1);
				startActivity(helpIntent);
			}
				break;
			case R.id.login_scanQR: // 扫描二维码，过程要加载一些时间，给个提示
				showLoading(getString(R.string.wait));

				Intent intentScan = new Intent();
				intentScan.setClass(this, ScanQRcodeActivity.class);
				startActivity(intentScan);
				hideLoading();
				break;
			default:
				break;
			}
		} finally {
			v.setEnabled(true);
		}
	}

	/**
	 * Starting at 0 means the first logo tap only records its time and never enables debug mode.
	 */
	private long lastClickTime = 0;
	String developmentSuffix = ".development";

	// 切换开发调试模式
	private void toggleDebugMode() {
		if (app.isEnabled()) {
			AlertUtils.showShortToast(this, "已开启开发调试模式！");
			return; // 已开启调试模式
		}

		// 2秒内连续点击两次
		if (System.currentTimeMillis() - 2000 > lastClickTime) {
			lastClickTime = System.currentTimeMillis();
			return;
		}

		if (!FileUtils.fileExists(FileUtils.getDevDir() + developmentSuffix)) {
			return; // 文件标记不存在，跳过
		}

		// The flag lives only on the app object in memory, so debug mode lasts for this run of the
		// app only.
		app.setEnabled(true);
		AlertUtils.showAlert(this, "(本次有效)开启开发调试模式！", getString(R.string.ok), null);
	}

	private void attemptLogin() {
		try {
			// The length is checked after dashes are stripped, so "1234-567" fails while codes of
			// eight or more characters go on.
			if (this.getTestCode().length() < 8) {
				showError(getString(R.string.login_error_tv));
				return;
			}
			// 登录类型验证
			else if (this.getTestCode().equals("00000000")) {
				Intent intentBeginTest = new Intent();
				intentBeginTest.setClass(this, TestLoginActivity.class);
				startActivity(intentBeginTest);
				return;
			}

			// 进行开发调试登录
			if (app.isEnabled()) {
				final String file = FileUtils.getDevDir()
						+ this.getTestCode();
				if (!FileUtils.fileExists(file)) {
					return;
				}

				app.setFilePath(file); // 设置试卷文件目录

				Session session = Session.newInstance();
				Candidate candidate = session.createCandidate();
				final String dev = "test";

				session.setSessionId("dev_sid_" + dev);
				candidate.setCandidateID("dev_cid_" + dev);
				candidate.setUuid("dev_uid_" + dev);
				// Date of birth is the current time in seconds since the epoch, cast to int.
				candidate.setDob((int) (System.currentTimeMillis() / 1000));
				candidate.setFirstName("王");
				candidate.setLastName("小明");
				candidate.setDisplayName("李小明");
				candidate.setGender("M");
				candidate.setDuration("2015-8-28 18:46 - 20:46");
				candidate.setSeat("38");
				candidate.setSubject("高考");
				candidate.setCandidateNumber("10010");
				candidate.setIdentityNumber("362631989023232323232");

				// 测试卷面拉伸模式
				AlertUtils.showConfirmDialog(LoginActivity.this, "请选择Stretch类型", "fill",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Session.getInstance().setStretch("fill");
								loadTest(file);
							}
						}, "uniform", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Session.getInstance().setStretch("uniform");
								loadTest(file);
							}
						});
				return;
			}

			// Any code that passes the checks above is sent to the server; the helper hands it
			// back to onRequest as params[0].
			reconnectNetwork();

			// 提交考试代码
			networkHelper.start(new Object[]{this.getTestCode()});

			// The loading dialog opens once the request starts and is hidden by onSuccess or
			// onRequestError.
			showLoading(getString(R.string.login_joining_msg));
		} catch (Exception e) {
			// Any exception in the checks or the request setup is reported as error 9208.
			showError(9208, getString(R.string.internalerror_msg));
		}
	}

	private void loadTest(final String file) {
		try {
			showLoading("正在加载试卷");
			MtsForm.getInstance();
			// The paper is parsed off the UI thread with a fixed random seed "0"; on success
			// WebActivity starts and this screen finishes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MtsForm mtsform = MtsForm.getInstance();
						mtsform.setRandomSeed("0");
						mtsform.loadFromFile(file + "/" + "struct.xml");

						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, WebActivity.class);
						startActivity(intent);
						finish();
					} catch (Exception ex) {
						FileLog.logException(TAG, ex);
						return;
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
							}
						});
					}
				}
			}).start();
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
			hideLoading();
		}
	}

	private void showError(String errmsg) {
		errorView.setVisibility(View.VISIBLE);
	}

	private void hideError() {
		errorView.setVisibility(View.INVISIBLE);
	}

	String getTestCode() {
		// Strips every dash, so "1234-5678" yields "12345678"; each call reads the field again.
		return testCodeInput.getText().toString().replace("-", "");
	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		ApiClient client = new ApiClient();
		// params[0] is the test code handed to networkHelper.start.
		return client.signInTestCode(params[0].toString());
	}

	@Override
	public void onSuccess(int type, Object... params) {
		try {
			// The ApiResult is expected at params[1]; a wrong type or a missing entry lands in the
			// catch below as error 9201.
			ApiResult result = (ApiResult) params[1];
			hideLoading();

			// Failed results show the server's error number and message; all other results go to
			// handleLoginResult.
			if (result.isFailed()) {
				showError(result.getErrorNo(), result.getMessage());
			} else {
				// handle login result
				handleLoginResult(result);
			}
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			showError(9201, getString(R.string.internalerror_msg));
		}
	}

	private void handleLoginResult(ApiResult result) throws JSONException {
		if (result.isSuccess()) {
			// 跳转到确认信息
			Intent intentToInfo = new Intent();
			intentToInfo.setClass(this, InfoConfirmActivity.class);
			intentToInfo.putExtra("confrim", confirmMode);
			// 保存sessionOption相关信息
			this.saveSession(result.getData());
			startActivity(intentToInfo);
			finish();
		} else if (result.getErrorNo() == 1004) {
			// 强制切换
			showErrorWithButton(result.getErrorNo(), result.getMessage(), "强制切换",
					new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PrefUtil.putBoolean(LoginActivity.this, "mtsonline_value_key_forced",
							true);
					AppConfig.getInstance().setPad(
							!AppConfig.getInstance().isPad());
					attemptLogin();
				}
			});
		} else {
			showError(result.getErrorNo(), result.getMessage());
		}
	}

	// 保存sessionOption相关信息
	private void saveSession(JSONObject data) throws JSONException {
		// newInstance replaces any earlier session. Every getString and getInt key is required,
		// and a missing one throws JSONException.
		Session session = Session.newInstance();
		session.setSessionCode(this.getTestCode());

		// sessionID
		session.setSessionId(data.getString("sessionID"));
		// testName
		session.setTestName(data.getString("testName"));
		// Sponsor
		session.setSponsor(data.getString("sponsor"));
		// subject
		session.setSubject(data.getString("subjectName"));
		// 获取startTime
		session.setStartTime(data.getInt("startTime"));
		// 获取duration
		session.setDuration(data.getInt("duration"));
		// 获取serverURL
		session.setServerURL(data.getString("serverURL"));
		// 替换测试服务器地址
		if (session.getServerURL().indexOf("172.16.26.14:8581") != -1
				|| session.getServerURL().indexOf("testing.assessment.example:8581") != -1) {
			session.setServerURL("testing.assessment.example:8481");
		}
		/*----------liveURL------------*/
		// 是否直播
		session.setIsLive(data.optInt("isLive", 2));
		// 直播地址
		session.setLiveURL(data.optString("liveURL"));
		/*---------------------------*/

		// mode
		session.setMode(data.getInt("mode"));
		// type
		session.setType(data.getInt("type"));
		// endTime
		session.setEndTime(data.getInt("endTime"));
		// testTimeRender
		session.setTestTimeRender(data.getInt("testTimeRender"));
		// diff
		session.setDiff(data.getInt("diff"));
		// startType
		session.setStartType(data.getInt("startType"));
		// suspend
		session.setSuspend(data.getInt("suspend"));
		Logo logo = new Logo();
		JSONObject jsonlogo = data.optJSONObject("logo");
		// A logo is attached only when the "logo" object is present, and all three of its sizes
		// are then required.
		if (jsonlogo != null) {
			// big
			logo.setBig(jsonlogo.getString("big"));
			// normal
			logo.setNormal(jsonlogo.getString("normal"));
			// small
			logo.setSmall(jsonlogo.getString("small"));
			session.setLogo(logo);
		}
	}

	@Override
	public void onRequestError(int type, String msg) {
		// Network failures close the loading dialog and show the helper's message, not the inline
		// error view.
		hideLoading();
		this.showMessage(msg);
	}

	private long lastBackPressTime = 0;

	public void onBackPressed() {
		// The first back press shows a toast and records the time; a second press within 2000 ms
		// stops the whole app through app.stopAll().
		if ((System.currentTimeMillis() - 2000) > lastBackPressTime) {
			AlertUtils.showShortToast(this,
					getString(R.string.login_exit_msg));
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// 退出MTS客户端
			app.stopAll();
		}
	}

	@Override
	IBinder getInputToken() {
		// Uses the focused view's window token when one exists, and otherwise falls back to the
		// test-code field's token.
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
						.getWindowToken() : testCodeInput.getWindowToken();
	}

	static final String TAG = LoginActivity.class.getSimpleName();
}
