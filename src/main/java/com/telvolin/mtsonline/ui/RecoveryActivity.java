/*
 * Shows a screen for resuming an interrupted exam and moves the candidate on from it. onCreate
 * fills the labels from the shared Session singleton, then either asks the server to resume at
 * once or waits for a button. Each button sets an action code on the inherited networkHelper and
 * calls tryExecute. onRequest runs the matching ApiClient call, and onSuccess sends the ApiResult
 * to a handler for that action. A successful resume loads local data, starts FormManager and
 * finishes in onLoadFinished, which restores saved form and timer state, sets the exam state and
 * opens WebActivity or UploadActivity.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.ExamTimeManager;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.TestStatus;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.paper.FormLoadListener;
import com.telvolin.mtsonline.paper.FormManager;
import com.telvolin.mtsonline.paper.Item;
import com.telvolin.mtsonline.paper.LoadListener;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.Prompt;
import com.telvolin.mtsonline.paper.Section;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.Stack;

import org.json.JSONObject;

/**
 * 恢复考试
 */
public class RecoveryActivity extends BaseActivity implements
		View.OnClickListener, FormLoadListener {
	private TextView subjectText;
	private TextView codeText;
	private TextView timeText;
	private TextView candidateText;
	private Button cancelButton;
	private Button continueButton;
	private View buttonLayout;
	/**
	 * Action codes passed to networkHelper.setType and received back as the action argument of
	 * onRequest and onSuccess; the switches there rely on the three values being distinct.
	 */
	final int loadAction = 0;
	final int submitAction = 1;
	final int exitAction = 2;
	static final String TAG = RecoveryActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery);

		bindViews();
		Session session = Session.getInstance();
		codeText.setText(session.getFormattedSessionCode());
		subjectText.setText(session.getTestName());
		Candidate candidate = session.getCandidate();
		timeText.setText(session.formatTime(this));
		candidateText.setText(candidate.getDisplayName() + " - "
				+ candidate.getCandidateNumber());

		cancelButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		// With the "resume" extra set to true the prompt is skipped and a resume request is sent
		// straight away; without it the alert is shown and the cancel button is set up from the
		// candidate's status and elapsed time.
		if (getIntent().getBooleanExtra("resume", false)) {
			showLoading(getString(R.string.wait));
			reconnectNetwork();
			networkHelper.setType(loadAction);
			networkHelper.tryExecute();
		}else{
			AlertUtils.showAlert(this, getString(R.string.recovery_continuetest_msg), getString(R.string.recovery_confirm_btn), null);
			StateDataBaseHelper dbHelper = new StateDataBaseHelper(this);
			// Elapsed exam time has the candidate's late time subtracted before it is compared
			// with the minimum time.
			long currentTime = dbHelper.getExamingTime();
			currentTime-=candidate.getLateTime();
			// Status below 16 gives a home button tagged "0". Otherwise, if a positive minimum
			// time is not yet reached, both the cancel button and its layout are hidden. Example:
			// status 20, elapsed 1500, late 100, minimum 1800 gives 1400 < 1800, so they are
			// hidden. Any other case gives the exit button tagged "1".
			if((currentTime!=-1&&candidate.getMinTime()>0&&currentTime<candidate.getMinTime())||candidate.getStatus()<16){
				if(candidate.getStatus()<16){
					buttonLayout.setVisibility(View.VISIBLE);				
					cancelButton.setText(R.string.recovery_home_btn);
					cancelButton.setVisibility(View.VISIBLE);
					// onClick reads this tag to decide between returning home and exiting.
					cancelButton.setTag("0");
				}else{
					buttonLayout.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);	
				}

			}else {
				cancelButton.setText(R.string.recovery_exit_btn);
				cancelButton.setTag("1");
				buttonLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void bindViews() {
		subjectText = (TextView) findViewById(R.id.recovery_subject);
		codeText = (TextView) findViewById(R.id.recovery_code);
		timeText = (TextView) findViewById(R.id.recovery_time);
		candidateText = (TextView) findViewById(R.id.recovery_candidate);
		cancelButton = (Button) findViewById(R.id.recovery_cancel);
		continueButton = (Button) findViewById(R.id.recovery_continue);
		buttonLayout = findViewById(R.id.recovery_lly1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recovery_cancel:
			// tag "0" returns home; otherwise falls through to the exit dialog
			if(v.getTag().toString().equals("0")){
				// Confirming sends exitAction, whose confirmCandidate call is passed false; on
				// success handleExitResult clears all local exam data.
				AlertUtils.showConfirmDialog(this, getString(R.string.recovery_returnhome_msg), getString(R.string.recovery_confirm_btn), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							showLoading(getString(R.string.wait));
							reconnectNetwork();
							networkHelper.setType(exitAction);
							networkHelper.tryExecute();
						} catch (Exception e) {
							hideLoading();
							RecoveryActivity.this.showError(9212, getString(R.string.internalerror_msg));
							FileLog.logException(TAG, e);
						}
						
					}
				}, getString(R.string.recovery_cancel_btn), null);
				// The break sits only inside the tag "0" branch. Any other tag falls through to
				// the title-bar cases and shows the exit dialog instead.
				break;
			}
		case R.id.title_right_rl:
		case R.id.title_right_tv:
			AlertUtils.showConfirmDialog(this, getString(R.string.recovery_exit_msg), getString(R.string.recovery_confirm_btn), new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						showLoading(getString(R.string.wait));
						Session session = Session.getInstance();
						if(session.getType()==2){
							reconnectNetwork();
							// Type 2 sessions exit by submitting through the server instead of
							// going to upload.
							networkHelper.setType(submitAction);
							networkHelper.tryExecute();
						}else{
							// Other session types reload the session, candidate and form files
							// from the local database before marking ExamEnd, so UploadActivity
							// starts with a filled Session.
							TestonlineDatabase db = TestonlineDatabase.getInstance(RecoveryActivity.this);
							
							db.loadSession(session);
							db.loadCandidate(session);
							db.loadFormFiles(session);
							StateManager.setState(app, ExamState.ExamEnd);
							Intent intent = new Intent();
							intent.setClass(RecoveryActivity.this, UploadActivity.class);
							RecoveryActivity.this.startActivity(intent);
							RecoveryActivity.this.finish();
							hideLoading();
						}
	
					} catch (Exception e) {
						hideLoading();
						RecoveryActivity.this.showError(9212, getString(R.string.internalerror_msg));
						FileLog.logException(TAG, e);
					}					
				}				
			}, getString(R.string.recovery_cancel_btn), null);
			
			break;
		case R.id.recovery_continue:
			showLoading(getString(R.string.wait));
			reconnectNetwork();
			networkHelper.setType(loadAction);
			networkHelper.tryExecute();
			break;		
		}
	}

	@Override
	public Object onRequest(int action, Object... params) throws Exception {
		Object result = null;
		ApiClient api = new ApiClient();

		switch (action) {
		case loadAction:
			result = api.resumeTest(Session.getInstance().getUuid());
			break;
		case submitAction:
			result = api.finish(Session.getInstance().getUuid());
			break;
		case exitAction:
			result = api.confirmCandidate(Session.getInstance().getSessionCode(), Session.getInstance().getUuid(),false,app);
			break;
		}
		return result;
	}

	@Override
	public void onSuccess(int action, Object... params) {
		try{
			// The request result is expected at params[1]. A failed cast or any exception in a
			// handler is logged and shown as error 9214.
			ApiResult result = (ApiResult) params[1];
			switch (action) {
			case loadAction:
				handleResumeResult(result);
				break;
			case submitAction:
				handleSubmitResult(result);
				break;
			case exitAction:
				handleExitResult(result);
				break;
			}
		
		}catch (Exception e) {
			FileLog.logException(TAG, e);
			hideLoading();
			showError(9214, getString(R.string.internalerror_msg));
		}		
	}

	/**
	 * Hides the loading view first, so both the success path and the error path leave the screen
	 * usable.
	 */
	private void handleExitResult(ApiResult result) {
		hideLoading();
		if (result.isSuccess()) {
			TestonlineDatabase db = TestonlineDatabase
					.getInstance(this);
			Session session = Session.getInstance();
			// On success the answer directory, the state database and the session row are cleared
			// before returning to login. Session.reset runs last because deleteSession still reads
			// the session.
			new FileCleaner(FileUtils.getAnswerDir());
			StateDataBaseHelper statedata=StateDataBaseHelper.getInstance(this);
			statedata.clearAll();
			statedata.shutdown();
			db.deleteSession(session);
			db.closeDatabase();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			this.finish();
			Session.reset();
			
		} else {
			showError(result.getErrorNo(), result.getMessage());
		}
	}
	

	private void handleSubmitResult(ApiResult result) {
		if (!result.isSuccess()) {
			hideLoading();
			showError(result.getErrorNo(), result.getMessage());
			return;
		}
		
		TestonlineDatabase db = TestonlineDatabase.getInstance(this);
		Session session = Session.getInstance();
		
		db.loadSession(session);
		db.loadCandidate(session);
		Candidate candidate = session.getCandidate();
		// After a successful finish call the candidate is stored with status 1792 and upload flag
		// 1, and the in-memory session status is set to 0, before returning to login.
		candidate.setStatus(1792);
		candidate.setUpload(1);
		db.updateCandidate(candidate);
		session.setStatus(0);
		
		
		StateManager.setState(app, ExamState.Success);
	    hideLoading();
		Intent intent=new Intent();
		intent.setClass(RecoveryActivity.this, LoginActivity.class);
		startActivity(intent);
		RecoveryActivity.this.finish();
		
		
	}

	private void handleResumeResult(ApiResult result) throws Exception {
		if (result.isSuccess()) {
			startExamFlow(result);
		} else {
			hideLoading();
			// Error numbers 1006, 2502 and 1005 store candidate status 1536 and return to login
			// instead of showing an error; any other error is shown to the user.
			if(result.getErrorNo()==1006||result.getErrorNo()==2502||result.getErrorNo()==1005){
		
				TestonlineDatabase db = TestonlineDatabase.getInstance(this);
				Session session = Session.getInstance();
				
				db.loadSession(session);
				db.loadCandidate(session);
				Candidate candidate = session.getCandidate();
				candidate.setStatus(1536);
				db.updateCandidate(candidate);
			    
				Intent intent=new Intent();
				intent.setClass(RecoveryActivity.this, LoginActivity.class);
				startActivity(intent);
				RecoveryActivity.this.finish();
			}else{
				showError(result.getErrorNo(), result.getMessage());
			}

		}
	}

	private void startExamFlow(ApiResult result) throws Exception {
		JSONObject data = result.getData();
		int status = data.getInt("status");
		// remainTime is -1 when the server omits it, and onLoadFinished later skips the server
		// time adjustment for that value.
		int remainTime =data.optInt("remainTime", -1);
		Session session = Session.getInstance();
		TestonlineDatabase db = TestonlineDatabase.getInstance(this);
		db.loadSession(session);
		db.loadCandidate(session);
		// Session, candidate and form files must be loaded from the database before the status is
		// set, because the load replaces the session's fields.
		db.loadFormFiles(session);//将数据库中数据注入session中
		session.setStatus(status);
		
		FileUtils.createResponsesDir();

		// diff is the number of seconds until the exam start; the time call below converts it to
		// milliseconds, e.g. diff 30 becomes 30000.
		int diff = data.optInt("diff", 0);	
		session.setStatus(11);
		
		FileLog.logDebug(TAG, "剩余开始考试时间(秒)："+diff);
		
		Candidate candidate = session.getCandidate();
		if (session.getStatus() == 11) {
			if (session.getStartType() == 1) {
				TimeCallClient.getInstance().addTimeCall(candidate.getUuid(), 1, true,
						diff * 1000);
			}			
		} else if (session.getStatus() == 1) {
			if (session.getStartType() == 1) {
				TimeCallClient.getInstance().addTimeCall(candidate.getUuid(), 1, true,
						1000);
			}
		}else if(session.getStatus()==26){
			StateManager.setState(app, ExamState.Winding);
		    Intent intent = new Intent();
		    intent.setClass(RecoveryActivity.this, WebActivity.class);
			RecoveryActivity.this.startActivity(intent);
			RecoveryActivity.this.finish();
			hideLoading();
			return;
		}
		// Candidates with status 1536, 512 or 1280 go straight to WebActivity in the Winding
		// state; the extra flag passed to setState is true for all of these except 512.
		if (candidate.getStatus() == 1536||candidate.getStatus() == 512||candidate.getStatus() == 1280) {
			StateManager.setState(app, ExamState.Winding,candidate.getStatus()!=512);
		    Intent intent = new Intent();
		    intent.setClass(RecoveryActivity.this, WebActivity.class);
			RecoveryActivity.this.startActivity(intent);
			RecoveryActivity.this.finish();
			hideLoading();
			return;
		}
		// The stored password is decoded with the AppConfig secret and given to FormManager. start
		// reports back through onLoadFinished with remainTime passed through on the stack.
		String password = candidate.getPassword();
		password = Base64Codec.decrypt(password,
				AppConfig.getInstance().getSecret());
		MtsForm.getInstance();
		FormManager manager = new FormManager(password);
		manager.start(this,false,remainTime);
	}
  
	@Override
	public void onLoadFinished(boolean result, Stack stack, boolean isReusing) {
		if (!isReusing) {
			// the stack holds the remaining time on top, then the upload flag
			int remainTime = (Integer)stack.pop();
			boolean isSuper = (Boolean)stack.pop();
			if (result) { 
				try {
					
					Candidate candidate = Session.getInstance().getCandidate();                   
					MtsForm mtsForm = MtsForm.getInstance();
					// The candidate's shuffle value is set as the random seed before loading
					// starts. lateTime is copied into a final local so the listener can use it.
					mtsForm.setRandomSeed(candidate.getShuffle());
					final long lateTime = candidate.getLateTime();
					mtsForm.startLoad(new LoadListener() {

						@Override
						public void onProgress(long progress, long count) {
							Log.e(TAG, "morgan onprogress");
						}

						@Override
						public void onError(Exception e) {
							runOnUiThread(new Runnable() {
								public void run() {
									
									showError(9204, getString(R.string.internalerror_msg));
								}
							});
						}

						@Override
						public void onComplete(boolean success, Stack stack) {
							MtsForm mtsform = MtsForm.getInstance();
							StateDataBaseHelper dbHelper = StateDataBaseHelper.getInstance(app);
							String itemId = dbHelper.getCurrentItem();
							// A null item means no saved current item was found, so the exam is
							// treated as freshly timed. Late time is deducted from the form, and
							// saved time data is cleared and saved again. Otherwise the saved form
							// and item are restored and the item's count is decremented.
							Item item = mtsform.findItem(itemId);
							try {
								ExamTimeManager timeManager = ExamTimeManager.getInstance();
								
								if (item == null) {
									if (lateTime > 0) {
										Section section = mtsform
												.deductTime(lateTime);
										if (section != null) {
											// This local lateTime hides the outer one and becomes
											// the candidate's stored late time. Example: duration
											// 600 and current duration 450 store 150.
											long lateTime = section
													.getDuration()
													- section.getCurrentDuration();
											Candidate candidate = Session
													.getInstance().getCandidate();
											candidate.setLateTime(lateTime);
											TestonlineDatabase db = TestonlineDatabase
													.getInstance(RecoveryActivity.this);
											db.updateCandidate(candidate);
											db.closeDatabase();
										}
									}
									timeManager.clearSavedData(app);
									timeManager.saveTime(app);
								} else {
									timeManager.saveForm(app);
									timeManager.restoreForm(app);
									timeManager.saveFormItem(app);
									item.decrementTimes();
								}
								
								// The server's remaining time minus the candidate's late time
								// replaces the local section and form times. Example: remainTime
								// 3000 and late time 150 give 2850. Errors in any of this time
								// restoring are logged, and navigation still goes ahead.
								if(remainTime!=-1){
									long serverTime = ((long)remainTime-Session.getInstance().getCandidate().getLateTime());
									timeManager.trimSections(serverTime);
									timeManager.updateFormTime(serverTime);
									timeManager.periodicSave(app);
								}
							} catch (Exception e) {
								FileLog.logException(TAG, e);
							}
							

							// isSuper comes from the stack and sends the flow to upload instead of
							// the exam screen. Screen changes are posted with runOnUiThread.
							if (isSuper) {
								runOnUiThread(new Runnable() {
									public void run() {
										Intent intent = new Intent();
										intent.setClass(RecoveryActivity.this,
												UploadActivity.class);
										startActivity(intent);
										RecoveryActivity.this.finish();
										hideLoading();
									}
								});
							} else {
								Section section = mtsform.getCurrentSection();
								// A finished section sets no state but still opens WebActivity
								// below; a waiting section sets WaitExam in both branches.
								if (section.getTestStatus() == TestStatus.finish) {
									
								} else if (section.getTestStatus() == TestStatus.wait) {
									if(!mtsform.isWaitItem()){
										StateManager.setState(app, ExamState.WaitExam);																			
									}else{
										StateManager.setState(app, ExamState.WaitExam);
									}
								} else if (section.getTestStatus() == TestStatus.ready) {
									StateManager.setState(app, ExamState.Ready);
								} else if (section.getTestStatus() == TestStatus.official) {
									StateManager.setState(app, ExamState.ExamIng);
									try {
										TimeCallClient.getInstance().addTimeCall(
												Session.getInstance().getUuid(),
												0, true,
												(long) section.getCurrentDuration() * 1000,
												"section://" + section.getId());
										TimeCallClient.getInstance().addTimeCall(
												Session.getInstance().getUuid(),
												0, true,
												(long) mtsform.getLeftTime() * 1000,
												"form://");
										for (int i = 0; section.getPrompts() != null
												&& i < section.getPrompts().size(); i++) {
											Prompt prompt = (Prompt) section.getPrompts().get(i);
											if (prompt.getType() == 2
													|| prompt.getType() == 20) {
												// Only prompts of type 2 or 20 get a timer, at
												// currentDuration minus the prompt time, in seconds.
												// Example: 300 and 60 give 240, which becomes 240000
												// ms. When this is zero or less, the prompt is
												// skipped if promptTime minus time is at least 10;
												// otherwise it fires after 5 seconds. Example: 50
												// and 52 give -2, and 54 ≥ 10, so it is skipped.
												long time = section.getCurrentDuration()
														- prompt.getTime();
												FileLog.logDebug(TAG, "距离弹框时间："+time);
												if (time <= 0) {
													if (prompt.getTime() - time >= 10)
														continue;
													else
														time = 5;
												}
												TimeCallClient.getInstance().addTimeCall(
														Session.getInstance().getUuid(),
														0, true,
														1000 * time,
														"section://" + section.getId(),
														"prompt://" + prompt.getId());
											}
										}
									} catch (Exception e) {
										FileLog.logException(TAG, e);
									}	
									
								} 
								
								
								runOnUiThread(new Runnable() {
									public void run() {								
										Intent intent = new Intent();
										intent.setClass(RecoveryActivity.this,
												WebActivity.class);
										startActivity(intent);
										RecoveryActivity.this.finish();
										hideLoading();
									}
								});
							}
						}

					});
				} catch (Exception e) {
					FileLog.logException(TAG, e);
				}
			} else {
				// Form loading that reports failure ends with error 9203 and the loading view
				// hidden.
				runOnUiThread(new Runnable() {
					public void run() {
						hideLoading();
						showError(9203, getString(R.string.internalerror_msg));
					}
				});

				FileLog.logVerbose(TAG, "试卷解压失败");
			}
		}
	}

	@Override
	public void onRequestError(int action, String msg) {
		hideLoading();
		AlertUtils.showConfirmDialog(this, msg, getString(R.string.retry), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reconnectNetwork();
				networkHelper.tryExecute();
			}			
		}, getString(R.string.cancel), null);
		
	}
	@Override
	public void onBackPressed(){
		// A second back press within 2000 ms of the first calls app.stopAll. Otherwise a toast is
		// shown and the press time is recorded, e.g. presses 1500 ms apart stop the app.
		long currentTime=System.currentTimeMillis();
		if(currentTime-2000>lastBackPressTime){
			AlertUtils.showShortToast(this, getString(R.string.login_exit_msg));	
		    lastBackPressTime = System.currentTimeMillis();
						
		}else{
			app.stopAll();
		}
	}
	long lastBackPressTime = 0;
	@Override
	IBinder getInputToken() {
		if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
			return getCurrentFocus().getWindowToken();
		}else{
			return subjectText.getWindowToken();
		}
	}
	
}
