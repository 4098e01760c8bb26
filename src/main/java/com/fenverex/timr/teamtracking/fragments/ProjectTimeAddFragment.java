/*
 * Backs the form for adding a project-time entry by hand. onActivityCreated takes the recording
 * info from the hosting ProjectTimeActivity's statusForAdd and selects its task. onResume settles
 * the start and end dates on the activity, then applies any task the application reports as
 * chosen, clearing that report afterwards. initViews binds the billable box, break row, task
 * spinner and notes counter. Touching the spinner opens TaskSearchFragment, or a no-tasks dialog,
 * instead of the dropdown, at most once per resume through the activity's touched flag.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.Trace;
import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectTimeAddFragment extends AddFragment {
    CheckBox checkBoxBillable;
    Spinner projectTasks;
    /**
     * Pending entry read from the activity in onActivityCreated; onResume falls back to its times
     * when the activity holds no dates.
     */
    ProjectTimeRecordingInfo info;
    TableRow breaktimeContainer;


    @Override
    @Trace
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.projecttime_add, container, false);
    }

    @Override
    @Trace
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initProjectTaskWidget uses projectTasks, so initViews must already have bound the
        // spinner.
        info = ((ProjectTimeActivity)getActivity()).statusForAdd.getInfo();
        initProjectTaskWidget(info);
    }

    @Override
    @Trace
    public void onResume() {
        super.onResume();

        RecordingActivity activity = getRecordingActivity();

        // Dates already on the activity take precedence over the stored info, so values the user
        // edited survive a resume.
        Date startTime;
        if (activity.getStartDate()!=null)
            startTime = activity.getStartDate();
        else
            startTime = info.getStartTime();
        Date endTime;
        if (activity.getEndDate()!=null)
            endTime = activity.getEndDate();
        else
            endTime = info.getEndTime();

        // With no start at all, the entry defaults to now plus 30 minutes, e.g. 10:00 to 10:30;
        // with only a start of 9:15, the end becomes 9:45.
        if (startTime == null) {
            startTime = new Date();
            endTime = TimeUtils.addMinutes(startTime, 30);
        } else {
            if (endTime == null) {
                endTime = TimeUtils.addMinutes(startTime, 30);
            }
        }
        activity.setStartDate(startTime);
        activity.setEndDate(endTime);
        // Rearms the spinner's touch handler so the next touch opens the search again.
        activity.touched=false;
        // A task picked elsewhere arrives through the application; the flag is cleared afterwards
        // so the choice is applied once, not on every resume.
        if (application.hasTaskInfo()) {
            ProjectTimeRecordingInfo selectedTaskInfo = new ProjectTimeRecordingInfo();
            selectedTaskInfo.setTaskId(application.getTaskId());
            checkBoxBillable.setChecked(application.isBillable());
            initProjectTaskWidget(selectedTaskInfo);
            application.setTaskInfo(false);
        }
    }


    protected void initViews() {
        super.initViews();

        View view = getView();

        checkBoxBillable = view.findViewById(R.id.checkbox_billable);
        // The billable box always shows the task's flag, but only options that allow it let the
        // user toggle it.
        checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());
        breaktimeContainer = (TableRow) getView().findViewById(R.id.breaktime_container);
        breaktimeContainer.setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE:View.GONE);

        List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();

        projectTasks = view.findViewById(R.id.spinner_project_tasks);
        // The adapter renders only the LABEL key; onItemSelected then overwrites the shown text
        // with the full task name.
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), tasks, android.R.layout.simple_spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));

        // Touching the spinner opens the task search instead of the dropdown
        projectTasks.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The first touch since the last resume navigates, and later touches do nothing
                // until onResume resets the flag.
                if (!getRecordingActivity().touched) {
                    getRecordingActivity().touched = true;
                    if (tasks.isEmpty()){
                       DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
                       dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }else {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }

                // Consuming every touch keeps the spinner's own dropdown from ever opening.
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
                    // Reads the ID of the selected row from its backing map; the cast requires
                    // that value to be a Long.
                    long taskId = (Long) ((Map) parent.getItemAtPosition(parent.getSelectedItemPosition())).get(AdapterKeyConstants.ID);

                    LocalRepository localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();
                    String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(taskId, localRepository);
                    textView.setText(taskNamePlusBreadCrumbs);

                    // Selecting a task resets the billable box to that task's BILLABLE value,
                    // discarding any manual toggle.
                    Map task = (Map) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition());
                    boolean billable = false;
                    if (task != null)
                        billable = (boolean) task.get(AdapterKeyConstants.BILLABLE);

                    checkBoxBillable.setChecked(billable);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText edtxtNotes =  getView().findViewById(R.id.edit_text_notes);
        edtxtNotes.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView txtCounter = getView().findViewById(R.id.txt_count);

                // Shows characters left, e.g. 15 typed against a limit of 200 shows "185/200"; an
                // empty field clears the counter.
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
    }

    private void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
        // A null info leaves the current selection unchanged.
        if (projectTimeRecordingInfo != null) {
            projectTasks.setSelection(getSelectedPosition(projectTimeRecordingInfo.getTaskId()));
        }
    }

    // Returns the spinner position of the task with the given id, or -1 if not found
    private int getSelectedPosition(Long id) {
        // Reloads the task list; positions line up with the adapter because both come from
        // getTasks in the same order.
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
