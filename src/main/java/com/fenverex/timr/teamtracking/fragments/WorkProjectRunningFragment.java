/*
 * Shows the running work-time and project-time recordings together as one editable screen inside
 * WorkAndProjectTimeActivity. When the activity is created, it binds the views and fills the
 * work-type and task spinners. It also copies the running recordings' values into the activity's
 * fields. On each resume it refreshes break minutes, notes, dates and the billable flag from the
 * application's recording statuses, keeping values the user has already typed. While resumed it is
 * registered for time ticks, which keep the end dates at the current time and grow the break
 * minutes of a paused recording. Date and time buttons open a picker seeded with the activity's
 * dates; pause/resume, stop and delete clicks go to the activity; touching the task spinner opens
 * a task search instead of the dropdown.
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
import android.widget.TableRow;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.baseclasses.RunningFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkProjectRunningFragment extends RunningFragment implements TimeTickListener, View.OnClickListener {
    /**
     * The hosting activity, cast to a click listener; it receives the pause/resume, stop and
     * delete clicks.
     */
    View.OnClickListener clickListener;
    CheckBox checkBoxBillable;
    TableRow projecttimeBreakContainer;
    TableRow worktimeBreakContainer;
    EditText workBreak;
    EditText workNotes;
    Button btnPauseOrResume;
    Spinner workItemTypes;
    Spinner projectTasks;
    EditText projectBreak;
    EditText projectNotes;
    TimrApplication application;
    /**
     * Set once the task spinner has opened the search fragment, so the several touch events of one
     * gesture open only one search; reset in onResume so the next touch works again after
     * returning.
     */
    boolean touched;
    /**
     * Read once in onActivityCreated and used only for the focusability of the break fields;
     * onClick reads the option again on every click.
     */
    boolean changeAllowed;

    public WorkProjectRunningFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workandproject_running, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must implement View.OnClickListener, or this cast throws
        // ClassCastException.
        clickListener = (View.OnClickListener) getActivity();
        application = (TimrApplication) getActivity().getApplication();

        // Must be set before initViews, which uses it for the break fields.
        changeAllowed = application.getOptions().isEditWorkTimeAllowed();

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so ticks arrive only while this fragment is
        // resumed.
        application.registerForTimeTick(this);

        touched = false;

        // Task info is present after the user picked a task in the search; it is applied here and
        // then cleared below, so it takes effect only once.
        if (application.hasTaskInfo()) {
            ProjectTimeRecordingInfo selectedTaskInfo = new ProjectTimeRecordingInfo();

            selectedTaskInfo.setTaskId(application.getTaskId());
            selectedTaskInfo.setBillable(application.isBillable());

            // If the user toggled billable by hand and the picked task's flag differs, a dialog
            // asks which to keep instead of overwriting the checkbox; otherwise the task's flag is
            // taken.
            if (ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY) {
                if (checkBoxBillable.isChecked() != selectedTaskInfo.isBillable()) {
                    DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_BILLABLE_FLAG_CHANGED, selectedTaskInfo);

                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    checkBoxBillable.setChecked(selectedTaskInfo.isBillable());
                }
            } else {
                checkBoxBillable.setChecked(selectedTaskInfo.isBillable());
            }

            initProjectTaskWidget(selectedTaskInfo);

            application.setTaskInfo(false);

        }

        WorkTimeRecordingStatusWithId workStatus = application.getWorkTimeStatus();

        // Stays 0 when the field is empty or not a number, so a typed 0 counts the same as no
        // edit.
        int editedWorkBreak = 0;
        try {
            editedWorkBreak = Integer.parseInt(workBreak.getText().toString());

        } catch (NumberFormatException ignore) {
        }
        int workBreakTime = workStatus.getInfo().getBreakTime();

        if (workStatus.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));

            // A paused recording's break grows with the pause: a stored break of 15 minutes,
            // paused 10 minutes ago, gives 25.
            int newBreakTime = workBreakTime + TimeUtils.getDifferenceInMinutes(workStatus.getInfo().getPausedAt()
                    .getTime(), System.currentTimeMillis());

            // The computed value is written only when the user has not entered a break, so a typed
            // nonzero value survives later resumes.
            if (editedWorkBreak == 0 && newBreakTime != 0) {
                workBreak.setText(String.valueOf(newBreakTime));
            }
        } else {
            btnPauseOrResume.setText(getString(R.string.pause));

            if (editedWorkBreak == 0 && workBreakTime != 0) {
                workBreak.setText(String.valueOf(workBreakTime));
            }
        }

        // Start date comes from the running recording and the end date starts at now; timeTick
        // keeps moving it. Dates the user has picked are kept, e.g. across the task search.
        WorkAndProjectTimeActivity activity = (WorkAndProjectTimeActivity) getActivity();

        // When the user has changed dates, the activity's own values are passed back in, leaving
        // them unchanged.
        activity.setWorkStartDate(activity.isDateChanged() ? activity.workStartDate : workStatus.getInfo().getStartTime());

        activity.setWorkEndDate(activity.isDateChanged() ? activity.workEndDate : new Date());

        String workDescription = workStatus.getInfo().getDescription();

        String editedWorkDescription = workNotes.getText().toString();

        // Stored notes are copied in only when the field is empty, so text typed before leaving
        // for the task search is kept.
        if (editedWorkDescription.equals("") && workDescription != null) {
            workNotes.setText(workDescription);
        }

        ProjectTimeRecordingStatusWithId projectStatus = application.getProjectTimeStatus();

        int editedProjectBreak = 0;
        try {
            editedProjectBreak = Integer.parseInt(projectBreak.getText().toString());

        } catch (NumberFormatException ignore) {
        }
        int projectBreakTime = projectStatus.getInfo().getBreakTime();

        // This runs after the work block, so when the two recordings differ, the button label
        // follows the project recording.
        if (projectStatus.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));

            int newBreakTime = projectBreakTime + TimeUtils.getDifferenceInMinutes(projectStatus.getInfo().getPausedAt()
                    .getTime(), System.currentTimeMillis());

            if (editedProjectBreak == 0 && newBreakTime != 0) {
                projectBreak.setText(String.valueOf(newBreakTime));
            }
        } else {
            btnPauseOrResume.setText(getString(R.string.pause));

            if (editedProjectBreak == 0 && projectBreakTime != 0) {
                projectBreak.setText(String.valueOf(projectBreakTime));
            }
        }


        if (projectStatus.getInfo() != null) {
            activity.setProjectStartDate(activity.isDateChanged() ? activity.projectStartDate : projectStatus.getInfo().getStartTime());
        }

        // Project end date follows the same rule as the work end date: it is now unless the user
        // picked dates.
        activity.setProjectEndDate(activity.isDateChanged() ? activity.projectEndDate : new Date());

        String projectDescription = projectStatus.getInfo().getDescription();

        String editedProjectDescription = projectNotes.getText().toString();

        if (editedProjectDescription.equals("") && projectDescription != null) {
            projectNotes.setText(projectDescription);
        }

        // Recomputed on every resume and replaces the visibility chosen in initViews: the button
        // shows when manual breaks are enabled or either recording is paused.
        btnPauseOrResume.setVisibility((application.getOptions().isManualBreaksEnabled() || workStatus.isPaused() || projectStatus.isPaused()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        application.unregisterFromTimeTick(this);
    }

    @Override
    public void timeTick() {

        // Called on each tick while resumed.
        WorkAndProjectTimeActivity activity = (WorkAndProjectTimeActivity) getActivity();

        // Unless the user picked dates, both end dates follow the clock and share the same Date
        // instance.
        if (!activity.isDateChanged()) {
            Date date = new Date();
            activity.setWorkEndDate(date);
            activity.setProjectEndDate(date);
        }

        WorkTimeRecordingStatusWithId workStatus = application.getWorkTimeStatus();
        // While paused, the break is the stored break plus the minutes since the pause, for
        // example 5 plus 12 gives 17. Unlike onResume, this overwrites the field even if the user
        // typed a value.
        if (workStatus.isPaused()) {
            int breakTime = 0;

            try {
                breakTime = TimeUtils.getDifferenceInMinutes(workStatus.getInfo().getPausedAt()
                        .getTime(), System.currentTimeMillis());


            } catch (NumberFormatException ignore) {
            }
            breakTime += workStatus.getInfo().getBreakTime();

            // A total of 0 leaves the field as it is.
            if (breakTime > 0) {
                workBreak.setText(String.valueOf(breakTime));
            }
        }

        ProjectTimeRecordingStatusWithId projectStatus = application.getProjectTimeStatus();
        if (projectStatus.isPaused()) {
            int breakTime = 0;

            try {
                breakTime = TimeUtils.getDifferenceInMinutes(projectStatus.getInfo().getPausedAt()
                        .getTime(), System.currentTimeMillis());


            } catch (NumberFormatException ignore) {
            }
            // Same rule as the work break above, using the project recording's pause time and
            // stored break.
            breakTime += projectStatus.getInfo().getBreakTime();

            if (breakTime > 0) {
                projectBreak.setText(String.valueOf(breakTime));
            }
        }
    }

    /**
     * Needs getView() and application to be set, so it runs from onActivityCreated after the view
     * exists.
     */
    private void initViews() {
        View view = getView();

        checkBoxBillable = (CheckBox) getView().findViewById(R.id.checkbox_billable);
        btnPauseOrResume = (Button) getView().findViewById(R.id.btn_pause_or_resume);

        workItemTypes = (Spinner) getView().findViewById(R.id.spinner_work_type);

        workBreak = (EditText) getView().findViewById(R.id.edit_text_work_break_time);
        projecttimeBreakContainer = (TableRow) getView().findViewById(R.id.projecttime_break_container);
        worktimeBreakContainer = (TableRow) getView().findViewById(R.id.worktime_break_container);

        // When manual breaks are off, both break rows are hidden.
        if (!application.getOptions().isManualBreaksEnabled()) {
            worktimeBreakContainer.setVisibility(View.GONE);
            projecttimeBreakContainer.setVisibility(View.GONE);
        }

        workNotes = (EditText) getView().findViewById(R.id.edit_text_work_notes);
        workNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left against the limit: with a limit of 200 and 35
                // characters typed, it shows 165/200. An empty field clears the counter.
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_work_count);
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

        // The flag is set on a click and not on programmatic setChecked calls. It is a static
        // shared with ProjectTimeRunningFragment and is read in onResume when a new task arrives.
        checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());
        checkBoxBillable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = true;
            }
        });

        projectTasks = (Spinner) getView().findViewById(R.id.spinner_project_tasks);

        projectBreak = (EditText) getView().findViewById(R.id.edit_text_project_break_time);
        projectNotes = (EditText) getView().findViewById(R.id.edit_text_project_notes);
        projectNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_project_count);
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


        // Shown only when both statuses exist and are either both paused or both running; onResume
        // later recomputes this.
        if (application.getWorkTimeStatus() != null && application.getProjectTimeStatus() != null &&
                ((application.getWorkTimeStatus().isPaused() && application.getProjectTimeStatus().isPaused()) ||
                        (!application.getWorkTimeStatus().isPaused() && !application.getProjectTimeStatus().isPaused()))) {
            btnPauseOrResume.setVisibility(View.VISIBLE);
        } else {
            btnPauseOrResume.setVisibility(View.GONE);
        }
        // A break field takes focus only when editing is allowed and its recording is not paused;
        // while paused, timeTick rewrites that field on each tick.
        workBreak.setFocusable(changeAllowed && !application.getWorkTimeStatus().isPaused());
        projectBreak.setFocusable(changeAllowed && !application.getProjectTimeStatus().isPaused());

        btnPauseOrResume.setOnClickListener(clickListener);

        view.findViewById(R.id.btn_stop).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_delete).setOnClickListener(clickListener);

        // Each list entry's LABEL value is shown in the item's text1 view.
        workItemTypes.setAdapter(new SimpleAdapter(getActivity(), new WorkTimeTypesRepository(getActivity()).
                getWorkingTimeTypes(), R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android
                .R.id.text1}));

        // Selection must come after setAdapter so the position refers to this adapter's list.
        initWorkItemTypeWidget(application.getWorkTimeStatus().getInfo());

        projectTasks = (Spinner) getView().findViewById(R.id.spinner_project_tasks);
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(), R
                .layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));

        // Returning true consumes every touch, so the spinner's own dropdown never opens; the
        // first touch replaces the screen with the task search and adds it to the back stack.
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                    touched = true;
                }
                return true;
            }
        });
        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    TextView textView;
                    if (!(view instanceof TextView)) {
                        textView = (TextView) view.findViewById(android.R.id.text1);
                    } else {
                        textView = (TextView) view;
                    }
                    // Reads the task id under the ID key of the selected item's map; the cast
                    // requires that value to be a Long. The shown text is then replaced with the
                    // full task name built from the local repository.
                    long taskId = (Long) ((Map<String, ?>) parent.getItemAtPosition(parent.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
                    LocalRepository localRepository = application.getLocalRepository();
                    String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(taskId, localRepository);
                    textView.setText(taskNamePlusBreadCrumbs);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the running recording's task; onResume may later select a task picked in the
        // search instead.
        initProjectTaskWidget(application.getProjectTimeStatus().getInfo());

        // Initial billable state comes from the running project recording; onResume may replace
        // it.
        checkBoxBillable.setChecked(application.getProjectTimeStatus().getInfo().isBillable());

        WorkAndProjectTimeActivity activity = (WorkAndProjectTimeActivity) getActivity();
        WorkTimeRecordingInfo workInfo = application.getWorkTimeStatus().getInfo();
        ProjectTimeRecordingInfo projectInfo = application.getProjectTimeStatus().getInfo();

        // The activity starts with the running recordings' values, with null notes turned into
        // empty strings.
        activity.billable = projectInfo.isBillable();
        activity.projectBreakTime = projectInfo.getBreakTime();
        if (projectInfo.getDescription() != null) {
            activity.projectNotes = projectInfo.getDescription();
        } else {
            activity.projectNotes = "";
        }
        activity.taskId = projectInfo.getTaskId();
        activity.workBreakTime = workInfo.getBreakTime();
        if (workInfo.getDescription() != null) {
            activity.workNotes = workInfo.getDescription();
        } else {
            activity.workNotes = "";
        }
        activity.workId = workInfo.getWorkTimeTypeId();

        // All eight date and time buttons route to this fragment's onClick, which maps each to a
        // picker mode and date.
        view.findViewById(R.id.btn_work_start_time).setOnClickListener(this);
        view.findViewById(R.id.btn_work_start_date).setOnClickListener(this);
        view.findViewById(R.id.btn_work_end_time).setOnClickListener(this);
        view.findViewById(R.id.btn_work_end_date).setOnClickListener(this);

        view.findViewById(R.id.btn_project_start_time).setOnClickListener(this);
        view.findViewById(R.id.btn_project_start_date).setOnClickListener(this);
        view.findViewById(R.id.btn_project_end_time).setOnClickListener(this);
        view.findViewById(R.id.btn_project_end_date).setOnClickListener(this);

    }


    private void initWorkItemTypeWidget(WorkTimeRecordingInfo workTimeRecordingInfo) {
        Spinner workItemTypes = (Spinner) getView().findViewById(R.id.spinner_work_type);
        if (workTimeRecordingInfo != null) {
            workItemTypes.setSelection(getSelectedWorkTypePosition(Long.valueOf(workTimeRecordingInfo.getWorkTimeTypeId())));
        }
    }

    /**
     * Walks the same list the adapter uses, counting every entry, so the index matches the spinner
     * even when entries without a label are skipped for matching. Returns -1 when no entry's ID
     * equals the given Long.
     */
    private int getSelectedWorkTypePosition(Long id) {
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

    /**
     * A null info leaves the current selection unchanged.
     */
    protected void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
        if (projectTimeRecordingInfo != null) {
            projectTasks.setSelection(getSelectedTaskPosition(Long.valueOf(projectTimeRecordingInfo.getTaskId())));
        }
    }

    /**
     * Same search as getSelectedWorkTypePosition, over the task list given to the task spinner's
     * adapter.
     */
    private int getSelectedTaskPosition(Long id) {
        int position = 0;
        List<Map<String, ?>> projectTasks = new TaskRepository(getActivity()).getTasks();

        for (Map<String, ?> task : projectTasks) {
            if (task.get(AdapterKeyConstants.LABEL) != null) {
                if (task.get(AdapterKeyConstants.ID).equals(id)) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }


    /**
     * Opens the picker with the given mode constant and starting date under the tag "picker".
     */
    public void showPickerDialog(int id, Date date) {
        DialogFragment newFragment = DateTimeSelectDialogFragment.newInstance(id, date);
        newFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }

    @Override
    public void onClick(View v) {

        // The option is read on each click; when editing is not allowed, all date and time clicks
        // are ignored.
        if (application.getOptions().isEditWorkTimeAllowed()) {
            switch (v.getId()) {
                case R.id.btn_work_start_time:
                    showPickerDialog(DateTimeSelectDialogFragment.TIME_WORK_START,
                            ((WorkAndProjectTimeActivity) getActivity()).workStartDate);
                    break;
                case R.id.btn_work_start_date:
                    showPickerDialog(DateTimeSelectDialogFragment.DATE_WORK_START,
                            ((WorkAndProjectTimeActivity) getActivity()).workStartDate);
                    break;
                case R.id.btn_work_end_time:
                    showPickerDialog(DateTimeSelectDialogFragment.TIME_WORK_END,
                            ((WorkAndProjectTimeActivity) getActivity()).workEndDate);
                    break;
                case R.id.btn_work_end_date:
                    showPickerDialog(DateTimeSelectDialogFragment.DATE_WORK_END,
                            ((WorkAndProjectTimeActivity) getActivity()).workEndDate);
                    break;
                case R.id.btn_project_start_time:
                    showPickerDialog(DateTimeSelectDialogFragment.TIME_PROJECT_START,
                            ((WorkAndProjectTimeActivity) getActivity()).projectStartDate);
                    break;
                case R.id.btn_project_start_date:
                    showPickerDialog(DateTimeSelectDialogFragment.DATE_PROJECT_START,
                            ((WorkAndProjectTimeActivity) getActivity()).projectStartDate);
                    break;
                case R.id.btn_project_end_time:
                    showPickerDialog(DateTimeSelectDialogFragment.TIME_PROJECT_END,
                            ((WorkAndProjectTimeActivity) getActivity()).projectEndDate);
                    break;
                case R.id.btn_project_end_date:
                    showPickerDialog(DateTimeSelectDialogFragment.DATE_PROJECT_END,
                            ((WorkAndProjectTimeActivity) getActivity()).projectEndDate);
                    break;
            }
        }
    }
}
