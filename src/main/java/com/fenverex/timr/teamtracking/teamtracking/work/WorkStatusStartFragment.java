/*
 * Lets the user start a work time recording for the user picked in the list. initViews proposes
 * now as the start on StatusActivity. It fills the work type spinner and preselects the type held
 * in the user's stored work copy status. It wires the start date and start time buttons to the
 * picker dialog, which opens only when editing work time is allowed. It also keeps a
 * remaining-characters counter for the notes field. The options menu behaves as on the running
 * screen: home goes back, and any other item opens WorkStatusAddFragment.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusDateTimeSelectDialogFragment;
import com.fenverex.timr.teamtracking.teamtracking.StatusStartFragment;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkStatusStartFragment extends StatusStartFragment {


    /**
     * Assigned in initViews before initWorkItemTypeWidget uses it.
     */
    Spinner workItemTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.worktime_start, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        View view = getView();
        StatusActivity activity = (StatusActivity) getActivity();
        LocalRepository localRepository = application.getLocalRepository();
        // activity.userId was set by the list's click handler before this fragment was shown.
        WorkTimeRecordingStatusWithId currentState = localRepository.loadWorkCopyWorkTimeRecordingStatus(activity.userId);

        // The start defaults to the moment the screen is set up; both pickers open at this value.
        activity.setStartDate(new Date());

        workItemTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        WorkTimeTypesRepository workTimeTypesRepository = new WorkTimeTypesRepository(getActivity());
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), workTimeTypesRepository.getWorkingTimeTypes(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1});
        workItemTypes.setAdapter(adapter);
        // The stored status is not recording here, but its type id still picks the initial spinner
        // entry.
        initWorkItemTypeWidget(currentState.getInfo());

        View.OnClickListener startDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When editing is not allowed the tap does nothing, and the start stays at the
                // time the screen opened.
                if (application.getOptions().isEditWorkTimeAllowed()) {
                    StatusActivity activity = (StatusActivity) getActivity();
                    // DATE_START and TIME_START select which part of the start date the dialog
                    // edits; the time button below passes TIME_START with the same start date.
                    showPickerDialog(StatusDateTimeSelectDialogFragment.DATE_START, activity.getStartDate());
                }
            }
        };
        view.findViewById(R.id.btn_start_date).setOnClickListener(startDateClickListener);

        View.OnClickListener startTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (application.getOptions().isEditWorkTimeAllowed()) {
                    StatusActivity activity = (StatusActivity) getActivity();
                    showPickerDialog(StatusDateTimeSelectDialogFragment.TIME_START, activity.getStartDate());
                }
            }
        };
        view.findViewById(R.id.btn_start_time).setOnClickListener(startTimeClickListener);

        final EditText notes = (EditText) view.findViewById(R.id.edit_text_notes);

        notes.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same counter as on the running screen: with a maximum of 200 and 20 typed, it
                // reads "180/200", and it is blank when empty.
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
    }

    /**
     * Uses the workItemTypes field, so it must run after the adapter is set; a null info leaves
     * the default selection.
     */
    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {
        if (workTimeRecordingInfo != null) {
            workItemTypes.setSelection(getSelectedPosition(Long.valueOf(workTimeRecordingInfo.getWorkTimeTypeId())));
        }
    }

    /**
     * Counts every entry, including those without a LABEL, so the result is an adapter position.
     * It matches when the ID value equals the given Long and returns -1 when nothing matches.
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
        // Returns true for every item: home goes back, and anything else opens the add screen on
        // the back stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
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
