/*
 * Screen for editing one existing discipline incident record. onCreate reads the record from the
 * launching Intent and shows it, then splits the formatted incident timestamp into year, month,
 * day, hour and minute fields that seed the date and time pickers. The incident type is picked
 * from a single-choice dialog listing the names in a session incident map, and the confirmed name
 * is mapped back to its integer key. Submitting parses the shown date and time back to seconds and
 * runs the base class network helper; onRequest builds the update call and onSuccess or
 * onRequestError handles the outcome. Every way of leaving asks for confirmation before finishing.
 */
package com.telvolin.mtsonline.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.DateUtils;
import com.telvolin.mtsonline.util.FileLog;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UpdatedisciplineActivity extends BaseActivity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
	
	/**
	 * Integer incident key sent as the type in onRequest; starts as the incoming incident number
	 * and is replaced when a type is confirmed.
	 */
	private int selectedKey;
	private TextView editDateTv;
	private TextView editTimeTv;
	/**
	 * Ends up as the map chosen by the device locale in initTypeSelection, and that is the map the
	 * confirm handler searches for a key.
	 */
	private Map<Integer, String> typeMap;
	private View titleRightRl;
	/**
	 * Seconds parsed from the shown date and time in submit, then read by onRequest.
	 */
	private long recordTime;
	private String lang;
	private int incidentTime;
	/**
	 * Picker seeds; month is zero-based, as DatePickerDialog and Calendar expect.
	 */
	private int year;
	private int month;
	private int day;
	private int minute;
	private int hour;
	/**
	 * Name of the current type, used to preselect a row when the type dialog opens.
	 */
	private String selectedType;
	private TextView titleCenterTv;
	private TextView titleRightTv;
	private ImageButton titleBackBtn;
	private TextView candidateNumberTv;
	private TextView recoveryCodeTv;
	private TextView recordTypeTv;
	private EditText detailEdit;
	private Button updateBtn;

	private View titleLeftRl;
	private View settingIv;
	private String chosenType;
	/**
	 * Type names in the key-set order of typeMap, so each index matches a dialog row.
	 */
	private String[] typeNames;
	private int id;
	private int incidentNo;
	private String incidentInfo;

	private int confirmState = -1;

	/**
	 * Checked row in the type dialog; -1 means none.
	 */
	private int selectedIndex = -1;

	private InputMethodManager inputMethodManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chkdisciplineinfor);
		bindViews();
		// Status bar is tinted only on API 19 or later, when statusBarTint exists and the tablet
		// UI flag is true.
		if (!(Build.VERSION.SDK_INT < 19 || statusBarTint == null)) {
			if (this.getResources().getBoolean(R.bool.use_tablet_ui)) {
				statusBarTint.setTintResource(R.color.color_01);
			}
		}

		setClickListeners();
		Intent intent = getIntent();
		if (intent != null) {

			candidateNumberTv.setText(intent.getStringExtra("TestNum"));
			recoveryCodeTv.setText(intent.getStringExtra("Name"));
			if(titleCenterTv!=null){
			titleCenterTv.setText(intent.getStringExtra("Name"));
			}
			incidentInfo=intent.getStringExtra("IncidentInfo");
			detailEdit.setText(incidentInfo);
			// Missing extras fall back to 1 for the id and 102 for the incident number.
			id = intent.getIntExtra("ID", 1);
			incidentNo = intent.getIntExtra("IncidentNo", 102);
			// Seeding the key here means a submit without changing the type sends the original
			// incident number.
			selectedKey = incidentNo;
			lang = intent.getStringExtra("lang");
			incidentTime = intent.getIntExtra("incidentTime", 0);
		}

		String dateFormat = DateUtils.getDateFormat(this);
		String timeFormat = DateUtils.getTimeFormat(this);
		String strTime = DateUtils.formatTimestamp(
				String.valueOf(incidentTime), dateFormat + " " + timeFormat);
		// Spaces are stripped so the split below works by position: with pattern "dd/MM/yyyy
		// HH:mm" the 16 characters become 15, the date is characters 0 to 10 and the time 10 to
		// 15. This needs a 10-character date and a 5-character time.
		strTime = strTime.replace(" ", "");

		String incidentStartDate = strTime.substring(0, 10);
		String incidentStartTime = strTime.substring(10, 15);

		editDateTv.setText(incidentStartDate);
		editTimeTv.setText(incidentStartTime);
		String loc = Locale.getDefault().toString();

		// English locales show the date as dd/MM/yyyy, others as yyyy-MM-dd
		if (loc.toUpperCase().startsWith("EN")) {
			
			day = Integer.valueOf(incidentStartDate.substring(0, 2));
			month = Integer.valueOf(incidentStartDate.substring(3, 5)) - 1;
			year = Integer.valueOf(incidentStartDate.substring(6, 10));
			hour = Integer.valueOf(incidentStartTime.substring(0, 2));
			minute = Integer.valueOf(incidentStartTime.substring(3, 5));

		} else {
			year = Integer.valueOf(incidentStartDate.substring(0, 4));
			month = Integer.valueOf(incidentStartDate.substring(5, 7)) - 1;
			day = Integer.valueOf(incidentStartDate.substring(8, 10));
			hour = Integer.valueOf(incidentStartTime.substring(0, 2));
			minute = Integer.valueOf(incidentStartTime.substring(3, 5));

		}
		// Must follow bindViews, because it writes to recordTypeTv.
		initTypeSelection(incidentNo, lang);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	/**
	 * The first pass picks a map by the Intent's lang and sets the label and selectedType from the
	 * entry keyed incidentNO. The second pass picks a map by the device locale, fills typeNames
	 * and overwrites the label and selectedKey. When the two languages differ, selectedType can be
	 * a name that is absent from typeNames. lang must be non-null, since toUpperCase is called on
	 * it.
	 */
	private void initTypeSelection(int incidentNO, String lang) {
		Session adminSession = Session.getCurrent();
		String strCurrentLang = Locale.getDefault().toString();

		if (lang.toUpperCase().startsWith("EN")) {

			typeMap = adminSession.getIncidents();
			Set<Integer> keys = typeMap.keySet();

			for (int key : keys) {

				if (key == incidentNO) {
					recordTypeTv.setText(typeMap.get(key));
					selectedType = typeMap.get(key);
					break;
				}
			}
		} else {
			typeMap = adminSession.getIncidentsCn();
			Set<Integer> keys = typeMap.keySet();

			for (int key : keys) {

				if (key == incidentNO) {
					recordTypeTv.setText(typeMap.get(key));
					selectedType = typeMap.get(key);
					break;
				}

			}

		}

		if (strCurrentLang.toUpperCase().startsWith("EN")) {
			typeNames = new String[adminSession.getIncidents().size()];
			typeMap = adminSession.getIncidents();
			Set<Integer> keys = typeMap.keySet();
			int i = 0;
			for (int key : keys) {
				typeNames[i] = typeMap.get(key);
				if (key == incidentNO) {
					recordTypeTv.setText(typeMap.get(key));
					// findKeyByValue gives back key itself unless another key maps to the same
					// name, in which case the last such key wins.
					selectedKey = findKeyByValue(typeMap, typeMap.get(key));
				}
				i++;
			}
		} else {
			typeNames = new String[adminSession.getIncidentsCn().size()];
			typeMap = adminSession.getIncidentsCn();
			Set<Integer> keys = typeMap.keySet();
			int i = 0;
			for (int key : keys) {
				typeNames[i] = typeMap.get(key);
				if (key == incidentNO) {
					recordTypeTv.setText(typeMap.get(key));
					selectedKey = findKeyByValue(typeMap, typeMap.get(key));
				}
				i++;
			}
		}
	}

	/**
	 * Must run after bindViews, since every view used here is assigned there.
	 */
	private void setClickListeners() {
		updateBtn.setOnClickListener(this);
		titleLeftRl.setOnClickListener(this);
		settingIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
		titleRightRl.setOnClickListener(this);
	}

	/**
	 * The back button and the date and time fields get their listeners here; the other clickable
	 * views get them in setClickListeners.
	 */
	private void bindViews() {
		titleCenterTv = (TextView) findViewById(R.id.title_center_tv);
		titleCenterTv.setVisibility(View.VISIBLE);
		titleBackBtn = (ImageButton) findViewById(R.id.title_back_btn);
		titleBackBtn.setOnClickListener(this);
		titleBackBtn.setVisibility(View.VISIBLE);
		candidateNumberTv = (TextView) findViewById(R.id.info_candidateNumber);
		recoveryCodeTv = (TextView) findViewById(R.id.recovery_code);
		recordTypeTv = (TextView) findViewById(R.id.recordType);
		detailEdit = (EditText) findViewById(R.id.tetail);
		updateBtn = (Button) findViewById(R.id.btn_update);
		titleLeftRl = findViewById(R.id.title_left_rl);
		settingIv = findViewById(R.id.setting_iv2);
		editDateTv = (TextView) findViewById(R.id.editDate);
		editTimeTv = (TextView) findViewById(R.id.editTime);
		titleRightRl = findViewById(R.id.title_right_rl);
		titleRightTv = (TextView) findViewById(R.id.title_right_tv);
		titleRightTv.setVisibility(View.VISIBLE);
		titleRightTv.setText(R.string.dis_update);

		editDateTv.setOnClickListener(this);
		editTimeTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		switch (v.getId()) {
		case R.id.setting_iv2:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the keyboard using the date field's window token before the type dialog covers
			// the screen.
			imm.hideSoftInputFromWindow(editDateTv.getWindowToken(), 0);

			// Finds selectedType in typeNames to preselect it; with no match (or no selectedType),
			// selectedIndex keeps its earlier value, and -1 leaves nothing checked.
			int i = 0;
			for (String items : typeNames) {
				if (items.equals(selectedType)) {
					selectedIndex = i;
					break;
				}
				i++;
			}
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					this, R.style.Discipline_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle(R.string.type);
			builder.setSingleChoiceItems(typeNames, selectedIndex,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping a row only records it; the dialog stays open until the
							// confirm button is pressed.
							chosenType = typeNames[which].toString();
							selectedIndex = which;
							selectedType = chosenType;
						}
					});
			builder.setPositiveButton(R.string.recovery_confirm_btn,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Uses the last checked index from the list above, not the button's
							// "which" argument. With no row checked the type stays as it was.
							if (selectedIndex < 0) {
								return;
							}
							chosenType = typeNames[selectedIndex].toString();
							recordTypeTv.setText(chosenType);
							// Converts the chosen name back to the integer key that onRequest
							// sends; 0 if no entry has that name.
							selectedKey = findKeyByValue(typeMap, chosenType);
							confirmState = 0;
							dialog.dismiss();

						}
					});

			builder.show();
			break;

		case R.id.editDate:

			// Seeded from the fields that onDateSet updates, so reopening the picker shows the
			// last date picked.
			DatePickerDialog dp = new DatePickerDialog(this,
					R.style.AppTheme_Dialog, this, year, month, day);
			dp.show();
			break;

		case R.id.editTime:
			TimePickerDialog tp = new TimePickerDialog(this,
					R.style.AppTheme_Dialog, this, hour, minute,
					DateUtils.is24HourFormat(this));
			tp.show();
			break;
			
		// All three views run the same submit.
		case R.id.btn_update:
		case R.id.title_right_tv:
		case R.id.title_right_rl:
			submit();
			break;
		// Title-bar exits and the back key all show the same quit confirmation, and only its OK
		// button finishes.
		case R.id.title_left_rl:
			AlertUtils.showAlertWithCancel(UpdatedisciplineActivity.this,
					getString(R.string.recovery_quit_edit),
					getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}, getString(R.string.cancel), null);
			break;
		case R.id.title_back_btn:
			AlertUtils.showAlertWithCancel(UpdatedisciplineActivity.this,
					getString(R.string.recovery_quit_edit),
					getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}, getString(R.string.cancel), null);
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Parses the shown text with the same combined date and time pattern that onCreate used to
		// format it.
		String dateFormat = DateUtils.getDateFormat(this);
		String timeFormat = DateUtils.getTimeFormat(this);
		recordTime = DateUtils.parseToSeconds(editDateTv.getText() + " "
				+ editTimeTv.getText(), dateFormat + " " + timeFormat);

		reconnectNetwork();

		try {
			// Exceptions are printed and swallowed, and no error is shown to the user.
			networkHelper.tryExecute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public Object onRequest(int flag, Object... params)
			throws Exception {
		// Reads the live view values, so the request carries whatever the user last entered; the
		// literal 2 and the two empty strings are passed unchanged.
		Session adminSession = Session.getCurrent();
		ApiClient api = new ApiClient();
		ApiResult result = api.operateIncidents(adminSession.getSessionId(),
				adminSession.getSessionCode(), candidateNumberTv.getText().toString(), 2,
				"", "", String.valueOf(id), String.valueOf(selectedKey),
				 detailEdit.getText().toString(),recordTime);
		return result;
	}

	@Override
	public void onSuccess(int flag, Object... values) {
		try {
			// The ApiResult is taken from values[1]; a wrong type or a missing element ends in the
			// catch below and shows the internal error message.
			ApiResult result = (ApiResult) values[1];
			hideLoading();

			if (result.isFailed()) {
				showError(result.getErrorNo(), result.getMessage());
			} else if (result.isSuccess()) {
				// Result code 10 is set before the finish screen opens and this screen closes.
				setResult(10);
				Intent intent = new Intent();
				intent.setClass(UpdatedisciplineActivity.this,
						FinishdisciplineActivity.class);
				startActivity(intent);
				finish();

			} else {
				// A result that is neither failed nor successful is also shown as an error.
				showError(result.getErrorNo(), result.getMessage());
			}

		} catch (Exception e) {
			FileLog.logException(TAG, e);
			showError(9201, getString(R.string.internalerror_msg));
		}
	}

	@Override
	public void onRequestError(int flag, String error) {
		// The loading indicator is hidden before the raw error text is shown.
		hideLoading();
		showMessage(error);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		AlertUtils.showAlertWithCancel(UpdatedisciplineActivity.this,
				getString(R.string.recovery_quit_edit),
				getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, getString(R.string.cancel), null);
	}

	@Override
	IBinder getInputToken() {
		// Falls back to the title view's token when nothing has focus or the focused view has no
		// window token.
		return getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null ? titleCenterTv
				.getWindowToken() : getCurrentFocus().getWindowToken();
	}

	// Returns the key of the last entry whose value equals isFind, or 0 if none matches
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int findKeyByValue(Map typeMap, Object isFind) {
		int tempValue = 0;
		Iterator iter = typeMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object value = entry.getValue();
			if (value != null && value.equals(isFind)) {
				// Keys are cast to Integer, so the map must hold Integer keys; the loop does not
				// stop at a match.
				tempValue = (Integer) entry.getKey();
			}
		}
		return tempValue;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The calendar keeps today's date, and only its hour and minute matter to the formatted
		// text.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		this.minute = minute;
		this.hour = hourOfDay;
		editTimeTv.setText(DateUtils.formatTime(this, calendar.getTime()));

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The calendar keeps the current time of day, and only its date parts are formatted.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
		// The text written here is parsed again by submit, so it must match the pattern from
		// DateUtils.getDateFormat.
		editDateTv.setText(DateUtils.formatDate(this, calendar.getTime()));

	}

}
