/*
 * Drives the screen of a project-time recording that is running. initViews binds the widgets, then
 * copies the application's project-time status into the ProjectTimeActivity fields and dates and
 * fills the break and notes fields. timeTick moves the end date to now unless the user changed it,
 * and while paused it shows the growing break. onResume applies a task chosen in
 * TaskSearchFragment. If the user toggled billable by hand and the new task's flag differs, it
 * shows a confirmation dialog instead of overwriting. Spinner touches open the search at most once
 * per resume through the touched field.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.Trace;
import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectTimeRunningFragment extends RecordingRunningFragment {
    /**
     * Static, so it is shared by every instance; any click on the billable box sets it, even one
     * that restores the original value.
     */
    public static boolean BILLABLE_CHANGED_MANUALLY=false;
    Button btnPauseOrResume;
    Spinner projectTasks;
    EditText edtxtBreak;
    EditText edtxtNotes;
    CheckBox checkBoxBillable;
    /**
     * Per-fragment guard against opening the task search twice; onResume resets it.
     */
    boolean touched;

    @Override
    @Trace
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.projecttime_running, container, false);
    }

   @Trace
    @Override
    public void onResume() {
        super.onResume();
        touched =false;

        if (application.hasTaskInfo()) {
            ProjectTimeRecordingInfo selectedTaskInfo = new ProjectTimeRecordingInfo();
            selectedTaskInfo.setTaskId(application.getTaskId());
            selectedTaskInfo.setBillable(application.isBillable());
            // Ask before overwriting a billable flag the user changed by hand
            if(BILLABLE_CHANGED_MANUALLY && (checkBoxBillable.isChecked()!=selectedTaskInfo.isBillable())) {
                DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_BILLABLE_FLAG_CHANGED, selectedTaskInfo);
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            } else {
                checkBoxBillable.setChecked(selectedTaskInfo.isBillable());
            }
            // The task selection happens whichever billable branch ran, and clearing the flag
            // keeps the choice from being reapplied on later resumes.
            initProjectTaskWidget(selectedTaskInfo);
            application.setTaskInfo(false);
        }
    }

    @Trace
    @Override
    public void timeTick() {
        ProjectTimeActivity activity = (ProjectTimeActivity) getActivity();
        // Once the user has set an end date, ticks stop moving it to now.
        if(!activity.isDateChanged())
            activity.setEndDate(new Date());
        ProjectTimeRecordingStatusWithId status = application.getProjectTimeStatus();
        if (status.isPaused()) {
            int breakTime = 0;
            try {
                // Break minutes are the time since pausing plus the break already stored, e.g.
                // paused 12 minutes ago with 5 stored shows 17.
                breakTime = TimeUtils.getDifferenceInMinutes(status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            }catch (NumberFormatException e) {

            }
            breakTime += status.getInfo().getBreakTime();
            // A zero total leaves whatever the field already holds.
            if(breakTime>0)
                edtxtBreak.setText(String.valueOf(breakTime));
        }
    }


    protected void initViews() {
        super.initViews();

        View view = getView();

        btnPauseOrResume = view.findViewById(R.id.btn_pause_or_resume);
        projectTasks = view.findViewById(R.id.spinner_project_tasks);
        edtxtBreak = view.findViewById(R.id.edit_text_break_time);
        edtxtNotes =  view.findViewById(R.id.edit_text_notes);
        edtxtNotes.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView txtCounter = getView().findViewById(R.id.txt_count);

                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);


                if (s.length() > 0) {
                    txtCounter.setText(maxLength-(s.length())+"/"+maxLength);
                } else {
                    txtCounter.setText("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        checkBoxBillable = view.findViewById(R.id.checkbox_billable);

        // The break field is editable only when changes are allowed, recording is not paused and
        // manual breaks are on; while paused timeTick writes it instead.
        edtxtBreak.setFocusable(changeAllowed && !(application.getProjectTimeStatus().isPaused()) && application.getOptions().isManualBreaksEnabled());

        checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());

        checkBoxBillable.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Marks that the user chose the billable flag, so onResume asks before replacing
                // it with a searched task's flag.
                BILLABLE_CHANGED_MANUALLY = true;
            }
        });

        btnPauseOrResume.setOnClickListener(clickListener);

        List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();


        projectTasks.setAdapter(new SimpleAdapter(getActivity(), tasks, android.R.layout.simple_spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));
        // Touching the spinner opens the task search instead of the dropdown
        projectTasks.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!touched) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    touched=true;
                }

                return true;
            }
        });

        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    TextView textView;
                    if (!(view instanceof TextView)) {
                        textView = view.findViewById(android.R.id.text1);
                    } else {
                        textView = (TextView) view;
                    }

                    long taskId = (Long) ((Map) parent.getItemAtPosition(parent.getSelectedItemPosition())).get(AdapterKeyConstants.ID);

                    LocalRepository localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();
                    String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(taskId, localRepository);
                    textView.setText(taskNamePlusBreadCrumbs);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner must already have its adapter, set above, before the selection is made from
        // the running status.
        initProjectTaskWidget(application.getProjectTimeStatus().getInfo());
        checkBoxBillable.setChecked(application.getProjectTimeStatus().getInfo().isBillable());
        ProjectTimeActivity activity = (ProjectTimeActivity) getActivity();
        ProjectTimeRecordingInfo info = application.getProjectTimeStatus().getInfo();
        // Copies the running status into the activity's fields.
        activity.id=info.getTaskId();
        activity.description=info.getDescription()!=null?info.getDescription():"";
        activity.breakTime=info.getBreakTime();
        activity.billable=info.isBillable();
        // A start date the user changed is kept; otherwise the recorded start is used. The end is
        // likewise the user's date or now.
        if(!activity.isStartDateChanged())
            activity.setStartDate(info.getStartTime());
        else
            activity.setStartDate(activity.getStartDate());
        if(activity.isDateChanged())
            activity.setEndDate(activity.getEndDate());
        else
            activity.setEndDate(new Date());


        ProjectTimeRecordingStatusWithId status = application.getProjectTimeStatus();

        // Empty or non-numeric text stays 0, which counts as not edited, so the stored or computed
        // break may fill the field; a nonzero user value is kept.
        int editedBreakTime = 0;
        try{
            editedBreakTime = Integer.parseInt(edtxtBreak.getText() .toString());
        }catch (NumberFormatException e) {

        }
        int breakTime = status.getInfo().getBreakTime();

        // While paused the button offers resume, and the shown break adds elapsed pause time to
        // the stored break, e.g. 8 + 10 = 18.
        if (status.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));
            int newBreakTime = TimeUtils.getDifferenceInMinutes(status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            newBreakTime+=breakTime;

            if(editedBreakTime==0 && newBreakTime!=0)
                edtxtBreak.setText(String.valueOf(newBreakTime));
        } else {
            btnPauseOrResume.setText(getString(R.string.pause));

            if (editedBreakTime==0 && breakTime!=0)
                edtxtBreak.setText(String.valueOf(breakTime));
        }

        // The button is hidden only when manual breaks are off and the recording is not paused, so
        // a paused recording can always be resumed.
        btnPauseOrResume.setVisibility(!application.getOptions().isManualBreaksEnabled() && !status.isPaused()?View.GONE:View.VISIBLE);

        String description = status.getInfo().getDescription();
        // Notes are filled from the stored description only when the field is empty, so text typed
        // before a re-init is not replaced.
        if (edtxtNotes.getText() .toString().equals("") && description!=null)
            edtxtNotes.setText(description);
    }

    protected void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
        // A null info leaves the spinner's current selection in place.
        if (projectTimeRecordingInfo != null)
            projectTasks.setSelection(getSelectedPosition(projectTimeRecordingInfo.getTaskId()));
    }

    // Returns the spinner position of the task with the given id, or -1 if not found
    private int getSelectedPosition(Long id) {
        // Positions follow the same getTasks order the adapter in initViews was built from.
        List<Map<String, ?>> projectTasks = (new TaskRepository(getActivity())).getTasks();
        int position = 0;
        for (Map task : projectTasks) {
            // Entries without a label still advance the position but never match, and a null id
            // matches nothing, giving -1.
            if (task.get(AdapterKeyConstants.LABEL) != null && task.get(AdapterKeyConstants.ID).equals(id)) {
                return position;
            }
            position++;
        }
        return -1;
    }
}
