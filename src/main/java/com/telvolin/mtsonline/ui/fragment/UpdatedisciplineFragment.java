/*
 * Shows one existing discipline record for editing and sends the edited version to the server. The
 * host calls setRecordData first. onCreateView then fills the form from those fields and splits
 * the stored incident time into the date and time fields that seed the pickers. loadTypeOptions
 * builds the type list from the current Session's incident maps. The pickers and the single-choice
 * type dialog write back into the text views and into typeId. Submitting turns the visible date
 * and time into seconds, then runs the presenter, which calls onRequest and afterwards onSuccess,
 * onNoNetwork or onRequestError.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 编辑已有的纪律信息
 */
public class UpdatedisciplineFragment extends BaseFragment implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener,
        View.OnTouchListener {
    private TextView rightTitleText;
    private View leftTitleLayout, rightTitleLayout;
    private Button updateButton;
    private ImageButton backButton;
    private TextView titleCenterText, dateText, timeText;
    private TextView candidateNumberText, recoveryCodeText, recordTypeText;
    private EditText detailEditText;
    /**
     * Type names in the iteration order of typeMap's keys, so an array index is a dialog row
     * position and not an incident key.
     */
    private String typeOptions[];
    private String pendingType;
    /**
     * Name of the type whose row is preselected in the type dialog. It is updated as soon as a row
     * is tapped, even if the dialog is not confirmed.
     */
    private String currentType;
    /**
     * Starts at -1 and is set to 0 when a type is confirmed in the dialog.
     */
    private int typeChanged = -1;
    private int selectedIndex = -1;
    private String examNo, candidateName, incidentInfo, incidentContent,
            language;
    private View settingIcon;
    /**
     * typeId is the incident type key sent by onRequest. setRecordData seeds it with the record's
     * incidentNo, and loadTypeOptions and the type dialog overwrite it.
     */
    private int recordId, incidentNo, incidentTime, typeId;
    /**
     * Holds whichever incident map loadTypeOptions read last (English or Chinese names), and the
     * confirm handler looks keys up in it by name.
     */
    private Map<Integer, String> typeMap;
    /**
     * Seconds value parsed from the date and time text views by submitUpdate and sent with the
     * update request.
     */
    private long timestamp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reads the fields that setRecordData stored, so that call must come before the view is
        // created.
        View view = inflater.inflate(R.layout.chkdisciplineinfor, container,
                false);
        findViews(view);
        bindClickListeners();
        candidateNumberText.setText(examNo);
        recoveryCodeText.setText(candidateName);
        if (titleCenterText != null) {
            titleCenterText.setText(candidateName);
        }
        detailEditText.setText(incidentInfo);
        String sformatDate = DateUtils.getDateFormat(getActivity());
        String sformatMin = DateUtils.getTimeFormat(getActivity());
        // Formats incidentTime with the user's date and time patterns and strips every space. This
        // lets fixed offsets split the result, which assumes a 10-character date followed by a
        // 5-character time.
        String timestampString = DateUtils.formatTimestamp(
                String.valueOf(incidentTime), sformatDate + " " + sformatMin)
                .replace(" ", "");
        String sDate = timestampString.substring(0, 10);
        String sTime = timestampString.substring(10, 15);
        dateText.setText(sDate);
        timeText.setText(sTime);
        // The device locale, not the record's language, decides the field order. English means
        // day, month, year at offsets 0, 3 and 6. Otherwise year, month, day sit at offsets 0, 5
        // and 8, with separators skipped.
        String lang = Locale.getDefault().toString();
        if (lang.toUpperCase().startsWith("EN")) {
            day = Integer.valueOf(sDate.substring(0, 2));
            // Minus one because DatePickerDialog and Calendar count months from 0, so a "03" month
            // part becomes 2.
            month = Integer.valueOf(sDate.substring(3, 5)) - 1;
            year = Integer.valueOf(sDate.substring(6, 10));
            hourOfDay = Integer.valueOf(sTime.substring(0, 2));
            minute = Integer.valueOf(sTime.substring(3, 5));
        } else {
            year = Integer.valueOf(sDate.substring(0, 4));
            month = Integer.valueOf(sDate.substring(5, 7)) - 1;
            day = Integer.valueOf(sDate.substring(8, 10));
            hourOfDay = Integer.valueOf(sTime.substring(0, 2));
            minute = Integer.valueOf(sTime.substring(3, 5));
        }
        loadTypeOptions(incidentNo);
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * Finds the record's type name and builds the dialog options. Both steps match incidentNo
     * against the map keys, and the shown type text ends up coming from the second block.
     */
    private void loadTypeOptions(int incidentNo) {
        final Session adminSession = Session.getCurrent();
        String lang = Locale.getDefault().toString();
        // Uses the record's language field to pick the map that supplies currentType, the name the
        // type dialog preselects.
        if (language.toUpperCase().startsWith("EN")) {
            typeMap = adminSession.getIncidents();
            Set<Integer> typeSet = typeMap.keySet();
            for (int key : typeSet) {
                if (key == incidentNo) {
                    recordTypeText.setText(typeMap.get(key));
                    currentType = typeMap.get(key);
                    break;
                }

            }

        } else {
            typeMap = adminSession.getIncidentsCn();
            Set<Integer> typeSet = typeMap.keySet();
            for (int key : typeSet) {
                if (key == incidentNo) {
                    recordTypeText.setText(typeMap.get(key));
                    currentType = typeMap.get(key);
                    break;
                }

            }
        }
        // Uses the device locale to choose the map that fills typeOptions and becomes the final
        // typeMap. If incidentNo is not a key, recordTypeText and typeId keep their earlier
        // values.
        if (lang.toUpperCase().startsWith("EN")) {
            // 英语
            int incidentSize = adminSession.getIncidents().size();
            typeOptions = new String[incidentSize];
            int i = 0;
            typeMap = adminSession.getIncidents();
            Set<Integer> typeSet = typeMap.keySet();
            for (int key : typeSet) {
                typeOptions[i] = typeMap.get(key);
                if (key == incidentNo) {
                    recordTypeText.setText(typeMap.get(key));
                    // Looks the key up again by its name. If two keys share that name,
                    // findKeyByValue returns the later one rather than key itself.
                    typeId = findKeyByValue(typeMap, typeMap.get(key));
                }
                i++;
            }
        } else {
            int incidentSize = adminSession.getIncidentsCn().size();
            typeOptions = new String[incidentSize];
            int i = 0;
            typeMap = adminSession.getIncidentsCn();
            Set<Integer> typeSet = typeMap.keySet();
            for (int key : typeSet) {
                typeOptions[i] = typeMap.get(key);
                if (key == incidentNo) {
                    recordTypeText.setText(typeMap.get(key));
                    typeId = findKeyByValue(typeMap, typeMap.get(key));
                }
                i++;
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private int findKeyByValue(Map map, Object value) {
        int keys = 0;
        Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
        Map.Entry<Integer, String> me;
        for (Iterator i = entrySet.iterator(); i.hasNext();) {
            me = (Map.Entry<Integer, String>) i.next();
            Object obj = me.getValue();
            if (obj != null && obj.equals(value))
                keys = (int) me.getKey();
        }
        return keys;
    }

    private void bindClickListeners() {
        updateButton.setOnClickListener(this);
        leftTitleLayout.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        rightTitleText.setOnClickListener(this);
        rightTitleLayout.setOnClickListener(this);
    }

    /**
     * Assigns every view field that bindClickListeners and onCreateView use afterwards, so it must
     * run first.
     */
    private void findViews(View view) {
        titleCenterText = (TextView) view.findViewById(R.id.title_center_tv);
        titleCenterText.setVisibility(View.VISIBLE);
        backButton = (ImageButton) view.findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        candidateNumberText = (TextView) view
                .findViewById(R.id.info_candidateNumber);
        recoveryCodeText = (TextView) view.findViewById(R.id.recovery_code);
        recordTypeText = (TextView) view.findViewById(R.id.recordType);
        detailEditText = (EditText) view.findViewById(R.id.tetail);
        updateButton = (Button) view.findViewById(R.id.btn_update);
        leftTitleLayout = view.findViewById(R.id.title_left_rl);
        settingIcon = view.findViewById(R.id.setting_iv2);
        rightTitleLayout = view.findViewById(R.id.title_right_rl);
        dateText = (TextView) view.findViewById(R.id.editDate);
        timeText = (TextView) view.findViewById(R.id.editTime);
        dateText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        rightTitleText = (TextView) view.findViewById(R.id.title_right_tv);
        rightTitleText.setVisibility(View.VISIBLE);
        rightTitleText.setText(R.string.dis_update);

    }

    /**
     * Values that seed the date and time pickers. month is zero-based, matching DatePickerDialog.
     */
    private int minute, hourOfDay, year,month,day;

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The Calendar only carries the chosen hour and minute to DateUtils.formatTime. The fields
        // are stored so the picker reopens at the same time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        this.minute = minute;
        this.hourOfDay = hourOfDay;
        timeText.setText(DateUtils.formatTime(getActivity(),
                calendar.getTime()));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // Same pattern as onTimeSet: the Calendar feeds DateUtils.formatDate, and the fields seed
        // the next DatePickerDialog.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        this.year=year;
        this.month=monthOfYear;
        this.day=dayOfMonth;
        dateText.setText(DateUtils.formatDate(getActivity(),
                calendar.getTime()));
    }

    // 隐藏虚拟键盘
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view's window token works here, because the keyboard belongs to the window.
        // Returning true consumes touches on the root view.
        imm.hideSoftInputFromWindow(dateText.getWindowToken(), 0);
        return true;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        switch (v.getId()) {
        // Both pickers open at the last chosen or parsed values, not at the current time.
        case R.id.editDate:
            DatePickerDialog dp = new DatePickerDialog(getActivity(), R.style.AppTheme_Dialog, this, year,
                    month, day);
            dp.show();
            break;
        case R.id.editTime:
            TimePickerDialog tp = new TimePickerDialog(getActivity(), R.style.AppTheme_Dialog, this, hourOfDay,
                    minute, DateUtils.is24HourFormat(getActivity()));
            tp.show();
            break;
        case R.id.btn_update:
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dateText.getWindowToken(), 0);
            submitUpdate();
            break;
        case R.id.setting_iv2:
            InputMethodManager im = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(dateText.getWindowToken(), 0);
            ContextThemeWrapper mContext = new ContextThemeWrapper(this.getActivity(), R.style.Discipline_Dialog);
            // If currentType is not among the options (or is not set), selectedIndex keeps its
            // previous value, which starts at -1 (no row preselected).
            for (int i = 0; i < typeOptions.length; i++) {

                if (typeOptions[i].equals(currentType)) {
                    selectedIndex = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(R.string.type);
            // A tap changes selectedIndex and currentType at once. Only the positive button
            // updates recordTypeText and typeId, so a dismissed dialog still reopens on the tapped
            // row.
            builder.setSingleChoiceItems(typeOptions, selectedIndex,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            pendingType = typeOptions[which].toString();
                            selectedIndex = which;
                            currentType = pendingType;
                        }

                    });
            builder.setPositiveButton(R.string.recovery_confirm_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Confirm applies the last tapped row and re-derives typeId from its
                            // name through typeMap, so the row order never has to match the key
                            // order. With no row checked the type stays as it was.
                            if (selectedIndex < 0) {
                                return;
                            }
                            pendingType = typeOptions[selectedIndex]
                                    .toString();
                            recordTypeText.setText(pendingType);
                            typeId = findKeyByValue(typeMap, pendingType);
                            typeChanged = 0;
                            dialog.dismiss();
                        }

                    });
            builder.show();

            break;
        case R.id.title_back_btn:
        case R.id.title_left_rl: {
            // Leaves the screen only after the user confirms. Cancel passes null, so it just
            // closes the prompt.
            AlertUtils.showConfirmDialog(v.getContext(), getString(R.string.recovery_quit_edit),
                    getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeFragment();
                        }
                    }, getString(R.string.cancel), null);
        }
            break;
        // The right title bar submits exactly like the update button.
        case R.id.title_right_rl:
        case R.id.title_right_tv: {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(dateText.getWindowToken(), 0);
            submitUpdate();
        }
        default:
            break;
        }
    }

    /**
     * Parses the current text back with the same user patterns used for display. For example, the
     * date text and time text joined by a space are read with the pattern date format + " " + time
     * format, and the result is kept in timestamp for onRequest.
     */
    private void submitUpdate() {
        String sformatDate = DateUtils.getDateFormat(getActivity());
        String sformatMin = DateUtils.getTimeFormat(getActivity());
        timestamp = DateUtils.parseToSeconds(dateText.getText() + " "
                + timeText.getText(), sformatDate + " " + sformatMin);
        initPresenter();
        try {
            // A failure to start the request is only printed, and the user sees no message.
            presenter.tryExecute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object onRequest(int type, Object... vals) throws Exception {
        Session adminSession = Session.getCurrent();
        ApiClient api = new ApiClient();
        return api.operateIncidents(adminSession.getSessionId(), adminSession.getSessionCode(),
                candidateNumberText.getText().toString(), 2, "", "",
                String.valueOf(recordId), String.valueOf(typeId),
                detailEditText.getText().toString(), timestamp);
    }

    @Override
    public void onSuccess(int type, Object... vals) {
        try {
            // The result is expected in vals[1]. A missing element or a non-ApiResult value raises
            // an exception, which falls to the internal-error branch below.
            ApiResult retObj = (ApiResult) vals[1];
            if (retObj.isFailed())
                showError(retObj.getErrorNo(), retObj.getMessage());
            else if (retObj.isSuccess()) {
                // On success the finish screen is added on top in the right-hand detail container,
                // with this fragment as its parent.
                final FinishdisciplineFragment finishFragment = new FinishdisciplineFragment();
                finishFragment.setParentFragment(this);
                getFragmentManager().beginTransaction()
                        .add(R.id.candidatelist_rightdetails, finishFragment)
                        .commit();
            } else {
                showError(retObj.getErrorNo(), retObj.getMessage());
            }
        } catch (Exception e) {
            // Any exception while handling the result, including from the cast above, is reported
            // with code 9201 and the internal-error text.
            showError(9201, getString(R.string.internalerror_msg));
        }

    }

    @Override
    public void onNoNetwork(int type) {
        AlertUtils.showConfirmDialog(getActivity(),
                getString(R.string.upload_networkanomaly_msg),
                getString(R.string.udpate_retry_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry runs the presenter again with the timestamp computed at submit
                        // time. The candidate number and detail text are read afresh in onRequest.
                        initPresenter();
                        try {
                            presenter.tryExecute();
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
    public void onRequestError(int type, String msg) {
        super.onRequestError(type, msg);
    }

    /**
     * Stores the record to edit. It must be called before the view is created, because
     * onCreateView and loadTypeOptions read these fields.
     */
    public void setRecordData(String cdno, String cdname, int disrecordId,
            int incidentno, String incidentinfo, String incidentcontent,
            String lang, int incidenttime) {
        examNo = cdno;
        candidateName = cdname;
        recordId = disrecordId;
        incidentNo = incidentno;
        incidentInfo = incidentinfo;
        incidentContent = incidentcontent;
        language = lang;
        incidentTime = incidenttime;
        // Defaults the sent type to the record's own incident number, so an update with no type
        // change keeps the original type.
        typeId = incidentNo;
    }

    @Override
    public void onResult(int code) {
        super.onResult(code);
        if (code == 2055) {
            notifyParent(2055);
            closeFragment();
        } else if (code == 2056) {
            notifyParent(2056);
        }
    }

}
