/*
 * Opens the portal page in a WebPage view, exposes this activity to page scripts as atamts, and
 * checks the local database for sessions still needing attention. Which layout is used depends on
 * whether the system WebKit is configured, and both must hold a WebPage under webmain_webview.
 * Sessions whose candidate status is 1792 or 2560 are skipped. One remaining session offers
 * InfoActivity for it, several offer ListActivity, and none shows no dialog.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.widget.TextCallback;
import com.telvolin.mtsonline.widget.WebPage;

import java.util.List;

public class WebMainActivity extends BaseActivity {

	protected WebPage webView;
	Session selectedSession = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!AppConfig.getInstance().isSysWebkit()){
			setContentView(R.layout.webmain);
		}else{
			setContentView(R.layout.webmain2);
		}
		webView = (WebPage)findViewById(R.id.webmain_webview);
		initJsBridge();
		webView.loadUrl2("http://portal.example/m/");
		// When the page-status callback reports success, the view is pointed at about:blank.
		// Failure and cancel do nothing.
		webView.setPageStatus(new TextCallback() {
			@Override
			public void onSuccess(String url) {
				webView.loadUrl2("about:blank");
			}

			@Override
			public void onFailure(String error) {
			}

			@Override
			public void onCancel(String url) {
			}
		});
		
		//统计状态不是1792或2560的本地场次，并提示处理
		TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
		List<Session> sessionList = testonlineData.listSessions();
		// size counts the sessions that are not skipped, and selectedSession ends as the last of
		// them in list order. For example, statuses 1792, 0 and 3 give size 2 and select the third
		// session.
		int size = 0;
		for(int i = 0 ; i < sessionList.size() ; i ++){
			Session session = sessionList.get(i);
			Candidate candidate = session.getCandidate();
			if(candidate.getStatus() == 1792 ||
					candidate.getStatus() == 2560){
				continue;
			}
			selectedSession = session;
			size++;
		}
		if(size > 1){
			AlertUtils.showAlertWithCancel(this, getString(R.string.webmain_upload_msg), getString(R.string.webmain_upload_btn0),
					new OnClickListener() { public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(WebMainActivity.this, ListActivity.class);
						startActivity(intent);
					}}, getString(R.string.webmain_upload_btn1),
					null);
		}else if(size == 1 && selectedSession != null){
			AlertUtils.showAlertWithCancel(this, getString(R.string.webmain_upload_msg), getString(R.string.webmain_upload_btn0),
					new OnClickListener() { public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(WebMainActivity.this, InfoActivity.class);
						intent.putExtra("session", selectedSession);
						// Started with request code 1, and its result is passed on to the web view
						// in onActivityResult.
						startActivityForResult(intent, 1);
					}}, getString(R.string.webmain_upload_btn1),
					null);
		}
	}
	
	private void initJsBridge(){
		// Page scripts reach methods on this activity object under the name atamts.
		webView.addJavascriptInterface(this, "atamts");
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
        	webView.onShow();
			webView.resumeTimers();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onHide();
            webView.pauseTimers();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards without the null check used in the other lifecycle methods, relying on onCreate
		// having set webView.
		webView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (webView != null) {
			webView.handleIntent(intent);
		}
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null && getCurrentFocus().getWindowToken()!= null ? 
				getCurrentFocus().getWindowToken() : ((View)webView).getWindowToken();
	}
}
