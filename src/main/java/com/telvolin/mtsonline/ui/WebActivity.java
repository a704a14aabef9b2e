/*
 * Hosts an exam in a web view (system WebKit or the XWalk engine) and drives the exam's life cycle
 * around it. The page talks to the app through a JavaScript bridge named "atamts". Exam progress
 * lives in shared singletons: StateManager for the state, Session for the candidate, MtsForm for
 * the form, ExamTimeManager for time. Almost every page change sets a new state and then calls
 * loadCurrentItemUrl, which asks the form for that state's URL and posts message 22 so the web
 * view loads it on the main thread. Submission runs as a chain of network request types (1 upload,
 * 2 status check, 3 submit, 5 score polling) through onRequest, onSuccess and onRequestError.
 * Timer broadcasts received by CallbackReceiver start the exam, end sections, show prompts or
 * trigger time-up submission.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.ExamTimeManager;
import com.telvolin.mtsonline.ExamTimer;
import com.telvolin.mtsonline.JavaScriptInterface;
import com.telvolin.mtsonline.OssTransferManager;
import com.telvolin.mtsonline.ResponseExporter;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.UploadThread;
import com.telvolin.mtsonline.WebCommandHandler;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.paper.FormLoadListener;
import com.telvolin.mtsonline.paper.FormManager;
import com.telvolin.mtsonline.paper.Item;
import com.telvolin.mtsonline.paper.ItemHandler;
import com.telvolin.mtsonline.paper.LoadListener;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.Prompt;
import com.telvolin.mtsonline.paper.Section;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.AudioPlayer;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.util.VolumeController;
import com.telvolin.mtsonline.audio.AudioRecorder;
import com.telvolin.mtsonline.widget.KeyBordLayout;
import com.telvolin.mtsonline.widget.KeyBordLayout.KeyBoardStateListener;
import com.telvolin.mtsonline.widget.TextCallback;
import com.telvolin.mtsonline.widget.VideoDialog;
import com.telvolin.mtsonline.widget.WebPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;

/**
 * Screen for the whole exam: registration page, waiting page, questions, submission and score
 * pages. It also serves as the form's item handler, the package loader's listener, and the
 * keyboard and layout observer.
 */
