/*
 * Screen for a single candidate that lists the candidate's incidents from the server and opens
 * screens to add or edit one. Each onResume reads the candidate from the intent, fills the header,
 * shows a loading dialog and starts a request. onRequest builds the call from the current Session
 * and testNum, and onSuccess parses the reply into the incidents list that backs the adapter. Both
 * child screens use request code 123, and a reply of 10 from either one closes this screen with
 * result 2055.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.IncidentListAdapter;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.model.Incident;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowdisciplineActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView candidateNumberText;
	private TextView recoveryCodeText;
	private TextView titleText;
	private Button submitButton;
	private ImageButton backButton;
	private IncidentListAdapter adapter;
	private String testNum;
	private String candidateName;
	private int selectedPosition = -1;
	/**
	 * parseIncidents fills this list and onItemClick indexes into it, so list-view positions match
	 * entries here.
	 */
	List<Incident> incidents = new ArrayList<Incident>();
	private ListView historyListView;
	private View leftTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlecandicate);
		bindViews();
		// The status bar is tinted only on API 19 or later, and only when the tint object is
		// non-null and the tablet UI flag is true.
		if (Build.VERSION.SDK_INT >= 19) {
			if (statusBarTint != null) {
				if (getResources().getBoolean(R.bool.use_tablet_ui)) {
					statusBarTint.setTintResource(R.color.color_01);
				}
			}
		}
		// bindListeners needs the views found by bindViews, and it also creates the adapter that
		// parseIncidents later fills.
		bindListeners();

	}

	/**
	 * Runs on every resume, so the list is fetched again after returning from a child screen.
	 * Requires a "candidate" extra of model.candidate.Candidate, or getDisplayName throws. testNum
	 * takes the candidate number, and that is what the request and the child screens receive.
	 */
	private void loadCandidate() {
		Candidate candidate = (Candidate) getIntent().getSerializableExtra(
				"candidate");
		candidateName = candidate.getDisplayName();
		testNum = candidate.getCandidateNumber();
		recoveryCodeText.setText(candidateName);
		candidateNumberText.setText(testNum);
		if (titleText != null)
			titleText.setText(candidateName);
		loadIncidents();
		try {
			networkHelper.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading dialog and gives the screen a fresh request helper; loadCandidate then
	 * starts it, and onRequest fetches the incidents.
	 */
	private void loadIncidents() {
		showLoading(getString(R.string.wait));
		reconnectNetwork();
	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		// Session.getCurrent must return a session, because its code is logged at error level and
		// its id and code go into the incidents call.
		Session session = Session.getCurrent();
		Log.e("tag", session.getSessionCode());

		ApiClient api = new ApiClient();
		return api.getIncidents(session.getSessionId(), testNum,
				session.getSessionCode());
	}

	@Override
	public void onSuccess(int type, Object... values) {
		// The ApiResult comes in as the second value. A failed result, and one that is neither
		// failed nor successful, both show its error number and message.
		ApiResult result = (ApiResult) values[1];
		hideLoading();
		if (result.isFailed()) {
			showError(result.getErrorNo(), result.getMessage());
		} else if (result.isSuccess()) {
			try {
				// Parse exceptions are only printed; the loading dialog has already been hidden
				// above.
				parseIncidents(result.getData());

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			showError(result.getErrorNo(), result.getMessage());
		}
	}

	/**
	 * Each element needs id, incidentNO, incidentContent, incidentInfo, incidentTime and language,
	 * with the three numeric fields read as ints; a missing or mistyped field throws and ends the
	 * loop. For example, with two elements where the second lacks language, the list keeps only
	 * the first and the adapter is not given it.
	 */
	private void parseIncidents(JSONObject data) throws Exception {
		incidents.clear();
		JSONArray incidentslist = data.getJSONArray("incidents");
		for (int i = 0; i < incidentslist.length(); i++) {
			JSONObject jsonincidents = incidentslist.getJSONObject(i);
			Incident incident = new Incident();
			incident.setId(jsonincidents.getInt("id"));
			incident.setIncidentNO(jsonincidents.getInt("incidentNO"));
			incident.setIncidentContent(jsonincidents
					.getString("incidentContent"));
			incident.setIncidentInfo(jsonincidents.getString("incidentInfo"));
			incident.setIncidentTime(jsonincidents.getInt("incidentTime"));
			incident.setLang(jsonincidents.getString("language"));
			incidents.add(incident);
		}
		// The adapter is attached again after each parse so the list view shows the new entries.
		adapter.setIncidents(incidents);
		historyListView.setAdapter(adapter);

	}

	@Override
	public void onRequestError(int type, String errorMsg) {
		// A request failure hides the dialog and shows the error text as a plain message, not as
		// an error number.
		hideLoading();
		showMessage(errorMsg);
	}

	private void bindListeners() {
		submitButton.setOnClickListener(this);
		historyListView.setOnItemClickListener(this);
		adapter = new IncidentListAdapter(this);
		leftTitleView.setOnClickListener(this);
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.title_center_tv);
		titleText.setVisibility(View.VISIBLE);
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);

		submitButton = (Button) findViewById(R.id.info_submit);
		candidateNumberText = (TextView) findViewById(R.id.info_candidateNumber);
		recoveryCodeText = (TextView) findViewById(R.id.recovery_code);
		historyListView = (ListView) findViewById(R.id.historylist_listview);
		leftTitleView = findViewById(R.id.title_left_rl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_back_btn:
			finish();
			break;
		case R.id.info_submit:
			Intent intent = new Intent();
			intent.setClass(ShowdisciplineActivity.this,
					RegdisciplineActivity.class);
			// The add screen receives the candidate number and the display name; request code 123
			// sends its reply to onActivityResult.
			intent.putExtra("TestNum", testNum);
			intent.putExtra("Name", candidateName);
			startActivityForResult(intent, 123);
			break;
		case R.id.title_left_rl://左边
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 123:
			switch (resultCode) {
			// Result 10 from either child is passed on as 2055 and this screen closes. Any other
			// result leaves it open, and onResume fetches the list again.
			case 10:

				setResult(2055);
				finish();
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("tag", "----->onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCandidate();
		Log.v("tag", "----->onResume()");
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row is marked as selected and the list is redrawn before the edit screen
		// opens.
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetInvalidated();
		Intent intent = new Intent();
		intent.setClass(ShowdisciplineActivity.this,
				UpdatedisciplineActivity.class);
		intent.putExtra("TestNum", testNum);
		intent.putExtra("Name", candidateName);
		// position indexes incidents directly, which works because parseIncidents gave the adapter
		// this same list.
		intent.putExtra("ID", incidents.get(position).getId());
		intent.putExtra("IncidentNo", incidents.get(position).getIncidentNO());
		intent.putExtra("IncidentInfo", incidents.get(position)
				.getIncidentInfo());
		intent.putExtra("incidentContent", incidents.get(position)
				.getIncidentContent());
		intent.putExtra("lang", incidents.get(position).getLang());
		intent.putExtra("incidentTime", incidents.get(position)
				.getIncidentTime());
		startActivityForResult(intent, 123);
	}

	@Override
	IBinder getInputToken() {
		// Gives the window token of the focused view, or null when nothing has focus or that view
		// has no token yet.
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}

}
