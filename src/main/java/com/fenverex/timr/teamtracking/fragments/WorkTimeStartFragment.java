/*
 * Prepares the screen for starting a new work-time recording. initViews sets the activity's start
 * date to now, fills the work-type spinner from the repository and preselects the type from an
 * existing status if there is one. The date and time buttons open a picker seeded with that start
 * date, and a counter tracks the length of the notes. If there are no work types, the first touch
 * on the spinner shows an alert once, using the activity's touched flag.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkTimeStartFragment extends StartFragment {

    Spinner workTimeTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.worktime_start, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        final View view = getView();
        final WorkTimeActivity activity = (WorkTimeActivity) getActivity();
        // Each run of initViews resets the start date to the current time.
        activity.setStartDate(new Date());


        // Setting the work item types into the spinner widget
        WorkTimeTypesRepository wttRepo = new WorkTimeTypesRepository(getActivity());
        // Declared final so the touch listener below can check whether the list is empty.
        final List<Map<String, ?>> workingTimeTypes = wttRepo.getWorkingTimeTypes();

        // This field must be assigned before initWorkItemTypeWidget runs, because that method
        // selects through it.
        workTimeTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                workingTimeTypes,
                R.layout.spinner_item,
                new String[] {AdapterKeyConstants.LABEL},
                new int[] {android.R.id.text1});
        workTimeTypes.setAdapter(adapter);

        workTimeTypes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Show a hint once if there are no work time types to choose from
                if (workingTimeTypes.isEmpty() && !getRecordingActivity().touched) {
                    getRecordingActivity().touched = true;
                    DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The status can be null here, for example before any recording exists, so the
        // preselection is skipped then.
        if (application.getWorkTimeStatus() != null) {
            initWorkItemTypeWidget(application.getWorkTimeStatus().getInfo());
        }

        // Buttons for start date and time
        view.findViewById(R.id.btn_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless editing work time is allowed. The date and the time
                // button both start from the current start date.
                if (application.getOptions().isEditWorkTimeAllowed()) {
                    showPickerDialog(DateTimeSelectDialogFragment.DATE_START, ((WorkTimeActivity) getActivity()).getStartDate());
                }
            }
        });
        // Behaves like the date button but opens the time picker for the same start date.
        view.findViewById(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getOptions().isEditWorkTimeAllowed()) {
                    showPickerDialog(DateTimeSelectDialogFragment.TIME_START, ((WorkTimeActivity) getActivity()).getStartDate());
                }
            }
        });


        // notes text changed
        EditText edittextNotes = (EditText) view.findViewById(R.id.edit_text_notes);
        edittextNotes.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down the characters left out of max_length, as "left/max", and shows
                // nothing when the text is empty.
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
    }


    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {

        if (workTimeRecordingInfo != null) {
            workTimeTypes.setSelection(getSelectedPosition(workTimeRecordingInfo.getWorkTimeTypeId()));
        }
    }

    /**
     * Returns the list position whose ID equals id, counting unlabeled entries so positions match
     * the adapter, or -1 when there is no match.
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
