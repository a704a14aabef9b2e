/*
 * Shows one candidate's incident history and opens screens to add or edit incidents. onCreateView
 * fills the header from the candidate and starts an AsyncRequest, whose onRequest fetches
 * incidents for the current Session through ApiClient. onSuccess parses the returned JSON into the
 * incidents list that backs historyAdapter. The submit button adds a RegdisciplineFragment and a
 * history row adds an UpdatedisciplineFragment, both on top with this as parent; their codes
 * return through onResult and go up as 2055.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.IncidentListAdapter;
import com.telvolin.mtsonline.model.Incident;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.ui.CandidateListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CandidateShowDispFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Candidate candidate;

	private TextView titleView;
	private Button submitButton;
	private TextView candidateNumberView;
	private TextView recoveryCodeView;

	private ListView historyListView;

	private IncidentListAdapter historyAdapter;

	/**
	 * Backs historyAdapter; onItemClick uses a row's position directly as an index into this list.
	 */
	private List<Incident> incidents = new ArrayList<Incident>();

	public void setCandidate(Candidate candidate) {
		this.candidate = candidate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.candidateshowdis_fragment,
				container, false);

		bindViews(view);
		bindListeners();

		if (titleView != null)
			titleView.setText(candidate.getDisplayName());
		recoveryCodeView.setText(candidate.getDisplayName());
		candidateNumberView.setText(candidate.getCandidateNumber());

		loadData();

		historyAdapter = new IncidentListAdapter(view.getContext());

		return view;
	}

	/**
	 * Rebuilds the presenter with this fragment as listener before running it; exceptions thrown
	 * while starting are only printed.
	 */
	private void loadData() {
		initPresenter();
		try {
			presenter.tryExecute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		Session session = Session.getCurrent();
		Log.e("tag", session.getSessionCode());
		ApiClient api = new ApiClient();

		return api.getIncidents(session.getSessionId(),
				candidate.getCandidateNumber(), session.getSessionCode());
	}

	@Override
	public void onSuccess(int type, Object... values) {
		// Expects the ApiResult at index 1 of values. A failed result, or one that is neither
		// failed nor successful, shows its error number and message through the activity. A JSON
		// error while parsing is only printed.
		ApiResult result = (ApiResult) values[1];
		if (result.isFailed()) {
			showError(result.getErrorNo(), result.getMessage());
		} else if (result.isSuccess()) {
			try {
				parseIncidents(result.getData());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			showError(result.getErrorNo(), result.getMessage());
		}
	}

	@Override
	public void onRequestError(int type, String errorMsg) {
		super.onRequestError(type, errorMsg);
	}

	/**
	 * Expects data.incidents to be an array of objects with int id, incidentNO and incidentTime
	 * and string incidentContent, incidentInfo and language; a missing or mistyped key throws
	 * before the adapter is attached. Rows are appended to incidents, which is not cleared here.
	 */
	private void parseIncidents(JSONObject data) throws Exception {
		JSONArray incidentslist = data.getJSONArray("incidents");
		for (int i = 0; i < incidentslist.length(); i++) {
			JSONObject jsonincidents = incidentslist.getJSONObject(i);
			Incident incident = new Incident();
			incident.setId(jsonincidents.getInt("id"));
			incident.setIncidentNO(jsonincidents.getInt("incidentNO"));
			incident.setIncidentContent(jsonincidents.getString("incidentContent"));
			incident.setIncidentInfo(jsonincidents.getString("incidentInfo"));
			incident.setIncidentTime(jsonincidents.getInt("incidentTime"));
			incident.setLang(jsonincidents.getString("language"));
			this.incidents.add(incident);
		}
		historyAdapter.setIncidents(incidents);
		historyListView.setAdapter(historyAdapter);
	}

	private void bindViews(View view) {
		titleView = (TextView) view.findViewById(R.id.title_center_tv);
		titleView.setVisibility(View.VISIBLE);
		submitButton = (Button) view.findViewById(R.id.info_submit);
		candidateNumberView = (TextView) view
				.findViewById(R.id.info_candidateNumber);
		recoveryCodeView = (TextView) view.findViewById(R.id.recovery_code);
		historyListView = (ListView) view
				.findViewById(R.id.historylist_listview);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.title_back_btn:
		case R.id.title_left_rl:
			closeFragment();
			break;

		case R.id.info_submit:
			// Added on top with add, so this fragment and its history stay beneath the new screen
			// and receive its result codes.
			RegdisciplineFragment fragment = new RegdisciplineFragment();
			fragment.setDisplayName(candidate.getDisplayName());
			fragment.setCandidateNumber(candidate.getCandidateNumber());
			fragment.setParentFragment(this);
			getFragmentManager().beginTransaction()
					.add(R.id.candidatelist_rightdetails, fragment).commit();
			break;

		default:
			break;
		}
	}

	private void bindListeners() {
		submitButton.setOnClickListener(this);
		historyListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Highlights the row, then copies that incident's fields into the edit screen; position
		// indexes incidents, the list passed to the adapter.
		historyAdapter.setSelectedPosition(position);
		historyAdapter.notifyDataSetInvalidated();

		String sExamNo = candidate.getCandidateNumber();
		String sName = candidate.getDisplayName();
		int incidentId = incidents.get(position).getId();
		int incidentNo = incidents.get(position).getIncidentNO();
		String incidentInfo = incidents.get(position).getIncidentInfo();
		String incidentContent = incidents.get(position).getIncidentContent();
		int incidentTime = incidents.get(position).getIncidentTime();
		String lang = incidents.get(position).getLang();
		UpdatedisciplineFragment fragment = new UpdatedisciplineFragment();
		fragment.setParentFragment(this);
		fragment.setRecordData(sExamNo, sName, incidentId, incidentNo, incidentInfo,
				incidentContent, lang, incidentTime);
		getFragmentManager().beginTransaction()
				.add(R.id.candidatelist_rightdetails, fragment).commit();
	}

	@Override
	public void onResult(int code) {
		super.onResult(code);
		// Works as in CandidatePhotoFragment: 2055 requests the selected candidate's details and
		// goes up, while 2056 goes up as 2055 alone.
		if (code == 2055) {
			CandidateListActivity activity = (CandidateListActivity) getActivity();
			activity.requestDetailOnSelect();
			notifyParent(2055);
		} else if (code == 2056) {
			notifyParent(2055);
		}
	}

}
