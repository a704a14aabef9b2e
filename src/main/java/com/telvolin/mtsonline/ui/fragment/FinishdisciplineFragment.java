/*
 * Shows a completion screen that sends 2056 to its parent as soon as its view is created. The
 * continue button or the right title then sends 2055 and removes the screen. In the parents shown
 * here, 2056 is passed on as 2055, while 2055 also makes the activity request the selected
 * candidate's details.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class FinishdisciplineFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener {

	private TextView titleView;
	private TextView rightTitleView;
	private Button continueButton;
	private View rightTitleLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.submitinfo_fragment, container,
				false);

		bindViews(view);
		bindClickListeners();

		// Sent during view creation, before the user acts, so the parent chain reacts as soon as
		// this screen appears.
		notifyParent(2056);

		view.setOnTouchListener(this);

		// Overrides the VISIBLE set in bindViews; INVISIBLE keeps the title's space in the layout.
		titleView.setVisibility(View.INVISIBLE);

		return view;
	}

	private void bindClickListeners() {
		continueButton.setOnClickListener(this);
		rightTitleLayout.setOnClickListener(this);
	}

	private void bindViews(View view) {
		titleView = (TextView) view.findViewById(R.id.title_center_tv);
		titleView.setVisibility(View.VISIBLE);
		rightTitleView = (TextView) view.findViewById(R.id.title_right_tv);
		rightTitleView.setVisibility(View.VISIBLE);
		rightTitleView.setText(R.string.finished_title);
		continueButton = (Button) view.findViewById(R.id.recovery_continue);
		rightTitleLayout = view.findViewById(R.id.title_right_rl);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.recovery_continue:
		case R.id.title_right_rl:
			finishDiscipline();
			break;

		default:
			break;
		}
	}

	private void finishDiscipline() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
		// The keyboard is hidden first, while this fragment's views still give a window token, and
		// the parent is told before the fragment removes itself.
		notifyParent(2055);
		closeFragment();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}
}
