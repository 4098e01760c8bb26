/*
 * Records work time and project time together in one screen. Depending on how it was launched and
 * on the application's shared recording status, it shows an add, start or running fragment. Clicks
 * from that fragment become background tasks that call the timr API. On success, each task writes
 * the returned status back into the application's status objects and the local repository, then
 * closes the activity. The task in progress is kept in the inherited mTask field across rotations,
 * and the public date, note, break-time and id fields are the baseline that checkForChanges
 * compares the form against.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.base.OrientationChangeAsyncTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.baseclasses.RunningFragment;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.fragments.WorkProjectAddFragment;
import com.fenverex.timr.teamtracking.fragments.WorkProjectRunningFragment;
import com.fenverex.timr.teamtracking.fragments.WorkProjectStartFragment;
import com.fenverex.timr.teamtracking.json.model.Position;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeAndProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity to add, edit, delete, start, stop, pause or resume work and project times
 */
public class WorkAndProjectTimeActivity extends RecordingActivity implements View.OnClickListener {

    /**
     * Set only through setWorkStartDateChanged and setProjectStartDateChanged; checkForChanges
     * reads them through their getters to decide whether a start date counts as edited.
     */
    private boolean workStartDateChanged;
    private boolean projectStartDateChanged;
    /**
     * The work date pair is read by createStopInfo for stop, update and delete requests and by the
     * stop button's 24-hour check; notes, break time and workId are the values checkForChanges
     * compares the form with.
     */
    public Date workStartDate;
    public Date workEndDate;
    public String workNotes;
    public int workBreakTime;
    /**
     * Sent unchanged as the work info's changed flag in createStopInfo, so stop, update and delete
     * requests all carry it.
     */
    public boolean workDateChanged;
    /**
     * Loaded in onCreate; its id selects which stored original copy the repository overwrites, and
     * its info is rewritten after a successful stop or add so that it describes the next 30-minute
     * window.
     */
    public WorkTimeRecordingStatusWithId workStatusForAdd;
    public long workId;

