/*
 * Configures an Android WebView for the WebPage interface, with JavaScript, DOM storage and
 * databases on, zoom and caching off, and long presses consumed. Page start, finish and error
 * events go to the TextCallback from setPageStatus as onFailure, onCancel and onSuccess
 * respectively. A Handler bound to the constructing thread lets other code request loads by
 * message. Several WebPage and WebView methods are overridden with empty bodies.
 */
package com.telvolin.mtsonline.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebView  extends WebView implements View.OnLongClickListener,WebPage{

	private TextCallback pageStatus; 
	private String failingUrl = null;
	String lastUrl = null;
	boolean reload = false;
	String pendingUrl = "";
	
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setDomStorageEnabled(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setNeedInitialFocus(false);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		getSettings().setSupportZoom(false);
		// LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAllowFileAccess(true);
		getSettings().setUseWideViewPort(false);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setOnLongClickListener(this);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setLoadWithOverviewMode(true);
		enableUniversalFileAccess();
		getSettings().setDatabaseEnabled(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setAppCacheEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setOnLongClickListener(this);

		setupWebViewClient();
	}

	void setupWebViewClient() {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				if (pageStatus != null) {
					pageStatus.onSuccess(failingUrl);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pageStatus != null) {
					pageStatus.onCancel(url);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (pageStatus != null) {
					pageStatus.onFailure(url);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	void enableUniversalFileAccess() {
		// Turns universal access from file URLs off; setAllowFileAccess in the constructor still
		// permits loading file URLs themselves.
		getSettings().setAllowUniversalAccessFromFileURLs(false);
	}

	@Override
	public boolean onLongClick(View v) {

		return true;
	}

	public void setFailingUrl(String failingUrl) {
		this.failingUrl = failingUrl;
	}
	public String getLastUrl() {
		return lastUrl;
	}

	public void loadUrlInternal(String url,boolean replace) {
		super.loadUrl(url);
	}

	@Override
	public void loadUrl2(String url) {
		loadUrl(url);
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					Object[] args = (Object[]) msg.obj;
					String url = args[0].toString();
					boolean replace = (Boolean) args[1];
					if (!url.equals("@null"))
						loadUrlInternal(url,replace);
				} catch (Exception exc) {
				}
				break;
			case 2:
				try {
					Object[] args = (Object[]) msg.obj;
					pendingUrl = args[0].toString();
					reload = (Boolean) args[1];
					loadUrl(pendingUrl);
				} catch (Exception exc) {
				}
				break;
			}
		};
	};

	/**
	 * Overridden with an empty body, so calls here do not pause or resume the WebView's JavaScript
	 * timers.
	 */
	@Override
	public void pauseTimers() {
	}

	@Override
	public void resumeTimers() {
	}
	@Override
	public void setPageStatus(TextCallback pagestatus) {
		pageStatus = pagestatus;
	}
	/**
	 * These empty bodies mean this view does nothing with intents, activity results, or show and
	 * hide events.
	 */
	@Override
	public void handleIntent(Intent intent) {
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	@Override
	public void navigateBack() {
		goBack();
	}
	@Override
	public void onShow() {
		
	}
	@Override
	public void onHide() {
		
	}
}
