/*
 * Lets the user record a discipline incident for one candidate by choosing a record type from the
 * current session's incident map, a date and a time, and typing detail text. onCreate fills the
 * candidate fields from intent extras and loads the type names in the device language. The type
 * dialog commits a choice into selectedTypeId and selectedTypeState. submitForm checks that
 * choice, turns the on-screen date and time labels into dateTimeMillis and calls
 * networkHelper.tryExecute. onRequest reads those fields to call ApiClient.operateIncidents, and
 * onSuccess opens FinishdisciplineActivity or shows the server's error.
 */
package com.telvolin.mtsonline.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.model.Incident;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.DateUtils;
import com.telvolin.mtsonline.util.FileLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RegdisciplineActivity extends BaseActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        View.OnClickListener {
    private TextView submitView,titleCenterView,recordTypeView,candidateNumberView,recoveryCodeView;
    private TextView editDateView,editTimeView;
    Incident dataHelper= new Incident();
    private EditText detailEditText;
    private View leftTitleView, rightTitleView;
    private ImageButton backButton;
    private View settingView;
    /**
     * typeNames holds the dialog rows in typeMap's key-iteration order, and a chosen name is
     * matched back to its id through typeMap.
     */
    private  String []typeNames;
    private Map<Integer, String> typeMap;
    private String selectedTypeName;
    /**
     * Filled by submitForm from the date and time labels and read by onRequest, so it reflects the
     * labels at the moment Submit was pressed.
     */
    private long dateTimeMillis;
    /**
     * These seed the picker dialogs; the month is zero-based as in Calendar, so March is stored as
     * 2.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;
    private int selectedTypeId;
    /**
     * Stays -1 until the type dialog's confirm button commits a choice; submitForm refuses to send
     * while it is -1.
     */
    private int selectedTypeState = -1;
    /**
     * Fetched at the end of onCreate and used by onTouchEvent.
     */
    InputMethodManager inputMethodManager = null;
    /**
     * The row checked when the type dialog opens: -1 leaves every row unchecked on first open, and
     * later opens show the last tapped row.
     */
    private int selectedTypeIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regdisciplineinfo);

        // initViews must run first, because bindClickListeners and the intent handling below
        // dereference the views it looks up.
        initViews();
        // The status bar is tinted only on API 19 and later, only when the inherited tint helper
        // exists and only with the tablet layout.
        if (Build.VERSION.SDK_INT >= 19 && statusBarTint != null) {
            if (getResources().getBoolean(R.bool.use_tablet_ui)) {
                statusBarTint.setTintResource(R.color.color_01);
            }
        }
        bindClickListeners();
        
        Intent it = getIntent();
        if(it!=null){
        	if(titleCenterView!=null)
        	titleCenterView.setText(it.getStringExtra("Name"));
            // TestNum becomes the candidate number that onRequest later sends; the Name extra
            // fills both the title and recoveryCodeView.
            candidateNumberView.setText(it.getStringExtra("TestNum"));
            recoveryCodeView.setText(it.getStringExtra("Name"));
        }
        // Session.getCurrent() must return a session here, since its incident maps are read
        // without a null check.
        loadTypeNames();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Picks getIncidents when the default locale string starts with "en" in any case (en_US, for
     * example), and otherwise getIncidentsCn. The array is sized to the map, and each name lands
     * at the position of its key in keySet iteration, so dialog row indexes follow map order.
     */
    private void loadTypeNames()
    {
        String type;
        Session adminSession = Session.getCurrent();
        String lang = Locale.getDefault().toString();
        if (lang.toUpperCase().startsWith("EN"))
        {
            typeNames = new String[adminSession.getIncidents().size()];
            typeMap = adminSession.getIncidents();
            Set<Integer> inciSet = typeMap.keySet();
            int i = 0;
            for (int inciId : inciSet)
            {
                type = typeMap.get(inciId);
                typeNames[i++] = type;
            }
        }
        else
        {
            typeNames = new String[adminSession.getIncidentsCn().size()];
            typeMap = adminSession.getIncidentsCn();
            Set<Integer> inciSet = typeMap.keySet();
            int i = 0;
            for (int inciId : inciSet)
            {
                type = typeMap.get(inciId);
                typeNames[i++] = type;
            }
        }
    }

    @Override
    public Object onRequest(int type, Object... params) throws Exception {
        Session adminSession=Session.getCurrent();
        ApiClient apiClient=new ApiClient();
        return apiClient.operateIncidents(adminSession.getSessionId(),adminSession.getSessionCode(),candidateNumberView.getText().toString(),1,String.valueOf(selectedTypeId),detailEditText.getText().toString(),"", "", "",dateTimeMillis);
    }

    @Override
    public void onSuccess(int type, Object... result) {
        try {
            ApiResult refResult = (ApiResult) result[1];
            hideLoading();
            if (refResult.isFailed()) {
                showError(refResult.getErrorNo(), refResult.getMessage());
            } else if (refResult.isSuccess()) {
                setResult(10);
                Intent intent=new Intent();
                intent.setClass(this,FinishdisciplineActivity.class);
                startActivity(intent);
                finish();
            }else{
                showError(refResult.getErrorNo(), refResult.getMessage());
            }
        } catch (Exception e) {
            FileLog.logException("RegdisciplineActivity", e);
            showError(9201, getString(R.string.internalerror_msg));
        }
    }

    @Override
    public void onRequestError(int requestCode, String errorMsg) {
        hideLoading();
        showMessage(errorMsg);
    }

    private void bindClickListeners() {
        submitView.setOnClickListener(this);
        leftTitleView.setOnClickListener(this);
        rightTitleView.setOnClickListener(this);
        settingView.setOnClickListener(this);
    }

    /**
     * Seeds both the labels and the selected* fields with the current date and time, so the
     * pickers open on now and an untouched form sends the time the screen opened, at label
     * precision.
     */
    private void initViews() {
        titleCenterView = (TextView) findViewById(R.id.title_center_tv);
        titleCenterView.setVisibility(View.VISIBLE);
        submitView = (TextView) this.findViewById(R.id.title_right_tv);
        submitView.setVisibility(View.VISIBLE);
        submitView.setText(R.string.submit);
        backButton = (ImageButton) findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        recordTypeView= (TextView) findViewById(R.id.txtrecordType);
        recordTypeView.setHintTextColor(getResources().getColor(R.color.color_01));
        candidateNumberView = (TextView) findViewById(R.id.info_candidateNumber);
        recoveryCodeView = (TextView) findViewById(R.id.recovery_code);
        detailEditText= (EditText) findViewById(R.id.tetail);
        settingView = findViewById(R.id.setting_iv2);
        leftTitleView = findViewById(R.id.title_left_rl);
        rightTitleView = findViewById(R.id.title_right_rl);

        editDateView = (TextView) findViewById(R.id.editDate);
        editTimeView = (TextView) findViewById(R.id.editTime);
        editDateView.setOnClickListener(this);
        editTimeView.setOnClickListener(this);
        editDateView.setText(DateUtils.formatDate(this,new Date()));
        editTimeView.setText(DateUtils.formatTime(this,new Date()));
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public void onClick(View view) {
        Calendar c = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.title_right_tv:
                submitForm();
                break;
            case R.id.editDate:
                DatePickerDialog dp = new DatePickerDialog(this, R.style.AppTheme_Dialog,this,selectedYear,selectedMonth,selectedDay);
                dp.show();
                break;
            case R.id.editTime:
                TimePickerDialog tp = new TimePickerDialog(this,R.style.AppTheme_Dialog,this,selectedHour,selectedMinute,DateUtils.is24HourFormat(this));
                tp.show();
                break;
            case R.id.setting_iv2:

                // Closes the soft keyboard, using editDateView's window token, before the type
                // dialog opens.
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editDateView.getWindowToken(),0);

                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(RegdisciplineActivity.this,R.style.Discipline_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setTitle(R.string.type);
                // A row tap only records the name and index; nothing is committed until the
                // confirm button is pressed.
                builder.setSingleChoiceItems(typeNames, selectedTypeIndex,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        selectedTypeName = typeNames[index].toString();
                        selectedTypeIndex = index;
                    }
                });
                builder.setPositiveButton(R.string.recovery_confirm_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no row tapped no type is chosen, and submitForm still refuses.
                        if (selectedTypeName == null) {
                            return;
                        }
                        recordTypeView.setText(selectedTypeName);
                        // Reverse lookup by name: if two incidents share a name, the last matching
                        // key in iteration order wins.
                        selectedTypeId=findKeyByValue(typeMap,selectedTypeName);
                        // marks that a record type has been chosen
                        selectedTypeState = 0;
                        recordTypeView.setTextColor(RegdisciplineActivity.this.getResources().getColor(R.color.color_text_01));
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.title_back_btn:
            case R.id.title_left_rl:
                // The back arrow and the left title area both ask before discarding the form;
                // Cancel passes a null listener, so it only closes the dialog.
                AlertUtils.showAlertWithCancel(
                        RegdisciplineActivity.this,
                        RegdisciplineActivity.this.getString(R.string.recovery_quit_edit),
                        RegdisciplineActivity.this.getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }, RegdisciplineActivity.this.getString(R.string.cancel), null);
                break;
            case R.id.title_right_rl:
                // 点击了发送
                submitForm();
                break;
        }
    }


    /**
     * Builds the format by joining the date and time patterns with a space, exactly as the two
     * labels are joined. This means the label text, not the selected* fields, decides the time
     * that is sent.
     */
    private void submitForm() {
        if (selectedTypeState == -1) {
            Toast.makeText(this, R.string.recordType, Toast.LENGTH_SHORT).show();
        } else {
            String dateformat = DateUtils.getDateFormat(this);
            String timeformat =DateUtils.getTimeFormat(this);
            dateTimeMillis =DateUtils.parseToSeconds(editDateView.getText()+" "+editTimeView.getText(),dateformat+" "+timeformat);
            // reconnectNetwork runs before tryExecute; an exception from tryExecute is only
            // printed, and the form stays open.
            reconnectNetwork();
            try {
                networkHelper.tryExecute();
            } catch (Exception e) {
                e.printStackTrace();
            }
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
        Log.v("tag", "----->onResume()");

    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.v("tag", "----->onPause()");

    }

    @Override
    protected void onStop() {

        super.onStop();
        Log.v("tag", "----->onPause()");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.v("tag", "----->onDestroy()");
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with the same confirmation dialog used by the title
        // back controls.
        AlertUtils.showAlertWithCancel(
                RegdisciplineActivity.this,
                RegdisciplineActivity.this
                        .getString(R.string.recovery_quit_edit),
                RegdisciplineActivity.this.getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, RegdisciplineActivity.this.getString(R.string.cancel),
                null);
    }
    /**
     * Scans every entry and returns the key of the last one whose value equals value, or 0 when
     * none matches; {3:"A", 5:"B", 7:"B"} searched for "B" gives 7 with that iteration order. Keys
     * are cast to Integer, so the map must use Integer keys.
     */
    private int findKeyByValue(Map map,Object value){
        int keys=0;
        Iterator entries = map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();

            Object v = entry.getValue();

            if (v != null && v.equals(value)) {

                keys= (Integer)entry.getKey();

            }
        }

        return keys;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar newTime = Calendar.getInstance();
        newTime.set(Calendar.HOUR_OF_DAY,hourOfDay);
        newTime.set(Calendar.MINUTE,minute);
        selectedMinute = minute;
        selectedHour=hourOfDay;
        editTimeView.setText(DateUtils.formatTime(this,newTime.getTime()));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar newDate= Calendar.getInstance();
        newDate.set(Calendar.YEAR,year);
        newDate.set(Calendar.MONTH,monthOfYear);
        newDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        selectedYear = year;
        selectedMonth = monthOfYear;
        selectedDay = dayOfMonth;
        editDateView.setText(DateUtils.formatDate(this,newDate.getTime()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    IBinder getInputToken() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            return getCurrentFocus().getWindowToken();
        }
        return null;
    }
}
