/*
 * Interface that lets an activity drive either web engine through one type: loading, history,
 * JavaScript bridges, lifecycle and intent forwarding, and page-status callbacks.
 */
package com.telvolin.mtsonline.widget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page view an activity drives, whichever engine is behind it: MyWebView (system WebView) or
 * CWWebView (Crosswalk). Every implementer is a View, so activities cast it from findViewById.
 * setPageStatus reports page start as onFailure, page finish as onCancel and a load error as
 * onSuccess(failingUrl).
 */
public interface WebPage {

	void loadUrl2(String url);

	void reload();

	void destroy();

	boolean canGoBack();

	void navigateBack();

	void addJavascriptInterface(Object object, String name);

	void setPageStatus(TextCallback pagestatus);

	void handleIntent(Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onShow();

	void onHide();

	void pauseTimers();

	void resumeTimers();

	/**
	 * These three match View's own public signatures, so an implementer that extends View
	 * satisfies them without writing them.
	 */
	void setOnTouchListener(View.OnTouchListener listener);

	ViewGroup.LayoutParams getLayoutParams();

	void setLayoutParams(ViewGroup.LayoutParams params);
}
