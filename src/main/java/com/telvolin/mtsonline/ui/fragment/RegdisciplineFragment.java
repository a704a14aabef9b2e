/*
 * Records a discipline incident against one candidate. The user picks an incident type from the
 * session's incident list, sets a date and time with pickers, types a detail and submits. The type
 * list comes from the English or the other-language incident map, chosen by the default locale,
 * and the chosen label is mapped back to its integer key for the request. submit turns the shown
 * date and time into seconds and starts the presenter; onSuccess then opens a follow-up fragment.
 * setDisplayName and setCandidateNumber must be called before the view is created.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Session;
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

public class RegdisciplineFragment extends BaseFragment implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener,
        View.OnTouchListener
{

    /**
     * Labels shown in the type dialog, in optionMap's key iteration order; dialog indexes refer to
     * this array.
     */
    private String[] options;

    private TextView titleView;
    private TextView submitView;
    private ImageButton backButton;
    private TextView recordTypeView;
    private TextView candidateNumberView;
    private TextView recoveryCodeView;
    private EditText detailEdit;
    private View leftTitleView;
    private View rightTitleView;
    private View settingView;

    private TextView editDateView;
    private TextView editTimeView;
    private String displayName;

    /**
     * Map from incident number to label, taken from the session; used both to build options and to
     * turn the chosen label back into its number.
     */
    private Map<Integer, String> optionMap;
    private String selectedOption;
    private int selectedId;
    private String candidateNumber;
    /**
     * Stays -1 until a type is confirmed in the dialog, and submit sends nothing while it is -1;
     * only that sentinel matters, since a confirmed type sets it to 0.
     */
    private int selectedIndex = -1;

    /**
     * Last picked date and time, set to now in bindViews; the month is zero-based as in Calendar,
     * which the picker dialog also uses.
     */
    private int pickYear;
    private int pickMonth;
    private int pickDay;
    private int pickMinute;
    private int pickHour;

    /**
     * Row checked when the type dialog opens; it is kept across openings so the previous choice
     * stays highlighted, and -1 means none.
     */
    private int dialogCheckedIndex = -1;
    /**
     * Seconds parsed from the date and time fields by submit and sent by onRequest.
     */
    private long timestamp;

    private InputMethodManager inputMethodManager = null;

    public RegdisciplineFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.regdisciplineinfo, container,
                false);

        bindViews(mainView);
        bindClickListeners();

        if (titleView != null) {
            // The display name fills both the title and the recovery code field.
            titleView.setText(displayName);
        }
        candidateNumberView.setText(candidateNumber);
        recoveryCodeView.setText(displayName);
        loadOptions();

        // Touches on the background go to onTouch, which hides the keyboard and consumes them.
        mainView.setOnTouchListener(this);

        return mainView;
    }

    private void loadOptions() {
        Session adminSession = Session.getCurrent();
        // Example: a default locale of en_US uppercases to EN_US and selects the English map,
        // while zh_CN or any other locale selects the Cn map.
        String lang = Locale.getDefault().toString();

        int i = 0;
        if (lang.toUpperCase().startsWith("EN")) {

            // The array is sized from the map before it is filled, so each key gets one slot in
            // iteration order; e.g. keys 3 and 7 give the labels of 3 and 7 in that order.
            options = new String[adminSession.getIncidents().size()];
            optionMap = adminSession.getIncidents();

            Set key = optionMap.keySet();
            for (Iterator it = key.iterator(); it.hasNext(); ) {
                int incidentno = (Integer) it.next();
                options[i] = optionMap.get(incidentno);
                i++;
            }
        }else {

            options = new String[adminSession.getIncidentsCn().size()];
            optionMap = adminSession.getIncidentsCn();
            Set key = optionMap.keySet();
            for (Iterator it = key.iterator(); it.hasNext(); ) {
                int incidentno = (Integer) it.next();
                options[i] = optionMap.get(incidentno);
                i++;
            }
        }
    }

    private void bindClickListeners() {

        submitView.setOnClickListener(this);
        leftTitleView.setOnClickListener(this);
        rightTitleView.setOnClickListener(this);
        settingView.setOnClickListener(this);
    }

    private void bindViews(View mainView) {

        titleView = (TextView) mainView.findViewById(R.id.title_center_tv);
        titleView.setVisibility(View.VISIBLE);
        submitView = (TextView) mainView.findViewById(R.id.title_right_tv);
        submitView.setVisibility(View.VISIBLE);
        submitView.setText(R.string.submit);
        backButton = (ImageButton) mainView.findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        recordTypeView = (TextView) mainView.findViewById(R.id.txtrecordType);
        recordTypeView.setHintTextColor(getResources().getColor(
                R.color.color_01));
        candidateNumberView = (TextView) mainView
                .findViewById(R.id.info_candidateNumber);
        recoveryCodeView = (TextView) mainView.findViewById(R.id.recovery_code);
        detailEdit = (EditText) mainView.findViewById(R.id.tetail);
        settingView = mainView.findViewById(R.id.setting_iv2);
        leftTitleView = mainView.findViewById(R.id.title_left_rl);
        rightTitleView = mainView.findViewById(R.id.title_right_rl);

        editDateView = (TextView) mainView.findViewById(R.id.editDate);
        editTimeView = (TextView) mainView.findViewById(R.id.editTime);

        editDateView.setOnClickListener(this);
        editTimeView.setOnClickListener(this);

        // Both fields start at the current date and time, formatted the same way submit later
        // parses them.
        editDateView.setText(DateUtils.formatDate(mainView.getContext(),
                new java.util.Date()));
        editTimeView.setText(DateUtils.formatTime(mainView.getContext(),
                new java.util.Date()));

        Calendar calendar = Calendar.getInstance();
        pickYear = calendar.get(Calendar.YEAR);
        pickMonth = calendar.get(Calendar.MONTH);
        pickDay = calendar.get(Calendar.DAY_OF_MONTH);

        pickMinute = calendar.get(Calendar.MINUTE);
        pickHour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();

        switch (v.getId()) {
            case R.id.editDate:

                // Opens at the last picked date; this fragment receives the result in onDateSet.
                DatePickerDialog dp = new DatePickerDialog(v.getContext(),
                        R.style.AppTheme_Dialog, this, pickYear, pickMonth, pickDay);
                dp.show();
                break;
            case R.id.editTime:

                // Opens at the last picked time, in 24-hour mode when DateUtils reports that the
                // device uses it.
                TimePickerDialog tp = new TimePickerDialog(v.getContext(),
                        R.style.AppTheme_Dialog, this, pickHour, pickMinute,
                        DateUtils.is24HourFormat(v.getContext()));
                tp.show();
                break;
            case R.id.setting_iv2:
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the type dialog opens.
                inputManager.hideSoftInputFromWindow(editDateView.getWindowToken(), 0);

                Context contextThemeWrapper = new ContextThemeWrapper(
                        getActivity(), R.style.Discipline_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        contextThemeWrapper);
                builder.setTitle(R.string.type);
                // Tapping a row only records the label and index; nothing is applied until the
                // confirm button is pressed.
                builder.setSingleChoiceItems(options, dialogCheckedIndex,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedOption = options[which].toString();
                                dialogCheckedIndex = which;
                            }
                        });

                builder.setPositiveButton(R.string.recovery_confirm_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // If no row was tapped, no type is chosen and submit still
                                // refuses to send.
                                if (selectedOption == null) {
                                    return;
                                }
                                recordTypeView.setText(selectedOption);
                                // Converts the label back to its incident number; with duplicate
                                // labels the last matching key in iteration order wins.
                                selectedId = findKeyByValue(optionMap,
                                        selectedOption);
                                // Any value other than -1 lets submit proceed.
                                selectedIndex = 0;
                                recordTypeView.setTextColor(getActivity()
                                        .getResources().getColor(
                                                R.color.color_text_01));
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;

            case R.id.title_back_btn:
            case R.id.title_left_rl:

                // Leaving asks for confirmation; only OK closes the fragment, and cancel has no
                // action.
                AlertUtils.showConfirmDialog(v.getContext(),getString(R.string.recovery_quit_edit),
                        getString(R.string.ok),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                closeFragment();
                            }
                        },getString(R.string.cancel),null);
                break;
            case R.id.title_right_rl:
            case R.id.title_right_tv:
                // Submits, then hides the keyboard whether or not the submit passed validation.
                submit();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editDateView.getWindowToken(), 0);

                break;
        }

    }

    /**
     * 通过Map的value值查找key
     */
    private int findKeyByValue(Map map, Object value) {
        // Scans every entry without stopping at the first match, so the result is the last
        // matching key, and 0 when nothing matches; e.g. with {3:A, 7:B}, value B gives 7 and
        // value C gives 0.
        int key = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object obj = entry.getValue();
            if (obj != null && obj.equals(value)) { // notNull && equal
                key = (Integer) entry.getKey();
            }
        }
        return key;
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set on today's calendar, which is enough for formatTime to show
        // the chosen time.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // Stored so that the next time picker reopens at this choice.
        pickMinute = minute;
        pickHour = hourOfDay;

        editTimeView.setText(DateUtils.formatTime(view.getContext(),
                calendar.getTime()));
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is zero-based, matching Calendar.MONTH, so it is set and stored
        // unchanged.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        pickYear = year;
        pickMonth = monthOfYear;
        pickDay = dayOfMonth;

        editDateView.setText(DateUtils.formatDate(view.getContext(),
                calendar.getTime()));
    }

    private void submit() {

        // With no confirmed type, a centred toast asks for the record type and nothing is sent.
        if (selectedIndex == -1) {
            Toast toast = Toast.makeText(getActivity(), R.string.recordType,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0); // toast居中
            toast.show();
        } else {
            String sformatDate = DateUtils
                    .getDateFormat(getView().getContext());
            String sformatMin = DateUtils.getTimeFormat(getView().getContext());

            String dateview = editDateView.getText().toString();
            String dateTime = editTimeView.getText().toString();
            // The date and time texts are joined with a space and parsed with the locale's date
            // and time patterns joined the same way, mirroring how the fields were formatted.
            timestamp = DateUtils.parseToSeconds(editDateView.getText() + " "
                    + editTimeView.getText(), sformatDate + " " + sformatMin);
            initPresenter();
            try {
                // Exceptions from starting the request are only printed, and the form stays as it
                // was.
                presenter.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

	@Override
	public Object onRequest(int type, Object... params) throws Exception {

		Session adminSession = Session.getCurrent();

		ApiClient api = new ApiClient();

		// Sends the session id and code, the candidate number as shown on screen, the fixed value
		// 1, the incident number as text, the detail, three empty strings and the timestamp in
		// seconds.
		return api.operateIncidents(adminSession.getSessionId(),
				adminSession.getSessionCode(), candidateNumberView.getText()
						.toString(), 1, String.valueOf(selectedId),
				detailEdit.getText().toString(), "", "", "", timestamp);
	}

	@Override
	public void onSuccess(final int type, Object... params) {
		try {

			final ApiResult result = (ApiResult) params[1];
			// A failed result shows its error, and a result that is neither failed nor successful
			// also shows its error.
			if (result.isFailed()) {
				showError(result.getErrorNo(), result.getMessage());
			} else {
				if (result.isSuccess()) {

					// On success a follow-up fragment is added to the right-hand details
					// container, with this fragment set as its parent.
					FinishdisciplineFragment detail = new FinishdisciplineFragment();
					detail.setParentFragment(this);
					getFragmentManager().beginTransaction()
							.add(R.id.candidatelist_rightdetails, detail)
							.commit();
				} else {
					showError(result.getErrorNo(), result.getMessage());
				}
			}
		} catch (Exception ex) {
			FileLog.logException("RegdisciplineFragment", ex);
			// Any exception, such as a missing result at params[1], is logged and reported as
			// error 9201.
			showError(9201, getString(R.string.internalerror_msg));
		}
	}

    @Override
    public void onNoNetwork(int type) {
        AlertUtils.showAlertWithCancel(getActivity(),
                getString(R.string.upload_networkanomaly_msg),
                getString(R.string.udpate_retry_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry resends with the same form state; cancel leaves the form open and
                        // unchanged.
                        initPresenter();
                        try {
                            presenter.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
    }

	@Override
	public void onRequestError(int type, String errorMsg) {
		super.onRequestError(type, errorMsg);
	}

	public void setDisplayName(String displayname) {
		this.displayName = displayname;
	}

	public void setCandidateNumber(String candidateNumber) {
		this.candidateNumber = candidateNumber;
	}

    @Override
    public void onResult(int code) {
        super.onResult(code);
        // For 2055 the code is passed up and this form closes; 2056 is passed up while the form
        // stays open. PhotoUploadFragment sends its parent these same codes on finish and on a
        // successful upload.
        if(code == 2055)
        {
            notifyParent(2055);
            closeFragment();
        }
        else if(code == 2056)
        {
            notifyParent(2056);
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch on the background hides the keyboard, and returning true consumes the event.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editDateView.getWindowToken(), 0);
        return true;
    }
}
