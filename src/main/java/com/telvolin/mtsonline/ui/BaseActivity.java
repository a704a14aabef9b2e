/*
 * Gives the app's screens shared setup and exit handling. onCreate registers the activity with
 * CustomApplication, creates an AsyncRequest that reports back through the RequestListener
 * methods, can fix the orientation, keeps the screen on and, on phones, tints the status bar.
 * onPause starts pollTask on a Handler; it repeats every second until neither of the first two
 * names from NetworkUtil.getTopActivities contains the app's ui package, then may set a launcher
 * badge, resets Session and MtsForm state and stops all activities, while onResume and onDestroy
 * cancel it. A recognised gesture, or result 80001 for request 88888, offers the same reset behind
 * a dialog.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.CustomApplication;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.StatusBarTint;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.network.AsyncRequest;
import com.telvolin.mtsonline.network.RequestListener;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.BadgeUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.LauncherBridge;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.widget.LoadingDialog;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener, RequestListener {
	static final String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * Only one loading dialog is kept: showLoading reuses it while it is showing, and hideLoading
	 * drops it.
	 */
	private LoadingDialog progressDialog;
	private GestureLibrary gestureLibrary;

	/**
	 * Replaced by reconnectNetwork and set to null in onDestroy, so subclasses must not use it
	 * after super.onDestroy has run.
	 */
	protected AsyncRequest networkHelper;
	protected CustomApplication app;
	/**
	 * Called at the end of onDestroy, after the loading dialog has been hidden.
	 */
	public DestroyCallback destroyCallback;

	protected StatusBarTint statusBarTint;
	/**
	 * These flags are read in onCreate, onResume and onPause, so a subclass must change them
	 * before those run: lockOrientation and reverseOrientation pick the fixed orientation,
	 * pollOnPause decides whether leaving the screen starts pollTask, and trackActivity decides
	 * the status bar tint and whether onResume updates the app's context and window.
	 */
	protected boolean reverseOrientation = false;
	protected boolean lockOrientation = true;
	protected boolean pollOnPause = true;
	protected boolean trackActivity = true;
	
	/**
	 * Created lazily by startPolling and null until polling first starts, which is why each
	 * removeCallbacks call checks it.
	 */
	Handler handler = null;

	/**
	 * Window token whose soft keyboard a touch should hide; null skips the hiding.
	 */
	abstract IBinder getInputToken();
	
    @Override  
    public boolean onTouchEvent(MotionEvent event)  
    {
  	    // Activity.onTouchEvent receives only touches that no view consumed, and only their
  	    // ACTION_DOWN hides the keyboard.
  	    if(event.getAction() == MotionEvent.ACTION_DOWN) {
  	    	if(getInputToken() != null) {
	    	      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getInputToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  	    	}
  	    }
  	    
  	    return super.onTouchEvent(event);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application class to be CustomApplication; addActivity puts this
		// screen in the app's list, which finishOtherActivities walks.
		app = (CustomApplication) getApplication();
		app.addActivity(this);

		networkHelper = new AsyncRequest();
		networkHelper.setContext(this);
		networkHelper.setListener(this);

		// 锁定界面方向
		if (lockOrientation) {
			// Example: tablet resources (use_tablet_ui true) give landscape and phones give
			// portrait; with reverseOrientation set, a tablet gets portrait and a phone gets
			// landscape.
			boolean landscape = false;
			if (reverseOrientation) {
				landscape = !getResources().getBoolean(R.bool.use_tablet_ui);
			} else {
				landscape = getResources().getBoolean(R.bool.use_tablet_ui);
			}

			if (landscape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// 让屏幕禁止休眠而不要关闭
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 手机版时，允许状态栏沉浸
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !getResources().getBoolean(R.bool.use_tablet_ui) && trackActivity) {
			// The branch needs KitKat (API 19), where FLAG_TRANSLUCENT_STATUS first exists; with
			// trackActivity false the bar stays untinted.
			setTranslucentStatus(true);
			statusBarTint = new StatusBarTint(this);
			statusBarTint.setEnabled(true);

			if (getResources().getBoolean(R.bool.use_tablet_ui)) {
				statusBarTint.setTintResource(R.color.color_03);
			}
			else {
				statusBarTint.setTintResource(R.color.color_01);
			}
		}
	}

	/**
	 * Both logo URLs come from the Session singleton, and each view is loaded in its own try, so a
	 * missing first view does not stop the second.
	 */
	protected void loadLogos() {
		// 页面中可能没有logo控件，异常直接忽略
		try {
			ImageView ivlogo = (ImageView) findViewById(R.id.change_logo);
			ImageLoader.getInstance().displayImage(Session.getInstance().getLogo().getLogoUrl(), ivlogo);
		} catch (Exception ex) {
		}

		try {
			ImageView ivlogo = (ImageView) findViewById(R.id.change_logo_title);
			ImageLoader.getInstance().displayImage(Session.getInstance().getLogo().getTitleLogoUrl(), ivlogo);
		} catch (Exception ex) {
		}
	}

	/**
	 * 设置状态栏透明
	 * 
	 * @param on
	 *            true为设置屏幕状态栏透明的
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setTranslucentStatus(boolean on) {
		// Reads the window attributes, sets or clears only the translucent-status bit, and writes
		// them back so all other flags stay as they were.
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Empty defaults for the RequestListener callbacks that networkHelper reports to; subclasses
	 * override the ones they use.
	 */
	@Override
	public Object onRequest(int requestType, Object... items) throws Exception {
		return null;
	}

	@Override
	public void onSuccess(int requestType, Object... items) {

	}

	@Override
	public void onRequestError(int requestType, String errorMessage) {
	}

	@Override
	public void onNoNetwork(int requestType) {
		// A missing network is routed to onRequestError with the bad-network text, so subclasses
		// handle both in one method.
		onRequestError(requestType, getString(R.string.badnetwork_msg));
	}

	/**
	 * The old AsyncRequest's listener is cleared before it is replaced, so it no longer points at
	 * this activity and only the new one reports here.
	 */
	protected void reconnectNetwork() {
		if (networkHelper != null) {
			networkHelper.setListener(null);
		}
		networkHelper = new AsyncRequest();
		networkHelper.setContext(this);
		networkHelper.setListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is cleared before cancel, so the request stops pointing at this screen
		// before it is cancelled and dropped.
		networkHelper.setListener(null);
		networkHelper.cancel();
		networkHelper = null;
		app.removeActivity(this);
		hideLoading();
		if (destroyCallback != null) {
			destroyCallback.onDestroyed();
		}
		if (handler != null) {
			// Cancels a poll that onPause started and that is still queued.
			handler.removeCallbacks(this.pollTask);
		}
	}
	
	// 应用退到后台时清理状态并退出，否则每秒再检查一次
	Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// A finishing screen ends the polling instead of posting it again.
			if(isFinishing()) {
				handler.removeCallbacks(this);
				return;
			}
			
			// Only the first two entries are read, so getTopActivities must return at least two.
			String[] temp = NetworkUtil.getTopActivities(BaseActivity.this);
			
			// The app counts as in the background only when neither entry contains the ui package
			// name; if either does, the task posts itself again after 1000 ms.
			if((temp[0].indexOf("com.telvolin.mtsonline.ui") == -1) 
					&& (temp[1].indexOf("com.telvolin.mtsonline.ui") == -1)) {

				TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(BaseActivity.this);
				// The count of pending sessions becomes the launcher badge number; a count of zero
				// leaves the badge unchanged.
				int count = testonlineData.countPendingSessions();
				
				if (count > 0) {
					try {
						// Each of three device makers, matched through Build.MANUFACTURER, needs
						// its own badge call; other makers get none, and any failure is ignored so
						// the cleanup below still runs.
						if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
							BadgeUtils.setXiaomiBadge(BaseActivity.this, count);
						} else if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
							BadgeUtils.setSamsungBadge(BaseActivity.this, "" + count);
						} else if(Build.MANUFACTURER.toLowerCase().contains("sony")) {
							BadgeUtils.setSonyBadge(BaseActivity.this, "" + count);
						}
					} catch (Exception ex) {
					}
				}
				
				try{
					// A failure to stop the TimeCallClient is only printed, so the resets and
					// stopAll still run.
					TimeCallClient.getInstance().stop();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				Session.reset();
				MtsForm.clearInstance();
				com.telvolin.mtsonline.model.candidate.Session.reset();
	
				app.stopAll();
				
				// No further run is queued, so the polling ends here.
				handler.removeCallbacks(this);
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Back does nothing on these screens unless a subclass overrides it, as CameraActivity does.
	 */
	@Override
	public void onBackPressed() {
	}

	void showVersion() {
		// Screens without a title_version view throw here, and that is ignored.
		try {
			TextView tvversion = (TextView) findViewById(R.id.title_version);
			tvversion.setText(getString(R.string.bottom_version_tv) + AppConfig.getInstance().getVersion());
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showVersion();
		
		// Makes this screen the app's current context and window.
		if (trackActivity) {
			app.setContext(this);
			app.setWindow(getWindow());
		}
	
		// Coming back to the screen cancels a poll left queued by the last onPause, so the
		// background cleanup runs only while the app is not in front.
		if(handler != null) {
			handler.removeCallbacks(this.pollTask);
		}
		
		// The launcher bridge is started on resume and stopped on pause only when that launcher
		// package is installed.
		if(NetworkUtil.isPackageInstalled(this, "com.ata.mtsclientlauncher")) {
			new LauncherBridge().start();
		}
	}

	protected void showLoading(String message) {
		// An open dialog only gets the new text, so repeated calls never stack dialogs.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(message);
		} else {
			progressDialog = AlertUtils.showProgressDialog(this, message);
		}
	}

	public void hideLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Cleared even when already null, so the next showLoading always builds a new dialog.
		progressDialog = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// With pollOnPause false, leaving the screen never triggers the background cleanup.
		if(pollOnPause) {
			startPolling();
		}
		
		if(NetworkUtil.isPackageInstalled(this, "com.ata.mtsclientlauncher")) {
			new LauncherBridge().stop(this);
		}
	}

	/**
	 * Posts pollTask for an immediate first check; after that the task reschedules itself.
	 */
	protected void startPolling() {
		if(handler == null) {
			handler = new Handler();
		}
		handler.post(this.pollTask);
	}
	
	/**
	 * Builds the error label plus the message, a CRLF, then the error-number label plus the
	 * number; for example, message "timeout" with code 500 gives
	 * <error_msg>timeout\r\n<error_no>500, the same layout the helpers below use.
	 */
	protected String getErrorMessage(ApiResult result) {
		String errorMessage = getString(R.string.error_msg) + result.getMessage() + "\r\n" + getString(R.string.error_no) + result.getErrorNo();
		return errorMessage;
	}

	public String getErrorMessage(String message, int code) {
		String errorMessage = getString(R.string.error_msg) + message + "\r\n" + getString(R.string.error_no) + code;
		return errorMessage;
	}

	public void showError(int code, String message) {
		String errorMessage = getString(R.string.error_msg) + message + "\r\n" + getString(R.string.error_no) + code;
		// Shows the text in an alert whose only button is the close string.
		AlertUtils.showAlert(this, errorMessage, getString(R.string.close), null);
	}

	public void showErrorWithButton(int code, String message, String buttonName, OnClickListener onclick) {
		String errorMessage = getString(R.string.error_msg) + message + "\r\n" + getString(R.string.error_no) + code;
		// Adds a button named by the caller next to the close button.
		AlertUtils.showAlertWithCancel(this, errorMessage, buttonName, onclick, getString(R.string.close), null);
	}

	public void showErrorWithClick(int code, String message, OnClickListener clickListener) {
		String errorMessage = getString(R.string.error_msg) + message + "\r\n" + getString(R.string.error_no) + code;
		// The caller's listener is attached to the close button.
		AlertUtils.showSingleAlert(this, errorMessage, getString(R.string.close), clickListener);
	}

	public void showMessage(String message) {
		AlertUtils.showAlert(this, message, getString(R.string.ok), null);
	}

	/**
	 * These empty hooks and getters are for subclasses; in this class they do nothing or return
	 * null or 0.
	 */
	public void showErrorToast(int errorno, String message) {
	}

	public void showErrorAction(int errorno, String message, OnClickListener clickListener) {
	}

	public void onPageLoaded() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setImmersive(int visibility, boolean toolbar) {

	}

	public String getTitleText() {
		return null;
	}

	public int getTitleResId() {
		return 0;
	}

	public int getMenuResId() {
		return 0;
	}

	public void loadUrl(String params, boolean isTest) {

	}

	public void onMessage(String message) {

	}

	public void onSubmitNext() {

	}

	public void onRefresh() {

	}

	public void onExamStart() {

	}

	public void onExamEnd() {

	}

	public void loadReview(String message) {

	}

	public Handler getPollHandler() {
		return null;
	}

	public void setDestroyCallback(DestroyCallback callback) {
		this.destroyCallback = callback;
	}

	protected void finishOtherActivities() {
		// Walks every entry of the app's list except the last one.
		for (int i = 0; i < app.getActivities().size() - 1; i++) {
			// The caller stays, also where a screen it opened stands after it.
			if (app.getActivities().get(i) != this && !app.getActivities().get(i).isFinishing()) {
				app.getActivities().get(i).finish();
			}
		}
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		try {
			// recognize returns its predictions ordered by score, best first; only the top one
			// counts, and only when its score is at least 2.0.
			ArrayList<Prediction> gestures = gestureLibrary.recognize(gesture);
			if (!gestures.isEmpty()) {
				Prediction prediction = gestures.get(0);
				if (prediction.score >= 2.0) {
					// In these exam states a plain OK dialog is shown; in any other state an exit
					// confirmation with a cancel button is shown, and both run the same reset and
					// stopAll when confirmed.
					if (StateManager.getState() == ExamState.ExamIng
							|| StateManager.getState() == ExamState.InitComplete
							|| StateManager.getState() == ExamState.ExamEnd
							|| StateManager.getState() == ExamState.WaitExam
							|| StateManager.getState() == ExamState.Failure
							|| StateManager.getState() == ExamState.Winding) {
						AlertUtils.showOkDialog(BaseActivity.this, new OnClickListener() {
							@Override
							public void onClick(View v) {
								try{
									TimeCallClient.getInstance().stop();
								}catch(Exception ex){
									ex.printStackTrace();
								}
								Session.reset();
								MtsForm.clearInstance();
								com.telvolin.mtsonline.model.candidate.Session.reset();

								app.stopAll();
							}
						});
					} else {
						AlertUtils.showAlertWithCancel(BaseActivity.this, getString(R.string.exit_msg),
								getString(R.string.ok), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try{
											TimeCallClient.getInstance().stop();
										}catch(Exception ex){
											ex.printStackTrace();
										}
										Session.reset();
										MtsForm.clearInstance();
										com.telvolin.mtsonline.model.candidate.Session.reset();

										app.stopAll();
									}
								}, getString(R.string.cancel), null);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLog.logDebug(TAG, this.getClass() + " / onActivityResult " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// For request 88888, result 80001 runs the same exit flow as the gesture above, 80002
		// shows a cancel dialog whose click only logs the view's tag, and any other result does
		// nothing.
		if(requestCode == 88888) {
			if(resultCode == 80001) {
				if(StateManager.getState() == ExamState.ExamIng
						|| StateManager.getState() == ExamState.InitComplete
						|| StateManager.getState() == ExamState.ExamEnd
						|| StateManager.getState() == ExamState.WaitExam
						|| StateManager.getState() == ExamState.Failure
						|| StateManager.getState() == ExamState.Winding) {
					AlertUtils.showOkDialog(BaseActivity.this, new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								TimeCallClient.getInstance().stop();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							Session.reset();
							MtsForm.clearInstance();
							com.telvolin.mtsonline.model.candidate.Session.reset();

							app.stopAll();
						}
					});
				} else {
					AlertUtils.showAlertWithCancel(BaseActivity.this, getString(R.string.exit_msg),
							getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										TimeCallClient.getInstance().stop();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									Session.reset();
									MtsForm.clearInstance();
									com.telvolin.mtsonline.model.candidate.Session.reset();

									app.stopAll();
								}
							}, getString(R.string.cancel), null);
				}
			} else if(resultCode == 80002) {
				AlertUtils.showCancelDialog(BaseActivity.this, new OnClickListener() {
					@Override
					public void onClick(View v) {
						FileLog.logDebug(TAG, "code " + v.getTag());
					}
				});
			}
		}
	}
	
	/**
	 * Lets another object learn when this activity is destroyed; it is set through
	 * setDestroyCallback and invoked at the end of onDestroy.
	 */
	public static interface DestroyCallback {
		/**
		 * activity销毁时会回调
		 */
		public void onDestroyed();
	}
}
