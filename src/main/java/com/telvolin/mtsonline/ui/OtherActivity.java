/*
 * Hosts a single WebView whose page and title come from the int extra "type", defaulting to 0.
 * Types 0 to 4 load a bundled HTML asset when AppConfig's URL type is 2, with Chinese or English
 * chosen by the default locale. Otherwise they load a remote help page picked by
 * ConfigValues.region. Type 5 always loads a remote page, and type 6 turns on a full web setup and
 * opens the live URL built by Session. The back button, the left title area and the system back
 * key all go through onBackPressed, which walks WebView history only for type 6 and otherwise
 * closes the activity.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ConfigValues;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.ConsoleLog;

import java.util.Locale;

/*******************************************************************************
* 该类作为其他界面的公用WEB控件承载类，主要显示各种帮助信息，当然也可以把他当作任何界面的WEB载体。
* 该类有一个int型参数来区分每个不同的页面
*******************************************************************************/
@SuppressLint("SetJavaScriptEnabled")
public class OtherActivity extends BaseActivity implements View.OnClickListener {
    static final String logTag = OtherActivity.class.getSimpleName();
    //WEB控件
    private WebView webView;
    //左上角的返回按钮
    private ImageButton backButton;
    //左上角返回的区域
    private View leftArea;

    private TextView titleView;
    private boolean sessionLoaded = false;

