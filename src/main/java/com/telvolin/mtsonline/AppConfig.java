/*
 * Holds process-wide client settings in one lazily created instance that the application fills at
 * start-up. The settings cover the OS name, the version, and the device identify with the
 * pad/phone choice that together build the user agent, plus the URL type with a custom URL. The
 * URL type selects both the base URL and the app key, and getSecret returns that app key, so a
 * change of type switches server and key together. Screen size, zoom, display list and the web
 * runtime flag are plain stored values. Model, OS level, language and ABI support are read live
 * from the platform.
 */
package com.telvolin.mtsonline;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppConfig {

	private String mUserAgent, mTag, mToken, mRemoteKey, mPlatform, mOs, mSecret;
	private boolean mRemoteEnabled;
	private float mZoom = 1.0f;
	private String mVersion = "3.3.1";
	private String mIdentify;
	private int mWidth, mHeight;
	private boolean mIsXiaomi;
	private int mUrlType = 0;
	private boolean mIsPad;
	private boolean mIsSysWebkit;
	private String mUrl = "https://test-api.assessment.example";

	private String mDescription = "";

	public boolean isPad() {
		return mIsPad;
	}

	static AppConfig sInstance;

	List<Display> mDisplays;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static AppConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AppConfig();
		}
		return sInstance;
	}

	/**
	 * Call before setPad or getUserAgent, since setPad rebuilds the agent from the identify stored
	 * here.
	 */
	public void configure(boolean pad, String identify) {
		mIdentify = identify;
		if (pad) {
			mUserAgent = "0x0020" + mIdentify;
			mIsPad = true;
		} else {
			mUserAgent = "0x0200" + mIdentify;
			mIsPad = false;
		}
	}

	public void setPad(boolean value) {
		mIsPad = value;
		if (value) {
			mUserAgent = "0x0020" + mIdentify;
		} else {
			mUserAgent = "0x0200" + mIdentify;
		}
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public String getOs() {
		return mOs;
	}

	public void setOs(String value) {
		mOs = value;
	}

	/**
	 * The platform sent with every request: the OS name set at start-up ("android").
	 */
	public String getPlatformCode() {
		return mOs;
	}

	public String getRemoteKey() {
		return mRemoteKey;
	}

	public boolean isRemoteEnabled() {
		return mRemoteEnabled;
	}

	public String getTag() {
		return mTag;
	}

	public List<Display> getDisplays() {
		return mDisplays;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * The key of the server's encrypted values (bucket names, form-zip passwords) and of the
	 * answer-zip passwords: the app key of the current URL type.
	 */
	public String getSecret() {
		return getAppKey();
	}

	public float getZoom() {
		return mZoom;
	}

	public void setScale(float zoom) {
		mZoom = zoom;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	/**
	 * The list stays null until the first call, so getDisplays returns null when no display was
	 * added; displays keep insertion order.
	 */
	public void addDisplay(int width, int height, boolean primary) {
		if (mDisplays == null) {
			mDisplays = new ArrayList<Display>();
		}
		Display display = new Display();
		display.width = width;
		display.height = height;
		display.primary = primary;
		mDisplays.add(display);
	}

	public String getModelName() {
		return Build.MODEL;
	}

	public String getOsVersion() {
		return "" + Build.VERSION.SDK_INT;
	}

	public class Display {
		int width, height;
		boolean primary;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isPrimary() {
			return primary;
		}
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int value) {
		mWidth = value;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int value) {
		mHeight = value;
	}

	public void setXiaomi(boolean value) {
		mIsXiaomi = value;
	}
	
	public String getKeyLength() {
		return mIsPad ? "32" : "512"; 
	}

	public int getUrlType() {
		return mUrlType;
	}
	
	public void setUrlType(int urlType){
		mUrlType = urlType;
	}
	
	/**
	 * Types 0 and 1 use fixed hosts; any other type, such as 2, uses the URL given to setUrl,
	 * which start-up reads from preferences.
	 */
	public String getBaseUrl() {
		return (mUrlType == 0) ? "https://test-api.assessment.example" : (mUrlType == 1) ? "172.16.26.18:8481" : mUrl;
	}
	
	public void setUrl(String url){
		mUrl = url;
	}

	/**
	 * Types 0 and 2 share the online key, so type 2 reaches a custom host with the online key;
	 * type 1 and any other value get the test key.
	 */
	public String getAppKey() {
		return ((mUrlType == 0) || (mUrlType == 2)) ? "YOUR_ONLINE_APP_KEY" : "YOUR_TEST_APP_KEY"; 
	}

	public boolean isSysWebkit() {
		return mIsSysWebkit;
	}

	public void setSysWebkit(boolean value){
		mIsSysWebkit = value;
	}

	/**
	 * The identify given to configure, the device's stable id.
	 */
	public String getDeviceId() {
		return mIdentify;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The storage region, which also prefixes bucket names (Base64Codec.buildBucketName). None is
	 * configured, so bucket names stay as the server sends them.
	 */
	public String getRegion() {
		return "";
	}

	public boolean is64BitOs() {
		return Build.SUPPORTED_64_BIT_ABIS.length > 0;
	}
}
