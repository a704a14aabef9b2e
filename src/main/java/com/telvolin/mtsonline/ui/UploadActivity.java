/*
 * Runs the answer upload for the current session candidate. It first asks the server for upload
 * info (TYPE_INFO), then starts an UploadThread with the returned passwords and expiry, or ends at
 * once on a rejected or already-complete result. When the thread completes, it requests the verify
 * status (TYPE_UPLOAD). Only when all three status objects report uploaded and verified does it
 * mark the candidate uploaded, clean the form directories and finish. Most outcomes from network
 * and thread callbacks are posted as MSG_* codes to uploadHandler. That handler shows alerts,
 * moves the progress display, and either opens LoginActivity or returns a result code when
 * forResult is set.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.OssTransferManager;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.UploadThread;
import com.telvolin.mtsonline.paper.LoadListener;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.widget.ProgressWheel;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity implements OnClickListener {

	static final String TAG = UploadActivity.class.getSimpleName();
	
	/**
	 * These are the what values that uploadHandler switches on. TYPE_INFO and TYPE_UPLOAD below
	 * are networkHelper request types, and TYPE_INFO is also passed to the server as the last
	 * argument of getPostAnswerStatus.
	 */
	final int MSG_SUCCESS = 1;
	final int MSG_PROGRESS = 2;
	final int MSG_NETWORK_ERROR = 4;
	final int MSG_ERROR = 0;
	final int TYPE_INFO = 1;
	final int TYPE_UPLOAD = 2;
	final int MSG_CLOSE=3;
	
	TextView infoText;
	TextView progressText;
	ProgressBar progressBar;
	ProgressWheel progressWheel;
	View errorLayout;
	View progressLayout;
	Button errorButton;
	private ImageButton backButton;
	
	/**
	 * Set from the ForResult extra. When true, the back button is shown and exits end with
	 * setResult instead of opening LoginActivity: 1 on success, 2502 on close and 0 when the user
	 * stops.
	 */
	boolean forResult = false;
	/**
	 * Set from the showScore field of the upload info, where 1 means true. It picks Scorefail over
	 * Success as the final state.
	 */
	boolean showScore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		initViews();
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
		errorButton.setOnClickListener(this);
        // A max of 0 marks the total as still unknown, and the first MSG_PROGRESS replaces it with
        // the real total.
        if(progressBar!=null){
            progressBar.setMax(0);
        }

		forResult = getIntent().getBooleanExtra("ForResult", false);
        if(forResult){
        	backButton.setVisibility(View.VISIBLE);
        	backButton.setOnClickListener(this);
        }
        
		// The upload-info reply arrives in onSuccess and decides whether an upload starts at all.
		networkHelper.setType(TYPE_INFO);
		networkHelper.tryExecute();
		this.showLoading(getString(R.string.wait));
		
		infoText.setText(R.string.upload_uploadinfo_tv);
	}
        
	private void initViews() {
		infoText = (TextView)findViewById(R.id.upload_downinfo);
		progressText = (TextView)findViewById(R.id.upload_progress);
		// The layout may hold either a ProgressBar or a ProgressWheel under the same id. A null
		// result or a failed cast falls back to the wheel, and later code treats a null
		// progressBar as meaning the wheel is in use.
		try {
			progressBar = (ProgressBar)findViewById(R.id.upload_progressbar);
			if(progressBar==null) throw new Exception();
		} catch (Exception e) {
			progressWheel = (ProgressWheel)findViewById(R.id.upload_progressbar);
			progressWheel.setTextProgress(0,"0%");
		}
		errorLayout = findViewById(R.id.upload_errorlly);
		progressLayout = findViewById(R.id.upload_progresslly);
		errorButton = (Button)findViewById(R.id.upload_error);
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
	}
	
	@Override
	public void onNoNetwork(int type){
		AlertUtils.showAlertWithCancel(this, getString(R.string.upload_networkanomaly_msg), getString(R.string.udpate_retry_btn),
				new OnClickListener() { public void onClick(View v) {
					reconnectNetwork();
					networkHelper.setType(TYPE_INFO);
					networkHelper.tryExecute();
					showLoading(getString(R.string.wait));
					}}, getString(R.string.cancel),
				new OnClickListener() { public void onClick(View v) {
					finish();
				}});
	}

	@Override
	public void onSuccess(int type, Object... params) {
		// params[1] is taken as the ApiResult. A failed cast, or any exception while handling it,
		// is logged and becomes MSG_ERROR through onRequestError.
		try {
			ApiResult result = (ApiResult) params[1];
			// The two brackets after the OR can only both hold for a success, so the result is
			// handled only when it succeeded or when an info request returned 2503. For example,
			// 2502 fails the second bracket because it is not 2501, so it goes to the else branch.
			if((!result.isSuccess() && result.getErrorNo() == 2503 && type == TYPE_INFO)
					|| ((result.isSuccess() || result.getErrorNo() == 2502)
					&& (result.isSuccess() || result.getErrorNo() == 2501))){
				switch(type){
				case TYPE_INFO:
					handleUploadInfo(result);
					break;
				case TYPE_UPLOAD:
					handleVerifyStatus(result);
					break;
				}
			}else{
				//其它失败类型
				StateManager.setState(app, ExamState.Failure);
				showErrorWithClick(result.getErrorNo(), result.getMessage(), new OnClickListener() { public void onClick(View v) {
					uploadHandler.obtainMessage(MSG_CLOSE).sendToTarget();
				}});
			}
		} catch (Exception e) {
			FileLog.logException(TAG, e);
			onRequestError(type, null);
		}
	}
	
	@Override
	public void onRequestError(int type, String msg){
		// Every request error, whatever its type or message, ends in the same internal-error
		// alert.
		uploadHandler.obtainMessage(MSG_ERROR).sendToTarget();
	}
	
	@Override
	public Object onRequest(int type, Object... params) throws Exception{
		// Each request is built from the session candidate. TYPE_UPLOAD sends the candidate's uuid
		// together with its three stored SHA-1 values.
		ApiClient api = new ApiClient();
		switch(type){
		case TYPE_INFO:
			return api.getPostAnswerStatus(Session.getInstance().getCandidate().getUuid(), TYPE_INFO);
		case TYPE_UPLOAD:
			Candidate candidate = Session.getInstance().getCandidate();
			return api.getAnswerStatus(candidate.getUuid(), candidate.getJsonSha1(), 
					candidate.getDataSha1(), candidate.getResponseSha1());
		default:
			return super.onRequest(type, params);
		}
	}
	
	/**
	 * On success, the keys mode, uploadURI, expired, showScore, dataPassword and responsePassword
	 * are required, and a missing one throws JSONException, which onSuccess turns into MSG_ERROR.
	 * isForceVerify defaults to 0 when absent.
	 */
	private void handleUploadInfo(ApiResult result) throws Exception{
		if(result.isSuccess()){
			JSONObject data = result.getData();
			final int mode = data.getInt("mode");
			String uploadUrl = data.getString("uploadURI");
			int expired = data.getInt("expired");
			int scoreFlag = data.getInt("showScore");
			String dataPassword = data.getString("dataPassword");
			String responsePassword = data.getString("responsePassword");
			final int isForceVerify = data.optInt("isForceVerify", 0);
			showScore = scoreFlag==1;
			//配置OSS上传参数
			if(mode == 6){
				String bucketName = data.getString("bucketName");
				String uploadPath = data.getString("uploadPath");
				bucketName = Base64Codec.decrypt(bucketName, AppConfig.getInstance().getSecret());
				OssTransferManager oss = OssTransferManager.getInstance();
				oss.init(uploadUrl, bucketName, uploadPath);
				oss.setUuid(Session.getInstance().getCandidate().getUuid());
			}
			//开始上传
			infoText.setText(R.string.upload_uploadinfo_tv);
			progressText.setText("0%");
			// The thread's listener callbacks reach the views only through uploadHandler or
			// runOnUiThread.
			UploadThread fileUpload = new UploadThread(this);
			fileUpload.setData(dataPassword, responsePassword, expired);
			fileUpload.setListener(new LoadListener(){
				@Override
				public void onComplete(boolean success, Stack zipNames) {
					//上传完成后请求校验状态
					if(isForceVerify==0){
						try {
							// The verify reply comes back to onSuccess as TYPE_UPLOAD and is
							// handled by handleVerifyStatus.
							networkHelper.setType(TYPE_UPLOAD);
							networkHelper.tryExecute();
						} catch (Exception e) {
							uploadHandler.obtainMessage(MSG_NETWORK_ERROR).sendToTarget();
						}
					}else{
						//A forced verify asks for the status too, as the exam page does
						try {
							networkHelper.setType(TYPE_UPLOAD);
							networkHelper.tryExecute();
						} catch (Exception e) {
							uploadHandler.obtainMessage(MSG_NETWORK_ERROR).sendToTarget();
						}
					}
				}
				@Override
				public void onError(Exception e) {
					FileLog.logException(TAG, e);
					uploadHandler.obtainMessage(MSG_NETWORK_ERROR).sendToTarget();
				}
				@Override
				public void onProgress(long offset, long total) {
					// A report of 0 offset and 0 total only hides the loading view. Every other
					// report becomes MSG_PROGRESS, with offset and total cast to int in arg1 and
					// arg2.
					if(offset==0&&total==0){
						runOnUiThread(new Runnable() {
							public void run() {
								UploadActivity.this.hideLoading();
							}
						});
					}else{
						Message msg = uploadHandler.obtainMessage(MSG_PROGRESS);
						msg.arg1 = (int) offset;
						msg.arg2 = (int) total;
						msg.sendToTarget();
					}
				}
			});
			fileUpload.start();
		}else if(result.getErrorNo() == 2502 ||
				result.getErrorNo() == 2501){
			hideLoading();
			showErrorWithClick(result.getErrorNo(), result.getMessage(), new OnClickListener() { 
				public void onClick(View v) {
					uploadHandler.obtainMessage(MSG_CLOSE).sendToTarget();
			}});
			StateManager.setState(app, ExamState.Failure);
		}else if(result.getErrorNo() == 2503){
			Session session =Session.getInstance();
			TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
			Candidate candidate = session.getCandidate();
			candidate.setUpload(1);
			testonlineData.updateCandidate(candidate);
			session.setStatus(0);
			testonlineData.updateSession(session);
			
			StateManager.setState(app, ExamState.Success);
			// FileCleaner is run on both the .unzip sibling and the form directory itself.
			new FileCleaner(FileUtils.getFormDir() +  ".unzip");
			new FileCleaner(FileUtils.getFormDir());
			uploadHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
		}else{
			uploadHandler.obtainMessage(MSG_ERROR).sendToTarget();
		}
	}
	
	/**
	 * Takes the reply to the TYPE_UPLOAD request, and all six flags across answerStatus, zipStatus
	 * and jsonStatus must equal 1. For example, zip verified 0 with the other five at 1 gives
	 * Failure and MSG_ERROR. A missing object or key throws JSONException, which onSuccess also
	 * maps to MSG_ERROR.
	 */
	private void handleVerifyStatus(ApiResult result) throws JSONException{
		JSONObject data = result.getData();
		JSONObject answerStatus = data.getJSONObject("answerStatus");
		JSONObject zipStatus = data.getJSONObject("zipStatus");
		JSONObject jsonStatus = data.getJSONObject("jsonStatus");
		if(answerStatus.getInt("uploaded") == 1 &&
				answerStatus.getInt("verified") == 1 &&
				zipStatus.getInt("uploaded") == 1 &&
				zipStatus.getInt("verified") == 1 &&
				jsonStatus.getInt("uploaded") == 1 &&
				jsonStatus.getInt("verified") == 1){
			
			// The local candidate and session records are updated before the files are cleaned and
			// before MSG_SUCCESS resets the Session.
			Session session =Session.getInstance();
			TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
			Candidate candidate = session.getCandidate();
			candidate.setUpload(1);
			testonlineData.updateCandidate(candidate);
			session.setStatus(0);
			testonlineData.updateSession(session);
			
			if(showScore){
				StateManager.setState(app, ExamState.Scorefail);
			} else {
				StateManager.setState(app, ExamState.Success);
			}
			new FileCleaner(FileUtils.getFormDir() +  ".unzip");
			new FileCleaner(FileUtils.getFormDir());
			uploadHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
		}else{
			StateManager.setState(app, ExamState.Failure);
			uploadHandler.obtainMessage(MSG_ERROR).sendToTarget();
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this activity, so
	 * messages posted from callbacks are handled there one at a time.
	 */
	Handler uploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_NETWORK_ERROR:
				onNoNetwork(0);
				//继续显示内部错误提示
			case MSG_ERROR:
				AlertUtils.showSingleAlert(UploadActivity.this, 
						getErrorMessage(getString(R.string.internalerror_msg),9219)
						, getString(R.string.ok), new OnClickListener() { public void onClick(View v) {
							finish();
						}});
				UploadActivity.this.hideLoading();
				break;
			// The final state is saved before Session.reset clears the session. With forResult the
			// caller gets code 1; otherwise LoginActivity is opened.
			case MSG_SUCCESS:
				if(showScore){
					StateManager.setState(app, ExamState.Scorefail);
				}else{
					StateManager.setState(app, ExamState.Success);
				}
				Session.reset();
				if(forResult){
					setResult(1);
					finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(UploadActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case MSG_PROGRESS:
				// The bar keeps the first message's total as its max. For example, arg1 512 with
				// arg2 2048 sets max 2048 and shows PrefUtil.getPercent of 512 against 2048. The
				// wheel instead takes the total again on every message.
				if(progressBar!=null){
					if(progressBar.getMax()==0){
						progressBar.setMax(msg.arg2);
					}
					progressBar.setProgress(msg.arg1);
					progressText.setText(PrefUtil.getPercent(progressBar.getProgress(), progressBar.getMax())+"%");
				 }else{
					progressWheel.setMax(msg.arg2);
					progressWheel.setTextProgress(msg.arg1, PrefUtil.getPercent(msg.arg1, progressWheel.getMax())+"%");
				}
				break;
			// This is the close after a rejected result: the caller gets 2502 when forResult is
			// set, otherwise LoginActivity is opened.
			case MSG_CLOSE:
				if(forResult){
					setResult(2502);
					finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(UploadActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}	
				break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back_btn:
			showExitDialog();
			break;
		case R.id.upload_error:
			//初始视图
			reconnectNetwork();
			errorLayout.setVisibility(View.GONE);
	        progressLayout.setVisibility(View.VISIBLE);
			networkHelper.setType(TYPE_INFO);
			networkHelper.tryExecute();
			showLoading(getString(R.string.wait));
			break;
		}
	}
	
	/**
	 * Confirming returns result 0 and finishes. onDestroy then cancels any OSS transfer.
	 */
	void showExitDialog(){
		AlertUtils.showConfirmDialog(this, getString(R.string.upload_stopuploading_msg),
				getString(R.string.ok), new OnClickListener(){
				public void onClick(View v) {
					reconnectNetwork();
					setResult(0);
					finish();
					}}, getString(R.string.cancel), null);
	}
	
	@Override
	public void onBackPressed() {
		showExitDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			OssTransferManager.getInstance().cancel();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null && getCurrentFocus().getWindowToken()!= null ? 
				getCurrentFocus().getWindowToken() : infoText.getWindowToken();
	}
}
