/*
 * Backs a list of candidates in which some entries are letter-header rows (pinyin mode) and the
 * rest are candidate rows. setCandidates stores the list and rebuilds a map from each header's
 * upper-cased initial to its position, which getPositionForLetter reads for jump-to-letter
 * lookups. getView inflates one layout per row and shows either its header section or its content
 * section. Content rows show a camera or error icon depending on the mode given at construction,
 * and the row whose candidate number matches the one passed to setSelectedCandidate is
 * highlighted. The pinned-header and scroll callbacks do nothing.
 */
package com.telvolin.mtsonline.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.widget.PinnedHeaderListView;

import java.util.HashMap;
import java.util.List;

public class CandidateListAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter{
	final static String TAG = CandidateListAdapter.class.getSimpleName();
	
	private List<Candidate> candidates;
	private HashMap<String,Integer> letterIndex;//upper-case initial -> position of its header row

	private Context context;
	/**
	 * Fixed at construction; decides which candidate flag and which icon getView uses for content
	 * rows.
	 */
	private boolean isTaskPhoto=true;
	/**
	 * Read only when a row is bound, so the highlight appears on rows bound after this is set.
	 */
	private Candidate selectedCandidate=null;
	public CandidateListAdapter(Context context, boolean isTaskPhoto) {
		this.context = context;
		this.isTaskPhoto = isTaskPhoto;
	}
	
	/**
	 * A null list leaves the previous letter map in place, while getCount then reports zero rows.
	 * Duplicate initials keep the later position: headers 'a' at 0 and 'A' at 5 give A→5. Example:
	 * [header a, candidate, candidate, header b] yields {A:0, B:3}.
	 */
	public void setCandidates(List<Candidate> candidates) {
		this.candidates = candidates;
		if (candidates != null){
			if (letterIndex == null){
				letterIndex = new HashMap<String,Integer>();
			}
			letterIndex.clear();
			for (int i=0;i<this.candidates.size();i++){
				if (this.candidates.get(i).isPinyinMode()){
					letterIndex.put(("" + this.candidates.get(i).getInitial()).toUpperCase() , i);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return null == candidates ? 0 : candidates.size();
	}

	@Override
	public Object getItem(int position) {
		return candidates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CandidateViewHolder viewHolder = null;
		// Views are looked up once per inflated row and kept in the tag, so recycled rows skip the
		// lookups.
		if (convertView == null) {
			viewHolder = new CandidateViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.candidatelist_item, null);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.candidatelist_item_name);
			viewHolder.numberText = (TextView) convertView.findViewById(R.id.candidatelist_item_num);
			viewHolder.photoView = (ImageView) convertView.findViewById(R.id.candidatelist_item_img);
			viewHolder.letterText = (TextView) convertView.findViewById(R.id.candidatelist_item_az);
			viewHolder.headerLayout = (RelativeLayout)convertView.findViewById(R.id.candidatelist_item_header);
			viewHolder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.candidatelist_item_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CandidateViewHolder) convertView.getTag();
		}
		
		Candidate candidate = candidates.get(position);
		// Each bind writes the row's current position onto the candidate object itself.
		candidate.setListPosition(position);
		// Every row holds both sections; each branch sets both visibilities because a recycled
		// view may last have shown the other kind of row.
		if (candidate.isPinyinMode()){
			viewHolder.headerLayout.setVisibility(View.VISIBLE);
			viewHolder.contentLayout.setVisibility(View.GONE);
			viewHolder.letterText.setText(("" + candidate.getInitial()).toUpperCase());
		}else{
			viewHolder.nameText.setText(candidate.getDisplayName());
			viewHolder.numberText.setText(candidate.getCandidateNumber());
			// The icon resource is reset on every bind for the same reason. In photo mode, the
			// camera icon marks candidates whose photo is taken. Otherwise, the error icon marks
			// candidates with an incident.
			if (isTaskPhoto){
				viewHolder.photoView.setImageResource(R.mipmap.default_camera);
				if (candidate.isPhotoTaken()){
					viewHolder.photoView.setVisibility(View.VISIBLE);
				}else{
					viewHolder.photoView.setVisibility(View.GONE);
				}
			}else{
				viewHolder.photoView.setImageResource(R.mipmap.default_c_error);
				if (candidate.isIncident()){
					viewHolder.photoView.setVisibility(View.VISIBLE);
				}else{
					viewHolder.photoView.setVisibility(View.GONE);
				}
			}
			
			viewHolder.headerLayout.setVisibility(View.GONE);
			viewHolder.contentLayout.setVisibility(View.VISIBLE);
			// Selection is matched by candidate number, not by object identity, so a different
			// instance with the same value is also highlighted. Header rows are never highlighted.
			if(selectedCandidate!=null&&!selectedCandidate.isPinyinMode()&&!candidate.isPinyinMode()
					&&selectedCandidate.getCandidateNumber().equals(candidate.getCandidateNumber())){
				FileLog.logDebug(TAG, "test "+ selectedCandidate.getCandidateNumber());
				viewHolder.contentLayout.setBackgroundColor(Color.parseColor("#D9D9D9"));
			}else{
				viewHolder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}
		}
		return convertView;
	}

	public void setSelectedCandidate(Candidate can){
		this.selectedCandidate=can;
	}
	
	public Candidate getSelectedCandidate(){
		return this.selectedCandidate;
	}
	
	/**
	 * Stays -1 unless set from within the package; getSelectedItem then returns null, because the
	 * failed lookup's exception is swallowed. A null list also gives null.
	 */
	int selectedPosition=-1;
	public Object getSelectedItem(){
		Object item=null;
		try{
			item=getItem(selectedPosition);
		}catch(Exception ee){}
		return item;
	}

	class CandidateViewHolder {
		RelativeLayout headerLayout;
		RelativeLayout contentLayout;
		TextView nameText;
		ImageView photoView;
		TextView numberText;
		TextView letterText;
	}

	/**
	 * Returns the header position for a letter, or -1 when no map has been built or the key is
	 * absent. Keys are stored upper-case and the presence check uses the letter as passed, so
	 * callers pass an upper-case letter.
	 */
	public int getPositionForLetter(String letter) {
		if ((letterIndex != null) && letterIndex.containsKey(letter)){
			return letterIndex.get(letter.toUpperCase());
		}else return -1;
	}

	/**
	 * Always reports state 0; configureHeader below leaves the header view untouched.
	 */
	@Override
	public int getHeaderState(int position) {
		return 0;
	}

	@Override
	public void configureHeader(View header, int position, int alpha) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
}
