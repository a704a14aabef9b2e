/*
 * Hosts a Crosswalk XWalkView and loads a fixed candidate login URL when created. onCreate reads
 * the offline and isLive extras. When the system WebKit is not configured, it turns Crosswalk
 * remote debugging on only for debuggable builds. It also raises a muted stream to about 5% of its
 * maximum. The lifecycle methods forward pause, resume, destroy, activity results and new intents
 * to the XWalkView, so its timers and page state follow the activity.
 */
package com.telvolin.mtsonline.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ExamTimeManager;
import com.telvolin.mtsonline.util.VolumeController;
import com.telvolin.mtsonline.widget.KeyBordLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class WebActivity2 extends Activity {

    static final String TAG = WebActivity2.class.getSimpleName();

    View webContent;
    View titleBackButton;
    View titleLeftLayout;
    TextView titleCenterText;
    protected XWalkView webView;

    private View mainTitle;
    private HashMap<String, String> params;
    private ExamTimeManager settings;
    private KeyBordLayout keyboardLayout;
    View keyboardContainer;
    private ArrayList<String> urlHistory = new ArrayList<String>();
    private float scale = 0;
    protected boolean debugEnabled = true;
    boolean pageLoaded = false;
    boolean autoScroll = true;
    PowerManager.WakeLock wakeLock = null;
    
    int retryCount = 0;
    int errorCount = 0;
    
	boolean isLive = false;
	boolean isPaused = false;
	boolean isFinished = false;
	
	private long startTime = 0L;
	private final long timeoutMillis = 90000L;
	private boolean isOffline = false;
    
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.web3);
        isOffline = getIntent().getBooleanExtra("offline", false);
        settings = ExamTimeManager.getInstance();
        params = new HashMap<String, String>();
        isLive = getIntent().getBooleanExtra("isLive", false);
        initViews();
        
        // Remote debugging follows the FLAG_DEBUGGABLE bit of the application's own info.
        if(!AppConfig.getInstance().isSysWebkit()){
            XWalkPreferences.setValue("remote-debugging",
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    	
    	//初始化音量调节器 
        VolumeController volumeController = new VolumeController(this);
        // Only a volume of exactly 0 is raised. For example, with a max of 15, ceil(0.05 * 15) =
        // ceil(0.75) = 1, so any positive max gives at least one step.
        if(volumeController.getVolume()==0){
        	double value = 5.0;
            int max = volumeController.getMaxVolume();
            int volume = (int) Math.ceil((value / 100) * max);
            volumeController.setVolume(volume);
        }
        
        String url = "https://assessment.example:8581/login/candidate?" +
        		"testNumber=10000000&deviceId=0x000000000000000000000000000000000000&lang=en";
        // The content argument is null, so the view loads the URL itself.
        webView.load(url, null);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses JavaScript timers and hides the view while the activity is in the background, and
        // onResume reverses both.
        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) {
            webView.onNewIntent(intent);
        }
    }
    
    /**
     * webView must be found here, because onCreate calls load on it right after this method
     * returns.
     */
    void initViews() {
    	keyboardContainer = findViewById(R.id.keyboardLayout);
    	webContent = findViewById(R.id.web_webcontent);
		webView = (XWalkView)findViewById(R.id.webview);
		mainTitle = findViewById(R.id.main_title);
		titleBackButton = findViewById(R.id.title_back_btn);
		titleLeftLayout = findViewById(R.id.title_left_rl);
		titleCenterText = (TextView)findViewById(R.id.title_center_tv);
		keyboardLayout = (KeyBordLayout)findViewById(R.id.web_keybord);
    }
}
