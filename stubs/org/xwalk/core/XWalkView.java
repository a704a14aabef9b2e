// Stand-in for the web view engine's view: an android.webkit.WebView that loads pages, exposes the page bridge and fires the resource-client callbacks.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Subclasses may override destroy() and canGoBack() to call onDestroy() and the navigation
 * history, so this class reaches WebView's own versions through super only.
 */
public class XWalkView extends WebView {
	private XWalkResourceClient resourceClient;

	/**
	 * The engine's view is a FrameLayout, but this one is a WebView, so every WebView method can
	 * be called on it.
	 */
	public XWalkView(Context context) {
		super(context);
		init();
	}

	/**
	 * The activity argument is ignored here, while the engine's view keeps and uses it.
	 */
	public XWalkView(Context context, Activity activity) {
		super(context);
		init();
	}

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** The engine runs scripts and keeps DOM storage by default. */
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (resourceClient != null) {
					resourceClient.onLoadStarted(XWalkView.this, url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (resourceClient != null) {
					resourceClient.onLoadFinished(XWalkView.this, url);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (resourceClient != null) {
					resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
				}
			}
		});
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	/** Loads url, or content with url as its base when content is given. */
	public void load(String url, String content) {
		if (content == null) {
			loadUrl(url);
		} else {
			loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		}
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return new XWalkNavigationHistory(this);
	}

	boolean historyCanGoBack() {
		return super.canGoBack();
	}

	public void onShow() {
		onResume();
	}

	public void onHide() {
		onPause();
	}

	public void onDestroy() {
		super.destroy();
	}

	/** The engine reads no activity results of its own here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The engine takes no intents of its own here. */
	public boolean onNewIntent(Intent intent) {
		return false;
	}
}
