/*
 * Shows a screen that uploads one candidate photo, given by the "uploadphotoURL" extra, to object
 * storage and reports the outcome as a progress, success or failure panel. startUpload runs on a
 * worker thread: it sets ossKey to the file's digest, sets up OssTransferManager from the
 * candidate's bucket, path and upload address, and streams the file. The upload callbacks run off
 * the UI thread, so progress and failure are posted to uploadHandler as messages. On completion
 * the network helper inherited from BaseActivity is started. onRequest then sends ossKey with the
 * session to uploadPhotoFinish, and onSuccess switches panels on the ApiResult it receives.
 */
package com.telvolin.mtsonline.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.OssTransferManager;
import com.telvolin.mtsonline.UploadListener;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.widget.ProgressWheel;

/**
 * Result codes sent back to the caller are 1001 when the network-error dialog is cancelled, and
 * 1002 for the title-bar finish action or the back key.
 */
public class PhotoUploadActivity extends BaseActivity implements View.OnClickListener{
	private Button reuploadButton;
	/**
	 * Written on the upload thread before the transfer starts and read later by onRequest, so the
	 * finish call carries the digest of the file that was uploaded.
	 */
	private String ossKey;
	private String uploadPhotoUrl;
	private Candidate candidate;
	private LinearLayout progressLayout,successLayout,failureLayout;
	private ProgressBar progressBar;
	private ProgressWheel progressWheel;
	private TextView titleText;
	private View titleRightLayout;
	private TextView titleRightText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.candidatephotoupload);
		bindViews();
		titleRightLayout.setVisibility(View.VISIBLE);
		titleRightText.setVisibility(View.VISIBLE);
		titleRightText.setText(R.string.candidateuploadphoto_finish);
		titleRightText.setOnClickListener(this);
		titleRightLayout.setOnClickListener(this);
		// The candidate must be in the intent, because the upload thread calls getMode on it
		// without a null check.
		candidate = (Candidate)getIntent().getSerializableExtra("candidate");
		uploadPhotoUrl = getIntent().getStringExtra("uploadphotoURL");
		reuploadButton.setOnClickListener(this);
		// Starts the upload at once, so the progress panel is the first thing shown.
		startUpload();
	}

	/**
	 * 启动上传
	 */
	private void startUpload() {
		// Resetting all three panels lets a retry from the failure panel or the network dialog
		// start again from a clean progress view.
		successLayout.setVisibility(View.GONE);
		failureLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		try {
			Thread thread = new Thread() {
				public void run() {
					try {
						ossKey = FileUtils.getFileDigest(uploadPhotoUrl);
						OssTransferManager oss = OssTransferManager.getInstance();
						// An upload is started only when the candidate's mode is 6.
						if(candidate.getMode() == 6){
							String bucketName = candidate.getBucketName();
							String uploadPath = candidate.getUploadPath();
							String uploadUri = candidate.getUploadUrl();
							String region = AppConfig.getInstance().getRegion();
							// The bucket name from the candidate is combined with the configured
							// region before it is passed to init.
							bucketName = Base64Codec.buildBucketName(bucketName, region);
							oss.init(uploadUri, bucketName, uploadPath);
							// The session id is handed to the transfer manager before uploadFile
							// is called.
							oss.setUuid(Session.getCurrent().getSessionId());
							
							oss.uploadFile(uploadPhotoUrl, uploadPath, new UploadListener() {

								@Override
								public void onFailure(String arg0, Exception arg1) {
									// Callbacks arrive off the UI thread, so every view change
									// goes through uploadHandler.
									uploadHandler.obtainMessage(failWhat).sendToTarget();
								}

								@Override
								public void onProgress(String arg0, long arg1, long arg2) {
									Message msg = uploadHandler.obtainMessage(progressWhat);
									// Both byte counts are narrowed to int so they fit the Message
									// arg fields. arg1 carries the amount sent and arg2 the total.
									msg.arg1 = (int)arg1;
									msg.arg2 = (int)arg2;
									msg.sendToTarget();
								}

								@Override
								public void onComplete(String arg0) {
									// No panel changes here. Success or failure is shown only
									// after the finish request started by networkHelper returns.
									reconnectNetwork();
									networkHelper.start();
								}
								
							});
						}
					} catch (Exception ex) {
						// A failure to compute the digest or to set up the transfer goes through
						// the same message as an upload failure, which opens the retry dialog.
						uploadHandler.obtainMessage(failWhat).sendToTarget();
					}
				}
			};
			thread.start();
		} catch (Exception exe) {
			successLayout.setVisibility(View.GONE);
			failureLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * @see UI控件初始化
	 */
	private void bindViews() {
		titleText = (TextView)findViewById(R.id.title_center_tv);
		progressLayout= (LinearLayout)findViewById(R.id.candidateuploadphoto_progresslly);
		failureLayout = (LinearLayout)findViewById(R.id.candidateuploadphoto_llyfailure);
		successLayout = (LinearLayout)findViewById(R.id.candidateuploadphoto_llysuccess);
		reuploadButton = (Button)findViewById(R.id.candidateuploadphoto_reupload);
		titleRightLayout = findViewById(R.id.title_right_rl);
		titleRightText = (TextView)findViewById(R.id.title_right_tv);
		// The same id is either a ProgressBar or a ProgressWheel, depending on the layout. A
		// failed cast, or a missing bar, falls through to the wheel, and uploadHandler uses
		// whichever one is non-null.
		try{
			this.progressBar = (ProgressBar)findViewById(R.id.candidateuploadphoto_progressbar);
			if(this.progressBar == null) throw new Exception();
		}catch (Exception ex)
		{
			this.progressWheel = (ProgressWheel) findViewById(R.id.candidateuploadphoto_progressbar);
			this.progressWheel.setTextProgress(0, "0%");
		}
	}

	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#onSuccess(int, java.lang.Object[])
	 */
	@Override
	public void onSuccess(int type, Object... params) {
		try{
			// The ApiResult is expected in the second parameter. A shorter array or another type
			// lands in the catch and shows the failure panel.
			ApiResult result = (ApiResult)params[1];
			if (result.isSuccess()){
				handleResult(result);
			}else{
				successLayout.setVisibility(View.GONE);
				failureLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				onSuccess(result.getErrorNo(), result.getMessage());
			}
		}catch(Exception ex){
			successLayout.setVisibility(View.GONE);
			failureLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
		}
	}
	private void handleResult(ApiResult result) {
		if (result.isSuccess()) {
			successLayout.setVisibility(View.VISIBLE);
			failureLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		}
		
	}
	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#onRequest(int, java.lang.Object[])
	 */
	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		ApiClient api = new ApiClient();
		// Every call builds a new ApiClient. The session id, session code and candidate number are
		// read at the time of the request.
		return api.uploadPhotoFinish(Session.getCurrent().getSessionId(),ossKey,Session.getCurrent().getSessionCode(),candidate.getCandidateNumber());
	}

	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#onNoNetwork(int)
	 */
	@Override
	public void onNoNetwork(int type) {
		// Retry runs startUpload again, which computes the digest again and uploads the whole file
		// from the start.
		AlertUtils.showAlertWithCancel(this, getString(R.string.upload_networkanomaly_msg),
				getString(R.string.udpate_retry_btn), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startUpload();
					}
				}, getString(R.string.cancel),new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setResult(1001);
						finish();
					}
				});
	}

	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#onRequestError(int, java.lang.String)
	 */
	@Override
	public void onRequestError(int type, String strError) {
		super.onRequestError(type, strError);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.candidateuploadphoto_reupload:
			this.startUpload();
			break;
		case R.id.title_right_tv:
		case R.id.title_right_rl:
			setResult(1002);
			finish();
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(1002);
		finish();
	}

	/* (non-Javadoc)
	 * @see com.telvolin.mtsonline.ui.BaseActivity#getInputToken()
	 */
	@Override
	IBinder getInputToken() {
		// Gives the window token of the focused view, or null when no view has focus or the view
		// has no token.
		return (getCurrentFocus()!= null && getCurrentFocus().getWindowToken() != null)?getCurrentFocus().getWindowToken():null;
	}

	/**
	 * Message codes the worker posts to uploadHandler. Both are compile-time constants so they can
	 * serve as case labels.
	 */
	final int progressWhat = 0;
	final int failWhat = 1;
	Handler uploadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case progressWhat:
				if (progressBar != null) {
					// The bar's maximum is taken from the first reported total only while the
					// maximum is still 0. After that only the progress moves.
					if (progressBar.getMax() == 0) {
						progressBar.setMax(msg.arg2);
					}
					progressBar.setProgress(msg.arg1);
				} else {
					// The wheel's maximum is set again on every message. Its label is
					// PrefUtil.getPercent of the current amount over that maximum, followed by
					// "%".
					progressWheel.setMax(msg.arg2);
					progressWheel.setTextProgress(msg.arg1,
							(PrefUtil.getPercent(msg.arg1, progressWheel.getMax())) + "%");
				}
				break;
			case failWhat:
				// Type 0 is passed in, and the dialog shown does not depend on it.
				onNoNetwork(0);
				break;
			default:
				break;
			}

		};

	};
}
