/*
 * Inflates the worktime_add layout. initViews shows or hides the break field according to the
 * manual-breaks option, fills the type spinner and adds a character counter to the notes field.
 * onActivityCreated loads the user's original info and applies AddDetailFragment.setDefaultTimes
 * to it. It then selects that info's type in the spinner, which requires initViews to have already
 * set workTimeTypes. onResume passes the info's start and end to the activity, where
 * WorkStatusActivity.createInfo reads them when save is pressed.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusAddFragment;

import java.util.List;
import java.util.Map;

/**
 * Form for adding a work time entry for the user in StatusActivity.userId, preset from the user's
 * original. Save and cancel go to WorkStatusActivity.
 */
public class WorkStatusAddFragment extends StatusAddFragment {

    WorkTimeRecordingInfo info;
    Spinner workTimeTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.worktime_add, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the loaded info object; setDefaultTimes works on this same object, which onResume
        // later passes to the activity.
        info = application.getLocalRepository().loadOriginalWorkTimeRecordingStatus(((StatusActivity) getActivity()).userId).getInfo();
        AddDetailFragment.setDefaultTimes(info);
        List<Map<String, ?>> types = new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes();
        // The loop never breaks, so the last matching position wins. If nothing matches, the
        // spinner keeps its initial selection.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).get(AdapterKeyConstants.ID).equals(info.getWorkTimeTypeId())) {
                workTimeTypes.setSelection(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatusActivity activity = (StatusActivity) getActivity();
        // Runs on every resume, so the activity's start and end are set again from info each time
        // the fragment returns.
        activity.setStartDate(info.getStartTime());
        activity.setEndDate(info.getEndTime());
    }

    @Override
    protected void initViews() {
        super.initViews();
        View view = getView();
        // When the break field is hidden, its text stays empty, and createInfo leaves the break
        // unset.
        view.findViewById(R.id.breaktime_container).setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);
        workTimeTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
        // The spinner uses the same repository list as the selection loop, so adapter positions
        // match the loop's indexes.
        workTimeTypes.setAdapter(new SimpleAdapter(getActivity(), new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));
        ((EditText) view.findViewById(R.id.edit_text_notes)).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left out of the limit, for example "180/200" with a limit
                // of 200 and 20 characters typed. An empty field shows nothing.
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                ((TextView) getView().findViewById(R.id.txt_count)).setText(s.length() > 0 ? (maxLength - s.length()) + "/" + maxLength : "");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }
}
