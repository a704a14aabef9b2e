/*
 * Lets a tester enter a form package URL, a skin package URL and an email. It saves them as
 * preferences, fetches a test configuration for a fixed test code, and turns that configuration
 * into the shared Session's list of FormFile entries before opening DownLoadActivity. onCreate
 * binds the views, fills the display spinner and preloads the three fields from preferences.
 * onClick validates and saves the inputs, then hands the response data to applyTestConfig.
 * applyTestConfig resets the Session, checks the screen against a configured minimum size, adds an
 * optional skin entry and one entry per listed form, and then starts the download screen according
 * to the network type.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.paper.PageUrls;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考试测试码确认
 */
public class TestInfoConfrimActivity extends BaseActivity implements OnClickListener {
	private ImageButton backButton;
	private View leftTitleLayout;
	private TextView titleText;
	private TextView centerTitleView;
	/**
	 * formDownloadInput and emailInput are required on submit; skinDownloadInput may be left
	 * blank, and a blank value means no skin entry is created.
	 */
	private EditText formDownloadInput;
	private EditText emailInput;
	private EditText skinDownloadInput;
	private Button submitButton;
	/**
	 * Offers the display modes none, uniform and fill; touching it also hides the error banner,
	 * like the text fields.
	 */
	private Spinner displaySpinner;
	private View errorLayout;
	private TextView errorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_infoconfirm);
		bindViews();
		bindListeners();
		List<String> list = new ArrayList<>();
		list.add("none");
		list.add("uniform");
		list.add("fill");

		ArrayAdapter<String> spinneradapter =new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		displaySpinner.setAdapter(spinneradapter);

		// The layout may provide its own title view; if it does not, the shared title bar is used
		// instead, and only when the tablet UI flag is off.
		if(titleText!=null) {
			titleText.setText("手动测题");
		} else if (centerTitleView != null && !getResources().getBoolean(R.bool.use_tablet_ui)) {
			centerTitleView.setText("手动测题");
			centerTitleView.setVisibility(View.VISIBLE);
		}
		// Each field starts with the value saved by the last submit, or with a built-in default
		// when nothing has been saved yet.
		formDownloadInput.setText(PrefUtil.getString(this, "test_formdown", "http://203.0.113.10:91/package/package.zip"));
		skinDownloadInput.setText(PrefUtil.getString(this, "test_skindown", "http://203.0.113.10:91/skin/skin.zip"));
		emailInput.setText(PrefUtil.getString(this, "test_email", "tester@mail.example"));
	}

	private void bindListeners() {
		submitButton.setOnClickListener(this);
		leftTitleLayout.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		formDownloadInput.setOnTouchListener(hideErrorListener);
		emailInput.setOnTouchListener(hideErrorListener);
		skinDownloadInput.setOnTouchListener(hideErrorListener);
		displaySpinner.setOnTouchListener(hideErrorListener);
	}

	/**
	 * Returns false so the touch is not consumed and the view still takes focus, accepts typing or
	 * opens its dropdown as usual.
	 */
	private OnTouchListener hideErrorListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			errorLayout.setVisibility(View.INVISIBLE);
			return false;
		}
	};

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftTitleLayout = findViewById(R.id.title_left_rl);
		titleText = (TextView) findViewById(R.id.infoconfirm_title);
		displaySpinner = (Spinner) findViewById(R.id.test_infoconfirm_display);
		submitButton = (Button) findViewById(R.id.test_infoconfirm_submit);
		formDownloadInput = (EditText) findViewById(R.id.test_infoconfirm_formdown);
		emailInput = (EditText) findViewById(R.id.test_infoconfirm_email);
		skinDownloadInput= (EditText) findViewById(R.id.test_infoconfirm_skindown);
		centerTitleView = (TextView) findViewById(R.id.title_center_tv);
		errorLayout = findViewById(R.id.infoconfirm_errorlly);
		errorText = (TextView) findViewById(R.id.infoconfirm_error);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test_infoconfirm_submit:
			// Only the email and form URL are checked, and after trimming, so a field holding only
			// spaces counts as empty and shows the error.
			if(emailInput.getText().toString().trim().length() == 0 || formDownloadInput.getText().toString().trim().length() == 0) {
				errorLayout.setVisibility(View.VISIBLE);
				errorText.setText("输入有误");
			} else {
				try {
					// Inputs are saved untrimmed and before the request, so they reappear on the
					// next visit even if the request or parsing later fails.
					PrefUtil.putString(this, "test_skindown", skinDownloadInput.getText().toString());
					PrefUtil.putString(this, "test_formdown", formDownloadInput.getText().toString());
					PrefUtil.putString(this, "test_email", emailInput.getText().toString());

					ApiClient client = new ApiClient();
					// The request and applyTestConfig both run directly inside the click handler;
					// any exception from either is caught below and only printed, so the user gets
					// no message.
					ApiResult apiResult = client.confirmTestNumber("00000000", true);
					// A blank skin field is passed as null, which applyTestConfig treats as no
					// skin; the form URL cannot be blank here because the validation above already
					// rejected that case.
					applyTestConfig(apiResult.getData(),
							skinDownloadInput.getText().toString().trim().length() > 0 ? skinDownloadInput.getText().toString() : null,
							formDownloadInput.getText().toString().trim().length() > 0 ? formDownloadInput.getText().toString() : null,
									emailInput.getText().toString());
				} catch(Exception e) {
					e.printStackTrace();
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
	 * Rebuilds the Session from the response data. clearFormFiles must run before any addFormFile
	 * call, and the size check comes before any entries are added, so an undersized screen returns
	 * with an empty list. A missing required JSON key throws and leaves the Session partly filled.
	 */
	private void applyTestConfig(JSONObject data, String skinurl, String formurl, String email) throws Exception {
		Session session = Session.getInstance();
		session.setStatus(5);
		session.clearFormFiles();
		session.setFromEmail(email);

		JSONObject jsonconfig = data.optJSONObject("mtsClientConfig");
		if(jsonconfig != null) {
			// When the config has no stretch value, full is used.
			String stretch = jsonconfig.optString("stretch", "full");
			session.setStretch(stretch);

			// A missing minimum defaults to 0, which every screen passes; with minWidth 1024 and a
			// width of 800, for example, the alert is shown and nothing further is set up.
			int minWidth = jsonconfig.optInt("minWidth", 0);
			int minHeight = jsonconfig.optInt("minHeight", 0);
			if(AppConfig.getInstance().getWidth() < minWidth || AppConfig.getInstance().getHeight() < minHeight) {
				AlertUtils.showAlert(this, getString(R.string.infoconfirm_checkdisplay_msg), getString(R.string.infoconfirm_confirm_btn), null);
				return;
			}
		}

		// A skin entry is added only when the server sends a skin and the user supplied a skin
		// URL. Both its file name and form id come from the Session's skin name, so a skin name s
		// gives the file s.zip.
		JSONObject skin = data.optJSONObject("skin");
		if(skin != null && skinurl != null) {
			FormFile skinFile = session.addFormFile();
			skinFile.markAsSkin();
			JSONObject skinsource = skin.getJSONObject("source");
			skinFile.setFileName(session.getSkinName() + ".zip");
			skinFile.setFormId(session.getSkinName());
			skinFile.setSha1(skin.getString("sha1"));
			skinFile.setExpired(skin.getInt("expired"));
			skinFile.setUri(skinurl);
			skinFile.setProtocol(1);
			skinFile.setUsername(skinsource.getString("username"));
			skinFile.setPassword(skinsource.getString("password"));
			if(skinFile.getProtocol() == 6) {
				skinFile.setBucketName(skinsource.getString("bucketName"));
				skinFile.setDownloadPath(skinsource.getString("downloadPath"));
			}
			// With a skin, local pages stay enabled; without one they are disabled and the skin
			// directory is passed to FileCleaner.
			PageUrls.getInstance().setDisableLocal(false);
			session.setSkin(true);
		} else {
			PageUrls.getInstance().setDisableLocal(true);
			session.setSkin(false);
			new FileCleaner(FileUtils.getSkinDir());
		}
		// getJSONArray throws when formlist is absent, which aborts before any navigation; an
		// empty list only shows the unsupported alert and does not open the download screen.
		JSONArray formlist = data.getJSONArray("formlist");
		if (formlist.length() == 0) {
			AlertUtils.showAlert(this, getString(R.string.infoconfirm_nonsupport_msg), getString(R.string.ok), null);
		} else {
			for (int i = 0; i < formlist.length(); i++) {
				JSONObject json = formlist.getJSONObject(i);
				FormFile formFile = session.addFormFile();
				formFile.markAsForm();
				JSONObject jsonsource = json.getJSONObject("source");
				// With a user URL, every form gets that same URI over protocol 1; otherwise each
				// form keeps its server URI over protocol 6 and must also supply bucketName and
				// downloadPath.
				if(formurl == null) {
					formFile.setUri(jsonsource.getString("uri"));
					formFile.setProtocol(6);
				} else {
					formFile.setUri(formurl);
					formFile.setProtocol(1);
				}
				formFile.setFormId(json.getString("id"));
				formFile.setSha1(json.getString("sha1"));
				formFile.setExpired(json.getInt("expired"));
				formFile.setUsername(jsonsource.getString("username"));
				formFile.setPassword(jsonsource.getString("password"));

				if(formFile.getProtocol() == 6) {
					formFile.setBucketName(jsonsource.getString("bucketName"));
					formFile.setDownloadPath(jsonsource.getString("downloadPath"));
					// The local file name is taken by FileUtils.getFileName from the location
					// actually used: the download path for protocol 6, and the URI otherwise.
					formFile.setFileName(FileUtils.getFileName(formFile.getDownloadPath()));
				} else {
					formFile.setFileName(FileUtils.getFileName(formFile.getUri()));
				}
			}

			// Network types 1 and -100 both go straight to the download screen; any other type
			// first shows a dialog and opens the download screen only when the user chooses
			// continue.
			int connected = NetworkUtil.getNetworkType(this);
			if (connected == 1) {
				Intent intent = new Intent();
				intent.setClass(this, DownLoadActivity.class);
				startActivity(intent);
			} else if (NetworkUtil.getNetworkType(this) == -100) {
				Intent intent = new Intent();
				intent.setClass(this, DownLoadActivity.class);
				startActivity(intent);		

			} else {
				AlertUtils.showAlertWithCancel(this, getString(R.string.infoconfirm_networkalerts_msg), getString(R.string.infoconfirm_continue_btn), new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(TestInfoConfrimActivity.this, DownLoadActivity.class);
						startActivity(intent);		
					}
				}
				, getString(R.string.infoconfirm_cancel_btn), null);					
			}
		}

	}

	@Override
	IBinder getInputToken() {
		View focused = getCurrentFocus();
		if (focused != null && focused.getWindowToken() != null) {
			return focused.getWindowToken();
		}
		return null;
	}

}
