/*
 * Sets up the process at start: installs the crash handler and initialises the image loader. It
 * fills the shared AppConfig from build values, package info and saved preferences, binds the
 * app's own time service and starts location updates. It also keeps a list of the open activities,
 * which logout and stopAll walk to finish them. The single instance holds the window, context,
 * layout parameters and floating service that other code shares.
 */
package com.telvolin.mtsonline;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.AppState;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.BaseActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.TopFloatService;
import com.telvolin.mtsonline.util.ExitHelper;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.LocationHelper;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomApplication extends Application {

	static final String TAG = CustomApplication.class.getSimpleName();
	static CustomApplication sInstance;
	
	/**
	 * Filled by addActivity and emptied by removeActivity; the newest entry is last.
	 */
	private List<BaseActivity> mActivities = new ArrayList<BaseActivity>();
	LocationHelper mLocationHelper;

	/**
	 * One shared set of window layout parameters, handed out by reference so every caller edits
	 * the same object.
	 */
	private WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

	public WindowManager.LayoutParams getLayoutParams(){
		return mParams;
	}

	private Window mWindow;

	public Window getWindow() {
		return mWindow;
	}
	
	public void setWindow(Window window){
		this.mWindow = window;
	}
	private Context mContext;

	public void setContext(Context context){
		this.mContext = context;
	}
	
	public Context getContext(){
		 return mContext;
	}
	boolean mEnabled = false;
	String mFilePath = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Any exception during start-up is only logged, and sInstance is assigned last, so
		// getInstance stays null if an earlier step throws.
		try {
			FileLog.logDebug(TAG, "onCreate");
			new CrashHandler(this);
			// Read before configure, which builds the user agent from it.
			String identify = PrefUtil.toIdentify(PrefUtil.readIdentify(getApplicationContext()));
			AppConfig.getInstance().setOs("android");
			AppConfig.getInstance().setXiaomi(Build.MANUFACTURER.toLowerCase().equals("xiaomi"));

			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
			
			// If the package lookup fails, the version keeps AppConfig's built-in default.
			try {
				PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
				AppConfig.getInstance().setVersion(pkg.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Taken from resources, so it follows the device's resource qualifiers.
			boolean ispad = getResources().getBoolean(R.bool.use_tablet_ui);
			boolean forced = PrefUtil.getBoolean(this, "mtsonline_value_key_forced", false);
			// the forced flag inverts the tablet/phone layout choice
			AppConfig.getInstance().configure(forced ? !ispad : ispad, identify);
			// These defaults match AppConfig's own: URL type 0 and the fixed test host.
			AppConfig.getInstance().setUrl(PrefUtil.getString(this, "mtsonline_value_key_url", "https://test-api.assessment.example"));
			AppConfig.getInstance().setUrlType(PrefUtil.getInt(this, "mtsonline_value_key_urltype", 0));
			AppConfig.getInstance().setSysWebkit(PrefUtil.getBoolean(this, "mtsonline_value_key_webkit", false));
			OssTransferManager.getInstance().setContext(this);
			bindAidlService();
			mLocationHelper = new LocationHelper();
			mLocationHelper.startLocation(this);
			sInstance = this;
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
	}

	public static CustomApplication getInstance(){
		return sInstance;
	}
	
	public LocationHelper getLocationHelper() {
		return mLocationHelper;
	}

	public void bindTouchService(Context context) {
		FileLog.logDebug(TAG, "bindTouchService");
		// Does nothing unless the launcher package is installed.
		if (NetworkUtil.isPackageInstalled(this, "com.ata.mtsclientlauncher")) {
			context.startService(new Intent(NetworkUtil.resolveAction(this, "com.telvolin.action.topfloat")).setClass(context, TopFloatService.class));
		}
	}

	IServer mService;

	public void bindAidlService() {
		Intent intent = new Intent();
		intent.setAction(NetworkUtil.resolveAction(this, "com.telvolin.action.aidl.service"));
		// The explicit package limits the bind to this app's own service.
		intent.setPackage(getPackageName());

		bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				FileLog.logDebug(TAG, "dis server");
				// Cleared so callers see the service as unbound until it reconnects.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// TimeCallClient gets the binder first, and only then does flushPendingCalls run;
				// any exception from these calls is ignored.
				mService = IServer.Stub.asInterface(service);
				FileLog.logDebug(TAG, "init server");
				TimeCallClient.init(mService);
				try {
					TimeCallClient.getInstance();
					TimeCallClient.flushPendingCalls();
				} catch (Exception ex) {

				}
			}

		}, BIND_AUTO_CREATE);
	}

	/**
	 * Stops the time service bound in bindAidlService, for when TimeCallClient can't be reached.
	 */
	public void stopServices() {
		// Uses the same action and package as bindAidlService, so it targets that service.
		Intent intent = new Intent(NetworkUtil.resolveAction(this, "com.telvolin.action.aidl.service"));
		intent.setPackage(getPackageName());
		stopService(intent);
	}

	/**
	 * Leaves the candidate's session without ending the app: clears the exam state, finishes the
	 * open activities and opens the login screen.
	 */
	public void logout() {
		FileLog.logDebug(TAG, "logout");
		AppState.reset();
		// Walks from the end so the newest activity finishes first and the indices stay valid if
		// an entry is removed during the loop.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			mActivities.get(i).finish();
		}
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Whether a candidate waiting for the start may start at once: the session's status is 1
	 * (open) and no start timer stands in for that (startType 1 starts by the timer).
	 */
	public boolean isSessionReady() {
		Session session = Session.getInstance();
		// A missing session counts as not ready.
		return session != null && session.getStatus() == 1 && session.getStartType() != 1;
	}

	public void stopAll() {
		FileLog.logDebug(TAG, "Stop Service");
		// The floating service is started only when the launcher package is present (see
		// bindTouchService), so it is stopped under the same check.
		if (NetworkUtil.isPackageInstalled(this, "com.ata.mtsclientlauncher")) {
			stopService(new Intent(NetworkUtil.resolveAction(this, "com.telvolin.action.topfloat")).setClass(this, TopFloatService.class));
		}
		try {
			// A failing finish is printed and does not stop the process teardown below.
			for (int i = mActivities.size() - 1; i >= 0; i--) {
				if (mActivities.get(i) != null) {
					mActivities.get(i).finish();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (NetworkUtil.isPackageInstalled(this, "com.ata.mtsclientlauncher")) {
			new ExitHelper().onExit(this);
		}
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.restartPackage(getPackageName());
		System.exit(1);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public List<BaseActivity> getActivities() {
		return mActivities;
	}

	public void addActivity(BaseActivity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(BaseActivity activity) {
		mActivities.remove(activity);
	}

	public void setEnabled(boolean value) {
		mEnabled = value;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setFilePath(String value) {
		mFilePath = value;
	}

	public String getFilePath() {
		return mFilePath;
	}

	@Override
	public void onLowMemory() {
		FileLog.logDebug(TAG, "onLowMemory");
		super.onLowMemory();
	}

	private TopFloatService mTopFloatService;

	public TopFloatService getTopFloatService() {
		return mTopFloatService;
	}

	public void setTopFloatService(TopFloatService service) {
		this.mTopFloatService = service;
	}
}
