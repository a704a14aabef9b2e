/*
 * Shows candidates in a pinned-header list and a search list, and opens the picked candidate's
 * detail pane in the activity's right-hand container. Both lists share one click handler. It hides
 * the keyboard, ignores pinyin-mode items and repeat picks, and records the selection in the
 * clicked list's adapter. It then places a photo fragment or an incident fragment, depending on
 * CandidateListActivity's photo mode. The detail fragment gets this fragment as its parent, so
 * code 2055 coming back through onResult resets and refreshes the activity's list.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.CandidateListAdapter;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.ui.CandidateListActivity;
import com.telvolin.mtsonline.widget.PinnedHeaderListView;

public class CandidateListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private PinnedHeaderListView pinnedListView;
	private ListView searchListView;
	private EditText searchEditText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.candidatelist_fragment,
				container, false);

		pinnedListView = (PinnedHeaderListView) view
				.findViewById(R.id.candidatelist_listview);
		searchListView = (ListView) view
				.findViewById(R.id.candidatelist_searchlistview);

		searchEditText = (EditText) view
				.findViewById(R.id.candidatelist_search_content);

		// One listener serves both lists; onItemClick tells them apart only through the parent it
		// is given.
		pinnedListView.setOnItemClickListener(this);
		searchListView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The keyboard is hidden on every click, before any of the early returns below.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		Candidate candidate = (Candidate) parent.getAdapter().getItem(position);

		if (candidate.isPinyinMode()) {
			return;
		}

		// Expects each list's tag to hold its CandidateListAdapter, since the selection is stored
		// in that adapter and not in this fragment.
		CandidateListAdapter adapter = (CandidateListAdapter) parent.getTag();
		// Picking the candidate whose number matches the current selection returns here, so the
		// detail pane is not rebuilt.
		if (adapter.getSelectedCandidate() != null
				&& adapter.getSelectedCandidate().getCandidateNumber()
						.equals(candidate.getCandidateNumber())) {
			return;
		}

		adapter.setSelectedCandidate(candidate);
		adapter.notifyDataSetInvalidated();

		CandidateListActivity candidatelist = (CandidateListActivity) getActivity();

		if (candidatelist.isPhotoMode()) {
			CandidatePhotoFragment fragment = new CandidatePhotoFragment();

			fragment.setCandidate(candidate);
			fragment.setParentFragment(this);
			// replace drops every fragment in the container, including the screens that detail
			// fragments stack on top with add.
			getFragmentManager().beginTransaction()
					.replace(R.id.candidatelist_rightdetails, fragment)
					.commit();
		} else {
			CandidateShowDispFragment showfragment = new CandidateShowDispFragment();

			showfragment.setCandidate(candidate);
			showfragment.setParentFragment(this);
			getFragmentManager().beginTransaction()
					.replace(R.id.candidatelist_rightdetails, showfragment)
					.commit();
		}
	}

	@Override
	public void onResult(int code) {
		super.onResult(code);

		// Only 2055 acts; the detail fragments shown here forward both their own 2055 and 2056 as
		// 2055 before it arrives.
		if (code == 2055) {
			CandidateListActivity candidatelist = (CandidateListActivity) getActivity();
			candidatelist.setStatusFilter(0);
			candidatelist.setShowDetail(false);
			candidatelist.onRefresh();
			candidatelist.resetSearch();
		}
	}

}
