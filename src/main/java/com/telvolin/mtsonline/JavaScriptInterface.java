/*
 * Bridges web page calls into native code. The page calls invoke with a command name, a JSON
 * parameter string and a callback name, and each known command is passed to the WebCommandHandler
 * set by setHandler. Sign-in, navigation, panel and camera commands are throttled by a per-command
 * time stamp, so a second call within the interval is dropped. Only getTime returns a value to the
 * page; every other path, including unknown commands and any exception, returns null.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.ui.BaseActivity;
import com.telvolin.mtsonline.util.FileLog;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class JavaScriptInterface {

	BaseActivity mActivity;
	WebCommandHandler mHandler;
	/**
	 * Time of the last accepted call for each throttled command; 0 means none has been accepted
	 * yet, so the first call always passes.
	 */
	long mLastGotoItemTime = 0L, mLastGotoItemIdTime = 0L, mLastEventTime = 0L, mLastShowCameraTime = 0L,
			mLastPanelTime = 0L, mLastSignInTime = 0L, mLastSignInCorrectTime = 0L, mLastSignInIncorrectTime = 0L;
	/**
	 * Throttle window in milliseconds; a call is accepted only when strictly more than this has
	 * passed since the last accepted one.
	 */
	long mThrottleInterval = 1000;

	public JavaScriptInterface(BaseActivity context) {
		mActivity = context;
	}

	/**
	 * Must be called before invoke: with no handler every command fails and the exception is only
	 * logged. The handler also gets this interface back through setJsInterface.
	 */
	public void setHandler(WebCommandHandler handler) {
		mHandler = handler;
		mHandler.setJsInterface(this);
	}

	// Repeated calls of a throttled command within mThrottleInterval are ignored.
	@JavascriptInterface
	@android.webkit.JavascriptInterface
	public String invoke(String command, String param, String callback, boolean ischeck) {
		FileLog.logDebug("JavaScriptInterface", "command:" + command + ",param:" + param + ",callback:" + callback);
		JSONObject data = null;
		try {
			// If param is not valid JSON, data stays null and the command still runs with a null
			// parameter.
			data = new JSONObject(param);
		} catch (Exception ex) {

		}
		// Commands not listed below fall through without effect.
		try {
			if (command.equals("signin")) {
				// Example: after a call accepted at 5000 ms, a call at 5800 is dropped without
				// moving the stamp, so the window still counts from 5000 and a call at 6001
				// passes. A call at exactly 6000 is dropped, since the test is strictly greater.
				if (mLastSignInTime == 0L) {
					mLastSignInTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastSignInTime > mThrottleInterval) {
						mLastSignInTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				mHandler.handleSignIn(command, data, callback);
			} else if (command.equals("signin_correct")) {
				if (mLastSignInCorrectTime == 0L) {
					mLastSignInCorrectTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastSignInCorrectTime > mThrottleInterval) {
						mLastSignInCorrectTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				mHandler.handleSignInCorrect(command, data, callback);
			} else if (command.equals("signin_incorrect")) {
				if (mLastSignInIncorrectTime == 0L) {
					mLastSignInIncorrectTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastSignInIncorrectTime > mThrottleInterval) {
						mLastSignInIncorrectTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				mHandler.handleSignInIncorrect(command, data, callback);
			} else if (command.equals("getCandidateInfo")) {
				mHandler.getCandidateInfo(command, callback);
			} else if (command.equals("gotoItem")) {
				MtsForm mtsform = MtsForm.getInstance();
				// Throttled only while the form is neither waiting nor on a direct URL; otherwise
				// every gotoItem reaches the handler.
				if (!mtsform.isWaiting() && !mtsform.isDirectUrl()) {
					if (mLastGotoItemTime == 0L) {
						mLastGotoItemTime = System.currentTimeMillis();
					} else {
						if (System.currentTimeMillis() - mLastGotoItemTime > mThrottleInterval) {
							mLastGotoItemTime = System.currentTimeMillis();
						} else {
							return null;
						}
					}
				}
				// ischeck is passed on unchanged; calls through the three-argument overload send
				// true.
				mHandler.handleNavigate(command, data, callback, ischeck);
			} else if (command.equals("gotoItemId")) {
				if (mLastGotoItemIdTime == 0L) {
					mLastGotoItemIdTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastGotoItemIdTime > mThrottleInterval) {
						mLastGotoItemIdTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				// gotoItemId has its own stamp, separate from gotoItem, so the two do not throttle
				// each other.
				mHandler.selectItem(command, data, callback);
			} else if (command.equals("gotoReviewCode")) {
				mHandler.gotoReviewCode(command, data, callback);
			} else if (command.equals("gotoReview")) {
				mHandler.gotoReview(command, callback);
			} else if (command.equals("gotoSection")) {
				mHandler.moveStep(command, data, callback, ischeck);
			} else if (command.equals("getItemData")) {
				mHandler.getItemState(command, data, callback);
			} else if (command.equals("setResponse")) {
				mHandler.submitItem(command, data, callback);
			} else if (command.equals("getTime")) {
				// This is the only command whose handler result goes back to the page as the
				// return value.
				return mHandler.getTimeInfo(command, data, callback);
			} else if (command.equals("submit")) {
				mHandler.checkTimeLimit(command, callback, ischeck);
			} else if (command.equals("getResult")) {
				mHandler.getScore(command, callback);
			} else if (command.equals("playAudio")) {
				mHandler.playAudio(command, data, callback);
			} else if (command.equals("pauseAudio")) {
				mHandler.pauseAudio(command, data, callback);
			} else if (command.equals("stopAudio")) {
				mHandler.stopAudio(command, data, callback);
			} else if (command.equals("playVideo")) {
				mHandler.playVideo(command, data, callback);
			} else if (command.equals("playVideo2")) {
				mHandler.playVideo2(command, data, callback);
			} else if (command.equals("pauseVideo")) {
				mHandler.pauseVideo(command, data, callback);
			} else if (command.equals("stopVideo")) {
				mHandler.stopVideo(command, data, callback);
			} else if (command.equals("getVolume")) {
				mHandler.getVolume(command, callback);
			} else if (command.equals("setVolume")) {
				mHandler.setVolume(command, data, callback);
			} else if (command.equals("recordAudio")) {
				mHandler.recordAudio(command, data, callback);
			} else if (command.equals("stopRecordAudio")) {
				// Page command names need not match handler names; here stopRecordAudio is served
				// by getAudioHash.
				mHandler.getAudioHash(command, callback);
			} else if (command.equals("getIpAddress")) {
				mHandler.getIpAddress(command, callback);

			} else if(command.equals("getValue")){
				mHandler.getStorageItem(command, data, callback);
				
			}else if(command.equals("setValue")){
				mHandler.setStorageItem(command, data, callback);
			} else if (command.equals("dialog_ok")) {
				mHandler.flushPending(command, callback);
			} else if (command.equals("dialog_cancel")) {
				mHandler.resetState(command, callback);
			} else if (command.equals("getReviewData")) {
				mHandler.getQuestionList(command, callback);
			} else if (command.equals("closeApp")) {
				mHandler.closeApp(command, data, callback);
			} else if (command.equals("getTestStatus")) {
				mHandler.acknowledge(command, callback);
			} else if (command.equals("getOS")) {
				mHandler.getOsInfo(command, callback);
			} else if (command.equals("showTuner")) {
				mHandler.showTuner(command, callback);
			} else if (command.equals("getDeviceInfo")) {
				mHandler.getDeviceInfo(command, callback);
			} else if (command.equals("getTestInfo")) {
				mHandler.getSessionInfo(command, callback);
			} else if (command.equals("returnToStart")) {
				mHandler.returnToStart(command, callback);
			} else if (command.equals("showHandWritingPanel") || command.equals("showDrawingPanel")) {
				// The handwriting and drawing panels share one stamp, so opening one blocks the
				// other for the interval.
				if (mLastPanelTime == 0L) {
					mLastPanelTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastPanelTime > mThrottleInterval) {
						mLastPanelTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				mHandler.showPanel(command, data, callback);
			} else if (command.equals("liveSignUp")) {
				mHandler.updateCandidate(command, data, callback);
			} else if (command.equals("showCameraPanel")) {
				if (mLastShowCameraTime == 0L) {
					mLastShowCameraTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - mLastShowCameraTime > mThrottleInterval) {
						mLastShowCameraTime = System.currentTimeMillis();
					} else {
						return null;
					}
				}
				mHandler.showCameraPanel(command, data, callback);
			} else if (command.equals("button_startTest")) {
				mHandler.checkStartTestStatus(command, callback);
			} else if (command.equals("refreshUrl")) {
				// Takes no parameter or callback.
				mHandler.refreshUrl();
			} else if (command.equals("changeView")) {
				mHandler.getContentHeight(command, callback);
			} else if (command.equals("showVirtualKeyboard")) {
				mHandler.getViewportHeight(command, callback);
			} else if (command.equals("requestGetResult")) {
				mHandler.startScoring(command, callback);
			} else if (command.equals("GotoQuestionByStep") || command.equals("GotoQuestionByQuestionIndex")
					|| command.equals("GotoQuestionGroupByStep")
					|| command.equals("GotoQuestionGroupByQuestionGroupIndex")) {
				// these commands are accepted but not handled
			} else if (command.equals("getUriInfo")) {
				mHandler.getUriInfo(command, data, callback);
			} else if (command.equals("stopPlayAudio")) {
				mHandler.stopPlayAudio(command, callback);
			}

		} catch (Exception ex) {
			// A null command or a handler failure ends here, and the page gets null, as for any
			// other command.
			FileLog.logException("JavaScriptInterface", ex);
		}
		return null;
	}

	/**
	 * Both annotations expose the method to the Crosswalk and the system WebView; this overload
	 * passes ischeck as true.
	 */
	@JavascriptInterface
	@android.webkit.JavascriptInterface
	public String invoke(String command, String param, String callback) {
		return invoke(command, param, callback, true);
	}

}
