/*
 * Shows an administrator the state of the current exam session, read from the candidate Session
 * singleton, and lets them refresh it, start it or open the candidate lists. onResume and the
 * refresh buttons call startRefresh, while the start button calls startTest. Each of these sets
 * the request type on networkHelper to a view id, and onRequest and onSuccess branch on that same
 * id. A successful refresh copies the new fields into the Session through applyAdminSession, which
 * then redraws the screen with refreshInfo; a successful start triggers another refresh. The
 * Session is also written to and read back from the instance-state bundle, so it survives activity
 * recreation.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.NetworkUtil;

import org.json.JSONObject;

//管理员登录成功显示界面
public class TestInforActivity extends BaseActivity implements OnClickListener {
	private TextView sponsorText;
	private TextView subjectNameText;
	private TextView startTimeText;
	private TextView totalCandidateText;
	private TextView testingCountText;
	private TextView finishedCountText;
	private TextView photoPercentText;
	private TextView disciplinePercentText;
	private TextView centerTitleView;
	private TextView statusText;
	private View disciplineLayout;
	private View photoLayout;
	private Button startTestButton;
	private View regLayout;
	private View leftTitleLayout;
	private View rightTitleLayout;
	private View startTestLine;
	private View statsLayout;
	private ImageView publishImage;
	/**
	 * Holds the session code from the last redraw; refreshInfo splits its first eight characters
	 * for display.
	 */
	private String adminId;
	private ImageButton backButton;
	/**
	 * Start type from the last refresh: 1 hides the start button and its divider, and 2 shows
	 * them.
	 */
	private int sessionType;
	private ImageButton rightUpdateButton;
	private int photoRequired;
	/**
	 * Status from the last refresh; 11 and 16 always hide the start button, and 16 also hides the
	 * photo and discipline rows.
	 */
	private int sessionStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testinfor);
		bindViews();

		// On KitKat and later with the tablet UI, the status bar tint is set to color_01;
		// statusBarTint is inherited from BaseActivity and may be null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarTint != null) {
			if (getResources().getBoolean(R.bool.use_tablet_ui)) {
				statusBarTint.setTintResource(R.color.color_01);
			}
		}
		
		bindListeners();

		if (centerTitleView != null) {
			centerTitleView.setText(R.string.listinfo_title);
		}
		
		// The tablet UI hides the title text after it has been set; INVISIBLE still keeps its
		// space in the layout.
		if (getResources().getBoolean(R.bool.use_tablet_ui)) {
			centerTitleView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Session must be Serializable for putSerializable; it is stored before calling super so
		// the bundle carries it on recreation.
		outState.putSerializable("adminSession", Session.getCurrent());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The singleton is restored here, which happens before onResume, so the refresh started in
		// onResume can already read the session id and code.
		Session adminSession = (Session) savedInstanceState.get("adminSession");
		Session.setCurrent(adminSession);
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Redraws every view from the current Session. It expects a session code of at least eight
	 * characters; for example, a code of 12345678 is shown as 1234-5678.
	 */
	public void refreshInfo() {
		Session adminSession = Session.getCurrent();
		adminId = adminSession.getSessionCode();
		String codeStart = adminId.substring(0, 4);
		String codeEnd = adminId.substring(4, 8);
		sponsorText.setText(codeStart + "-" + codeEnd);

		// The raw status number is shown first and replaced below by a label only for statuses 1,
		// 5, 11 and 16; any other status stays on screen as its number.
		statusText.setText(String.valueOf(adminSession.getStatus()));
		sessionStatus = adminSession.getStatus();

		subjectNameText.setText(adminSession.getSubject());

		startTimeText.setText(adminSession.formatTime(this));

		sessionType = adminSession.getStartType();
		// Start types other than 1 and 2 leave the button as it was; the status checks below can
		// hide it again afterwards.
		if (sessionType == 1) {
			startTestButton.setVisibility(View.GONE);
			startTestLine.setVisibility(View.GONE);
		} else if (sessionType == 2) {
			startTestButton.setVisibility(View.VISIBLE);
			startTestLine.setVisibility(View.VISIBLE);
		}

		if (sessionStatus == 1) {
			statusText.setText(R.string.publish);
		} else if (sessionStatus == 5) {
			statusText.setText(R.string.unTest);
		} else if (sessionStatus == 11) {
			statusText.setText(R.string.Testing);
			startTestButton.setVisibility(View.GONE);
			startTestLine.setVisibility(View.GONE);
		} else if (sessionStatus == 16) {
			statusText.setText(R.string.TestOver);
			startTestButton.setVisibility(View.GONE);
			startTestLine.setVisibility(View.GONE);
		}

		totalCandidateText.setText(String.valueOf(adminSession.getCandidateTotalNumber()));

		testingCountText.setText(String.valueOf(adminSession.getCandidateJoinNumber()));

		finishedCountText.setText(String.valueOf(adminSession.getCandidateSubmitNumber()));

		photoRequired = adminSession.getPhotoRequired();
		// The discipline and stats rows appear only when photos are required and the status is not
		// 16.
		if (photoRequired == 0 || sessionStatus == 16) {
			disciplineLayout.setVisibility(View.GONE);
			statsLayout.setVisibility(View.GONE);
		} else {
			disciplineLayout.setVisibility(View.VISIBLE);
			statsLayout.setVisibility(View.VISIBLE);
		}

		// Counts are shown as part/total with no division, so a total of 0 is displayed safely;
		// for example, 3 photos among 20 candidates reads 3/20.
		photoPercentText.setText(String.valueOf(adminSession.getCandidatePhotoNumber()) + "/" + String.valueOf(adminSession.getCandidateTotalNumber()));

		disciplinePercentText.setText(String.valueOf(adminSession.getCandidateIncidentNumber()) + "/" + String.valueOf(adminSession.getCandidateTotalNumber()));

	}

	/**
	 * Shows the loading dialog and runs the refresh request in the background; setType selects the
	 * branch taken in both onRequest and onSuccess.
	 */
	private void startRefresh() {
		reconnectNetwork();
		try {
			showLoading(getString(R.string.Refresh));
			networkHelper.setType(R.id.title_right_rl);
			// The argument array passed here is not read by onRequest.
			networkHelper.start(new Object[] { true });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike a refresh, this shows a short toast rather than the loading dialog.
	 */
	private void startTest() {
		reconnectNetwork();
		try {
			AlertUtils.showShortToast(getApplicationContext(), getString(R.string.begintest));
			networkHelper.setType(R.id.btn_starttest);
			networkHelper.start(new Object[] { true });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object onRequest(int id, Object... args) throws Exception {
		Session cur = Session.getCurrent();
		ApiClient client = new ApiClient();
		if(id == R.id.title_right_rl) {
			//管理员点击刷新按钮
			return client.refreshSession(cur.getSessionId(), cur.getSessionCode());
		} else if(id == R.id.btn_starttest) {
			//管理员点击开始测试按钮
			return client.startSession(cur.getSessionId(), cur.getSessionCode());
		} else {
			return "";
		}
	}

	@Override
	public void onSuccess(int action, Object... args) {
		try {
			// args[1] must hold an ApiResult; anything else throws, is logged, and is reported as
			// internal error 9201 by the catch below.
			ApiResult apiResult = (ApiResult) args[1];
			hideLoading();
			// A failed result stops here. In each case below, a result that is neither failed nor
			// successful is also reported through showError.
			if (apiResult.isFailed()) {
				showError(apiResult.getErrorNo(), apiResult.getMessage());
				return;	
			}

			switch (action) {
			case R.id.btn_starttest:
				if(apiResult.isSuccess()) {
					// After a successful start, a refresh fetches the new status, and the start
					// button is hidden straight away without waiting for it.
					startRefresh();
					startTestButton.setVisibility(View.GONE);
					startTestLine.setVisibility(View.GONE);
				} else {
					hideLoading();
					showError(apiResult.getErrorNo(), apiResult.getMessage());
					return;
				}
				break;

			case R.id.title_right_rl:
				if(apiResult.isSuccess()) {
					applyAdminSession(apiResult.getData());  //更新数据
				} else {
					hideLoading();
					showError(apiResult.getErrorNo(), apiResult.getMessage());
					return;	
				}
				break;
			}
		} catch(Exception e) {
			FileLog.logException(TAG, e);
			showError(9201, getString(R.string.internalerror_msg));
			return;
		} finally {
			// Runs after every path through the method, including the early returns and the catch.
			hideLoading();
		}
	}

	/**
	 * Updates the existing Session in place and then redraws the screen. Any missing key makes
	 * getInt or getString throw, which leaves the Session partly updated and lands in onSuccess's
	 * catch.
	 */
	private void applyAdminSession(JSONObject data) throws Exception {
		Session adminSession = Session.getCurrent();
		adminSession.setType(data.getInt("type"));
		adminSession.setStatus(data.getInt("status"));
		adminSession.setStartType(data.getInt("startType"));
		adminSession.setSubject(data.getString("subjectName"));
		adminSession.setStartTime(data.getInt("startTime"));
		adminSession.setDuration(data.getInt("duration"));
		adminSession.setTestTimeRender(data.getInt("testTimeRender"));
		adminSession.setPhotoRequired(data.getInt("photoRequired"));
		adminSession.setCandidateTotalNumber(data.getInt("candidateTotalNumber"));
		adminSession.setCandidateJoinNumber(data.getInt("candidateJoinNumber"));
		adminSession.setCandidateSubmitNumber(data.getInt("candidateSubmitNumber"));
		adminSession.setCandidatePhotoNumber(data.getInt("candidatePhotoNumber"));
		adminSession.setCandidateIncidentNumber(data.getInt("candidateIncidentNumber"));

		refreshInfo(); //更新界面
	}

	@Override
	public void onRequestError(int id, String message) {
		hideLoading();
		showMessage(message);
	}

	private void bindListeners() {
		// The back button's listener is already set in bindViews, so it is not registered again
		// here.
		disciplineLayout.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
		startTestButton.setOnClickListener(this);
		regLayout.setOnClickListener(this);

		leftTitleLayout.setOnClickListener(this);
		rightTitleLayout.setOnClickListener(this);
		rightUpdateButton.setOnClickListener(this);

	}

	private void bindViews() {
		sponsorText = (TextView) findViewById(R.id.subjectsponsor);
		subjectNameText = (TextView) findViewById(R.id.info_subjectname);
		startTimeText = (TextView) findViewById(R.id.subjectstartime);
		totalCandidateText = (TextView) findViewById(R.id.totalNum);
		testingCountText = (TextView) findViewById(R.id.testingNum);
		finishedCountText = (TextView) findViewById(R.id.finishedNum);
		photoPercentText = (TextView) findViewById(R.id.photopercent);
		disciplinePercentText = (TextView) findViewById(R.id.disciplinepercent);

		statusText = (TextView) findViewById(R.id.teststatus);

		centerTitleView = (TextView) findViewById(R.id.title_center_tv);
		centerTitleView.setVisibility(View.VISIBLE);

		disciplineLayout = findViewById(R.id.discipline_img);
		photoLayout = (ImageView) findViewById(R.id.photo_img);
		rightUpdateButton = (ImageButton) findViewById(R.id.title_right_update);
		rightUpdateButton.setVisibility(View.VISIBLE);

		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		startTestButton = (Button) findViewById(R.id.btn_starttest);
		regLayout = findViewById(R.id.relat_reg);

		leftTitleLayout = findViewById(R.id.title_left_rl);

		rightTitleLayout = findViewById(R.id.title_right_rl);
		startTestLine = findViewById(R.id.line_starttest);
		statsLayout = findViewById(R.id.linear01);
		publishImage = (ImageView) findViewById(R.id.img_publish);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_starttest:
			//点击开始测试
			AlertUtils.showConfirmDialog(this, getString(R.string.start_testing), getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View view) {
					startTest();
				}
			}, getString(R.string.cancel), new OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			break;
		case R.id.title_left_rl:
		case R.id.title_back_btn:
			confirmQuit();
			break;

		// Both candidate views need a network and at least one candidate; the status extra is 0
		// for the discipline view and 1 for the registration view.
		case R.id.discipline_img: //违纪学生统计，有考生的情况下可以查看学生信息
			if (!isNetworkAvailable()) {
				AlertUtils.showShortToast(getApplicationContext(), getString(R.string.badnetwork_msg));
				return;
			}
			// The candidate check reads the displayed total, so it reflects the last redraw; a
			// total shown as 0 blocks the list.
			if (totalCandidateText.getText().toString().equals("0")) {
				AlertUtils.showShortToast(getApplicationContext(), getString(R.string.noCandidate));
			} else {
				Intent intent = new Intent();
				intent.setClass(this, CandidateListActivity.class);
				intent.putExtra("status", 0);
				startActivity(intent);
			}
			break;

		case R.id.title_right_rl:
		case R.id.title_right_update:
			startRefresh();
			break;

		case R.id.relat_reg: //有考生的情况下可以查看学生信息
			if (!isNetworkAvailable()) {
				AlertUtils.showShortToast(getApplicationContext(), getString(R.string.badnetwork_msg));
				return;
			}
			if (totalCandidateText.getText().toString().equals("0")) {
				AlertUtils.showShortToast(getApplicationContext(), getString(R.string.noCandidate));
			} else {
				Intent intent = new Intent();
				intent.setClass(this, CandidateListActivity.class);
				intent.putExtra("status", 1);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same quit confirmation as the title back button.
		confirmQuit();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A refresh runs every time the activity comes to the foreground, including the first
		// launch, and it is the only thing that fills the views.
		startRefresh();
	}

	private void confirmQuit() {
		AlertUtils.showConfirmDialog(this, getString(R.string.adminquit), getString(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		}, getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
	}

	/**
	 * Only network type -100 counts as no network; every other value is treated as available.
	 */
	private boolean isNetworkAvailable() {
		if (NetworkUtil.getNetworkType(this) == -100) {
			return false;
		}
		return true;
	}

	@Override
	IBinder getInputToken() {
		// Returns the focused view's window token, or null when no view has focus or the focused
		// view is not attached.
		View focused = getCurrentFocus();
		if (focused != null && focused.getWindowToken() != null) {
			return focused.getWindowToken();
		}
		return null;
	}
}
