/*
 * Shows a list of incidents, one row per entry, with the incident text and a date-and-time line.
 * setIncidents must be called with a list before the list view asks for a count, since getCount
 * reads its size directly.
 */
package com.telvolin.mtsonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Incident;
import com.telvolin.mtsonline.util.PrefUtil;

import java.util.List;

public class IncidentListAdapter extends BaseAdapter {

	Context context;

	private List<Incident> incidents;
	private int selectedPosition=-1;
	
	public IncidentListAdapter(Context context) {
		this.context = context;
	}

	public void setIncidents(List<Incident> incidents) {
		this.incidents = incidents;
	}

	@Override
	public int getCount() {
		return incidents.size();
	}

	@Override
	public Object getItem(int position) {
		return incidents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IncidentViewHolder viewHolder = null;
		// Views are looked up once per inflated row and cached in the tag for recycled rows.
		if (convertView == null) {
			viewHolder = new IncidentViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.disciplinelist, null);
			viewHolder.rootView=convertView;
			viewHolder.sponsorText = (TextView) convertView.findViewById(R.id.subjectsponsor);
			viewHolder.startTimeText = (TextView) convertView.findViewById(R.id.subjectstartime);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (IncidentViewHolder) convertView.getTag();
		}
		
		// The same int goes to both PrefUtil formatters and the two results are joined by one
		// space, giving a "date time" string.
		int second = incidents.get(position).getIncidentTime();
		String sIncidentTime = PrefUtil.formatDate(context, second) + " "
				+ PrefUtil.formatTime(context, second);
		viewHolder.sponsorText.setText(incidents.get(position).getIncidentContent());
		viewHolder.startTimeText
				.setText(sIncidentTime);
		
		return convertView;
	}

	public void setSelectedPosition(int position){
		this.selectedPosition=position;
	}
	
	public class IncidentViewHolder {
		View rootView;
		TextView sponsorText;
		TextView startTimeText;
	}
}
