/*
 * Startup screen that checks the device, waits for layout, runs a version check and then picks the
 * next screen. onCreate rejects devices by ConfigValues.deviceMode, the tablet flag and the screen
 * size. In offline mode it opens WebActivity straight away; otherwise it polls checkRunnable once
 * a second. Once onGlobalLayout has stored the layout size and three seconds have passed (or at
 * once when resuming), checkHandler calls showProgress, which starts networkHelper. onSuccess then
 * reads the ApiResult and sends the user to UpdateActivity (newer app or missing XWalk core),
 * RecoveryActivity (a session in one of the listed candidate statuses) or LoginActivity. Result
 * code 10001 restarts the polling; any other result finishes.
 */
package com.telvolin.mtsonline.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ConfigValues;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.DeviceInfo;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.List;

import org.json.JSONObject;

public class LoadActivity extends BaseActivity implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	static final String TAG = LoadActivity.class.getSimpleName();

	private Button settingButton;
	private RelativeLayout mainLayout;
	private LinearLayout progressLayout;
	private LinearLayout errorLayout;
	private TextView errorText;
	private Button errorButton;
	private ImageView logoView;
	/**
	 * Set only by onGlobalLayout once both dimensions are non-zero; checkRunnable will not proceed
	 * until it is true.
	 */
	private boolean layoutReady = false;
	/**
	 * Overwritten by each onSuccess outcome and by the settings button.
	 */
	private Intent nextIntent = null;

	/**
	 * Set just after the first post of checkRunnable; the 2999 ms test in checkRunnable counts
	 * from here.
	 */
	private long startTime = 0;
	private String testCode = null;
	/**
	 * Read under the key "confrim" and forwarded to LoginActivity under the same key, so both
	 * spellings must match.
	 */
	private boolean confirm = false;
	/**
	 * When true, checkRunnable skips the three-second wait; the value is also passed on to
	 * RecoveryActivity.
	 */
	private boolean resume = false;
	boolean isX86 = false;
	/**
	 * Compared only with "32"; any other value takes the non-32 branch of each digest or URL
	 * choice.
	 */
	private String cpuBits = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.bindTouchService(this);
		boolean tabletDevice = getResources().getBoolean(R.bool.table_ui);
		// deviceMode 1 rejects tablets and 2 rejects phones. In those branches no layout is set,
		// and OK calls app.stopAll().
		if (ConfigValues.deviceMode == 1 && tabletDevice) {
			//仅允许在手机上运行，则弹出提示
			AlertUtils.showSingleAlert(this,
					getString(R.string.notdevice), getString(R.string.ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							app.stopAll();
						}
					});
		} else if (ConfigValues.deviceMode == 2 && !tabletDevice) {
			//仅允许在平板上运行
			AlertUtils.showSingleAlert(this,
					getString(R.string.notdevice), getString(R.string.ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							app.stopAll();
						}
					});
		} else if (ConfigValues.offlineMode == 0) {
			setContentView(R.layout.load);

			String dir = getApplicationContext().getDir("cache",
					Context.MODE_PRIVATE).getPath();
			FileLog.logDebug(TAG, dir);
			isX86 = DeviceInfo.isX86();
			cpuBits = DeviceInfo.getCpuBits(this);
			// Kept in fields because they are forwarded only later, from onSuccess.
			testCode = getIntent().getStringExtra("testcode");
			confirm = getIntent().getBooleanExtra("confrim", false);
			resume = getIntent().getBooleanExtra("resume", false);
			settingButton = (Button) findViewById(R.id.load_setting);
			settingButton.setOnClickListener(this);
			errorText = (TextView) findViewById(R.id.load_errortv);
			if (errorText == null) {
				errorText = new TextView(this);
			}
			mainLayout = (RelativeLayout) findViewById(R.id.load_main);
			progressLayout = (LinearLayout) findViewById(R.id.load_progresslly);
			errorLayout = (LinearLayout) findViewById(R.id.load_errorlly);
			errorButton = (Button) findViewById(R.id.load_error);
			logoView = (ImageView) findViewById(R.id.load_logo);
			errorButton.setOnClickListener(this);


			layoutReady = false;
			FileLog.logDebug(TAG, "cpu info:" + DeviceInfo.getCpuInfo());
			ViewTreeObserver vto = mainLayout.getViewTreeObserver();
			// onGlobalLayout unregisters itself once it sees a non-zero size.
			vto.addOnGlobalLayoutListener(this);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Landscape needs at least 1024x740 and portrait at least 500x800, both at 160 dpi or
			// more. For example, 1280x720 at 320 dpi fails because 720 < 740, while 720x1280 at
			// 320 dpi passes. A square screen matches neither branch and is not rejected.
			if ((dm.widthPixels > dm.heightPixels
					&& (dm.widthPixels < 1024 || dm.heightPixels < 740 || dm.densityDpi < 160))
					|| (dm.widthPixels < dm.heightPixels
					&& (dm.widthPixels < 500 || dm.heightPixels < 800 || dm.densityDpi < 160))) {
				//屏幕分辨率不够
				AlertUtils.showSingleAlert(this, getString(R.string.notdevice)
								+ "(" + dm.widthPixels + " X "
								+ dm.heightPixels + " X " + dm.densityDpi
								+ ")", getString(R.string.ok),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								app.stopAll();
							}
						});
			}else{
				// This digest choice by isX86 and cpuBits appears again in checkRunnable and
				// needsXWalkDownload; all three copies must stay identical.
				if(!AppConfig.getInstance().isSysWebkit() && ConfigValues.webViewMode == 0){
					org.xwalk.core.CoreLibraryInstaller crossXWalkUtils = new org.xwalk.core.CoreLibraryInstaller(
							LoadActivity.this);
					String sha1 = "";
					if (isX86) {
						if (cpuBits.equals("32")) {
							sha1 = "69b1d7b423a787749725f1a645cdef7e655ab5d3";
						} else {
							sha1 = "9939e55730aead77b9ed263a25650fb50c8818a6";
						}
					} else {
						if (cpuBits.equals("32")) {
							sha1 = "45f7507512a1ce9244d7524f0f05448516f46578";
						} else {
							sha1 = "793d7f2a6d6d0731c59dd4be6783db198fec1a35";
						}
					}

					// The core is only activated here if already installed; if it is missing,
					// needsXWalkDownload later routes to UpdateActivity.
					if (crossXWalkUtils.isInstalled(sha1)) {
						crossXWalkUtils.activate();
					}
				}
				checkHandler.postDelayed(checkRunnable, 1000);
				startTime = System.currentTimeMillis();
				initEngine();
				try{
					// If stopping TimeCallClient throws, app.stopServices() is tried instead, and
					// its own failure is ignored.
					TimeCallClient.getInstance().stop();
				}catch(Exception ex){
					try{
						app.stopServices();
					}catch(Exception e){

					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarTint != null) {
					statusBarTint.setTintResource(R.color.color_03);
				}
			}
		} else {
			//离线考试直接进入考试界面
			try{
				// Offline path: creates the directories, sets a new Session to "uniform" stretch
				// and opens WebActivity with offline=true. This activity is not finished here.
				initEngine();
				FileUtils.createPackageDirs();
			}catch(Exception ex){
				FileLog.logException(TAG, ex);
			}
			Session.newInstance().setStretch("uniform");
			Intent intent = new Intent();
			intent.putExtra("offline", true);
			intent.setClass(this, WebActivity.class);
			startActivity(intent);
		}
	}

	public void showSettingButton() {
		// The settings button appears only when settingsMode is 0.
		if (ConfigValues.settingsMode == 0) {
			settingButton.setVisibility(View.VISIBLE);
		}
	}

	private void initEngine() {
		try {
			// Directory-creation failures are only logged, and startup continues.
			FileUtils.createAppDirs();
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
	}

	private void showProgress() {
		// Also reached from the error button, so it hides the error panel and settings button
		// before restarting the network check.
		settingButton.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.INVISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		reconnectNetwork();
		networkHelper.start();
	}

	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 (sent by checkRunnable) does anything.
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			default:
				break;
			}
		}
	};

	Runnable checkRunnable = new Runnable() {

		@Override
		public void run() {
			// Example: layoutReady true, 1200 ms elapsed, resume false, so the runnable reposts
			// itself. Around the 3000 ms tick it proceeds. If the layout never reports a non-zero
			// size, it keeps polling every second.
			if (layoutReady
					&& (System.currentTimeMillis() - startTime > 2999 || resume)) {

				// Checked again because polling restarts after UpdateActivity returns 10001, and
				// the core may be installed by then.
				if(!AppConfig.getInstance().isSysWebkit() && ConfigValues.webViewMode == 0){
					org.xwalk.core.CoreLibraryInstaller crossXWalkUtils = new org.xwalk.core.CoreLibraryInstaller(
							LoadActivity.this);
					String sha1 = "";
					if (isX86) {
						if (cpuBits.equals("32")) {
							sha1 = "69b1d7b423a787749725f1a645cdef7e655ab5d3";
						} else {
							sha1 = "9939e55730aead77b9ed263a25650fb50c8818a6";
						}
					} else {
						if (cpuBits.equals("32")) {
							sha1 = "45f7507512a1ce9244d7524f0f05448516f46578";
						} else {
							sha1 = "793d7f2a6d6d0731c59dd4be6783db198fec1a35";
						}
					}

					if (crossXWalkUtils.isInstalled(sha1)) {
						crossXWalkUtils.activate();
					}
				}
				checkHandler.obtainMessage(0).sendToTarget();
				// Ends the loop; this branch does not repost.
				checkHandler.removeCallbacks(this);
			} else {
				checkHandler.postDelayed(checkRunnable, 1000);
			}
		}
	};

	@Override
	public void onGlobalLayout() {
		int height = mainLayout.getHeight();
		int width = mainLayout.getWidth();
		// Early layout passes can report 0; the listener stays registered until both sizes are
		// non-zero.
		if (height != 0 && width != 0) {
			AppConfig.getInstance().addDisplay(width, height, true);
			AppConfig.getInstance().setWidth(width);
			AppConfig.getInstance().setHeight(height);
			layoutReady = true;
			mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
					this);
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the polling so showProgress is not triggered after the activity has finished.
		checkHandler.removeCallbacks(checkRunnable);
		finish();
	}

	@Override
	public Object onRequest(int taskId, Object... params) throws Exception {
		ApiClient api = new ApiClient();
		return api.getVersion();
	}

	@Override
	public void onSuccess(int taskId, Object... params) {
		// The result is read from params[1]; params[0] is not used here.
		ApiResult result = (ApiResult) params[1];
		// There are three outcomes: failed, success, or neither. Failed and neither both show the
		// error panel with the server message.
		if (result.isFailed()) {
			progressLayout.setVisibility(View.INVISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
			showSettingButton();
			errorText.setText(getErrorMessage(result.getMessage(),
					result.getErrorNo()));
		} else {
			try {
				if (result.isSuccess()) {
					JSONObject data = result.getData();
					int isforce = data.getInt("isForce");
					String version = data.getString("version");
					int releaseDate = data.getInt("releaseDate");
					String downloadUri = data.getString("downloadUri");
					String downloadAlternateUri = data
							.getString("downloadAlternateUri");
					String sha1 = data.getString("sha1");
					String currentversion = AppConfig.getInstance()
							.getVersion();
					// Takes the update route when the server's version is greater than the
					// installed one.
					if (isNewerVersion(currentversion, version)) {
						nextIntent = new Intent();
						nextIntent.setClass(this, UpdateActivity.class);
						// The server sends isForce as an int; only 1 means a forced update.
						nextIntent.putExtra("isforce", isforce == 1);
						nextIntent.putExtra("releaseDate", releaseDate);
						nextIntent.putExtra("downloadUri", downloadUri);
						nextIntent.putExtra("downloadAlternateUri",
								downloadAlternateUri);
						nextIntent.putExtra("sha1", sha1);
						nextIntent.putExtra("version", version);
					} else if(!needsXWalkDownload()){
						boolean isRecovery = false;
						TestonlineDatabase testonlineData = TestonlineDatabase
								.getInstance(app);
						List<Session> sessions = testonlineData
								.listSessions();
						for (Session session : sessions) {
							Candidate candidate = session.getCandidate();
							// The first session whose candidate status is 5, 32, 16 or 512 becomes
							// the current Session and goes to RecoveryActivity; later sessions are
							// not checked.
							if (candidate != null
									&& (candidate.getStatus() == 5
											|| candidate.getStatus() == 32
											|| candidate.getStatus() == 16
											|| candidate.getStatus() == 512)) {
								Session.setInstance(session);
								nextIntent = new Intent();
								nextIntent.putExtra("resume", resume);
								nextIntent.setClass(this,
										RecoveryActivity.class);
								isRecovery = true;
								break;
							}
						}
						if (!isRecovery) {
							nextIntent = new Intent();
							nextIntent.putExtra("testcode", testCode);
							nextIntent.putExtra("confrim", confirm);
							nextIntent.setClass(this,
									LoginActivity.class);
						}
						testonlineData.closeDatabase();
					}else{
						// The primary and alternate URLs are the same. The URL and digest follow
						// the same isX86 and cpuBits split as above.
						nextIntent = new Intent();
						nextIntent.setClass(this,
								UpdateActivity.class);
						nextIntent.putExtra("updateType", 1);
						String downloadUrl = "";
						String downloadSha1 = "";

						if (isX86) {
							if (cpuBits.equals("32")) {
								downloadUrl = "https://cdn.example/libs/cw/x86/libxwalkcore.zip";
								downloadSha1 = "eb7a3533a7f543be364777d239565deeba0668e0";

							} else {
								downloadUrl = "https://cdn.example/libs/cw/x8664/libxwalkcore.zip";
								downloadSha1 = "696a30a2a9bae3592b4dbb18f2fb89e3e5ba288d";

							}
						} else {
							if (cpuBits.equals("32")) {
								downloadUrl = "https://cdn.example/libs/cw/arm/libxwalkcore.zip";
								downloadSha1 = "46889CA6A9833582F527886F9940DE716A2A1409";

							} else {
								downloadUrl = "https://cdn.example/libs/cw/arm64/libxwalkcore.zip";
								downloadSha1 = "034dd8033b1d5355c31bd711d0da9dd4265a810c";

							}
						}
						nextIntent.putExtra("downloadUri", downloadUrl);
						nextIntent.putExtra("downloadAlternateUri", downloadUrl);
						nextIntent.putExtra("sha1", downloadSha1);
					}
					// Runs for all three routes before the chosen activity starts. Each upload
					// record whose file FileUtils.deleteOldFile removes is also dropped from the
					// database; type 3 records also get a FileCleaner on their answer path.
					TestonlineDatabase testonlineData = TestonlineDatabase
							.getInstance(this);
					List<FormFile> formFiles = testonlineData.listFilesToUpload();
					for (FormFile formFile : formFiles) {
						boolean delete = FileUtils.deleteOldFile(formFile.getPath(), formFile.getExpired(), formFile.getLastModified());
						if(delete){
							testonlineData.deleteFile(formFile.getFormId());
							if(formFile.getType() == 3){
								new FileCleaner(FileUtils.getAnswerPath(formFile.getSessionId(), formFile.getUuid()));
							}
						}
					}
					// Request code 1000; onActivityResult decides between restarting the polling
					// and finishing.
					startActivityForResult(nextIntent, 1000);
				} else {
					progressLayout.setVisibility(View.INVISIBLE);
					errorLayout.setVisibility(View.VISIBLE);
					showSettingButton();
					errorText.setText(getErrorMessage(result.getMessage(),
							result.getErrorNo()));
				}
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
				progressLayout.setVisibility(View.INVISIBLE);
				errorLayout.setVisibility(View.VISIBLE);
				showSettingButton();
				// 9222 covers any exception in this block, such as a JSONException when a key like
				// "isForce" is missing from the data.
				errorText.setText(getErrorMessage(getString(R.string.internalerror_msg),
						9222));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10001 restarts polling. startTime is not reset, so the three-second wait has already
		// passed and the next tick proceeds if layoutReady is true.
		if (resultCode == 10001) {
			checkHandler.postDelayed(checkRunnable, 1000);
		} else {
			finish();
		}
	}

	/**
	 * 判断是否需要下载XWalkView
	 * @return true 需要下载
	 * false  不需要下载
	 */
	public boolean needsXWalkDownload() {
		boolean result = false;
		// true only in this mode and only when isInstalled(sha1) returns false.
		if(!AppConfig.getInstance().isSysWebkit() && ConfigValues.webViewMode == 0){
			org.xwalk.core.CoreLibraryInstaller crossXWalkUtils = new org.xwalk.core.CoreLibraryInstaller(
					LoadActivity.this);
			String sha1 = "";
			if (isX86) {
				if (cpuBits.equals("32")) {
					sha1 = "69b1d7b423a787749725f1a645cdef7e655ab5d3";
				} else {
					sha1 = "9939e55730aead77b9ed263a25650fb50c8818a6";
				}
			} else {
				if (cpuBits.equals("32")) {
					sha1 = "45f7507512a1ce9244d7524f0f05448516f46578";
				} else {
					sha1 = "793d7f2a6d6d0731c59dd4be6783db198fec1a35";
				}
			}

			// Needs a download only when the digest chosen for this CPU is not installed.
			result = !crossXWalkUtils.isInstalled(sha1);
		}
		return result;
	}

	@Override
	public void onRequestError(int taskId, String msg) {
		showSettingButton();
		progressLayout.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
		// 9223 marks request errors, as opposed to 9222 for failures inside onSuccess.
		errorText.setText(getErrorMessage(msg,
				9223));
		FileLog.logDebug(TAG, msg);
	}

	@Override
	public void onNoNetwork(int taskId) {
		showSettingButton();
		progressLayout.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
		errorText.setText(R.string.load_update_error_msg);
	}

	boolean isNewerVersion(String version1, String version2) {
		// The arguments are swapped on purpose: the result is true when version2 is newer.
		// Example: current "1.2", server "1.10" gives 10 - 2 > 0, so true.
		int compareResult = compareVersions(version2, version1);
		return compareResult > 0;
	}

	/**
	 * Null sorts below any string. Otherwise both strings are split on runs of non-alphanumeric
	 * characters and compared piece by piece: numerically when both parse, else by string order.
	 */
	public static int compareVersions(String version1, String version2) {
		if (version1 == null && version2 == null) {
			return 0;
		} else if (version1 == null) {
			return -1;
		} else if (version2 == null) {
			return 1;
		}

		// note that this does not show "2.0" as being newer than
		// "2.0-rc1-beta"
		String[] parts1 = version1.split("[^a-zA-Z0-9]+");
		String[] parts2 = version2.split("[^a-zA-Z0-9]+");

		int length = Math.min(parts1.length, parts2.length);

		// The loop runs to length inclusive so the end of the shorter list is reached. Example:
		// "1.2" against "1.2.1" hits i == parts1.length at 2 and returns -1.
		for (int i = 0; i <= length; i++) {
			if (i == parts1.length) {
				return i == parts2.length ? 0 : -1;
			}

			if (i == parts2.length) {
				return 1;
			}

			// A piece that does not parse as an int becomes MAX_VALUE. Because '-' is a separator,
			// parsed values are non-negative, so int1 - int2 cannot overflow.
			int int1 = Integer.MAX_VALUE;

			try {
				int1 = Integer.parseInt(parts1[i]);
			} catch (Exception e) {
			}

			int int2 = Integer.MAX_VALUE;

			try {
				int2 = Integer.parseInt(parts2[i]);
			} catch (Exception e) {
			}

			if (int1 == int2) {
				// Equal numbers can still differ as text: "01" against "1" gives a negative
				// result, so "01" sorts lower.
				int result = parts1[i].compareTo(parts2[i]);

				if (result != 0) {
					return result;
				}
			} else {
				return int1 - int2;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		// The settings button opens TestLoginActivity in advanced mode. Any other click here (the
		// error button) retries through showProgress.
		if (v.getId() == R.id.load_setting) {
			nextIntent = new Intent();
			nextIntent.setClass(this, TestLoginActivity.class);
			nextIntent.putExtra("isAdvanced", true);
			startActivity(nextIntent);
		} else {
			showProgress();
		}
	}

	@Override
	IBinder getInputToken() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			return getCurrentFocus().getWindowToken();
		}
		return null;
	}
}