@SuppressLint("NewApi")
public class WebActivity extends BaseActivity implements OnClickListener,
        OnTouchListener, OnGlobalLayoutListener, FormLoadListener,
        ItemHandler, KeyBoardStateListener, Serializable {

    /**
     * Request codes for the picture list (message 35) and the panel (message 33); onActivityResult
     * ignores them and checks only resultCode.
     */
    final int picRequestCode = 10200;
    final int panelRequestCode = 10201;
    static final String TAG = WebActivity.class.getSimpleName();

    protected boolean initialized = true;

    /**
     * Web view that every page and script is loaded into, through loadUrl2.
     */
    protected WebPage webView;

    protected EditText inputField;

    private KeyBordLayout webKeyboardLayout;

    private View mainTitle;
    View backButton, titleLeftLayout;
    TextView titleCenterText;
    View keyboardContainer;

    VideoDialog videoDialog;
    View webContent;
    private ScrollView scrollView;
    WebCommandHandler webApi;
    CallbackReceiver callbackReceiver;
    boolean hasPendingUpload = false;
    /**
     * True until the first settled global layout starts the initial page load; onGlobalLayout
     * clears it, so that load happens once per activity.
     */
    boolean urlLoaded = true;
    WakeLock wakeLock = null;
    int lastContentWidth = 0;
    int lastContentHeight = 0;
    /**
     * Web view size worked out in onGlobalLayout, used to size the video dialog in message 2; zero
     * until a sizing branch has run.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Filled from the "result" object of the type 2 status response and exposed through
     * getOpenMode and getOpenUri.
     */
    private int resultType;
    private String resultUrl;
    private MtsForm examManager;
    private HashMap<String, String> extraParams;
    private ArrayList<String> loadedUrls = new ArrayList<String>();

    boolean liveMode = false;

    /**
     * needsResize is set by measureContent and used up by the next layout pass with the keyboard
     * open; resizedForKeyboard marks that the web view height was shrunk and must be restored when
     * the keyboard closes.
     */
    boolean needsResize = false;
    boolean resizedForKeyboard = false;
    /**
     * Y of the last finger lift on the web view or keyboard container, used to scroll the touched
     * point into view when the keyboard opens.
     */
    private float touchY = 0;
    private ExamTimer countdownTimer;
    private ExamTimeManager timeTracker;
    /**
     * Start of the score polling window; it changes only when scheduleScoreCheck is called with
     * isTime true, so it stays 0 until then.
     */
    private long examStartTime = 0;
    /**
     * 90 * 1000 = 90000 ms: score checks are retried only within 90 seconds of examStartTime.
     */
    private final long scoreTimeoutMs = 90 * 1000;
    /**
     * Read from the "offline" intent extra; decides whether the first load unpacks a local package
     * or loads the server item URL, and is passed to the bridge handler.
     */
    private boolean offlineMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        reverseOrientation = PrefUtil.getBoolean(this,
                "mtsonline_value_key_forced", false);
        super.onCreate(savedInstanceState);

        // Layout web is used when the non-system (XWalk) engine is configured and web2 when the
        // system WebKit is; bindViews expects the same view ids in both.
        if (!AppConfig.getInstance().isSysWebkit()) {
            setContentView(R.layout.web);
        } else {
            setContentView(R.layout.web2);
        }

        // The form singleton gets this activity as its item handler, so handleItem and the load
        // callbacks come back here.
        offlineMode = getIntent().getBooleanExtra("offline", false);
        examManager = MtsForm.getInstance();
        examManager.setItemHandler(this);
        timeTracker = ExamTimeManager.getInstance();
        extraParams = new HashMap<String, String>();
        liveMode = getIntent().getBooleanExtra("isLive", false);

        // Views must be bound before the listeners and bridge below, which call methods on them.
        bindViews();

        // Any state other than Register hides the title bar and closes the other activities;
        // message 34 does the same when the exam ends.
        if (StateManager.getState() != ExamState.Register) {
            mainTitle.setVisibility(View.GONE);

            finishOtherActivities();
        }

        // On non-tablet layouts the centre title shows the test name from the session.
        if (!getResources().getBoolean(R.bool.use_tablet_ui)) {
            titleCenterText.setVisibility(View.VISIBLE);
            titleCenterText.setText(Session.getInstance().getTestName());
        }
        bindClickListeners();
        bindTouchListeners();
        // The bridge is set up after examManager exists, because it registers the handler as the
        // form's timeout callback.
        setupJsBridge();

        setupExtras();

        // Remote debugging of the XWalk engine is turned on only when the app is built debuggable.
        if (!AppConfig.getInstance().isSysWebkit()) {
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // A muted stream is raised to 5% of the maximum, rounded up, so audio items are audible.
        // With a maximum of 15, 5 / 100 * 15 = 0.75, which ceil makes 1. Because value is a
        // double, the division does not truncate to 0.
        VolumeController volumeutils = new VolumeController(this);
        int volume = volumeutils.getVolume();
        if (volume == 0) {
            double value = 5;
            int max = volumeutils.getMaxVolume();
            int vol = (int) Math.ceil(value / 100 * max);
            volumeutils.setVolume(vol);
        }
        // The countdown timer starts with the activity and is cancelled at the end of onDestroy.
        countdownTimer = ExamTimer.getInstance();
        countdownTimer.start(this);

        // 唤醒锁
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen at full brightness while the exam is shown. It is
        // acquired without a timeout and released in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // The receiver gets the timer callbacks that CallbackReceiver handles, on an action name
        // resolved through NetworkUtil. It is unregistered in onDestroy.
        callbackReceiver = new CallbackReceiver();
        IntentFilter callbackFilter = new IntentFilter(NetworkUtil.resolveAction(this, "com.telvolin.action.callback"));
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(callbackReceiver, callbackFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callbackReceiver, callbackFilter);
        }

        // statusBarTint comes from the base class and may be null, so the tint is set only when it
        // exists and the API level is at least 19.
        if (Build.VERSION.SDK_INT >= 19 && statusBarTint != null) {
            statusBarTint.setTintResource(R.color.Black);
        }
    }

    /**
     * The back button and the layout around it both end up in onBackPressed through onClick.
     */
    private void bindClickListeners() {

        titleLeftLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

        titleLeftLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Global layout passes on the keyboard container drive web view sizing, the first page load
     * and keyboard handling in onGlobalLayout; its touches record touchY.
     */
    private void bindTouchListeners() {
        keyboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        keyboardContainer.setOnTouchListener(this);

        // The keyboard layout view may be missing from the inflated layout, so it gets a listener
        // only if found.
        if (webKeyboardLayout != null) {
            webKeyboardLayout.setOnKeyBordStateListener(this);
        }
    }

    // 隐藏键盘
    protected void hideKeyboard() {
        // The keyboard is hidden using the hidden input field's window token, whatever view holds
        // focus.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * Closes any panel or picture screen, then runs the form's reset script through the same
     * message 22 path as page loads.
     */
    protected void exitExam() {
        dismissPanels();
        openUrl(examManager.getResetScript());
    }

    /**
     * Stops audio playback and recording and drops the video dialog. Any exception is only logged,
     * so message 9 and the section-end and exit messages that queue it never fail here.
     */
    protected void releaseResources() {
        try {
            AudioPlayer audioutils = AudioPlayer.getInstance();
            audioutils.stop();
            audioutils.isAvailable();
            AudioRecorder.getInstance().stopRecording(null);
            if (videoDialog != null && videoDialog.isShowing()) {
                videoDialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so message 2 always builds a new
            // dialog.
            videoDialog = null;
        } catch (Exception e) {
            FileLog.logException(TAG, e);
        }
    }

    /**
     * Looks up the views from whichever layout onCreate set; webKeyboardLayout can be null and is
     * checked where used.
     */
    void bindViews() {
        keyboardContainer = findViewById(R.id.keyboardLayout);
        webContent = findViewById(R.id.web_webcontent);
        webView = (WebPage) findViewById(R.id.webview);
        inputField = (EditText) findViewById(R.id.input);
        mainTitle = findViewById(R.id.main_title);
        backButton = findViewById(R.id.title_back_btn);
        titleLeftLayout = findViewById(R.id.title_left_rl);
        titleCenterText = (TextView) findViewById(R.id.title_center_tv);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        webKeyboardLayout = (KeyBordLayout) findViewById(R.id.web_keybord);
    }

    /**
     * Calls from the page reach JavaScriptInterface under the name "atamts" and are passed to
     * webApi, which also receives the form's timeout callbacks. The page status callback loads the
     * network error URL and colours the title bar on onSuccess, stops the form's page timer on
     * onFailure, and restarts it for the given URL on onCancel.
     */
    @SuppressLint("JavascriptInterface")
    private void setupJsBridge() {
        webApi = new WebCommandHandler();
        webApi.setLocal(offlineMode);
        webApi.setApp(app);
        webApi.setActivity(this);
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        jsi.setHandler(webApi);
        examManager.setTimeoutCallback(webApi);
        webView.addJavascriptInterface(jsi, "atamts");
        urlLoaded = true;
        // The title colour set here is cleared again by message 36, which also reloads the page.
        webView.setPageStatus(new TextCallback() {
            @Override
            public void onSuccess(String url) {
                webView.loadUrl2(examManager.getNetworkErrorUrl());
                findViewById(R.id.main_title).setBackgroundColor(
                        Color.parseColor("#1e51ee"));
            }

            @Override
            public void onFailure(String text) {
                examManager.stopPageTimer();
            }

            @Override
            public void onCancel(String url) {
                examManager.startPageTimer(url);
            }
        });

        // Touches on the web view also update touchY; onTouch returns false, so the page still
        // receives them.
        webView.setOnTouchListener(this);
    }

    @SuppressLint("NewApi")
    void setupExtras() {
    }

    /**
     * Saves exam time and closes the panel and picture screens whenever this screen leaves the
     * foreground.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        ExamTimeManager time = ExamTimeManager.getInstance();
        time.periodicSave(this);
        dismissPanels();
        super.onPause();
    }

    /**
     * Reaches the other screens through their static instance fields; each is finished only when
     * its field is set.
     */
    void dismissPanels() {
        if (PanelActivity2.instance != null) {
            PanelActivity2.instance.finish();
        }
        if (PictureActivity.instance != null) {
            PictureActivity.instance.finish();
        }
    }

    /**
     * Ends the exam and starts submission. It sets ExamEnd, closes panels, removes the session's
     * type 0 timer calls (flag true, then false) and shows the ExamEnd page. Session type 2
     * requests submission (type 3). Special sessions export the responses locally on a background
     * thread. All other sessions request upload (type 1). Results come back through onSuccess,
     * onRequestError or onNoNetwork.
     */
    protected void submitExamDirectly() {
        Log.e(TAG, "directRequestSubmit");
        StateManager.setState(app, ExamState.ExamEnd);
        dismissPanels();

        try {
            TimeCallClient.getInstance().removeTimeCall(Session.getInstance().getUuid(), 0, true);
            TimeCallClient.getInstance().removeTimeCall(Session.getInstance().getUuid(), 0, false);
        } catch (Exception e) {
            FileLog.logException(TAG, e);
        }
        loadCurrentItemUrl();
        Session session = Session.getInstance();

        // networkHelper comes from the base class; tryExecute leads to onRequest with the type set
        // just before, after reconnectNetwork.
        if (session.getType() == 2) {
            reconnectNetwork();
            networkHelper.setType(3);
            networkHelper.tryExecute();
        } else if (session.isSpecial()) {
            try {
                StateManager.setState(app, ExamState.Winding);
                // Export and database writes run off the main thread; loadCurrentItemUrl only
                // posts a message, so the page loads still run on the main thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Log.e(TAG, "send mail");
                        try {
                            // Goes through the same steps as handleSubmitSuccess: mark the
                            // candidate uploaded, status 0, Success, then the form directory and
                            // its .unzip copy. Any exception sets Failure instead.
                            ResponseExporter.buildResponseJson(WebActivity.this);
                            Session session = Session.getInstance();
                            TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(WebActivity.this);
                            Candidate candidate = session.getCandidate();
                            candidate.setUpload(1);
                            testonlineData.updateCandidate(candidate);
                            session.setStatus(0);
                            StateManager.setState(app, ExamState.Success);
                            loadCurrentItemUrl();
                            new FileCleaner(FileUtils.getFormDir() + ".unzip");
                            new FileCleaner(FileUtils.getFormDir());
                        } catch (Exception e) {
                            e.printStackTrace();
                            StateManager.setState(app, ExamState.Failure);
                            loadCurrentItemUrl();
                        }

                    }

                };
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            reconnectNetwork();
            networkHelper.setType(1);
            networkHelper.tryExecute();
        }
    }

    /**
     * Cleans up in this order: cancel pending score polling, save time, destroy the web view,
     * close the database, unregister the receiver and release the wake lock. When the exam has
     * reached a final state, it also clears the skin files and resets the session, form and time
     * singletons. The countdown is cancelled last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Without this, a queued score retry could run after the activity is gone.
            uiHandler.removeCallbacks(scoreRetryTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ExamTimeManager time = ExamTimeManager.getInstance();
        time.periodicSave(this);
        try {
            webView.destroy();
        } catch (Exception e) {
            FileLog.logException(TAG, e);
        }

        TestonlineDatabase.getInstance(this).closeDatabase();
        unregisterReceiver(callbackReceiver);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Only Success, Scored, Scorefail and Scoring count as finished; in every other state the
        // session and form stay in memory, so the exam can be picked up again.
        if (StateManager.getState() == ExamState.Success
                || StateManager.getState() == ExamState.Scored
                || StateManager.getState() == ExamState.Scorefail
                || StateManager.getState() == ExamState.Scoring) {
            try {
                new FileCleaner(FileUtils.getSkinDir() + ".unzip");
                new FileCleaner(FileUtils.getSkinDir());
                Session.reset();
                MtsForm.clearInstance();
                time.reset();
            } catch (Exception e) {
                FileLog.logException(TAG, e);
            }
        }
        try {
            countdownTimer.cancel();
        } catch (Exception e) {
            FileLog.logException(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        // Both title controls act like the system back key, which onBackPressed honours only
        // during Register.
        switch (v.getId()) {
            case R.id.title_back_btn:
                onBackPressed();
                break;
            case R.id.title_left_rl:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Root view size from the last layout pass; 0 until the first pass records it.
     */
    int rootHeight = 0, rootWidth = 0;

    @Override
    protected void onResume() {
        super.onResume();
        FileLog.logDebug(TAG, "WebActivity onResume");
    }

    /**
     * On every layout pass this method recomputes the web view size if the root size changed,
     * starts the first page load once sizing has settled, and handles the soft keyboard. The
     * keyboard handling scrolls the touched point into view and shrinks or restores the web view
     * height.
     */
    @Override
    public void onGlobalLayout() {

        // The first pass only stores the root size; later passes that see a different size, such
        // as after rotation, set layoutChanged so sizing runs again.
        if (rootHeight != 0 && rootWidth != 0) {
            if (rootHeight != keyboardContainer.getRootView().getHeight() || rootWidth != keyboardContainer
						.getRootView().getWidth()) {
                layoutChanged = true;
                rootHeight = keyboardContainer.getRootView().getHeight();
                rootWidth = keyboardContainer.getRootView().getWidth();
            }
        } else {
            rootHeight = keyboardContainer.getRootView().getHeight();
            rootWidth = keyboardContainer.getRootView().getWidth();
        }

        // Content size is 0 until the container is measured; sizing is skipped on such passes and
        // the last non-zero size is kept.
        int contentHeight = webContent.getHeight();
        int contentWidth = webContent.getWidth();

        if (contentWidth != 0 && contentHeight != 0) {
            lastContentWidth = contentWidth;
            lastContentHeight = contentHeight;
        }

        // Sizing runs only while layoutChanged is set. Each branch clears it when the params
        // already hold the target size, so the pass after a resize settles and can start the first
        // load.
        if (contentHeight != 0 && contentWidth != 0 && layoutChanged) {
            ViewGroup.LayoutParams layoutparams = webView.getLayoutParams();
            boolean isfill = false;
            // The "fill" stretch, and the Register page whatever the stretch, give the web view
            // the whole content area.
            if (Session.getInstance().getStretch().equals("fill")
                    || StateManager.getState() == ExamState.Register) {

                if (layoutparams.width == contentWidth && layoutparams.height == contentHeight) {
                    layoutChanged = false;
                } else {
                    layoutparams.width = contentWidth;
                    layoutparams.height = contentHeight;
                    videoWidth = contentWidth;
                    videoHeight = contentHeight;
                }
                isfill = true;
            } else if (Session.getInstance().getStretch().equals("none")) {
                int width = NetworkUtil.dpToPx(WebActivity.this, 1024);
                int height = NetworkUtil.dpToPx(WebActivity.this, 768);
                if (layoutparams.width == width && layoutparams.height == height) {
                    layoutChanged = false;
                } else {
                    layoutparams.width = width;
                    layoutparams.height = height;
                    videoWidth = width;
                    videoHeight = height;
                }
            } else if (Session.getInstance().getStretch().equals("uniform")) {
                double scale;
                if (contentWidth > contentHeight) {
                    scale = contentHeight / 768.0;
                } else {
                    scale = contentWidth / 1024.0;
                }
                int currentWidth = (int) (scale * 1024);
                int currentHeight = (int) (scale * 768);

                if (layoutparams.width == currentWidth && layoutparams.height == currentHeight) {
                    layoutChanged = false;
                } else {
                    layoutparams.width = currentWidth;
                    layoutparams.height = currentHeight;
                    videoWidth = currentWidth;
                    videoHeight = currentHeight;
                }
            }
            // Params are reapplied even when unchanged; only layoutChanged records whether a
            // resize happened.
            webView.setLayoutParams(layoutparams);
            int webviewHeight = webView.getLayoutParams().height;

            // The page scale is 1 for fill; otherwise it is the web view height in dp divided by
            // 768. In the "none" branch the height is 768 dp, so the scale comes back to about 1.
            if (isfill) {
                AppConfig.getInstance().setScale(1f);
            } else {

                AppConfig.getInstance().setScale(
						NetworkUtil.pxToDp(this, webviewHeight) / 768f);

            }

        }
        // The first page is loaded once sizing has settled (layoutChanged false) and only while
        // urlLoaded is still true.
        if (!layoutChanged && urlLoaded) {
            urlLoaded = false;
            // Offline, an init page is shown while FormManager unpacks the local package;
            // onLoadFinished then loads the index page or reports the error.
            if (offlineMode) {
                webView.loadUrl2(FileUtils.getInitHtmlUrl());
                FormManager form = new FormManager(null);

                form.setAssetsPath(FileUtils.getPackageZipName());
                form.setSrcPath(FileUtils.getPackageZipPath());
                form.setDscPath(FileUtils.getPackageDir());
                form.start(this);
            } else {

                // Online, the URL for the current state is loaded directly, and recorded in
                // loadedUrls.
                String url = examManager.loadItemUrl(app);
                loadedUrls.add(url);
                webView.loadUrl2(url);

                // Reopening in Winding posts message 0. Since the state is not ExamIng, that path
                // goes straight to submitExamDirectly, which restarts submission.
                if (StateManager.getState() == ExamState.Winding) {
                    uiHandler.obtainMessage(0).sendToTarget();
                }
            }
        }
        // The keyboard counts as open when the window's visible frame is more than a third shorter
        // than the root. With a root of 1200 and a visible frame of 700, the difference is 500 >
        // 400, so it is open.
        Rect r = new Rect();
        keyboardContainer.getWindowVisibleDisplayFrame(r);

        int heightDifference = rootHeight - (r.bottom - r.top);

        boolean visible = heightDifference > rootHeight / 3;

        if (visible) {

            // Scrolls so the touched Y sits at the middle of the visible area. With touchY 900 and
            // 700 visible pixels, scrollY = 900 - 350 = 550.
            int contentshowHeight = rootHeight - heightDifference;

            // Stores the current content height, which getWebViewHeight returns and which the
            // shrink below applies.
            visibleContentHeight = contentHeight;
            int contentshowline = contentshowHeight / 2;

            int scrollY = (int) touchY - contentshowline;
            scrollView.scrollTo(0, scrollY);

            // The web view is shrunk only after measureContent() asked for it. resizedForKeyboard
            // records this so the height is restored to the content height once the keyboard
            // closes.
            if (needsResize) {
                resizedForKeyboard = true;
                needsResize = false;
                ViewGroup.LayoutParams layoutparams = webView.getLayoutParams();
                layoutparams.height = visibleContentHeight;
                webView.setLayoutParams(layoutparams);
            }
        } else {
            // With the keyboard closed, the height is restored to the content height only if it
            // was shrunk, and both flags reset, so a measureContent request made while closed is
            // dropped.
            FileLog.logDebug(TAG, "关闭" + contentHeight);
            if (resizedForKeyboard) {
                ViewGroup.LayoutParams layoutparams = webView.getLayoutParams();
                layoutparams.height = contentHeight;
                webView.setLayoutParams(layoutparams);
            }
            resizedForKeyboard = false;
            needsResize = false;
        }
    }

    /**
     * Returning false keeps touches flowing to the web view and container; only the finger-lift Y
     * is kept.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchY = event.getY();
                break;
        }
        return false;
    }

    /**
     * Only logs the new orientation; layout changes from rotation are picked up by onGlobalLayout
     * through the root size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            FileLog.logDebug(TAG, "横屏");
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            FileLog.logDebug(TAG, "竖屏");
        }
    }

    /**
     * Starts true so the first layout passes size the web view; message 34 sets it again after the
     * title bar is hidden.
     */
    boolean layoutChanged = true;

    /**
     * Posted as messages 4 and 5 so the bridge can call these from any thread.
     */
    public void showLoading() {
        uiHandler.obtainMessage(4).sendToTarget();
    }

    public void hideWaiting() {
        uiHandler.obtainMessage(5).sendToTarget();
    }

    /**
     * Enters WaitExam, then after 3 seconds posts message 37 for the left-time script. If the app
     * reports the session ready, it also posts message 23, which runs the start test script.
     * Failures to post are ignored.
     */
    @Override
    public void onWaitPage(String path) {
        StateManager.setState(app, ExamState.WaitExam);

        try {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.obtainMessage(37).sendToTarget();
                }
            }, 3000);
        } catch (Exception e) {
        }

        try {
            if (app.isSessionReady()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.obtainMessage(23).sendToTarget();
                    }
                }, 3000L);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * While the exam is in ExamIng, ExamPause, WaitExam or Ready, each handled item syncs time
     * with the server and stores its id as the current item. Null items and other states are
     * ignored.
     */
    @Override
    public void handleItem(Item item) throws Exception {
        if (item != null) {
            if (StateManager.getState() == ExamState.ExamIng ||
                    StateManager.getState() == ExamState.ExamPause ||
                    StateManager.getState() == ExamState.WaitExam ||
                    StateManager.getState() == ExamState.Ready) {
                timeTracker.syncTimeFromServer();
                StateDataBaseHelper stateDb = StateDataBaseHelper.getInstance(app);
                stateDb.saveCurrentItem(item.getId());
            }
        }
    }

    /**
     * Back acts only during Register. With web history it reloads the page rather than going back;
     * with no history it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (StateManager.getState() == ExamState.Register) {
            if (webView.canGoBack()) {
                webView.reload();
            } else {
                this.finish();
            }
        }
    }

    /**
     * Outside Register, the back key is consumed here and never reaches onBackPressed. During
     * Register, back with no web history finishes here and is still passed on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK && StateManager.getState() != ExamState.Register;

        if (!back) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
                this.finish();
            }
            return super.dispatchKeyEvent(event);
        } else {
            return true;
        }
    }

    /**
     * Scripts and URLs share one path: both end as message 22 and load through loadUrl2.
     */
    public void openUrl(String url) {
        loadUrl(url, true);
    }

    public void runScript(String script) {
        openUrl(script);
    }

    public void reloadPage() {
        loadCurrentItemUrl();
    }

    /**
     * Loads the page of the state that follows live registration and hides the title bar that
     * only Register shows, as message 34 does at exam end.
     */
    public void reloadLivePage() {
        loadCurrentItemUrl();
        uiHandler.obtainMessage(34).sendToTarget();
    }

    /**
     * The URL is taken from the current state at call time, so callers set the new state first;
     * only the web view load is posted to the main thread.
     */
    public void loadCurrentItemUrl() {
        Message msg = uiHandler.obtainMessage(22);
        msg.obj = examManager.loadItemUrl(app);
        msg.sendToTarget();
    }

    @Override
    public void onExamEnd() {
        loadCurrentItemUrl();
        uiHandler.obtainMessage(34).sendToTarget();
    }

    /**
     * The replace flag is not used; every load goes through message 22.
     */
    @Override
    public void loadUrl(String url, boolean replace) {
        Message msg = uiHandler.obtainMessage(22);
        msg.obj = url;
        msg.sendToTarget();
    }

    /**
     * Lets the form and bridge post the message codes that uiHandler handles.
     */
    @Override
    public Handler getPollHandler() {
        return uiHandler;
    }

    // Request types: 1 upload, 2 verify upload status, 3 submit, 5 score status
    @Override
    public Object onRequest(int type, Object... params) throws Exception {

        ApiClient api = new ApiClient();
        ApiResult result = null;
        switch (type) {
            case 1:
                result = api.getPostAnswerStatus(Session.getInstance()
						.getCandidate().getUuid(), 1);
                break;
            case 3:
                result = api.finish(Session.getInstance().getUuid());
                break;
            case 2:
                Candidate candidate = Session.getInstance().getCandidate();
                result = api.getAnswerStatus(candidate.getUuid(),
                        candidate.getJsonSha1(), candidate.getDataSha1(),
                        candidate.getResponseSha1());
                break;
            case 5: {
                result = api.getScore(Session.getInstance()
						.getCandidate().getUuid());
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public void onSuccess(int type, Object... values) {
        try {
            // values[1] must be the ApiResult returned by onRequest. A failed type 2 or 3 result,
            // or any exception here, is passed to onRequestError with the same type.
            ApiResult result = (ApiResult) values[1];
            // Types 1 and 5 are passed on without the isSuccess check, because their handlers deal
            // with failed results themselves.
            switch (type) {
                case 1:
                    handleUploadResult(result);

                    break;
                case 2:
                    if (!result.isSuccess()) {
                        throw new Exception();
                    }
                    handleUploadStatus(result);
                    break;
                case 3:
                    if (!result.isSuccess()) {
                        throw new Exception();
                    }
                    handleSubmitSuccess(result);
                    break;
                case 5:
                    handleScoreResult(result);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            FileLog.logException(TAG, e);
            onRequestError(type, null);
        }
    }

    /**
     * A status of 0, a failed result, or any exception (such as a missing "status" key) schedules
     * another check in 10 seconds. Any other status stores the score JSON on the candidate, saves
     * it and shows the Scored page. The retries stop once scheduleScoreCheck's 90-second window
     * runs out.
     */
    private void handleScoreResult(ApiResult result) {
        try {
            if (result.isSuccess()) {
                JSONObject data = result.getData();
                int status = data.getInt("status");
                if (status == 0) {
                    scheduleScoreCheck(10000, false);
                } else {
                    Candidate candidate = Session.getInstance().getCandidate();
                    candidate.setScore(data.toString());
                    TestonlineDatabase testonlineData = TestonlineDatabase
							.getInstance(this);
                    testonlineData.updateCandidate(candidate);
                    StateManager.setState(app, ExamState.Scored);
                    loadCurrentItemUrl();
                }
            } else {
                scheduleScoreCheck(10000, false);
            }
        } catch (Exception e) {
            scheduleScoreCheck(10000, false);
        }
    }

    public void loadPage(int delayMillis, boolean isTime) {
        scheduleScoreCheck(delayMillis, isTime);
    }

    /**
     * isTime true restarts the window; the check compares only the time already passed, not the
     * delay. If the window started at T, a call at T+85 s still posts a retry 10 s later, and the
     * next call after T+90 s sets Scorefail. A first call with isTime false while examStartTime is
     * 0 fails at once.
     */
    public void scheduleScoreCheck(int delayMillis, boolean isTime) {
        if (isTime) {
            examStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - examStartTime < scoreTimeoutMs) {
            uiHandler.postDelayed(scoreRetryTask, delayMillis);
        } else {
            StateManager.setState(app, ExamState.Scorefail);
            loadCurrentItemUrl();
        }
    }

    /**
     * Marks the candidate as uploaded in memory and in the database and resets the session status.
     * It then shows the Success page and passes the form directory and its .unzip copy to
     * FileCleaner.
     */
    private void handleSubmitSuccess(ApiResult result) {
        Session session = Session.getInstance();
        TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
        Candidate candidate = session.getCandidate();
        candidate.setUpload(1);
        testonlineData.updateCandidate(candidate);
        session.setStatus(0);
        StateManager.setState(app, ExamState.Success);
        loadCurrentItemUrl();
        new FileCleaner(FileUtils.getFormDir() + ".unzip");
        new FileCleaner(FileUtils.getFormDir());
    }

    /**
     * Upload counts as complete only when answer, zip and json all report both uploaded and
     * verified as 1. A missing status object or key throws JSONException, which onSuccess turns
     * into Failure through onRequestError. The result type and url are stored whenever present, even
     * when the upload is incomplete.
     */
    private void handleUploadStatus(ApiResult result) throws JSONException {
        JSONObject data = result.getData();
        JSONObject answer = data.getJSONObject("answerStatus");
        JSONObject zip = data.getJSONObject("zipStatus");
        JSONObject json = data.getJSONObject("jsonStatus");

        JSONObject jsonResult = data.optJSONObject("result");
        if (jsonResult != null) {
            resultType = jsonResult.optInt("type");
            resultUrl = jsonResult.optString("url");
        }

        if (answer.getInt("uploaded") == 1
                && answer.getInt("verified") == 1
                && zip.getInt("uploaded") == 1
                && zip.getInt("verified") == 1
                && json.getInt("uploaded") == 1
                && json.getInt("verified") == 1) {

            Session session = Session.getInstance();
            TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
            Candidate candidate = session.getCandidate();
            candidate.setUpload(1);
            testonlineData.updateCandidate(candidate);
            session.setStatus(0);
            // Scoring starts only if the upload response asked to show the score and the session
            // type is 1. It shows the Scoring page and starts a new 90-second polling window, with
            // the first check in 5 seconds. On this path the form files are not cleaned.
            if (scoreOnSubmit && Session.getInstance().getType() == 1) {

                StateManager.setState(app, ExamState.Scoring);
                loadCurrentItemUrl();

                reconnectNetwork();
                scheduleScoreCheck(5000, true);
            } else {
                StateManager.setState(app, ExamState.Success);
                loadCurrentItemUrl();
                new FileCleaner(FileUtils.getFormDir() + ".unzip");
                new FileCleaner(FileUtils.getFormDir());
            }
        } else {
            // An incomplete upload fails at once; it is not retried.
            StateManager.setState(app, ExamState.Failure);


            loadCurrentItemUrl();
        }
    }

    /**
     * Set from showScore in a successful upload (type 1) response and read by the later status and
     * error handlers; false until such a response arrives.
     */
    private boolean scoreOnSubmit = false;

    /**
     * Handles the upload request (type 1). A failed result with 2501 or 2502 shows the error and
     * sends the user to login on OK. A failed result with 2503 is treated as an upload already
     * done. Any other failure becomes Failure. A successful result starts the file upload, whose
     * completion requests type 2 verification.
     */
    private void handleUploadResult(ApiResult result) throws Exception {

        if (!result.isSuccess()) {

            if (result.getErrorNo() == 2502 || result.getErrorNo() == 2501) {
                AlertUtils.showSingleAlert(this, getErrorMessage(result), getString(R.string.ok),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(WebActivity.this,
                                        LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
            } else if (result.getErrorNo() == 2503) {
                Session session = Session.getInstance();
                TestonlineDatabase testonlineData = TestonlineDatabase
						.getInstance(this);
                Candidate candidate = session.getCandidate();
                candidate.setUpload(1);
                testonlineData.updateCandidate(candidate);
                session.setStatus(0);
                // Here scoring depends on session type 2 and no score polling is scheduled;
                // otherwise it is Success with form cleanup, as in handleSubmitSuccess.
                if (scoreOnSubmit && Session.getInstance().getType() == 2) {

                    StateManager.setState(app, ExamState.Scoring);
                    loadCurrentItemUrl();
                } else {
                    StateManager.setState(app, ExamState.Success);
                    loadCurrentItemUrl();
                    new FileCleaner(FileUtils.getFormDir() + ".unzip");
                    new FileCleaner(FileUtils.getFormDir());
                }
            } else {
                onRequestError(1, null);
            }
        } else {
            // The Winding page is shown before the files are sent. The required keys use get*, so
            // a missing one throws JSONException, which onSuccess turns into Failure through
            // onRequestError.
            StateManager.setState(app, ExamState.Winding);
            loadCurrentItemUrl();
            JSONObject data = result.getData();
            int mode = data.getInt("mode");
            String uploadUrl = data.getString("uploadURI");
            int expired = data.getInt("expired");
            String dataPassword = data.getString("dataPassword");
            String responsePassword = data.getString("responsePassword");

            int showScore = data.getInt("showScore");
            final int isForceVerify = data.optInt("isForceVerify", 0);
            scoreOnSubmit = (showScore == 1);

            // For mode 6 the bucket name is decoded with the app secret, and the OSS transfer
            // manager is set up before the upload thread starts.
            if (mode == 6) {
                String bucketName = data.getString("bucketName");
                String uploadPath = data.getString("uploadPath");
                bucketName = Base64Codec.decrypt(bucketName, AppConfig.getInstance().getSecret());
                OssTransferManager oss = OssTransferManager.getInstance();
                oss.init(uploadUrl, bucketName, uploadPath);
                oss.setUuid(Session.getInstance().getCandidate().getUuid());
            }
            Log.e(TAG, "upload file");
            // The upload thread uses both passwords and the expiry from the response. Its
            // completion requests type 2 in both branches. An error during completion or upload
            // sets Failure and shows its page.
            UploadThread fileUpload = new UploadThread(this);
            fileUpload.setData(dataPassword, responsePassword, expired);
            fileUpload.setListener(new LoadListener() {
                @Override
                public void onComplete(boolean rt, Stack stack) {

                    try {
                        if (isForceVerify == 0) {
                            networkHelper.setType(2);
                            networkHelper.tryExecute();
                        } else {
                            networkHelper.setType(2);
                            networkHelper.tryExecute();
                        }

                    } catch (Exception e) {
                        StateManager.setState(app, ExamState.Failure);
                        loadCurrentItemUrl();
                    }

                }

                @Override
                public void onProgress(long len, long total) {
                }

                @Override
                public void onError(Exception e) {
                    FileLog.logException(TAG, e);
                    StateManager.setState(app, ExamState.Failure);
                    loadCurrentItemUrl();
                }

            });
            fileUpload.start();
        }
    }

    /**
     * Upload, status and submit errors show the Failure page, passing true as the extra flag;
     * score errors show Scorefail. Other types do nothing.
     */
    @Override
    public void onRequestError(int type, String error) {
        switch (type) {
            case 1:
            case 3:
            case 2:
                StateManager.setState(app, ExamState.Failure, true);
                loadCurrentItemUrl();
                break;
            case 5: {
                StateManager.setState(app, ExamState.Scorefail);
                loadCurrentItemUrl();
            }
            break;
            default:
                break;
        }

    }

    /**
     * With no network, upload shows Failure (flag false) and score polling shows Scorefail. Other
     * types, such as 2 and 3, go to the base class's handling.
     */
    @Override
    public void onNoNetwork(int type) {
        if (type == 1) {
            StateManager.setState(app, ExamState.Failure, false);
            loadCurrentItemUrl();
        } else if (5 == type) {
            StateManager.setState(app, ExamState.Scorefail);
            loadCurrentItemUrl();
        } else {
            super.onNoNetwork(type);
        }
    }

    @Override
    public void showError(int errorcode, String message) {

        super.showError(errorcode, message);
    }

    public void showErrorDialog(int errorcode, String message, OnClickListener onclick) {

        showErrorWithClick(errorcode, message, onclick);
    }

    public void showToast(String msg) {
        showMessage(msg);
    }

    /**
     * Returns true unless sending the prompt's messages throws JSONException; a null prompt counts
     * as handled. Messages are sent only when setPendingMessages returns true.
     */
    public boolean applyPrompt(Prompt prompt) {

        boolean consumed = true;
        if (prompt != null) {
            boolean pending = webApi.setPendingMessages(prompt.getMessages());
            if (pending) {
                try {
                    webApi.sendPendingMessages();
                } catch (JSONException e) {
                    FileLog.logException(TAG, e);
                    consumed = false;
                }
            }
        }
        return consumed;
    }

    /**
     * A resultCode of 1 is expected to carry an "imgs" list, whose paths go to the form's save
     * pictures script. Every result, including 1, is then also passed to the web view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            List<String> imgs = data.getStringArrayListExtra("imgs");
            webView.loadUrl2(examManager.getSavePicturesScript(imgs));
        }
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents go only to the web view, and only once it exists.
        if (webView != null) {
            webView.handleIntent(intent);
        }
    }

    /**
     * Returns the content height stored the last time the keyboard was seen open; 0 before that.
     */
    public int getWebViewHeight() {
        return visibleContentHeight;
    }

    int visibleContentHeight = 0;

    /**
     * Asks the next layout pass with the keyboard open to shrink the web view to the stored
     * content height.
     */
    public void measureContent() {
        needsResize = true;
    }

    /**
     * Prefers the focused view's window token and falls back to the keyboard container's when
     * nothing has focus or the token is null.
     */
    @Override
    IBinder getInputToken() {
        return getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ? getCurrentFocus().getWindowToken() : keyboardContainer.getWindowToken();
    }

    public int getOpenMode() {
        return resultType;
    }

    public String getOpenUri() {
        return resultUrl;
    }

    /**
     * Called when the offline package finishes unpacking. Both outcomes are wrapped in
     * runOnUiThread, so the web view and dialog are used on the main thread whatever thread calls
     * this. On failure an alert with code 9220 is shown, and its close button logs the user out.
     */
    @Override
    public void onLoadFinished(boolean extracted, Stack params, boolean loaded) {
        if (extracted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl2(FileUtils.getIndexUrl());
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertUtils.showSingleAlert(WebActivity.this,
                            getErrorMessage(getString(R.string.internalerror_msg), 9220),
                            getString(R.string.close), new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            app.logout();
                        }
                    });
                }
            });
        }
    }

    /**
     * Only logs the keyboard state and height; the keyboard itself is handled in onGlobalLayout.
     */
    @Override
    public void onStateChanged(int state, int height) {
        FileLog.logDebug(TAG, "键盘打开状态：" + (state == 0 ? "隐藏" : "显示") + " / " + height);
    }

    /**
     * Returning true consumes every touch, so a view given this listener does none of its own
     * touch handling.
     */
    OnTouchListener blockTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    // Runs UI work on the main thread, selected by message code
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Filled only by message 2, which loads it into the page after showing the video.
            String callback = "";
            // Message codes: 4/5 show and hide loading, 22 and 16 load the URL in msg.obj, 0
            // handles time-up submission, 17 and 18 load the section-end and exit scripts, 9
            // releases media, 23 sends load-notify, 34 handles exam end, 37 and 38 query time and
            // status, and 39 shows the prompt whose id is in msg.obj.
            switch (msg.what) {
                case 4:
                    showLoading(getString(R.string.wait));
                    break;
                case 5:
                    hideLoading();
                    break;
                // msg.obj must be non-null, because its toString is loaded as the URL; messages 16
                // and 39 read msg.obj the same way.
                case 22:
                    FileLog.logDebug(TAG, "web loadurl : " + msg.obj.toString());
                    webView.loadUrl2(msg.obj.toString());
                    break;
                case 16:
                    FileLog.logDebug(TAG, msg.obj.toString());
                    webView.loadUrl2(msg.obj.toString());
                    break;
                // Hides the loading state and tells the user the connection was lost.
                case 32:
                    hideLoading();
                    AlertUtils.showAlert(WebActivity.this,
                            getString(R.string.disconnect),
                            getString(R.string.ok), null);
                    break;
                // Opens the picture list with the message's extras; the chosen images come back
                // through onActivityResult.
                case 35:
                    Intent picIntent = new Intent();
                    picIntent.setClass(WebActivity.this, PicListActivity.class);
                    Bundle data = msg.getData();
                    picIntent.putExtras(data);
                    startActivityForResult(picIntent, picRequestCode);
                    break;
                // Marks the current item as having an open panel and opens the panel screen. It
                // passes the top of the window's visible frame as "top" along with the message's
                // extras.
                case 33: {
                    Rect outRect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(
                            outRect);
                    data = msg.getData();
                    examManager.getCurrentItem().setPanel(true);
                    Intent intent = new Intent();
                    intent.setClass(WebActivity.this, PanelActivity2.class);
                    data.putInt("top", outRect.top);
                    intent.putExtras(data);
                    startActivityForResult(intent, panelRequestCode);
                    break;
                }
                // msg.obj must be an Object[] of {callback, file path}. Any older dialog is
                // dismissed first, and the new one uses the size from the last layout. The
                // callback is loaded even if showing the dialog failed.
                case 2: {
                    // play a screen recording in a dialog, then report back to the page
                    boolean hasrecord = false;
                    try {
                        hideKeyboard();
                        Object[] objs = (Object[]) msg.obj;
                        callback = objs[0].toString();
                        String filepath = objs[1].toString();
                        FileLog.logDebug(TAG, "录屏播放地址：" + filepath);
                        if (videoDialog != null) {
                            if (videoDialog.isShowing()) {
                                videoDialog.dismiss();
                            }
                            videoDialog = null;
                        }
                        videoDialog = new VideoDialog(WebActivity.this, videoWidth, videoHeight, filepath);
                        videoDialog.show();

                        callback = callback.replace("0", hasrecord ? "1" : "0");
                    } catch (Exception e) {
                        FileLog.logException(TAG + "_videoview", e);
                    }
                    webView.loadUrl2(callback);
                    break;
                }
                // A null msg.obj shows an empty toast rather than failing.
                case 7: {
                    hideLoading();
                    AlertUtils.showLongToast(WebActivity.this, msg.obj == null ? "" : msg.obj.toString());
                    break;
                }
                // sendEmptyMessage queues message 9 ahead of the message 22 that openUrl posts, so
                // media are released before the section-end script runs. The current section's
                // timer call is then removed, with errors ignored.
                case 17: {

                    uiHandler.sendEmptyMessage(9);

                    openUrl(examManager.getSectionEndScript(app));
                    try {

                        TimeCallClient.getInstance().removeTimeCall(
                                Session.getInstance().getUuid(), 0, true, "section://" + examManager.getCurrentSection().getId());
                    } catch (Exception e) {
                    }
                    break;
                }
                case 18: {
                    uiHandler.sendEmptyMessage(9);
                    openUrl(examManager.getExitScript(app));
                    break;
                }
                case 9: {
                    releaseResources();
                    break;
                }
                case 19:
                    Intent soundIntent = new Intent();
                    soundIntent.setClass(WebActivity.this, SoundSetting.class);
                    startActivity(soundIntent);
                    break;
                // The current section's timer call is removed and time saved before the state
                // check. In a state other than ExamIng the exam is forced to ExamEnd and
                // submitted. In ExamIng, direct-URL or prohibited forms submit directly, and any
                // other form runs the exit script instead.
                case 0: {
                    FileLog.logDebug(TAG, "考试时间到，提交试卷中");
                    try {
                        TimeCallClient.getInstance().removeTimeCall(
                                Session.getInstance().getUuid(), 0, true, "section://" + examManager.getCurrentSection().getId());
                    } catch (Exception e) {
                    }
                    timeTracker.periodicSave(app);
                    if (StateManager.getState() != ExamState.ExamIng) {
                        StateManager.setState(app, ExamState.ExamEnd);
                        submitExamDirectly();
                    } else {
                        if (examManager.isDirectUrl() || examManager.isProhibited()) {
                            submitExamDirectly();
                        } else {
                            exitExam();
                        }
                    }
                    break;
                }
                // The start test script is posted by onWaitPage and by the type 1 timer callback.
                case 23: {
                    openUrl(examManager.getStartTestScript());
                    break;
                }
                case 24: {
                    app.logout();
                    break;
                }
                case 25: {
                    Intent intent = new Intent();
                    intent.setClass(WebActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
                // layoutChanged makes the next layout pass resize the web view into the space the
                // hidden title bar leaves.
                case 34: {
                    layoutChanged = true;
                    mainTitle.setVisibility(View.GONE);
                    finishOtherActivities();
                    break;
                }
                case 37: {
                    openUrl(examManager.getLeftTimeScript());
                    break;
                }
                case 38: {
                    openUrl(examManager.getNotStartScript());
                    break;
                }
                case 6: {
                    try {
                        openUrl(examManager.getNotStartScript());
                    } catch (Exception e) {
                        FileLog.logException(TAG, e);
                    }
                    break;
                }
                case 14: {
                    timeTracker.periodicSave(app);
                    break;
                }
                case 10: {
                    openUrl(examManager.getNoticeTimeScript());
                    break;
                }
                // Reloads the page and clears the title bar colour set by the page status
                // callback.
                case 36: {
                    webView.reload();
                    findViewById(R.id.main_title).setBackgroundColor(0);
                    break;
                }
                case 39: {
                    Section section = examManager.getCurrentSection();
                    applyPrompt(section.popPrompt(msg.obj.toString()));
                    break;
                }
            }
        }

    };

    /**
     * Each run reconnects and requests the score (type 5); scheduleScoreCheck posts it, and
     * onDestroy removes it.
     */
    Runnable scoreRetryTask = new Runnable() {
        @Override
        public void run() {
            reconnectNetwork();
            networkHelper.setType(5);
            networkHelper.tryExecute();
        }
    };
    /**
     * Limits the start test message to one per 3 seconds. A callback at t posts message 23;
     * another at t+2 s is ignored; one at t+3.5 s posts again.
     */
    private long openTestDelay = 3000;
    private long lastOpenTestTime = 0;

    /**
     * Handles "callBackTimeOut" timer broadcasts. With no candidate, the call is removed. A uuid
     * that is not the candidate's removes all of its calls (type -1). Type 1 can start the exam,
     * and type 0 drives form, end, section and prompt timers. Any exception removes all calls for
     * the uuid.
     */
    class CallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.getString("function").equals("callBackTimeOut")) {
                String uuid = bundle.getString("uuid");
                int type = bundle.getInt("type");
                String param1 = bundle.getString("param1");
                String param2 = bundle.getString("param2");
                String param3 = bundle.getString("param3");
                try {
                    Candidate candidate = Session.getInstance().getCandidate();
                    if (candidate == null) {
                        try {
                            TimeCallClient.getInstance().removeTimeCall(uuid, type, true);
                        } catch (Exception e) {
                            FileLog.logException(TAG, e);
                        }
                    } else {
                        if (candidate.getUuid().equals(uuid)) {
                            if (type == 1) {

                                FileLog.logDebug(TAG, "可以开始考试");
                                // In WaitExam the start message is posted only while the form is
                                // waiting and the 3-second limit has passed; each start is
                                // appended to Trace_opentest.log.
                                if (StateManager.getState() == ExamState.WaitExam) {//移动到考试状态
                                    if (!examManager.isWaiting() || lastOpenTestTime >= (System
											.currentTimeMillis() - openTestDelay)) {

                                    } else {
                                        FileUtils.writeFileWithMode(FileUtils.getFormAnswerDir()
												+ "Trace_opentest.log", System.currentTimeMillis()
												+ " ----- " + "opentest " + "\r\n", true);
                                        uiHandler.obtainMessage(23)
												.sendToTarget();
                                        lastOpenTestTime = System.currentTimeMillis();
                                    }
                                } else if (StateManager.getState() == ExamState.InitComplete
										|| StateManager.getState() == ExamState.Extract
										|| StateManager.getState() == ExamState.Ready) {

                                } else {
                                    try {
                                        TimeCallClient.getInstance().removeTimeCall(
												uuid, type, true);
                                    } catch (Exception e) {
                                        FileLog.logException(TAG, e);
                                    }
                                }
                            } else if (type == 0) {
                                if (StateManager.getState() == ExamState.ExamIng
										|| StateManager.getState() == ExamState.ExamPause
										|| StateManager.getState() == ExamState.WaitExam) {
                                    FileLog.logDebug(TAG, "P1:" + param1 + "/P2:"
											+ param2 + "/P3:" + param3);

                                    if (param1 != null) {
                                        if (PrefUtil.hasPrefix(
												"form://", param1)) {
                                            try {
                                                TimeCallClient
														.getInstance().removeTimeCall(
																uuid, type,
																true, param1);
                                            } catch (Exception e) {
                                                FileLog.logException(TAG, e);
                                            }
                                        } else if (PrefUtil.hasPrefix(
												"end://",
												param1)) {

                                            if (examManager
													.isPageTimeout(1000L)) {
                                                uiHandler.obtainMessage(0)
														.sendToTarget();
                                            }

                                        } else if (PrefUtil.hasPrefix(
												"section://", param1)) {
                                            Section section = examManager
													.getCurrentSection();
                                            if (PrefUtil
													.removePrefix(
															"section://",
															param1).equals(
															section.getId())) {
                                                if (param2 != null
														&& PrefUtil
														.hasPrefix(
																"prompt://",
																param2)) {
                                                    if (section
															.isPromptMissing(PrefUtil
																	.removePrefix(
																			"prompt://",
																			param2))) {
                                                        TimeCallClient
																.getInstance()
																.removeTimeCall(
																		uuid,
																		type,
																		true,
																		param1,
																		param2);
                                                    } else {
                                                        Message msg = uiHandler
																.obtainMessage(39);
                                                        msg.obj = PrefUtil
																.removePrefix(
																		"prompt://",
																		param2);
                                                        msg.sendToTarget();
                                                    }
                                                } else if (!section
														.isPossible()) {
                                                    if (examManager
															.hasNextSection()) {
                                                        uiHandler
																.obtainMessage(17)
																.sendToTarget();
                                                    } else {
                                                        Log.e(TAG,
																"requestsubmit");
                                                        uiHandler
																.obtainMessage(0)
																.sendToTarget();
                                                    }

                                                }
                                            } else {
                                                // A section id that is not the current section's
                                                // removes that section's call.
                                                TimeCallClient.getInstance()
														.removeTimeCall(uuid,
																type, true,
																param1);
                                            }
                                        }
                                    } else {
                                        // A null param1 removes the call with the null as its
                                        // param1.
                                        TimeCallClient.getInstance()
												.removeTimeCall(uuid, type,
														true, param1);
                                    }
                                } else if (StateManager.getState() == ExamState.Extract
										|| StateManager.getState() == ExamState.InitComplete
										|| StateManager.getState() == ExamState.Ready) {
                                } else {
                                    try {
                                        TimeCallClient.getInstance()
												.removeTimeCall(uuid, type, true);
                                    } catch (Exception e) {
                                        FileLog.logException(TAG, e);
                                    }
                                }
                            }
                        } else {
                            try {
                                TimeCallClient
										.getInstance()
										.removeTimeCall(
												uuid,
												-1,
												true);
                            } catch (Exception e) {
                                FileLog.logException(TAG, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        TimeCallClient.getInstance().removeTimeCall(uuid, -1,
                                true);
                    } catch (Exception e1) {
                        FileLog.logException(TAG, e1);
                    }
                }
            }
        }

    }
}
