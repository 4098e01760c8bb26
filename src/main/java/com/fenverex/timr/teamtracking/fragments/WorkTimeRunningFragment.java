/*
 * Shows a work-time recording that is already running and keeps its screen in step with the shared
 * work-time status. initViews needs the fragment's view to exist, since it looks every widget up
 * through getView(). It wires the work-type spinner, the break field, the notes counter and the
 * pause/resume button, then copies the recording's type, description, break and start time into
 * the hosting WorkTimeActivity. timeTick is called repeatedly: it moves the activity's end date to
 * the current time and, while paused, redraws the growing break in minutes.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkTimeRunningFragment extends RecordingRunningFragment implements View.OnClickListener {

    Button btnPauseOrResume;
    Spinner workTimeTypes;
    EditText edtxtBreak;
    EditText edtxtNotes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.worktime_running, container, false);
    }

    @Override
    public void timeTick() {
        // The cast assumes the host is a WorkTimeActivity; any other host throws
        // ClassCastException.
        WorkTimeActivity activity = (WorkTimeActivity) getActivity();

        // The end date follows the clock on every tick only while isDateChanged() is false; once
        // it returns true, the stored end date is left alone.
        if (!activity.isDateChanged()){
            activity.setEndDate(new Date());
        }

        // Set and recalculate break time
        final WorkTimeRecordingStatusWithId status = application.getWorkTimeStatus();
        // While paused, the displayed break is the stored break plus the minutes since pausedAt.
        // For example, a stored break of 15 and a difference of 10 gives 25.
        if (status.isPaused()) {
            int breakTimeMinutesAdditional = 0;
            try {
                breakTimeMinutesAdditional = TimeUtils.getDifferenceInMinutes(
                        status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            } catch (NumberFormatException nfe) {
                // If the difference cannot be computed, the running part counts as 0, so only the
                // stored break is shown.
                breakTimeMinutesAdditional = 0;
            }

            breakTimeMinutesAdditional += status.getInfo().getBreakTime();
            // A total of 0 leaves the field as it is rather than writing "0" into it.
            if (breakTimeMinutesAdditional > 0) {
                edtxtBreak.setText(String.valueOf(breakTimeMinutesAdditional));
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        final View view = getView();

        btnPauseOrResume = (Button) view.findViewById(R.id.btn_pause_or_resume);
        workTimeTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        edtxtBreak = (EditText) view.findViewById(R.id.edit_text_break_time);
        edtxtNotes = (EditText) view.findViewById(R.id.edit_text_notes);

        edtxtNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The counter shows the characters left out of max_length. If max_length were 200
                // and 50 characters were typed, it would read "150/200". Empty text clears it.
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                if (s.length() > 0) {
                    txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
                } else {
                    txtCounter.setText("");
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The break field can be edited only when changes are allowed, the recording is not paused
        // and manual breaks are enabled. While paused, timeTick rewrites this field.
        edtxtBreak.setFocusable(changeAllowed
                && !application.getWorkTimeStatus().isPaused()
                && application.getOptions().isManualBreaksEnabled());

        btnPauseOrResume.setOnClickListener(clickListener);

        // Setting the work item types into the spinner widget
        WorkTimeTypesRepository wttRepo = new WorkTimeTypesRepository(getActivity());
        List<Map<String,?>> workingTimeTypes = wttRepo.getWorkingTimeTypes();

        // Each map's LABEL value is bound to text1 of spinner_item, so spinner positions follow
        // the repository list order.
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                workingTimeTypes,
                R.layout.spinner_item,
                new String[]{AdapterKeyConstants.LABEL},
                new int[] {android.R.id.text1});

        workTimeTypes.setAdapter(adapter);

        // Selects the recording's work type. getSelectedPosition walks the same repository list,
        // so its index matches the adapter position.
        initWorkItemTypeWidget(application.getWorkTimeStatus().getInfo());


        // Storing the recording values in the activity
        WorkTimeActivity activity = (WorkTimeActivity) getActivity();
        WorkTimeRecordingInfo wtrInfo = application.getWorkTimeStatus().getInfo();
        // These activity fields and dates mirror the running recording. A null description is
        // stored as an empty string.
        activity.id = wtrInfo.getWorkTimeTypeId();
        activity.description = (wtrInfo.getDescription() != null) ? wtrInfo.getDescription() : "";
        activity.breakTime = wtrInfo.getBreakTime();
        // Setting the start date to what it should be
        activity.setStartDate(wtrInfo.getStartTime());
        activity.setEndDate(new Date());

        // Initialize running breaks
        final WorkTimeRecordingStatusWithId status = application.getWorkTimeStatus();
        int changedBreakTime = 0;
        // Reads whatever the break field already holds. Empty or non-numeric text counts as 0,
        // meaning "not set".
        try {
            changedBreakTime = Integer.parseInt(edtxtBreak.getText().toString());
        } catch (NumberFormatException nfe) {
            changedBreakTime = 0;
        }

        int originalBreakTime = status.getInfo().getBreakTime();
        if (status.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));
            // While paused, the elapsed pause minutes are added to the stored break before the
            // field is prefilled.
            int breakTimeMinutesAdditional = TimeUtils.getDifferenceInMinutes(
                    status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());

            originalBreakTime += breakTimeMinutesAdditional;

            // The field is prefilled only when it holds no value of its own, so a break already
            // typed or restored into it is kept.
            if (changedBreakTime == 0 && originalBreakTime != 0) {
                edtxtBreak.setText(String.valueOf(originalBreakTime));
            }

        } else {
            btnPauseOrResume.setText(getString(R.string.pause));
            if (changedBreakTime == 0 && originalBreakTime != 0) {
                edtxtBreak.setText(String.valueOf(originalBreakTime));
            }
        }

        // The button is visible when manual breaks are enabled or the recording is paused, so a
        // paused recording can always be resumed.
        btnPauseOrResume.setVisibility((application.getOptions().isManualBreaksEnabled() || status.isPaused()) ? View.VISIBLE : View.GONE);

        // set notes
        String notes = status.getInfo().getDescription();
        // The stored notes are written only into an empty field, so text already in it is not
        // replaced.
        if (edtxtNotes.getText().toString().equals("") && notes != null) {
            edtxtNotes.setText(notes);
        }
    }


    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {

        // A null info leaves the spinner's current selection unchanged.
        Spinner workItemTypes = (Spinner) getView().findViewById(R.id.spinner_work_type);
        if (workTimeRecordingInfo != null) {
            workItemTypes.setSelection(getSelectedPosition(workTimeRecordingInfo.getWorkTimeTypeId()));
        }
    }

    /**
     * Walks the repository list and counts positions until an entry's ID equals the given id.
     * Entries without a LABEL are counted but never matched, which keeps the index aligned with
     * the adapter. For example, [A id 1, no label, B id 2] with id 2 returns 2. It returns -1 when
     * there is no match.
     */
    private int getSelectedPosition(Long id) {
        WorkTimeTypesRepository wttRepo = new WorkTimeTypesRepository(getActivity());
        int result = 0;
        boolean found = false;

        List<Map<String,?>> workingItemTypes = wttRepo.getWorkingTimeTypes();
        for (Map<String, ?> map : workingItemTypes) {
            if (map.get(AdapterKeyConstants.LABEL) != null) {
                found = map.get(AdapterKeyConstants.ID).equals(id);
                if (found) {
                    break;
                }
            }
            result++;

        }
        if (!found) {
            result = -1;
        }

        return result;
    }
}
