/*
 * Shows one stored test session's details and picks the status text, the submit button's role and
 * the score area from the candidate's status code. Tapping get-score starts a 120-second countdown
 * driven by tickRunnable through timerHandler, and starts a score request through networkHelper,
 * whose request body is onRequest. onSuccess stores a finished score in memory and in the
 * database, then asks the handler to render it. Failures go through scheduleRetry, which arms
 * timedOut so the next ticks restart the request once remainingMillis runs out. The finished flag
 * is shared by the tick, onSuccess and onDestroy, and stops further ticks.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.NetworkUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class InfoActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = InfoActivity.class.getSimpleName();
	
	private TextView backView;
	
	private ImageButton backButton;
	private TextView titleView;
	private View backLayout;

	private TextView subjectNameView;
	private TextView sessionCodeView;
	private TextView startTimeView;
	private TextView sponsorView;
	private TextView candidateNumberView;
	private TextView stateView;
	private TextView candidateStateView;
	private TextView scoreView;
	
	private View scoreLayout;
	private Button getScoreButton;
	private TextView hintView;
	
	private Button submitButton;
	
	private Session session;
	private String uuid;

	/**
	 * Countdown shown on the get-score button; each tap resets it to 120 and each tick lowers it
	 * by one, and at 0 the tick asks for a final showScore.
	 */
	private int remainingSeconds = 120;
    /**
     * Start of the current retry window; scheduleRetry only arms a retry while less than
     * timeoutMillis (90 000 ms) has passed since this moment.
     */
    private long lastTickMillis = 0;
    private long timeoutMillis = 90 * 1000;
    /**
     * Set by scheduleRetry and cleared by tickRunnable when it restarts the request, so each
     * scheduled retry fires at most once.
     */
    private boolean timedOut = false;
    /**
     * Milliseconds until a pending retry fires; each tick subtracts 1000, so a 10 000 ms delay
     * from scheduleRetry fires on the tenth tick after it.
     */
    private int remainingMillis = 10;
    /**
     * When true, onSuccess leaves the countdown running instead of stopping it and rendering the
     * score at once.
     */
    private boolean keepTimer = false; 
    
    /**
     * Message 0 redraws the countdown label and any other message renders the score; both the tick
     * and onSuccess post here, so the view updates happen on the handler's thread.
     */
    Handler timerHandler = new Handler() {
	    @Override
		public void handleMessage(Message msg) 
		{  
			if (msg.what == 0) {
				getScoreButton.setText(getString(R.string.listinfo_getscore) + "(" + remainingSeconds + "s)");
			} else {
				showScore();
			}
	    } 
    };
    
    /**
     * One tick per second until finished is set; each run reschedules itself unless the countdown
     * has reached zero.
     */
    Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (!finished) {
				remainingSeconds--;
		        remainingMillis = remainingMillis-1000;
		        // The request is restarted only after scheduleRetry has armed timedOut and the
		        // armed delay has elapsed.
		        if (timedOut && remainingMillis<=0) {
		        	timedOut = false;
		        	reconnectNetwork();
		        	networkHelper.start();
		        }
		        // At zero, message 1 makes showScore run once more, which either shows a stored
		        // score or re-enables the button through its catch path.
		        if (remainingSeconds <= 0) {
		        	timerHandler.obtainMessage(1).sendToTarget();
		        	timerHandler.removeCallbacks(this);
			    } else {
			    	timerHandler.obtainMessage(0).sendToTarget();
			        timerHandler.postDelayed(this, 1000);
			    }
			}
		}
	};
	
	boolean finished=false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setFinishOnTouchOutside(false);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (statusBarTint!=null && getResources().getBoolean(R.bool.use_tablet_ui)) {
				setTranslucentStatus(false);
			}
		}
		
		setContentView(R.layout.info);

		bindViews();
		
		// The launching intent must carry a Serializable Session under "session"; without it
		// session is null and the next line throws.
		session = (Session)getIntent().getSerializableExtra("session");
		uuid = session.getUuid();
		
		subjectNameView.setText(session.getTestName());
		sessionCodeView.setText(session.getFormattedSessionCode());
		startTimeView.setText(session.formatTime(this));
		sponsorView.setText(session.getSponsor());

		Candidate candidate = session.getCandidate();
		
		// status codes: 2560 has score, 2304/2048 waiting for score, 1792 uploaded
		int status = candidate.getStatus();
		// 2560 gives the has-score text, 2304 or 2048 the waiting text, and every other status the
		// test-ended text.
		stateView.setText(status == 2560 ? R.string.listinfo_hasscore_status : (status == 2304 || status == 2048 ? R.string.listinfo_notscore_status : R.string.listinfo_testended_status));
		
		candidateNumberView.setText(candidate.getCandidateNumber());

		candidateStateView.setText(status == 1792 || status == 2560 || status == 2304 || status == 2048 ? R.string.listinfo_datauploaded_status : R.string.listinfo_nouploaded_status);
		// The tag tells onClick the button's role: 0 closes the screen, 1 starts an upload; the
		// four listed statuses count as already uploaded.
		if(status == 1792 || status == 2560 || status == 2304 || status == 2048){
			submitButton.setText(R.string.listinfo_close_btn);
			submitButton.setTag(0);
		}else {
			submitButton.setText(R.string.listinfo_uploaddata_btn);
			submitButton.setTag(1);
		}

		// Waiting statuses show "--" with get-score enabled, 2560 renders the stored score, and
		// any other status hides the score area.
		if (status == 2304 || status == 2048) {
			
			scoreLayout.setVisibility(View.VISIBLE);
			scoreView.setText("--");
			
			getScoreButton.setEnabled(true);
			getScoreButton.setText(R.string.listinfo_getscore);
			
			hintView.setVisibility(View.INVISIBLE);

		} else if (status == 2560) {
			
			scoreLayout.setVisibility(View.VISIBLE);
			
			showScore();
			
		} else {
			
			scoreLayout.setVisibility(View.GONE);
			hintView.setVisibility(View.INVISIBLE);
			
		}
		
		submitButton.setOnClickListener(this);
		getScoreButton.setOnClickListener(this);

	}
	
	/**
	 * Parses the candidate's score JSON. Status 0, a missing key, or a score that does not parse
	 * all fall into the catch, which restores the plain get-score label and enables the button.
	 * Otherwise showScoreType picks the field to show: type 1 formats rawScore with one decimal,
	 * so 86 shows "86.0". Types outside 1 to 5 leave the text unchanged.
	 */
	private void showScore() {
		try {
			Candidate candidate = session.getCandidate();
			String score = candidate.getScore();  // in score, we get the json data directly
			JSONObject scoreJson = new JSONObject(score);
			
			int status = scoreJson.getInt("status");
			if (status == 0) { // not yet
				throw new Exception("还在判分中");
			}
			
			int showScoreType = scoreJson.getInt("showScoreType");
			
			JSONObject data = new JSONObject();
			data.put("candidateId", scoreJson.optString("candidateId"));
			data.put("candidateName", scoreJson.optString("candidateName"));
			
			if (showScoreType == 1) {
				
				DecimalFormat df = new DecimalFormat("0.0");
				scoreView.setText(df.format(scoreJson.optDouble("rawScore")));

			} else if (showScoreType == 2) {
				
				scoreView.setText(scoreJson.optString("scaledScore"));

			} else if (showScoreType == 3) {
				
				scoreView.setText(scoreJson.optString("sumScaledAssessmentSectionScore"));

			} else if (showScoreType == 4) {
				
				scoreView.setText(scoreJson.optString("scaledSumScaledAssessmentSectionScore"));

			} else if (showScoreType == 5) {
				
				scoreView.setText(scoreJson.optString("grade"));

			}

			
			hintView.setVisibility(View.VISIBLE);
			getScoreButton.setVisibility(View.INVISIBLE);
			
		} catch (Exception e) {
			getScoreButton.setTextColor(getResources().getColor(R.color.White));
			getScoreButton.setText(R.string.listinfo_getscore);
			getScoreButton.setEnabled(true);
		}
	}

	/**
	 * Must run after setContentView: the tablet layout has only the info_back text as a back
	 * control, while the phone layout uses the title bar's back button, left area and centered
	 * title.
	 */
	private void bindViews() {
		if (getResources().getBoolean(R.bool.use_tablet_ui)) {
			backView = (TextView)findViewById(R.id.info_back);
			backView.setOnClickListener(this);
		} else {
			backButton = (ImageButton) findViewById(R.id.title_back_btn);
			backLayout = findViewById(R.id.title_left_rl);
			titleView = (TextView)findViewById(R.id.title_center_tv);
			
			backButton.setOnClickListener(this);
			backLayout.setOnClickListener(this);
			
			backButton.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.listinfo_title);
		}
		subjectNameView = (TextView)findViewById(R.id.info_subjectname);
		sessionCodeView = (TextView)findViewById(R.id.info_sessioncode);
		startTimeView = (TextView)findViewById(R.id.info_startime);
		sponsorView = (TextView)findViewById(R.id.info_sponsor);
		candidateNumberView = (TextView)findViewById(R.id.info_candidateNumber);
		stateView = (TextView)findViewById(R.id.info_state);
		candidateStateView = (TextView)findViewById(R.id.info_candidatestate);
		
		scoreView = (TextView)findViewById(R.id.info_score);
		
		scoreLayout = findViewById(R.id.info_score_lly);
		getScoreButton = (Button) findViewById(R.id.info_getscore);
		
		hintView = (TextView) findViewById(R.id.info_hint_tv);
		
		submitButton = (Button) findViewById(R.id.info_submit);
	}

	/**
	 * The clicked view is disabled while it is handled. The finally block re-enables every view
	 * except get-score, which stays disabled through the countdown until showScore hides it or its
	 * catch path enables it.
	 */
	@Override
	public void onClick(View view) {
		try {
			view.setEnabled(false);
	
			switch (view.getId()) {
			case R.id.info_back:
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				setResult(RESULT_CANCELED);
				finish();
				break;
				
			case R.id.info_getscore: {
				
				// Resets and greys the countdown label. The first tick comes after one second, and
				// lastTickMillis opens the 90-second retry window.
				remainingSeconds = 120;
				getScoreButton.setTextColor(getResources().getColor(R.color.color_text_02));
				getScoreButton.setText(getString(R.string.listinfo_getscore) + "(" + remainingSeconds + "s)");
				timerHandler.postDelayed(tickRunnable, 1000);
				
				lastTickMillis = System.currentTimeMillis();
				
				reconnectNetwork();
				networkHelper.start();
				break;
			}
			case R.id.info_submit:
				// Tag 0 closes the screen. Tag 1 uploads directly on Wi-Fi or with no network, and
				// on any other network asks for confirmation first.
				int tag = (Integer) view.getTag();
				if(tag == 0)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				else
				{
					try{
						// 1: wifi, -100: no network
						if(NetworkUtil.getNetworkType(this) == ConnectivityManager.TYPE_WIFI)
						{
							uploadData();
						}
						else {
							if(NetworkUtil.getNetworkType(this) != -100)
							{
								AlertUtils.showAlertWithCancel(this, getString(R.string.infoconfirm_networkalerts_msg), getString(R.string.infoconfirm_continue_btn), new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										uploadData();
										hideLoading();
									}
								}, getString(R.string.infoconfirm_cancel_btn), null);
							}
							else {
								uploadData();
							}
						}
					}catch(Exception e)
					{
						showError(9217, getString(R.string.internalerror_msg));
					}
					
					// Runs as soon as the branch above returns, including while the confirmation
					// alert is still open.
					hideLoading();
				}
				break;
			default:
				break;
			}
		}finally{
	
			if(R.id.info_getscore != view.getId())
			{
				view.setEnabled(true);
			}
		}

	}

	/**
	 * Arms a retry after delayMillis only inside the retry window; isTime true restarts the
	 * window. Example: an error 30 s after the tap gives 30 000 < 90 000, so the request repeats
	 * 10 s later; after 90 s nothing is armed and the countdown simply runs out.
	 */
	public void scheduleRetry(int delayMillis, boolean isTime) {

        if(isTime)
        	lastTickMillis = System.currentTimeMillis();

        if ((System.currentTimeMillis() - lastTickMillis) < timeoutMillis) {
            timedOut = true;
            remainingMillis = delayMillis; 
        }
	}

	@Override
	public void onRequestError(int type, String errorMsg) {
		scheduleRetry(10 * 1000, false);
	}
	

	@Override
	public Object onRequest(int type, Object... p) throws Exception {
		// The score is fetched from the session's own server URL by the session uuid.
		ApiClient api = new ApiClient(session.getServerURL());
		return api.getScore(uuid);
	}

	@Override
	public void onSuccess(int type, Object[] values) {

		try {
			ApiResult result = (ApiResult) values[1];
			if (result.isSuccess()) {
				
				JSONObject data = result.getData();
				int status = data.getInt("status");
				// Status 0 means no score yet, so the request is scheduled again without storing
				// anything.
				if (status == 0) { // not yet
					scheduleRetry(10 * 1000, false);
					return;
				} 
				// first, save score data to session in memory
				Candidate candidate = session.getCandidate();
				// Stored in memory first, because showScore reads the candidate; the database row
				// is then marked 2560 so the session later opens with its score.
				candidate.setScore(data.toString());
				
				// then save score data to database
				TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
				testonlineData.updateScore(uuid, data.toString(), 2560);
				
				// Stops the ticks and renders the score at once instead of waiting for the
				// countdown to reach zero.
				if (!keepTimer) {
					try {
						finished=true;
						timerHandler.removeCallbacks(tickRunnable);

			        	timerHandler.obtainMessage(1).sendToTarget();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				scheduleRetry(10 * 1000, false);
			}

		} catch (Exception e) {
			scheduleRetry(10 * 1000, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Setting finished and removing the tick stops the countdown from touching views after the
		// activity is destroyed.
		try {
			finished=true;
			timerHandler.removeCallbacks(tickRunnable);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes this session the shared Session instance and reloads its session, candidate and
	 * form-file data from the database, clearing the form-file list before reloading it. It then
	 * opens UploadActivity for a result with request code 1.
	 */
	private void uploadData()
	{
		showLoading(getString(R.string.wait));
		Session sharedSession = Session.setInstance(session);
		TestonlineDatabase testonlineData = TestonlineDatabase
				.getInstance(this);
		testonlineData.loadSession(sharedSession);
		testonlineData.loadCandidate(sharedSession);
			
		sharedSession.clearFormFiles(); // then reload the form files data into session

		testonlineData.loadFormFiles(sharedSession);
		Intent intent = new Intent();
		intent.setClass(this, UploadActivity.class);
		intent.putExtra("ForResult", true);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the upload screen marks the data as uploaded and turns the submit
		// button into a close button (tag 0); the request code is not checked.
		if(resultCode == 1)
		{
			submitButton.setText(R.string.listinfo_close_btn);
			submitButton.setTag(0);
			candidateStateView.setText(R.string.listinfo_datauploaded_status);
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	IBinder getInputToken() {
		// Window token of the focused view, or null when nothing has focus.
		return getCurrentFocus()!=null?(getCurrentFocus().getWindowToken() !=null ? getCurrentFocus().getWindowToken() : null):null;
	}
}
