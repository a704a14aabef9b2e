/*
 * Shows one row per session with subject, sponsor, start time and a status text and icon, and
 * highlights the position set through setSelectedPosition. Each candidate status code maps to a
 * text, a colour and the icon's enabled state. Separator lines show only above the first row and
 * below the last. getView sets every changing attribute on each bind, because rows are recycled
 * and would otherwise keep another row's look.
 */
package com.telvolin.mtsonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;

import java.util.List;

public class SubjectListAdapter extends BaseAdapter {

	Context context;

	private List<Session> sessions;
	private int selectedPosition=-1;
	
	public SubjectListAdapter(Context context) {
		this.context = context;
	}

	public void setSessions(List<Session> sessions) {
		this.sessions = sessions;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before setSessions.
		return sessions == null ? 0 : sessions.size();
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubjectViewHolder viewHolder = null;
		// Views are looked up once per inflated row and reused through the tag.
		if (convertView == null) {
			viewHolder = new SubjectViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem, null);
			viewHolder.rootView=convertView;
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.subjectname);
			viewHolder.sponsorText = (TextView) convertView.findViewById(R.id.subjectsponsor);
			viewHolder.startTimeText = (TextView) convertView.findViewById(R.id.subjectstartime);
			viewHolder.stateText = (TextView) convertView.findViewById(R.id.subjectstate);
			viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.subjectstateicon);
			viewHolder.topLine=convertView.findViewById(R.id.listitem_line_top);
			viewHolder.bottomLine=convertView.findViewById(R.id.listitem_line_bottom);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SubjectViewHolder) convertView.getTag();
		}
		
		Session session = sessions.get(position);
		viewHolder.nameText.setText(session.getSubject());
		viewHolder.sponsorText.setText(context.getString(R.string.list_sponsor_status) + session.getSponsor());
		viewHolder.startTimeText
				.setText(context.getString(R.string.list_testtime_status) + session.formatTime(context));
		// 1792 and 2560 enable the icon with circle_01; 2304 and 2048 get the not-scored text;
		// 1536 and every other value share the not-uploaded text. All of these other cases disable
		// the icon and use circle_02.
		if (session.getCandidate().getStatus() == 1792) {
			viewHolder.stateText.setText(R.string.list_testended_status);
			viewHolder.stateText.setTextColor(context.getResources().getColor(R.color.circle_01));
			viewHolder.stateIcon.setEnabled(true);
		} else if (session.getCandidate().getStatus() == 2560) {
			viewHolder.stateText.setText(R.string.list_hasscore_status);
			viewHolder.stateText.setTextColor(context.getResources().getColor(R.color.circle_01));
			viewHolder.stateIcon.setEnabled(true);
		} else if (session.getCandidate().getStatus() == 2304
				|| session.getCandidate().getStatus() == 2048) {
			viewHolder.stateText.setText(R.string.list_notscore_status);
			viewHolder.stateText.setTextColor(context.getResources().getColor(R.color.circle_02));
			viewHolder.stateIcon.setEnabled(false);
		} else if (session.getCandidate().getStatus() == 1536) {
			viewHolder.stateIcon.setEnabled(false);
			viewHolder.stateText.setText(R.string.list_nouploaded_status);
			viewHolder.stateText.setTextColor(context.getResources().getColor(R.color.circle_02));
		} else {
			viewHolder.stateIcon.setEnabled(false);
			viewHolder.stateText.setText(R.string.list_nouploaded_status);
			viewHolder.stateText.setTextColor(context.getResources().getColor(R.color.circle_02));
		}
		
		// Selected row: white text on the selector colour. stateText keeps the colour the status
		// block gave it. Selection is by position, so if the list changes it stays on the index,
		// not on the session.
		if(selectedPosition==position){
			int white=context.getResources().getColor(R.color.White);
			viewHolder.nameText.setTextColor(white);
			viewHolder.sponsorText.setTextColor(white);
			viewHolder.startTimeText.setTextColor(white);
			viewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.selector));
		}else{
			viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_grey));
			int color02=context.getResources().getColor(R.color.color_text_02);
			viewHolder.sponsorText.setTextColor(color02);
			viewHolder.startTimeText.setTextColor(color02);
			viewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.White));
		}
		
		// Example with three rows: position 0 shows only the top line, 1 shows neither, and 2
		// shows only the bottom line; a single row shows both.
		if(position==0){ //第一个条目
			viewHolder.topLine.setVisibility(View.VISIBLE);
			if(position==sessions.size()-1){ //第一个又是最后一个
				viewHolder.bottomLine.setVisibility(View.VISIBLE);
			}else{
				viewHolder.bottomLine.setVisibility(View.GONE);			
			}
		}else if(position==sessions.size()-1){ //最后一个
			viewHolder.topLine.setVisibility(View.GONE);
			viewHolder.bottomLine.setVisibility(View.VISIBLE);
		}else{ //中间
			viewHolder.topLine.setVisibility(View.GONE);
			viewHolder.bottomLine.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Takes effect on the next bind; the initial -1 matches no row.
	 */
	public void setSelectedPosition(int position){
		this.selectedPosition=position;
	}
	
	public class SubjectViewHolder {
		View rootView;
		ImageView stateIcon;
		TextView nameText;
		TextView sponsorText;
		TextView startTimeText;
		TextView stateText;
		View topLine;
		View bottomLine;
	}
}
