// Stand-in for the web view engine's resource client: XWalkView calls it from its WebViewClient.
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}
}
