/*
 * Shows and edits the state of a user whose work time is currently being recorded. initViews reads
 * that user's stored work copy status. From it, it fills the work type spinner, the break minutes
 * and the notes, labels the pause/resume button, and sets the activity's start date to the
 * recording start and its end date to now. timeTick keeps the end date at the current time until
 * the activity reports a changed date. While the recording is paused, it also refreshes the break
 * field with the stored break plus the minutes paused so far. The options menu goes back on home
 * and opens WorkStatusAddFragment for any other item.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusRunningFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkStatusRunningFragment extends StatusRunningFragment {

    /**
     * These fields are assigned in initViews; timeTick writes into edtxtBreak, so it relies on
     * initViews having run first.
     */
    Button btnPauseOrResume;
    Spinner workTimeTypes;
    EditText edtxtBreak;
    EditText edtxtNotes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attachToRoot is false, so the
        // fragment framework attaches the view itself.
        return inflater.inflate(R.layout.worktime_running, container, false);
    }

    @Override
    public void timeTick() {
        StatusActivity activity = (StatusActivity) getActivity();
        WorkTimeRecordingStatusWithId currentState = localRepository.loadWorkCopyWorkTimeRecordingStatus(activity.userId);
        // Once the activity reports that the date was changed, ticks stop moving the end date, so
        // an end time the user picked is not overwritten.
        if (!activity.isDateChanged()) {
            activity.setEndDate(new Date());
        }
        if (currentState.isPaused()) {
            int manualBreakInMinutes = 0;
            try {
                // Example: paused 15 minutes ago with 30 minutes of stored break gives 45. If a
                // NumberFormatException is thrown, only the stored break is counted.
                manualBreakInMinutes = TimeUtils.getDifferenceInMinutes(currentState.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            } catch (NumberFormatException e) {
            }
            manualBreakInMinutes += currentState.getInfo().getBreakTime();
            // A total of zero leaves the field as it is, so an empty field is not filled with "0".
            if (manualBreakInMinutes > 0) {
                edtxtBreak.setText(String.valueOf(manualBreakInMinutes));
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        View view = getView();
        btnPauseOrResume = (Button) view.findViewById(R.id.btn_pause_or_resume);
        workTimeTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        edtxtBreak = (EditText) view.findViewById(R.id.edit_text_break_time);
        edtxtNotes = (EditText) view.findViewById(R.id.edit_text_notes);
        edtxtNotes.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left: with a maximum of 200 and 50 typed, it reads
                // "150/200"; an empty field clears the counter.
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                if (s.length() > 0)
                    txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
                else
                    txtCounter.setText("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        StatusActivity activity = (StatusActivity) getActivity();
        WorkTimeRecordingStatusWithId currentState = localRepository.loadWorkCopyWorkTimeRecordingStatus(activity.userId);

        // The break field can be edited only when changes are allowed, the recording is not paused
        // and manual breaks are enabled; while paused, timeTick writes it instead.
        edtxtBreak.setFocusable(changeAllowed && !currentState.isPaused() && application.getOptions().isManualBreaksEnabled());
        btnPauseOrResume.setOnClickListener(clickListener);
        WorkTimeTypesRepository workTimeTypesRepository = new WorkTimeTypesRepository(getActivity());
        // Each entry in the type list is a map; only its LABEL value is shown, in the item
        // layout's text1 view.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), workTimeTypesRepository.getWorkingTimeTypes(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1});
        workTimeTypes.setAdapter(adapter);
        // The adapter must be set before this, since the selection is a position in that adapter's
        // list.
        initWorkItemTypeWidget(currentState.getInfo());
        activity.setStartDate(currentState.getInfo().getStartTime());
        activity.setEndDate(new Date());

        int numberOfManualBreakInMinuteEnteredByUser = 0;
        try {
            // Reads what the field already holds, so a value the user typed survives a re-init;
            // empty or non-numeric text counts as 0.
            numberOfManualBreakInMinuteEnteredByUser = Integer.parseInt(edtxtBreak.getText().toString());
        } catch (NumberFormatException e) {
        }

        int activeStateInitialBreakTime = currentState.getInfo().getBreakTime();
        if (currentState.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));
            // Same sum as in timeTick: stored break plus the minutes since the pause started.
            activeStateInitialBreakTime += TimeUtils.getDifferenceInMinutes(currentState.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            if (numberOfManualBreakInMinuteEnteredByUser == 0 && activeStateInitialBreakTime != 0) {
                edtxtBreak.setText(String.valueOf(activeStateInitialBreakTime));
            }
        } else {
            btnPauseOrResume.setText(getString(R.string.pause));
            // When running, only the stored break is shown, and only if the user has entered
            // nothing and it is non-zero.
            if (numberOfManualBreakInMinuteEnteredByUser == 0 && activeStateInitialBreakTime != 0) {
                edtxtBreak.setText(String.valueOf(activeStateInitialBreakTime));
            }
        }

        //Only show the pause or resume button if current status is pause or if manual breaks are enabled
        btnPauseOrResume.setVisibility(application.getOptions().isManualBreaksEnabled() || currentState.isPaused() ? View.VISIBLE : View.GONE);
        String notes = currentState.getInfo().getDescription();
        // The stored description is copied in only when the field is empty, so text already typed
        // is kept.
        if ((edtxtNotes.getText().toString().equals("")) && (notes != null)) {
            edtxtNotes.setText(notes);
        }
    }

    /**
     * Looks up the same spinner as the workTimeTypes field by id; a null info leaves the selection
     * unchanged.
     */
    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {
        View view = getView();
        Spinner workItemTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        if (workTimeRecordingInfo != null) {
            workItemTypes.setSelection(getSelectedPosition(Long.valueOf(workTimeRecordingInfo.getWorkTimeTypeId())));
        }
    }

    /**
     * Scans the same type list the spinner shows, so the counter matches adapter positions.
     * Entries without a LABEL are skipped but still counted. ID is compared with equals against a
     * Long, so it matches only when the map holds a Long. If no entry matches, -1 is returned.
     */
    private int getSelectedPosition(Long typeId) {
        WorkTimeTypesRepository workTimeTypesRepository = new WorkTimeTypesRepository(getActivity());
        List<Map<String, ?>> workingTimeTypes = workTimeTypesRepository.getWorkingTimeTypes();
        int position = 0;
        for (Map<String, ?> stringMap : workingTimeTypes) {
            if (stringMap.get(AdapterKeyConstants.LABEL) != null) {
                if (stringMap.get(AdapterKeyConstants.ID).equals(typeId)) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item counts as handled, since true is returned whichever branch runs.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                // Any item other than home replaces this screen with the add screen, and back
                // returns here.
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                WorkStatusAddFragment addFragment = new WorkStatusAddFragment();
                ft.replace(R.id.fragment_container, addFragment);
                ft.addToBackStack("");
                ft.commit();
                break;
        }
        return true;
    }

}