    /**
     * Project counterparts of the work fields above, used in the same places: createStopInfo, the
     * stop button's 24-hour check and checkForChanges.
     */
    public Date projectStartDate;
    public Date projectEndDate;
    public String projectNotes;
    public int projectBreakTime;
    /**
     * Sent as the project info's changed flag by createStopInfo, like workDateChanged for the work
     * side.
     */
    public boolean projectDateChanged;
    public ProjectTimeRecordingStatusWithId projectStatusForAdd;
    /**
     * taskId and billable are the baseline for the task spinner and the billable checkbox in
     * checkForChanges.
     */
    public long taskId;
    public boolean billable;
    /**
     * Cached once in onCreate; the start button and openAddScreen check their permissions against
     * this copy.
     */
    TimrOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // Set action bar title and navigation unit
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.work_and_project_title));

        // Load original status
        workStatusForAdd = localRepository.loadOriginalWorkTimeRecordingStatus(application.getCurrentUser().getId());
        // Both loads key on the current user's id, so a current user must exist when the activity
        // is created. These two objects serve as templates for the next added record.
        projectStatusForAdd = localRepository.loadOriginalProjectTimeRecordingStatus(application.getCurrentUser().getId());

        options = application.getOptions();

        // Retain custom task
        Object retained = getLastCustomNonConfigurationInstance();
        // An instance is present only when a previous instance of this activity returned a
        // still-running task from onRetainCustomNonConfigurationInstance. Reattaching routes the
        // task's result to this instance, and the progress dialog is shown again because the old
        // one went away with the previous activity.
        if (retained instanceof OrientationChangeAsyncTask) {
            mTask = (OrientationChangeAsyncTask) retained;
            mTask.setActivity(this);
            showProgressDialog(this);
        }

        //Show fragment
        Fragment fragment = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Any extras mean the add path: the add fragment is chosen only when "add" is true, as set
        // by openAddScreen. Without extras, the recording status decides between the start and
        // running fragments.
        if (getIntent().getExtras() != null) {
            boolean add = getIntent().getExtras().getBoolean("add");
            if (add) {
                fragment = new WorkProjectAddFragment();
            }
        } else {
            // The start fragment needs both statuses present and neither recording. For example,
            // work idle but project recording, or a null work status, both fall through to the
            // running fragment.
            if (application != null && application.getWorkTimeStatus() != null && !application.getWorkTimeStatus().isCurrentlyRecording()
                    && application.getProjectTimeStatus() != null && !application.getProjectTimeStatus().isCurrentlyRecording()) {
                fragment = new WorkProjectStartFragment();
            } else {
                fragment = new WorkProjectRunningFragment();
            }
        }
        // After a rotation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            transaction.add(R.id.fragment_container, fragment);
        }
        // Commit runs on both paths, even though nothing is added when the fragment was restored.
        transaction.commit();

    }

    /**
     * Detaches the task from this instance before the configuration change so it holds no
     * reference to the dying activity; onCreate of the next instance picks up the returned task
     * and attaches itself.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mTask instanceof OrientationChangeAsyncTask) {
            mTask.setActivity(null);
        }
        return mTask;
    }

    /**
     * Called when a background task reports back. The message is the task's success text or the
     * exception message set in doInBackground. Clearing mTask keeps a finished task from being
     * retained across a later rotation.
     */
    @Override
    public void onTaskCompleted(boolean successful, String message) {

        // Remove progress dialog and show message
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        mTask = null;

    }

    @Override
    protected void onPause() {

        // Remove progress dialog
        super.onPause();
        // The dialog is dismissed whenever the activity pauses, so it is not left showing over a
        // stopped window; onCreate shows it again if a task is retained.
        if (mShownDialog) {
            dismissProgressDialog();
        }

        //Update widget
        if (this.isFinishing()) {
            // The widget is refreshed only when the activity is really closing, not on every pause
            // such as a rotation or switching apps.
            Intent updateWidgetIntent = new Intent(this, WidgetReceiver.class);
            updateWidgetIntent.setAction(WidgetReceiver.ACTION_UPDATE);
            updateWidgetIntent.putExtra("WHAT_TO_UPDATE", 2);
            sendBroadcast(updateWidgetIntent);
        }
    }

    @Override
    public void onBackPressed() {

        // Check for changes
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // Only the running screen has editable values to compare. Here the inherited changed flag
        // is only ever raised, never cleared; a successful update clears it.
        if (fragment instanceof RunningFragment) {
            if (checkForChanges()) {
                changed = true;
            }
        }

        // Go back
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each button sends work and project data together, so each action affects both recordings
        // at once.
        switch (v.getId()) {
            case R.id.btn_start:
                // Starting needs both work time and project time allowed by the plan; otherwise a
                // toast explains why, and no task runs.
                if (options.isWorkTimeAllowed() && options.isProjectTimeAllowed()) {
                    Spinner spinnerTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
                    WorkTimeTypesRepository wttRepo = new WorkTimeTypesRepository(this);
                    // Position -1 is the spinner's "nothing selected" value. The start goes ahead
                    // only when a task is selected and at least one working time type exists.
                    if (spinnerTasks.getSelectedItemPosition() > -1 && !wttRepo.getWorkingTimeTypes().isEmpty()) {
                        // Spinner items are maps; the task id is read under AdapterKeyConstants.ID
                        // and used to load the task's bookable flag from the local repository.
                        Long id = (Long) ((Map) spinnerTasks.getItemAtPosition(spinnerTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
                        if (!localRepository.loadProjectTimeTask(id).isBookable()) {
                            DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_TASK_NOT_BOOKABLE);
                            dialogFragment.show(getSupportFragmentManager(), "dialog");
                        } else {
                            // The start request is built from the current form only after the task
                            // passed the bookable check.
                            mTask = new StartWorkAndProjectTimeRecording(this);
                            mTask.execute(createStartInfo());
                        }
                    } else {
                        // The dialog names what is missing. For example, no tasks but some working
                        // time types gives "no tasks"; tasks but no types gives "no working time
                        // types".
                        TaskRepository tRepo = new TaskRepository(this);
                        if (tRepo.getTasks().isEmpty() && !wttRepo.getWorkingTimeTypes().isEmpty()) {
                            DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
                            dialogFragment.show(getSupportFragmentManager(), "dialog");
                        } else if (!tRepo.getTasks().isEmpty() && wttRepo.getWorkingTimeTypes().isEmpty()) {
                            DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
                            dialogFragment.show(getSupportFragmentManager(), "dialog");
                        } else {
                            // Reached when both lists are empty. It is also reached when both
                            // lists have entries but no task is selected, because neither branch
                            // above matches then.
                            DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AND_WORKING_TIME_TYPES_AVAILABLE);
                            dialogFragment.show(getSupportFragmentManager(), "dialog");
                        }
                    }
                } else {
                    // The options are fetched again from the application here. A plan that is not
                    // expired gets the "not allowed" text, an expired one the "expired" text.
                    if (!application.getOptions().isPlanExpired()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.plan_expired_message), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btn_stop:
                // moreThan24Hours is inherited; each pair is judged on its own, which gives four
                // cases: both too long, neither, work only, or project only.
                boolean workTooMuch = moreThan24Hours(workStartDate, workEndDate);
                boolean projectTooMuch = moreThan24Hours(projectStartDate, projectEndDate);
                // This one callback performs the stop in every branch below, so confirming any
                // warning ends in the same stop request.
                WarningCallback stopWarningCallback = new WarningCallback() {
                    @Override
                    public void doAction() {
                        stopWorkAndProjectTime();
                    }
                };
                // When both spans are too long, a single combined warning offers the stop plus a
                // separate correction for each recording. Each correction writes its new end
                // through the matching setter, so the end-date buttons update too.
                if (workTooMuch && projectTooMuch) {
                    showMoreThan24HoursWarningBoth(stopWarningCallback, new WarningCallback() {
                        @Override
                        public void doAction() {
                            correctDate(workStartDate, workEndDate, new SetDateCallback() {

                                @Override
                                public void setDate(Date endDate) {
                                    setWorkEndDate(endDate);

                                }
                            });
                        }
                    }, new WarningCallback() {
                        @Override
                        public void doAction() {
                            correctDate(projectStartDate, projectEndDate, new SetDateCallback() {

                                @Override
                                public void setDate(Date endDate) {
                                    setProjectEndDate(endDate);

                                }

                            });
                        }
                    });
                } else if (!workTooMuch && !projectTooMuch) {
                    // The usual case: both spans are within 24 hours, so the stop is sent at once
                    // without a dialog.
                    stopWorkAndProjectTime();
                } else {
                    // Only one span is too long, so the single-recording warning gets that
                    // recording's date pair and an end-date setter for that side only.
                    if (workTooMuch) {
                        showMoreThan24HoursWarning(getString(R.string.dialog_more_than_24_hours_recorded), stopWarningCallback, workStartDate, workEndDate, new SetDateCallback() {

                            @Override
                            public void setDate(Date date) {
                                setWorkEndDate(date);
                            }
                        });

                    } else {
                        showMoreThan24HoursWarning(getString(R.string.dialog_more_than_24_hours_recorded), stopWarningCallback, projectStartDate, projectEndDate, new SetDateCallback() {

                            @Override
                            public void setDate(Date date) {
                                setProjectEndDate(date);
                            }
                        });

                    }
                }
                break;
            case R.id.btn_pause_or_resume:
                WorkAndProjectTimePausingInfo pausingInfo = createPausingInfo();
                // Only the project status decides between pause and resume; the work side follows
                // it. Both requests carry the same pausing info.
                if (application.getProjectTimeStatus().isPaused()) {
                    mTask = new ResumeWorkAndProjectTimeRecording(this);
                    mTask.execute(pausingInfo);
                } else {
                    mTask = new PauseWorkAndProjectTimeRecording(this);
                    mTask.execute(pausingInfo);
                }
                break;
            case R.id.btn_save:
                // Saving repeats the start button's task, type and bookable checks but skips the
                // plan check, and creates a finished record instead of starting a recording.
                Spinner spinnerTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
                WorkTimeTypesRepository wttRepo = new WorkTimeTypesRepository(this);
                if (spinnerTasks.getSelectedItemPosition() > -1 && !wttRepo.getWorkingTimeTypes().isEmpty()) {
                    Long id = (Long) ((Map) spinnerTasks.getItemAtPosition(spinnerTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
                    if (!localRepository.loadProjectTimeTask(id).isBookable()) {
                        DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_TASK_NOT_BOOKABLE);
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    } else {
                        addRecord();
                    }
                } else {
                    TaskRepository tRepo = new TaskRepository(this);
                    if (tRepo.getTasks().isEmpty() && !wttRepo.getWorkingTimeTypes().isEmpty()) {
                        DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    } else if (!tRepo.getTasks().isEmpty() && wttRepo.getWorkingTimeTypes().isEmpty()) {
                        DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    } else {
                        DialogFragment dialogFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AND_WORKING_TIME_TYPES_AVAILABLE);
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    }
                }
                break;
            case R.id.btn_delete:
                // Delete reuses the stop info built from the running screen's fields to identify
                // the recording.
                mTask = new DeleteWorkAndProjectTimeRecording(this);
                mTask.execute(createStopInfo());
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    /**
     * Shared by the direct stop and the warning callbacks, so every stop path builds its info from
     * the form at the moment the user confirms.
     */
    private void stopWorkAndProjectTime() {
        mTask = new StopWorkAndProjectTimeRecording(this);
        mTask.execute(createStopInfo());
    }

    /**
     * Builds the request from the add screen's fields before handing it to the background task.
     */
    private void addRecord() {
        mTask = new CreateWorkAndProjectTimeRecord(this);
        mTask.execute(createAddInfo());
    }

    /**
     * Fills in the fields that start, stop, update, delete and add all share: the work time type,
     * the task and the billable flag.
     */
    private void createInfo(WorkTimeRecordingInfo workInfo, ProjectTimeRecordingInfo projectInfo) {
        Spinner spinnerType = (Spinner) findViewById(R.id.spinner_work_type);
        Spinner spinnerTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
        CheckBox checkBoxBillable = (CheckBox) findViewById(R.id.checkbox_billable);

        try {
            // AdapterView.getItemAtPosition returns null for position -1, so a spinner with no
            // selection throws here. The catch then leaves the work time type id unset instead of
            // failing the request.
            Long id = (Long) ((Map) spinnerType.getItemAtPosition(spinnerType.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
            workInfo.setWorkTimeTypeId(id);
        } catch (NullPointerException e) {
        }

        try {
            Long id = (Long) ((Map) spinnerTasks.getItemAtPosition(spinnerTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
            // The same applies to the task: with no selection the task id stays unset.
            projectInfo.setTaskId(id);
        } catch (NullPointerException e) {
        }

        // The billable flag is always set, because the checkbox has no unset state.
        projectInfo.setBillable(checkBoxBillable.isChecked());
    }

    /**
     * The work and project infos get the same start time, time zone and changed flag from the
     * inherited start date, so both recordings begin at the same instant.
     */
    private WorkTimeAndProjectTimeRecordingInfo createStartInfo() {
        WorkTimeRecordingInfo workInfo = new WorkTimeRecordingInfo();
        ProjectTimeRecordingInfo projectInfo = new ProjectTimeRecordingInfo();
        createInfo(workInfo, projectInfo);
        workInfo.setStartTime(getStartDate());
        workInfo.setStartTimeZone(TimeUtils.getTimezone(getStartDate(), TimeZone.getDefault()));
        workInfo.setChanged(isDateChanged());
        projectInfo.setStartTime(getStartDate());
        projectInfo.setStartTimeZone(TimeUtils.getTimezone(getStartDate(), TimeZone.getDefault()));
        projectInfo.setChanged(isDateChanged());
        // When a location is known, one Position object is shared as the start position of both
        // recordings; without one, no start position is set.
        Location location = application.getLocation();
        if (location != null) {
            Position position = TimrUtils.locationToPosition(location);
            workInfo.setStartPosition(position);
            projectInfo.setStartPosition(position);
        }
        WorkTimeAndProjectTimeRecordingInfo info = new WorkTimeAndProjectTimeRecordingInfo();
        info.setWorkTimeRecordingInfo(workInfo);
        info.setProjectTimeRecordingInfo(projectInfo);
        return info;
    }

    /**
     * Reads the running screen: work and project each have their own dates, notes and break-time
     * fields, and the dates come from the public fields rather than from the buttons.
     */
    private WorkTimeAndProjectTimeRecordingInfo createStopInfo() {
        EditText editTextWorkNotes = (EditText) findViewById(R.id.edit_text_work_notes);
        EditText editTextWorkBreakTime = (EditText) findViewById(R.id.edit_text_work_break_time);
        EditText editTextProjectNotes = (EditText) findViewById(R.id.edit_text_project_notes);
        EditText editTextProjectBreakTime = (EditText) findViewById(R.id.edit_text_project_break_time);

        WorkTimeRecordingInfo workInfo = new WorkTimeRecordingInfo();
        ProjectTimeRecordingInfo projectInfo = new ProjectTimeRecordingInfo();
        createInfo(workInfo, projectInfo);

        workInfo.setStartTime(workStartDate);
        workInfo.setEndTime(workEndDate);
        workInfo.setStartTimeZone(TimeUtils.getTimezone(workStartDate, TimeZone.getDefault()));
        workInfo.setEndTimeZone(TimeUtils.getTimezone(workEndDate, TimeZone.getDefault()));
        workInfo.setChanged(workDateChanged);
        workInfo.setDescription(editTextWorkNotes.getText().toString());
        try {
            // Break time text is parsed as an integer. For example, "15" is sent as 15, while
            // empty or non-numeric text throws NumberFormatException and leaves the break time
            // unset.
            int workBreakTime = Integer.parseInt(editTextWorkBreakTime.getText().toString());
            workInfo.setBreakTime(workBreakTime);
        } catch (NumberFormatException e) {
        }

        projectInfo.setStartTime(projectStartDate);
        projectInfo.setEndTime(projectEndDate);
        projectInfo.setStartTimeZone(TimeUtils.getTimezone(projectStartDate, TimeZone.getDefault()));
        projectInfo.setEndTimeZone(TimeUtils.getTimezone(projectEndDate, TimeZone.getDefault()));
        projectInfo.setChanged(projectDateChanged);
        projectInfo.setDescription(editTextProjectNotes.getText().toString());
        try {
            int projectBreakTime = Integer.parseInt(editTextProjectBreakTime.getText().toString());
            projectInfo.setBreakTime(projectBreakTime);
        } catch (NumberFormatException e) {
        }

        // The current location becomes the end position of both recordings; each gets its own
        // Position built from the same location.
        Location location = application.getLocation();
        if (location != null) {
            workInfo.setEndPosition(TimrUtils.locationToPosition(location));
            projectInfo.setEndPosition(TimrUtils.locationToPosition(location));
        }

        WorkTimeAndProjectTimeRecordingInfo info = new WorkTimeAndProjectTimeRecordingInfo();
        info.setWorkTimeRecordingInfo(workInfo);
        info.setProjectTimeRecordingInfo(projectInfo);
        return info;
    }

    /**
     * The add screen has a single notes field and a single break-time field, so the work and
     * project records get identical dates, notes and break times.
     */
    private WorkTimeAndProjectTimeRecordingInfo createAddInfo() {
        EditText editTextNotes = (EditText) findViewById(R.id.edit_text_notes);
        EditText editTextBreakTime = (EditText) findViewById(R.id.edit_text_break_time);

        WorkTimeRecordingInfo workInfo = new WorkTimeRecordingInfo();
        ProjectTimeRecordingInfo projectInfo = new ProjectTimeRecordingInfo();
        createInfo(workInfo, projectInfo);

        workInfo.setStartTime(startDate);
        workInfo.setEndTime(endDate);
        workInfo.setStartTimeZone(TimeUtils.getTimezone(startDate, TimeZone.getDefault()));
        workInfo.setEndTimeZone(TimeUtils.getTimezone(endDate, TimeZone.getDefault()));
        workInfo.setChanged(isDateChanged());
        workInfo.setDescription(editTextNotes.getText().toString());
        // As in createStopInfo, unparsable break text such as an empty field leaves the break time
        // unset on both records.
        try {
            int workBreakTime = Integer.parseInt(editTextBreakTime.getText().toString());
            workInfo.setBreakTime(workBreakTime);
        } catch (NumberFormatException e) {
        }

        projectInfo.setStartTime(startDate);
        projectInfo.setEndTime(endDate);
        projectInfo.setStartTimeZone(TimeUtils.getTimezone(startDate, TimeZone.getDefault()));
        projectInfo.setEndTimeZone(TimeUtils.getTimezone(endDate, TimeZone.getDefault()));
        projectInfo.setChanged(isDateChanged());
        projectInfo.setDescription(editTextNotes.getText().toString());
        try {
            int projectBreakTime = Integer.parseInt(editTextBreakTime.getText().toString());
            projectInfo.setBreakTime(projectBreakTime);
        } catch (NumberFormatException e) {
        }

        Location location = application.getLocation();
        if (location != null) {
            // An added record has no separate start and stop moments here, so the current location
            // is used as both start and end position of both records.
            workInfo.setStartPosition(TimrUtils.locationToPosition(location));
            workInfo.setEndPosition(TimrUtils.locationToPosition(location));
            projectInfo.setStartPosition(TimrUtils.locationToPosition(location));
            projectInfo.setEndPosition(TimrUtils.locationToPosition(location));
        }

        WorkTimeAndProjectTimeRecordingInfo info = new WorkTimeAndProjectTimeRecordingInfo();
        info.setWorkTimeRecordingInfo(workInfo);
        info.setProjectTimeRecordingInfo(projectInfo);
        return info;
    }

    /**
     * The pause or resume moment is captured once and copied to the project side, so both
     * recordings pause or resume at exactly the same time.
     */
    private WorkAndProjectTimePausingInfo createPausingInfo() {
        WorkTimePausingInfo workInfo = new WorkTimePausingInfo();
        ProjectTimePausingInfo projectInfo = new ProjectTimePausingInfo();

        workInfo.setDateTime(new Date());
        workInfo.setTimeZone(TimeUtils.getTimezone(workInfo.getDateTime(), TimeZone.getDefault()));
        projectInfo.setDateTime(workInfo.getDateTime());
        projectInfo.setTimeZone(TimeUtils.getTimezone(workInfo.getDateTime(), TimeZone.getDefault()));

        WorkAndProjectTimePausingInfo info = new WorkAndProjectTimePausingInfo();
        info.setWorkTimePausingInfo(workInfo);
        info.setProjectTimePausingInfo(projectInfo);
        return info;
    }

    /**
     * Changes the application's shared status objects in place, so every reader of
     * application.getWorkTimeStatus() or getProjectTimeStatus() sees the server's result. Then it
     * stores them as the working copies. Both application statuses must be non-null.
     */
    private void updateRecordingStatus(WorkTimeRecordingStatus newWorkStatus, ProjectTimeRecordingStatus newProjectStatus) {
        WorkTimeRecordingStatusWithId oldWorkStatus = application.getWorkTimeStatus();
        // Recording, paused and info are taken one by one; the existing object, and with it its
        // id, is kept.
        oldWorkStatus.setCurrentlyRecording(newWorkStatus.isCurrentlyRecording());
        oldWorkStatus.setPaused(newWorkStatus.isPaused());
        oldWorkStatus.setInfo(newWorkStatus.getInfo());
        localRepository.updateWorkCopyWorkTimeRecordingInfo(oldWorkStatus);

        ProjectTimeRecordingStatusWithId oldProjectStatus = application.getProjectTimeStatus();
        oldProjectStatus.setCurrentlyRecording(newProjectStatus.isCurrentlyRecording());
        oldProjectStatus.setPaused(newProjectStatus.isPaused());
        oldProjectStatus.setInfo(newProjectStatus.getInfo());
        localRepository.updateWorkCopyProjectTimeRecordingInfo(oldProjectStatus);
    }

    private void updateOriginalRecordingStatus(WorkTimeRecordingStatus newWorkStatus, ProjectTimeRecordingStatus newProjectStatus) {
        // The working copies are updated first; the rest of this method then handles the originals
        // and the add templates.
        updateRecordingStatus(newWorkStatus, newProjectStatus);

        // The repository stores the original copy with the 30 minute window after the stopped
        // record's end, the same window the template's times are moved to below.
        localRepository.updateOriginalWorkTimeRecordingInfo(newWorkStatus, workStatusForAdd.getId(), false);
        // The template for the next added record starts where the stopped recording ended. The
        // repository call above comes first, so it receives the status with the times the server
        // returned.
        workStatusForAdd.setInfo(newWorkStatus.getInfo());
        workStatusForAdd.getInfo().setStartTime(newWorkStatus.getInfo().getEndTime());
        // For example, a recording that ended at 17:00 leaves a template running from 17:00 to
        // 17:30.
        workStatusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(newWorkStatus.getInfo().getEndTime(), 30));

        // The project side is treated the same way: the original is stored first, then the
        // template is moved to the 30 minutes after the project end.
        localRepository.updateOriginalProjectTimeRecordingInfo(newProjectStatus, projectStatusForAdd.getId(), false);
        projectStatusForAdd.setInfo(newProjectStatus.getInfo());
        projectStatusForAdd.getInfo().setStartTime(newProjectStatus.getInfo().getEndTime());
        projectStatusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(newProjectStatus.getInfo().getEndTime(), 30));
    }

    /**
     * Sends the start request off the main thread and, on success, records the new running status
     * and closes the screen.
     */
    private class StartWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public StartWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        /**
         * Every task in this activity follows the same pattern: any exception from the API becomes
         * the task's message and a failed result, and null is returned.
         */
        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.startWorkAndProjectTimeRecording((WorkTimeAndProjectTimeRecordingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            // The status is used only on success, because on failure doInBackground returned null.
            if (successful()) {
                updateRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_started));
                finish();
            }
            // Called on both outcomes, so the failure message from the exception is reported just
            // like the success text.
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Stops both recordings with the info from the running screen. On success it also updates the
     * originals and the add templates through updateOriginalRecordingStatus.
     */
    private class StopWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public StopWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.stopWorkAndProjectTimeRecording((WorkTimeAndProjectTimeRecordingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                // Unlike the other tasks, a stop also moves the add templates to the window after
                // the recorded end.
                updateOriginalRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_stopped));
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Pauses both recordings at the instant captured in createPausingInfo; on success only the
     * working copies and shared statuses are updated.
     */
    private class PauseWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public PauseWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.pauseWorkAndProjectTimeRecording((WorkAndProjectTimePausingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                updateRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_paused));
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Resumes both recordings; the result is handled exactly like a pause.
     */
    private class ResumeWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public ResumeWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.resumeWorkAndProjectTimeRecording((WorkAndProjectTimePausingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                updateRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_resumed));
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Creates a finished work and project record from the add screen, then turns the saved times
     * into the template for the next add.
     */
    private class CreateWorkAndProjectTimeRecord extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        /**
         * Kept from doInBackground so that onPostExecute can reuse the sent times; it stays null
         * if the cast fails.
         */
        WorkTimeAndProjectTimeRecordingInfo info;

        public CreateWorkAndProjectTimeRecord(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                info = (WorkTimeAndProjectTimeRecordingInfo) params[0];
                // The changed flag is forced on for both infos, whatever createAddInfo derived
                // from the inherited date state.
                info.getProjectTimeRecordingInfo().setChanged(true);
                info.getWorkTimeRecordingInfo().setChanged(true);
                status = timrApi.createWorkAndProjectTimeRecord(info);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                info.getWorkTimeRecordingInfo().setStartTime(info.getWorkTimeRecordingInfo().getEndTime());
                status.getWorkTimeRecording().setInfo(info.getWorkTimeRecordingInfo());
                info.getProjectTimeRecordingInfo().setStartTime(info.getProjectTimeRecordingInfo().getEndTime());
                status.getProjectTimeRecording().setInfo(info.getProjectTimeRecordingInfo());

                // The originals are stored before the templates' end times are extended by 30
                // minutes below.
                localRepository.updateOriginalWorkTimeRecordingInfo(status.getWorkTimeRecording(), workStatusForAdd.getId(), false);
                localRepository.updateOriginalProjectTimeRecordingInfo(status.getProjectTimeRecording(), projectStatusForAdd.getId(), false);
                workStatusForAdd.setInfo(info.getWorkTimeRecordingInfo());
                // The template ends 30 minutes after the added record's end, matching the window
                // used after a stop.
                workStatusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(info.getWorkTimeRecordingInfo().getEndTime(), 30));
                projectStatusForAdd.setInfo(info.getProjectTimeRecordingInfo());
                projectStatusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(info.getProjectTimeRecordingInfo().getEndTime(), 30));
                setMessage(getString(R.string.record_added));
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Sends the edited running-screen values through update(). On success it refreshes the shared
     * statuses and clears the unsaved-changes flag.
     */
    private class UpdateWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public UpdateWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.updateWorkAndProjectTimeRecording((WorkTimeAndProjectTimeRecordingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                updateRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_updated));
                // Cleared only after the server accepted the edit, so the inherited changed flag
                // reflects unsaved edits.
                changed = false;
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Deletes the recording described by the running screen's info; on success the status the
     * server returns replaces the shared statuses.
     */
    private class DeleteWorkAndProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, WorkAndProjectTimeRecordingStatus> {

        public DeleteWorkAndProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
            super(activity);
        }

        @Override
        protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
            WorkAndProjectTimeRecordingStatus status = null;
            try {
                status = timrApi.deleteWorkAndProjectTimeRecording((WorkTimeAndProjectTimeRecordingInfo) params[0]);
                setSuccessful(true);
            } catch (Exception e) {
                setMessage(e.getMessage());
                setSuccessful(false);
            }
            return status;
        }

        @Override
        protected void onPostExecute(WorkAndProjectTimeRecordingStatus status) {
            super.onPostExecute(status);
            if (successful()) {
                updateRecordingStatus(status.getWorkTimeRecording(), status.getProjectTimeRecording());
                setMessage(getString(R.string.recording_deleted));
                finish();
            }
            notifyActivityTaskCompleted();
        }
    }

    /**
     * Builds the same info as a stop, from the running screen's fields, but sends it as an update
     * of the ongoing recording.
     */
    @Override
    public void update() {
        mTask = new UpdateWorkAndProjectTimeRecording(this);
        mTask.execute(createStopInfo());
    }

    /**
     * Compares every editable field of the running screen with the baseline fields; any single
     * difference makes the result true. The date changes are not compared with the baseline dates
     * but come from the start-date-changed flags.
     */
    @Override
    public boolean checkForChanges() {

        // Get layout parameters
        Spinner spinnerType = (Spinner) findViewById(R.id.spinner_work_type);
        Spinner spinnerTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
        EditText editTextWorkNotes = (EditText) findViewById(R.id.edit_text_work_notes);
        EditText editTextProjectNotes = (EditText) findViewById(R.id.edit_text_project_notes);
        EditText editTextWorkBreakTime = (EditText) findViewById(R.id.edit_text_work_break_time);
        EditText editTextProjectBreakTime = (EditText) findViewById(R.id.edit_text_project_break_time);
        CheckBox checkBoxBillable = (CheckBox) findViewById(R.id.checkbox_billable);

        application.getWorkTimeStatus().getInfo().getBreakTime();
        application.getProjectTimeStatus().getInfo().getBreakTime();

        // Get values
        boolean changedWorkBreakTime;
        boolean changedProjectBreakTime;
        // Both spinners must have a selection here: the ids are unboxed to long to compare with
        // workId and taskId.
        long newWorkId = (Long) ((Map) spinnerType.getItemAtPosition(spinnerType.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
        long newTaskId = (Long) ((Map) spinnerTasks.getItemAtPosition(spinnerTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
        // An empty or non-numeric break field counts as 0. For example, a cleared field against a
        // baseline of 15 reports a change.
        int newWorkBreakTime = 0;
        try {
            newWorkBreakTime = Integer.parseInt(editTextWorkBreakTime.getText().toString());
        } catch (NumberFormatException e) {
        }
        int newProjectBreakTime = 0;
        try {
            newProjectBreakTime = Integer.parseInt(editTextProjectBreakTime.getText().toString());
        } catch (NumberFormatException e) {
        }
        // While a recording is paused, its break-time field is not counted as a change, whatever
        // it holds.
        if (application.getWorkTimeStatus().isPaused()) {
            changedWorkBreakTime = false;
        } else if (newWorkBreakTime != workBreakTime) {
            changedWorkBreakTime = true;
        } else {
            changedWorkBreakTime = false;
        }
        if (application.getProjectTimeStatus().isPaused()) {
            changedProjectBreakTime = false;
        } else if (newProjectBreakTime != projectBreakTime) {
            changedProjectBreakTime = true;
        } else {
            changedProjectBreakTime = false;
        }

        // Check differences
        boolean changedWorkDate = isWorkStartDateChanged();
        boolean changedProjectDate = isProjectStartDateChanged();
        boolean changedBillable = checkBoxBillable.isChecked() != billable;
        boolean changedWorkId = newWorkId != workId;
        boolean changedTaskId = newTaskId != taskId;
        // Notes are compared as exact strings, so trailing spaces or a changed letter case count
        // as an edit.
        boolean changedWorkNotes = !editTextWorkNotes.getText().toString().equals(workNotes);
        boolean changedProjectNotes = !editTextProjectNotes.getText().toString().equals(projectNotes);

        // Check if there are any changes
        return changedWorkDate || changedProjectDate || changedWorkNotes || changedProjectNotes || changedWorkBreakTime || changedProjectBreakTime
                || changedBillable || changedWorkId || changedTaskId;
    }

    /**
     * Opens a new instance of this activity with "add" set, which onCreate turns into the add
     * fragment; it is blocked when the plan does not allow editing work time.
     */
    @Override
    public void openAddScreen() {
        if (options.isEditWorkTimeAllowed()) {
            Intent intent = new Intent(this, WorkAndProjectTimeActivity.class);
            intent.putExtra("add", true);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets a new work start date and changes button text
     *
     * @param date New start date
     */
    public void setWorkStartDate(Date date) {
        // A null date is ignored, so the field and the buttons keep their previous values.
        if (date != null) {

            workStartDate = date;

            // Set start date button text
            Button buttonStartDate = (Button) findViewById(R.id.btn_work_start_date);
            // Each fragment has its own layout, so the buttons may be absent; the date is still
            // stored when they are.
            if (buttonStartDate != null) {
                buttonStartDate.setText(DateFormat.getDateFormat(this).format(date).toString());
            }

            // Set start time button text
            Button buttonStartTime = (Button) findViewById(R.id.btn_work_start_time);
            if (buttonStartTime != null) {
                buttonStartTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }

        }
    }

    /**
     * Sets a new project start date and changes button text
     *
     * @param date New start date
     */
    public void setProjectStartDate(Date date) {
        // Same as setWorkStartDate but for the project start: a null date is ignored and missing
        // buttons are skipped.
        if (date != null) {

            projectStartDate = date;

            // Set start date button text
            Button buttonStartDate = (Button) findViewById(R.id.btn_project_start_date);
            if (buttonStartDate != null) {
                buttonStartDate.setText(DateFormat.getDateFormat(this).format(date).toString());
            }

            // Set start time button text
            Button buttonStartTime = (Button) findViewById(R.id.btn_project_start_time);
            if (buttonStartTime != null) {
                buttonStartTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }

        }
    }

    /**
     * Sets a new work end date and changes button text
     *
     * @param date New end date
     */
    public void setWorkEndDate(Date date) {
        // Used by the stop warnings' correction callbacks, so a corrected end shows on the buttons
        // and is the one createStopInfo later sends.
        if (date != null) {

            workEndDate = date;

            // Set end date button text
            Button buttonEndDate = (Button) findViewById(R.id.btn_work_end_date);
            if (buttonEndDate != null) {
                buttonEndDate.setText(DateFormat.getDateFormat(this).format(date).toString());
            }

            // Set end time button text
            Button buttonEndTime = (Button) findViewById(R.id.btn_work_end_time);
            if (buttonEndTime != null) {
                buttonEndTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }

        }
    }

    /**
     * Sets a new project end date and changes button text
     *
     * @param date New end date
     */
    public void setProjectEndDate(Date date) {
        // Project counterpart of setWorkEndDate; the new date is what createStopInfo later sends
        // as the project end.
        if (date != null) {

            projectEndDate = date;

            // Set end date button text
            Button buttonEndDate = (Button) findViewById(R.id.btn_project_end_date);
            if (buttonEndDate != null) {
                buttonEndDate.setText(DateFormat.getDateFormat(this).format(date).toString());
            }

            // Set end time button text
            Button buttonEndTime = (Button) findViewById(R.id.btn_project_end_time);
            if (buttonEndTime != null) {
                buttonEndTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }

        }
    }

    /**
     * Read by checkForChanges as the sole test of whether the work start date was edited.
     */
    public boolean isWorkStartDateChanged() {
        return workStartDateChanged;
    }

    public void setWorkStartDateChanged(boolean workStartDateChanged) {
        this.workStartDateChanged = workStartDateChanged;
    }

    /**
     * Read by checkForChanges as the sole test of whether the project start date was edited.
     */
    public boolean isProjectStartDateChanged() {
        return projectStartDateChanged;
    }

    public void setProjectStartDateChanged(boolean projectStartDateChanged) {
        this.projectStartDateChanged = projectStartDateChanged;
    }
}
