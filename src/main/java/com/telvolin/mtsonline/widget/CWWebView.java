/*
 * Adapts an XWalkView to the WebPage interface. Every constructor runs setup, which turns off
 * long-press and zoom and routes page-load events to the TextCallback set through setPageStatus.
 * Load start is reported through onFailure, load finish through onCancel, and load errors through
 * onSuccess with the failing URL, so callers must read the callbacks with that mapping.
 * Navigation, intent and destroy calls go straight to the XWalkView's own history and lifecycle
 * methods.
 */
package com.telvolin.mtsonline.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class CWWebView extends XWalkView implements WebPage {

	public CWWebView(Context context) {
		super(context);
		setup();
	}

	public CWWebView(Context context, Activity activity) {
		super(context, activity);
		setup();
	}

	private void setup() {
		setLongClickable(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
		// Each callback checks pageStatus for null, because setPageStatus may not have been called
		// yet when loading begins.
		this.setResourceClient(new XWalkResourceClient(this) {
			@Override
			public void onLoadFinished(XWalkView view, String url) {
				if (pageStatus != null) {
					pageStatus.onCancel(url);
				}
			}

			@Override
			public void onLoadStarted(XWalkView view, String url) {
				if (pageStatus != null) {
					pageStatus.onFailure(url);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {

				if (pageStatus != null) {
					pageStatus.onSuccess(failingUrl);
				}

			}
		});
		// Returning true consumes every long press, so no selection or context menu appears.
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
	}

	public CWWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	@Override
	public void loadUrl2(String url) {
		super.load(url, null);
	}

	private TextCallback pageStatus;

	@Override
	public void setPageStatus(TextCallback pagestatus) {
		pageStatus = pagestatus;
	}

	@Override
	public void destroy() {
		onDestroy();
	}

	@Override
	public void handleIntent(Intent intent) {
		onNewIntent(intent);
	}

	@Override
	public boolean canGoBack() {
		return getNavigationHistory().canGoBack();
	}

	@Override
	public void navigateBack() {
		// Moves back exactly one history entry; canGoBack reads the same history object, so the
		// two agree.
		getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
	}

}
