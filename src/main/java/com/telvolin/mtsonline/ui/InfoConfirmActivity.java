/*
 * Shows the shared Session's test details so the candidate can accept or decline them, and sends
 * that answer to the server. When getDiff is positive the test has not started yet: the confirm
 * button becomes a close button (tag 0) and the remaining time is shown. Every back path and the
 * close button send a decline (false) with request type title_back_btn; this returns to
 * LoginActivity after a request error or after any reply not marked failed. Confirm sends true
 * with type infoconfirm_confirm, and a successful reply goes to handleSessionConfig, which builds
 * the session's form-file list and opens DownLoadActivity.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoConfirmActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = InfoConfirmActivity.class.getSimpleName();

	private ImageButton backButton;
	private View backLayout;
	private TextView titleView;
	private TextView centerTitleView;

	private TextView nameView;
	private TextView codeView;
	private TextView timeView;
	private TextView subjectView;
	private TextView sponsorView;

	private View errorLayout;
	private TextView errorView;

	private Button confirmButton;

	/**
	 * Set from the intent extra "confrim"; when true, onCreate presses the confirm button itself
	 * once the screen is filled.
	 */
	private boolean autoConfirm = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infoconfirm);

		autoConfirm = getIntent().getBooleanExtra("confrim", false);

		bindViews();
		bindListeners();

		Session session = Session.getInstance();

		// The test name goes into the layout's own title view if it has one, otherwise into the
		// centered title bar, and only on the phone layout.
		if (null != titleView) {
			titleView.setText(session.getTestName());
		} else if (null != centerTitleView && !getResources().getBoolean(R.bool.use_tablet_ui)) {
			centerTitleView.setText(session.getTestName());
			centerTitleView.setVisibility(View.VISIBLE);
		}
		codeView.setText(session.getFormattedSessionCode());
		nameView.setText(session.getTestName());
		timeView.setText(session.formatTime(this));
		subjectView.setText(session.getSubject());

		// Zero parts of the split duration are skipped and the rest are joined without separators.
		// Example: {0, 2, 15} gives "2 <hour>" followed by "15 <minute>", which replaces {0} in
		// the message.
		if (session.getDiff() > 0) {
			confirmButton.setText(R.string.infoconfirm_close_btn);
			confirmButton.setTag(0);
			errorLayout.setVisibility(View.VISIBLE);
			long[] time = PrefUtil.splitDuration(session.getDiff());
			String timeText = "";
			if (time[0] != 0)
				timeText = time[0] + " " + getString(R.string.infoconfirm_day_tv);
			if (time[1] != 0)
				timeText += (time[1] + " " + getString(R.string.infoconfirm_hour_tv));
			if (time[2] != 0)
				timeText += (time[2] + " " + getString(R.string.infoconfirm_minute_tv));
			errorView.setText(getString(R.string.infoconfirm_notstarted_tv).replace("{0}", timeText));
		}else {
			confirmButton.setTag(1);
		}
		sponsorView.setText(session.getSponsor());

		loadLogos();

		// Goes through onClick, so the tag rule still applies: a session that has not started
		// sends a decline rather than a confirmation.
		if (autoConfirm) {
			onClick(confirmButton);
		}
	}

	private void bindListeners() {
		confirmButton.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		backLayout= findViewById(R.id.title_left_rl);
		titleView = (TextView)findViewById(R.id.infoconfirm_title);

		nameView = (TextView) findViewById(R.id.infoconfirm_name);
		codeView = (TextView) findViewById(R.id.infoconfirm_code);
		timeView = (TextView) findViewById(R.id.infoconfirm_time);
		sponsorView = (TextView) findViewById(R.id.infoconfirm_sponsor);
		confirmButton = (Button) findViewById(R.id.infoconfirm_confirm);

		subjectView = (TextView) findViewById(R.id.infoconfirm_subject);
		centerTitleView = (TextView)findViewById(R.id.title_center_tv);

		errorLayout = findViewById(R.id.infoconfirm_errorlly);
		errorView = (TextView) findViewById(R.id.infoconfirm_error);

	}

	@Override
	public void onClick(View view) {
		// The view is disabled while the click is handled and re-enabled in finally for every id.
		try {
			view.setEnabled(false);
			switch (view.getId()) {
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				try{
					networkHelper.setType(R.id.title_back_btn);

					networkHelper.start(new Object[] { false });
					showLoading(getString(R.string.wait));
				}catch(Exception e)
				{
					showError(9210, getString(R.string.internalerror_msg));
				}
				break;
			case R.id.infoconfirm_confirm:
				try{
					// Tag 0 (test not started) declines like the back button; any other tag
					// confirms.
					int tag = (Integer) view.getTag();
					if(tag == 0)
					{
						networkHelper.setType(R.id.title_back_btn);
						networkHelper.start(new Object[] { false });
					}
					else
					{
						networkHelper.setType(R.id.infoconfirm_confirm);
						networkHelper.start(new Object[] { true });
					}
					showLoading(getString(R.string.wait));
				}catch(Exception e)
				{
					showError(9209, getString(R.string.internalerror_msg));
				}
				break;
			case R.id.infoconfirm_camera:
			case R.id.infoconfirm_microphone:
				Intent intent = new Intent();
				intent.setClass(this, OtherActivity.class);
				// 3: camera settings, 4: microphone settings
				if (view.getId() == R.id.infoconfirm_camera)
					intent.putExtra("type", 3);
				else
					intent.putExtra("type", 4);
				startActivity(intent);

				break;
			default:
				break;
			}
		}finally{
			view.setEnabled(true);
		}

	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		// params[0] is read through toString, so both a Boolean and the string "true" count as
		// confirmation.
		ApiClient api = new ApiClient();
		// params[0] is the confirm flag set through setParams: true confirms, false declines.
		return api.confirmTestNumber(Session.getInstance().getSessionCode(), Boolean.valueOf(params[0].toString()));
	}

	@Override
	public void onRequestError(int type, String errorMsg) {
		// A failed decline still resets the session and returns to login; a failed confirmation
		// only shows the error and keeps this screen open.
		if (type == R.id.title_back_btn) {
			Session.reset();

			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			AlertUtils.showAlert(this, errorMsg,
					getString(R.string.ok), null);
			hideLoading();
		}
	}

	@Override
	public void onSuccess(int type, Object... values) {
		// A reply marked failed only shows its message. A reply that is neither failed nor
		// successful shows its error number, and any exception while handling it becomes error
		// 9202.
		ApiResult result = (ApiResult) values[1];
		hideLoading();
		if (result.isFailed()) {
			showMessage(result.getMessage());
		} else {
			switch (type) {
			case R.id.infoconfirm_confirm:
				try {

					if (result.isSuccess()) {
						handleSessionConfig(result.getData());
					} else {
						showError(result.getErrorNo(), result.getMessage());
					}
				} catch (Exception e) {
					showError(9202, getString(R.string.internalerror_msg));
				}
				break;
			case R.id.title_back_btn:
				try {

					Session.reset();

					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					showError(9202, getString(R.string.internalerror_msg));
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * The session is marked status 5 and its form files are cleared before anything is checked, so
	 * an early return leaves it in that state. Missing required keys make the JSON getters throw,
	 * and onSuccess turns that into error 9202.
	 */
	private void handleSessionConfig(JSONObject data) throws Exception {

		Session session = Session.getInstance();

		session.setStatus(5);
		session.clearFormFiles();

		JSONObject jsonconfig = data.optJSONObject("mtsClientConfig");
		if (jsonconfig != null) {
			String stretch = jsonconfig.optString("stretch", "full");
			session.setStretch(stretch);

			int minWidth = jsonconfig.optInt("minWidth", 0);
			int minHeight = jsonconfig.optInt("minHeight", 0);
			// Limits default to 0 when absent. Example: with minWidth 1280 on a 1024-wide display,
			// the alert shows and no download starts.
			if (AppConfig.getInstance().getWidth() < minWidth
					|| AppConfig.getInstance().getHeight() < minHeight) {
				AlertUtils.showAlert(this,
						getString(R.string.infoconfirm_checkdisplay_msg),
						getString(R.string.infoconfirm_confirm_btn), null);
				return;
			}
		}

		JSONObject skin = data.optJSONObject("skin");
		if (skin != null) {

			// The skin archive is named after the session's skin name plus ".zip"; protocol 6
			// sources also need bucketName and downloadPath.
			FormFile skinFile = session.addFormFile();
			skinFile.markAsSkin();

			JSONObject skinsource = skin.getJSONObject("source");

			skinFile.setFileName(session.getSkinName() + ".zip");

			skinFile.setFormId(session.getSkinName());

			skinFile.setSha1(skin.getString("sha1"));
			skinFile.setExpired(skin.getInt("expired"));
			skinFile.setUri(skinsource.getString("uri"));
			skinFile.setProtocol(skinsource.getInt("protocol"));
			skinFile.setUsername(skinsource.getString("username"));
			skinFile.setPassword(skinsource.getString("password"));
			if(skinFile.getProtocol() == 6)
			{
				skinFile.setBucketName(skinsource.getString("bucketName"));
				skinFile.setDownloadPath(skinsource.getString("downloadPath"));
			}

			PageUrls.getInstance().setDisableLocal(false);

			session.setSkin(true);
		} else {
			// Without a skin, local page URLs are disabled and the skin directory is handed to
			// FileCleaner.
			PageUrls.getInstance().setDisableLocal(true);
			session.setSkin(false);
			new FileCleaner(FileUtils.getSkinDir());
		}

		JSONArray formlist = data.getJSONArray("formlist");

		// An empty form list only shows the not-supported alert; no download screen opens.
		if (formlist.length() == 0) {

			AlertUtils.showAlert(this,
					getString(R.string.infoconfirm_nonsupport_msg),
					getString(R.string.ok), null);

		} else {

			for (int i = 0; i < formlist.length(); i++) {

				JSONObject json = formlist.getJSONObject(i);
				FormFile formFile = session.addFormFile();
				formFile.markAsForm();

				JSONObject jsonsource = json.getJSONObject("source");

				formFile.setUri(jsonsource.getString("uri"));
				formFile.setFormId(json.getString("id"));
				formFile.setSha1(json.getString("sha1"));
				formFile.setExpired(json.getInt("expired"));
				formFile.setProtocol(jsonsource.getInt("protocol"));
				formFile.setUsername(jsonsource.getString("username"));
				formFile.setPassword(jsonsource.getString("password"));
				// Protocol 6 files take their local name from downloadPath, and all other
				// protocols take it from the uri.
				if(formFile.getProtocol() == 6)
				{
					formFile.setBucketName(jsonsource.getString("bucketName"));
					formFile.setDownloadPath(jsonsource.getString("downloadPath"));
					formFile.setFileName(FileUtils.getFileName(formFile.getDownloadPath()));
				}else {
					formFile.setFileName(FileUtils.getFileName(formFile.getUri()));
				}
			}

			// 1: wifi, -100: no network
			if(NetworkUtil.getNetworkType(this) == 1)
			{
				Intent intent = new Intent();
				intent.setClass(this, DownLoadActivity.class);
				startActivity(intent);
			}
			else {
				if(NetworkUtil.getNetworkType(this) != -100)
				{
					AlertUtils.showAlertWithCancel(this, getString(R.string.infoconfirm_networkalerts_msg), getString(R.string.infoconfirm_continue_btn), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(InfoConfirmActivity.this, DownLoadActivity.class);
							startActivity(intent);
						}
					}, getString(R.string.infoconfirm_cancel_btn), null);
				}
				else {
					Intent intent = new Intent();
					intent.setClass(this, DownLoadActivity.class);
					startActivity(intent);
				}
			}

		}
	}

	public void showMessage(String msg) {
		AlertUtils.showAlert(this, msg, getString(R.string.ok), null);
	}

	@Override
	public void onBackPressed() {
		try{
			networkHelper.setType(R.id.title_back_btn);

			networkHelper.start(new Object[] { false });
			showLoading(getString(R.string.wait));
		}catch(Exception e)
		{
			showError(9211, getString(R.string.internalerror_msg));
		}
	}

	@Override
	IBinder getInputToken() {
		// Window token of the focused view, or null when nothing has focus.
		return getCurrentFocus()!=null?(getCurrentFocus().getWindowToken() !=null ? getCurrentFocus().getWindowToken() : null):null;
	}
}
