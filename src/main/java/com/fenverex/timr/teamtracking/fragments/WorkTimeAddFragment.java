/*
 * Form for adding a work-time recording inside WorkTimeActivity. It takes the recording info from
 * the activity's statusForAdd and selects that info's work-time type. On each resume it pushes
 * start and end dates to the activity, filling in defaults when the info lacks them. initViews
 * adds the break row, the work-type spinner with a warning when no types exist, and a notes
 * character counter.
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
import android.widget.TableRow;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkTimeAddFragment extends AddFragment {


    /**
     * Taken from the activity's statusForAdd in onActivityCreated; onResume reads its dates, so it
     * must be set first.
     */
    WorkTimeRecordingInfo info;

    TableRow breaktimeContainer;

    Spinner workTimeTypes;

    public WorkTimeAddFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.worktime_add, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        info = ((WorkTimeActivity) getActivity()).statusForAdd.getInfo();
        // Uses the workTimeTypes spinner, so initViews must already have bound it.
        initWorkItemTypeWidget(info);
    }

    @Override
    public void onResume() {
        super.onResume();

        WorkTimeActivity activity = (WorkTimeActivity) getActivity();

        Date startTime = info.getStartTime();
        Date endTime = info.getEndTime();

        // With no start, the range becomes now to now plus 30 minutes. With a start but no end,
        // the end is the start plus 30 minutes: a start at 9:00 gives 9:30. The defaults go only
        // to the activity, not into info, so they are recomputed on each resume.
        if (startTime == null) {
            startTime = new Date();

            endTime = TimeUtils.addMinutes(startTime, 30);

        } else if (endTime == null) {
            endTime = TimeUtils.addMinutes(startTime, 30);
        }
        activity.setStartDate(startTime);
        activity.setEndDate(endTime);
    }

    @Override
    protected void initViews() {
        super.initViews();

        breaktimeContainer = (TableRow) getView().findViewById(R.id.breaktime_container);
        workTimeTypes = (Spinner) getView().findViewById(R.id.spinner_work_type);


        // The break row shows only when manual breaks are enabled.
        breaktimeContainer.setVisibility((application.getOptions().isManualBreaksEnabled()) ? View
                .VISIBLE : View.GONE);


        final List<Map<String, ?>> workingTimeTypesList = new WorkTimeTypesRepository(getActivity())
                .getWorkingTimeTypes();

        workTimeTypes.setAdapter(new SimpleAdapter(getActivity(), workingTimeTypesList, R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));

        // With an empty type list, the first touch shows a warning dialog and consumes the event;
        // the activity's touched flag stops repeat dialogs. Otherwise the touch is not consumed
        // and the spinner opens normally.
        workTimeTypes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean eventConsumed = false;

                if (workingTimeTypesList.isEmpty()) {
                    if (!getRecordingActivity().touched) {
                        getRecordingActivity().touched = true;

                        DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);

                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");

                        eventConsumed = true;
                    }
                }

                return eventConsumed;
            }
        });

        final EditText editText = (EditText) getView().findViewById(R.id.edit_text_notes);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left against the limit, such as 180/200 after 20 characters
                // with a limit of 200; an empty field clears it.
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                if (s.length() > 0) { // on each type count down
                    txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
                } else { // empty field. reset text
                    txtCounter.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {
        if (workTimeRecordingInfo != null) {
            workTimeTypes.setSelection(getSelectedPosition(Long.valueOf(workTimeRecordingInfo.getWorkTimeTypeId())));
        }
    }

    /**
     * Linear search over the type list; entries without a label are counted but never matched, so
     * the index lines up with the adapter. Returns -1 when no ID equals the given Long.
     */
    private int getSelectedPosition(Long id) {
        int position = 0;
        List<Map<String, ?>> workingItemTypes = new WorkTimeTypesRepository(getActivity())
                .getWorkingTimeTypes();

        for (Map<String, ?> type : workingItemTypes) {
            if (type.get(AdapterKeyConstants.LABEL) != null) {
                if (type.get(AdapterKeyConstants.ID).equals(id)) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }

}
