// Stand-in for the web view engine's navigation history: reads the WebView's own back/forward list.
package org.xwalk.core;

public class XWalkNavigationHistory {
	public enum Direction {
		BACKWARD, FORWARD
	}

	private final XWalkView view;

	XWalkNavigationHistory(XWalkView view) {
		this.view = view;
	}

	public boolean canGoBack() {
		return view.historyCanGoBack();
	}

	public void navigate(Direction direction, int steps) {
		view.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
	}
}
