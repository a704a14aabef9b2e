/*
 * Shows three mutually exclusive status options, preselects the index passed as "selectstatus",
 * and returns the chosen index in the same extra with result code 2033. The "isphoto" extra only
 * changes the labels of options 1 and 2 between photo-taken and disciplinary wording. The result
 * is set whether the user leaves through the title bar or the system back button, so the caller
 * always receives the current selection.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvolin.assessment.R;

public class CandidateSelectActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView titleTextView;
    private ImageButton backButton;
    private View titleLeftLayout;
    private View statusOption0View;
    private View statusOption1View;
    private View statusOption2View;
    private TextView statusText0View;
    private TextView statusText1View;
    private TextView statusText2View;
    /**
     * Holds 0, 1 or 2 after any click. The incoming value is used unchecked, and anything other
     * than 0 or 1 preselects option 2.
     */
    private int selectedStatus=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.candidateselect);
        selectedStatus = getIntent().getIntExtra("selectstatus", 0);
        boolean isphotoselect  = getIntent().getBooleanExtra("isphoto", false);
        findViews();
        bindClickListeners();
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.candidateselect_title);
		backButton.setVisibility(View.VISIBLE);
		titleLeftLayout.setVisibility(View.VISIBLE);
		if(selectedStatus==0){
			statusOption0View.setSelected(true);
		}else if(selectedStatus==1){
			statusOption1View.setSelected(true);
		}else {
			statusOption2View.setSelected(true);
		}
		// The option 0 label is not changed here; only options 1 and 2 switch wording.
		if(isphotoselect){
			statusText1View.setText(R.string.candidateselect_statustask);
			statusText2View.setText(R.string.candidateselect_statusnotask);
		}else{
			statusText1View.setText(R.string.candidateselect_statusdisciplinary);
			statusText2View.setText(R.string.candidateselect_statusnodisciplinary);
		}
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);
        statusOption0View.setOnClickListener(this);
        statusOption1View.setOnClickListener(this);
        statusOption2View.setOnClickListener(this);
    }

    private void findViews() {
        titleTextView = (TextView) findViewById(R.id.title_center_tv);
        backButton = (ImageButton) findViewById(R.id.title_back_btn);
        titleLeftLayout = findViewById(R.id.title_left_rl);
        statusOption0View=findViewById(R.id.candidateselect_status0);
        statusOption1View=findViewById(R.id.candidateselect_status1);
        statusOption2View=findViewById(R.id.candidateselect_status2);
        statusText0View=(TextView)findViewById(R.id.candidateselect_statustv0);
        statusText1View=(TextView)findViewById(R.id.candidateselect_statustv1);
        statusText2View=(TextView)findViewById(R.id.candidateselect_statustv2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break on purpose, so the back button falls through to the title-area
            // case and returns the selection the same way.
            case R.id.title_back_btn:
                
            case R.id.title_left_rl:
            	Intent intent=new Intent();
            	intent.putExtra("selectstatus", selectedStatus);
            	// The result is set before finish so the caller receives the index, even if the
            	// user did not change it.
            	setResult(2033, intent);
                finish();
                break;
            // Each option clears the other two, so exactly one view is selected and matches
            // selectedStatus.
            case R.id.candidateselect_status0:
            	statusOption0View.setSelected(true);
            	statusOption1View.setSelected(false);
            	statusOption2View.setSelected(false);
            	selectedStatus=0;
            	break;
            case R.id.candidateselect_status1:
            	statusOption0View.setSelected(false);
            	statusOption1View.setSelected(true);
            	statusOption2View.setSelected(false);
            	selectedStatus=1;
            	break;
            case R.id.candidateselect_status2:
            	statusOption0View.setSelected(false);
            	statusOption1View.setSelected(false);
            	statusOption2View.setSelected(true);
            	selectedStatus=2;
            	break;
        }
    }
    
    @Override
	public void onBackPressed() {
		// 结果需在finish之前设置
		Intent intent = new Intent();
		intent.putExtra("selectstatus", selectedStatus);
		setResult(2033, intent);
		super.onBackPressed();
		finish();
	}
    
    @Override
	IBinder getInputToken() {
		// Returns the focused view's window token, or null when there is no focused view or it has
		// no token.
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : null;
	}

   }