    /**
     * Logs the method name and returns null. The data and callbackId arguments are not used.
     */
    @JavascriptInterface
    public String invoke(String method, String data, String callbackId) {
        ConsoleLog.logError(logTag, method);
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Tinting happens only on API 19 and above, and only when a statusBarTint exists and
            // the tablet UI flag is set.
            if (statusBarTint != null && getResources().getBoolean(R.bool.use_tablet_ui))
                statusBarTint.setTintResource(R.color.color_01);
        }
        setContentView(R.layout.other);
        // Must follow setContentView, because the views are looked up in that layout. It must also
        // come before any field use below, or those fields would be null.
        bindViews();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView. Returning true tells the WebView the
                // load was already handled, so no other app is asked to open it.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                             String description, String failingUrl) {
                // On a load error the page is replaced with a blank page instead of the WebView's
                // default error page.
                webView.loadUrl("about:blank");
            }

        });

        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 0: {
                if (AppConfig.getInstance().getUrlType() == 2) {
                    String locale = Locale.getDefault().toString();
                    // The match is on the exact locale string, so only zh_CN and plain zh get the
                    // Chinese page. Other variants, such as zh_TW, get English.
                    if (locale.equals(Locale.CHINA.toString()) || locale.equals(Locale.CHINESE.toString())) {
                        webView.loadUrl("file:///android_asset/html/about-zh.html");
                    } else {
                        webView.loadUrl("file:///android_asset/html/about-en.html");
                    }
                } else {
                    // Regions 1 and 2 have their own sites, and every other region value falls to
                    // the third site.
                    if (ConfigValues.region == 1) {
                        webView.loadUrl("http://www.provider-one.example/help/testclient/aboutus");
                    } else if (ConfigValues.region == 2) {
                        webView.loadUrl("http://support.provider-two.example/help/about.html");
                    } else {
                        webView.loadUrl("http://www.provider-three.example/help/testclient/aboutus");
                    }
                }
                titleView.setText(R.string.setting_aboutus_tv);
                break;
            }
            case 1: {
                if (AppConfig.getInstance().getUrlType() == 2) {
                    String locale = Locale.getDefault().toString();
                    if (locale.equals(Locale.CHINA.toString()) || locale.equals(Locale.CHINESE.toString())) {
                        webView.loadUrl("file:///android_asset/html/testnumber-zh.html");
                    } else {
                        webView.loadUrl("file:///android_asset/html/testnumber-en.html");
                    }
                } else {
                    if (ConfigValues.region == 1) {
                        webView.loadUrl("http://www.provider-one.example/help/testclient/howtofindtestnumber");
                    } else if (ConfigValues.region == 2) {
                        webView.loadUrl("http://support.provider-two.example/help/howtofindtestnumber.html");
                    } else {
                        webView.loadUrl("http://www.provider-three.example/help/testclient/howtofindtestnumber");
                    }
                }
                titleView.setText(R.string.login_help_tv);
                break;
            }
            case 2: {
                if (AppConfig.getInstance().getUrlType() == 2) {
                    String locale = Locale.getDefault().toString();
                    if (locale.equals(Locale.CHINA.toString()) || locale.equals(Locale.CHINESE.toString())) {
                        webView.loadUrl("file:///android_asset/html/microphone-zh-android.html");
                    } else {
                        webView.loadUrl("file:///android_asset/html/microphone-en-android.html");
                    }
                } else {
                    // Unlike cases 0 and 1, there is no region 2 branch here, so region 2 uses the
                    // third site.
                    if (ConfigValues.region == 1) {
                        webView.loadUrl("http://www.provider-one.example/help/testclient/howtoaccessdevice");
                    } else {
                        webView.loadUrl("http://www.provider-three.example/help/testclient/howtoaccessdevice");
                    }
                }
                titleView.setText(R.string.infoconfirm_device1_tv);
                break;
            }
            case 3: {
                if (AppConfig.getInstance().getUrlType() == 2) {
                    String locale = Locale.getDefault().toString();
                    if (locale.equals(Locale.CHINA.toString()) || locale.equals(Locale.CHINESE.toString())) {
                        webView.loadUrl("file:///android_asset/html/camera-zh-android.html");
                    } else {
                        webView.loadUrl("file:///android_asset/html/camera-en-android.html");
                    }
                } else {
                    if (ConfigValues.region == 1) {
                        webView.loadUrl("http://www.provider-one.example/help/testclient/howtoaccesscamera");
                    } else {
                        webView.loadUrl("http://www.provider-three.example/help/testclient/howtoaccesscamera");
                    }
                }
                titleView.setText(R.string.infoconfirm_device0_tv);
                break;
            }
            case 4: {
                if (AppConfig.getInstance().getUrlType() == 2) {
                    String locale = Locale.getDefault().toString();
                    if (locale.equals(Locale.CHINA.toString()) || locale.equals(Locale.CHINESE.toString())) {
                        // Uses the same local microphone asset as case 2, but the remote page
                        // differs.
                        webView.loadUrl("file:///android_asset/html/microphone-zh-android.html");
                    } else {
                        webView.loadUrl("file:///android_asset/html/microphone-en-android.html");
                    }
                } else {
                    if (ConfigValues.region == 1) {
                        webView.loadUrl("http://www.provider-one.example/help/testclient/howtoaccessmicrophone");
                    } else {
                        webView.loadUrl("http://www.provider-three.example/help/testclient/howtoaccessmicrophone");
                    }
                }
                titleView.setText(R.string.infoconfirm_device2_tv);
                break;
            }
            case 5: {
                // Ignores the URL type, so this page is always fetched remotely.
                if (ConfigValues.region == 1) {
                    webView.loadUrl("http://www.provider-one.example/help/testclient/howtoaccesslocation");
                } else {
                    webView.loadUrl("http://www.provider-three.example/help/testclient/howtoaccesslocation");
                }
                titleView.setText(R.string.download_title);
                break;
            }
            case 6: {
                // Marks this as the only type whose back action walks WebView history.
                sessionLoaded = true;
                Session session = Session.getInstance();
                titleView.setText(session.getTestName());
                // Runs before loadUrl so the settings, JavaScript among them, apply to the first
                // page load. The other types keep the WebView defaults.
                configureWebSettings();
                webView.loadUrl(session.buildLiveURL());
                break;
            }
            // Unknown types load nothing and leave the layout's title unchanged.
            default:
                break;
        }
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        leftArea.setOnClickListener(this);
        titleView.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void configureWebSettings() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSupportZoom(false);
        // Caching is off, so each load of the live page is fetched from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAppCacheEnabled(false);
    }

    /**
     * 绑定页面元素
     */
    private void bindViews() {
        webView = (WebView) findViewById(R.id.webview);
        backButton = (ImageButton) findViewById(R.id.title_back_btn);
        titleView = (TextView) findViewById(R.id.title_center_tv);
        leftArea = findViewById(R.id.title_left_rl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
            case R.id.title_left_rl:
                // Both header targets share onBackPressed, so they behave exactly like the system
                // back key.
                onBackPressed();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // For type 6, back first steps through pages visited inside the WebView and closes the
        // activity only when no history is left.
        if (sessionLoaded && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    IBinder getInputToken() {
        // Returns the window token of the focused view, or null when no view has focus or that
        // view is not attached to a window.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            return getCurrentFocus().getWindowToken();
        }
        return null;
    }
}
