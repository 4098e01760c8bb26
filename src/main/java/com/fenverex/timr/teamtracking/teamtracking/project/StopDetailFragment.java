/*
 * Lets the user edit one person's project time recording before it is stopped, and optionally copy
 * the edited fields to the other people chosen for the stop. onStart loads the work copy for the
 * activity's userId, and initViews fills the date buttons, checkboxes, notes, break and task
 * spinner from it. Touching the spinner opens TaskSearchFragment; when the user comes back,
 * onResume applies the task the application holds. Saving writes the work copy first, then copies
 * each checked field to the users from StopActivity's user selector. While the detail is shown,
 * timeTick keeps the end date at the current time until a date is changed, and keeps the break
 * count current while the recording is paused.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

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
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.DetailFragment;
import com.fenverex.timr.teamtracking.teamtracking.TeamDateTimeSelectDialogFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class StopDetailFragment extends DetailFragment {

    /**
     * Each of these checkboxes decides whether one field of the saved work copy is also copied to
     * the selected users when Save is pressed.
     */
    CheckBox checkBoxTask;
    CheckBox checkBoxStartTime;
    CheckBox checkBoxEndTime;
    CheckBox checkBoxNotes;
    CheckBox checkBoxAllBillable;
    CheckBox checkBoxBreak;
    CheckBox checkBoxBillable;
    Spinner projectTasks;
    EditText edtxtNotes;
    EditText edtxtBreak;
    /**
     * The activity supplies the userId whose work copy is edited here.
     */
    AsyncTeamTrackingActivity activity;
    TimrApplication application;
    /**
     * Work copy loaded in onStart and written back, with the edited fields, in onClick.
     */
    ProjectTimeRecordingStatusWithId projectTimeRecordingStatus;
    /**
     * Taken from the options; the four date and time pickers and the break field only accept input
     * when it is true.
     */
    boolean changeAllowed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.team_project_stop_detail, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including after returning from the task search, so the work copy is
        // loaded again and the views are wired again each time.
        this.activity = (AsyncTeamTrackingActivity) getActivity();
        application = (TimrApplication) getActivity().getApplication();
        Long userId = activity.userId;
        LocalRepository localRepository = application.getLocalRepository();
        this.projectTimeRecordingStatus = localRepository.loadWorkCopyProjectTimeRecordingStatus(userId);
        this.changeAllowed = application.getOptions().isEditWorkTimeAllowed();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so that a touch on the spinner can open the task search again after the user
        // returns from it.
        touched = false;
        // The application flag is cleared once the task is applied, so a later resume does not
        // select it again.
        if (application.hasTaskInfo()) {
            // A bare info object only carries the task id to initProjectTaskWidget, which reads
            // nothing else from it.
            ProjectTimeRecordingInfo taskInfo = new ProjectTimeRecordingInfo();
            taskInfo.setTaskId(application.getTaskId());
            checkBoxBillable.setChecked(application.isBillable());
            initProjectTaskWidget(taskInfo);
            application.setTaskInfo(false);

        }
    }

    /**
     * Must run before onResume, because onResume uses checkBoxBillable and projectTasks, which are
     * assigned here.
     */
    private void initViews() {
        View view = getView();
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Dates picked before the task search are kept, as in ProjectTimeRunningFragment.
        setStartDate(dateChanged ? startDate : projectTimeRecordingStatus.getInfo().getStartTime());
        setEndDate(dateChanged ? endDate : projectTimeRecordingStatus.getInfo().getEndTime());

        // Picker ids: 1 = start date, 2 = start time, 3 = end date, 4 = end time
        view.findViewById(R.id.btn_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // When editing is not allowed, the button still takes clicks but opens no dialog.
                if (changeAllowed) {
                    showPickerDialog(TeamDateTimeSelectDialogFragment.DATE_START, startDate);
                }
            }
        });
        view.findViewById(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (changeAllowed) {
                    showPickerDialog(TeamDateTimeSelectDialogFragment.TIME_START, startDate);
                }
            }
        });
        view.findViewById(R.id.btn_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeAllowed) {
                    showPickerDialog(TeamDateTimeSelectDialogFragment.DATE_END, endDate);
                }
            }
        });
        view.findViewById(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (changeAllowed) {
                    showPickerDialog(TeamDateTimeSelectDialogFragment.TIME_END, endDate);
                }
            }
        });

        checkBoxTask = (CheckBox) view.findViewById(R.id.checkbox_task);
        checkBoxStartTime = (CheckBox) view.findViewById(R.id.checkbox_start_time);
        checkBoxEndTime = (CheckBox) view.findViewById(R.id.checkbox_end_time);
        checkBoxNotes = (CheckBox) view.findViewById(R.id.checkbox_notes);
        checkBoxAllBillable = (CheckBox) view.findViewById(R.id.checkbox_all_billable);
        // When the options forbid billable changes, the checkbox cannot be toggled by tapping, but
        // it can still be read on save.
        checkBoxAllBillable.setClickable(application.getOptions().isBillableChangeable());
        checkBoxBreak = (CheckBox) view.findViewById(R.id.checkbox_break);
        checkBoxBillable = (CheckBox) view.findViewById(R.id.checkbox_billable);
        // Starts from the stored billable flag; onResume may overwrite it with the billable value
        // chosen in the task search.
        checkBoxBillable.setChecked(projectTimeRecordingStatus.getInfo().isBillable());
        checkBoxBillable.setClickable(application.getOptions().isBillableChangeable());

        // Built before when the detail comes back from the task search.
        boolean built = edtxtNotes != null;
        edtxtNotes = (EditText) view.findViewById(R.id.edtxt_notes);
        edtxtNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows remaining characters out of max_length; with a limit of 200 and 30 typed
                // characters it reads "170/200", and an empty field clears the counter.
                TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
                int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
                if (s.length() > 0) {
                    txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
                } else {
                    txtCounter.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The text is set after the watcher is attached, so the counter is filled in for the
        // loaded description.
        // The stored notes fill the field when it is first built; after the task search the notes
        // stay as the user left them, set again for the counter.
        edtxtNotes.setText(built ? edtxtNotes.getText().toString() : projectTimeRecordingStatus.getInfo().getDescription());
        edtxtBreak = (EditText) view.findViewById(R.id.edtxt_break);
        // The break can only be typed when editing is allowed and manual breaks are enabled; the
        // break checkbox is hidden when manual breaks are off.
        edtxtBreak.setEnabled(changeAllowed && application.getOptions().isManualBreaksEnabled());
        checkBoxBreak.setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);
        int breakTime = projectTimeRecordingStatus.getInfo().getBreakTime();
        if (projectTimeRecordingStatus.isPaused()) {
            // While paused, the shown break is the stored break plus the minutes since the pause
            // began; a stored 15 and a pause 10 minutes old show 25.
            int diffInMinutes = breakTime + TimeUtils.getDifferenceInMinutes(projectTimeRecordingStatus.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            // A total of zero or less leaves the field empty, which the save parses as 0.
            if (diffInMinutes > 0) {
                edtxtBreak.setText(String.valueOf(diffInMinutes));
            }
        } else {
            if (breakTime > 0) {
                edtxtBreak.setText(String.valueOf(breakTime));
            }
        }
        projectTasks = (Spinner) view.findViewById(R.id.project_task);
        // Each adapter row is a map holding a LABEL shown in the spinner and the task ID read on
        // save.
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(),
                R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL}, new int[]{android.R.id.text1}));
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A single gesture sends several touch events, so the flag makes sure only one
                // TaskSearchFragment is pushed per visit.
                if (!touched) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    TaskSearchFragment fragment = new TaskSearchFragment();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.fragment_container, fragment);
                    // The back stack entry lets Back return from the task search to this detail.
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                    touched = true;
                }
                // Consuming every touch keeps the spinner's own dropdown from opening; the task is
                // only chosen through the search.
                return true;
            }
        });

        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // No row view before the spinner is laid out.
                if (view == null) {
                    // Nothing can be relabelled without a row view, so the call ends here.
                    return;
                }
                TextView textView;
                if (!(view instanceof TextView)) {
                    textView = (TextView) view
                            .findViewById(android.R.id.text1);
                } else {
                    textView = (TextView) view;
                }
                // Use the spinner's adapter to get access to
                // the task's ID
                long taskId = (Long) (((Map<String, ?>) parent
                        .getItemAtPosition(parent.getSelectedItemPosition()))
                        .get(AdapterKeyConstants.ID));
                // Now that we have the task id, get the task
                // name with all breadcrumbs
                String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(taskId, application.getLocalRepository());
                // Replaces the short label in the shown row with the full name built from the task
                // and its breadcrumbs.
                textView.setText(taskNamePlusBreadCrumbs);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.initProjectTaskWidget(projectTimeRecordingStatus.getInfo());
    }

    private void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
        // A null info leaves the spinner on its current selection.
        if (projectTimeRecordingInfo != null) {
            projectTasks.setSelection(getSelectedPosition(Long.valueOf(projectTimeRecordingInfo.getTaskId())));
        }
    }

    private int getSelectedPosition(Long id) {
        // Positions count every row, labelled or not, so they line up with the adapter built from
        // the same repository call in initViews.
        List<Map<String, ?>> projectTasks = new TaskRepository(getActivity()).getTasks();
        int position = 0;
        for (Map<String, ?> task : projectTasks) {
            if (task.get(AdapterKeyConstants.LABEL) != null &&
                    task.get(AdapterKeyConstants.ID).equals(id))
                return position;
            position++;
        }
        // Returned when no labelled row carries the given id.
        return -1;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                // Only a user change of start or end marks the recording as changed; end times set
                // by timeTick do not.
                if (dateChanged) {
                    projectTimeRecordingStatus.getInfo().setChanged(true);
                }
                // The task id comes from the adapter row at the selected position, in the same way
                // as in onItemSelected.
                Long taskId = (Long) (((Map<String, ?>) projectTasks
                        .getItemAtPosition(projectTasks.getSelectedItemPosition()))
                        .get(AdapterKeyConstants.ID));
                projectTimeRecordingStatus.getInfo().setTaskId(taskId);
                projectTimeRecordingStatus.getInfo().setStartTime(startDate);
                projectTimeRecordingStatus.getInfo().setEndTime(endDate);
                projectTimeRecordingStatus.getInfo().setDescription(edtxtNotes.getText().toString());
                projectTimeRecordingStatus.getInfo().setBillable(checkBoxBillable.isChecked());
                int breakTime = 0;
                try {
                    // An empty or non-numeric break field is saved as 0 minutes.
                    breakTime = Integer.parseInt(edtxtBreak.getText().toString());
                } catch (NumberFormatException e) {
                }
                projectTimeRecordingStatus.getInfo().setBreakTime(breakTime);
                LocalRepository localRepository = application.getLocalRepository();
                // The work copy is written before the copying below, which takes its values from
                // this same status object.
                localRepository.updateWorkCopyProjectTimeRecordingInfo(projectTimeRecordingStatus);

                // apply the checked fields to the recordings of the selected users
                if (checkBoxStartTime.isChecked()) {
                    localRepository.updateRecordingInfoStartTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }
                if (checkBoxEndTime.isChecked()) {
                    localRepository.updateRecordingInfoEndTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }
                // Choosing the task also copies the billable flag, because the task choice can set
                // billable in onResume.
                if (checkBoxTask.isChecked()) {
                    localRepository.updateProjectTimeRecordingInfoTask(projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                    localRepository.updateProjectTimeRecordingInfoBillable(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }
                if (checkBoxNotes.isChecked()) {
                    localRepository.updateRecordingInfoDescription(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }
                if (checkBoxAllBillable.isChecked()) {
                    localRepository.updateProjectTimeRecordingInfoBillable(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }
                if (checkBoxBreak.isChecked()) {
                    localRepository.updateRecordingInfoBreakTime(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, projectTimeRecordingStatus, ((StopActivity) getActivity()).getUserSelector());
                }

                // After saving, Back leaves the detail and returns to the user list.
                getActivity().onBackPressed();
                break;
            case R.id.btn_cancel:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item leaves the detail without saving.
        getActivity().onBackPressed();
        return true;
    }

    /**
     * The id tells the dialog which of the four values it edits: start date, start time, end date
     * or end time.
     */
    public void showPickerDialog(int id, Date date) {
        DialogFragment newFragment = TeamDateTimeSelectDialogFragment.newInstance(id, date);
        newFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }

    @Override
    public void timeTick() {
        // Until the user changes a date, the end follows the current time on each tick.
        if (!dateChanged) {
            setEndDate(new Date());
        }
        if (projectTimeRecordingStatus.isPaused()) {
            int actualBreak = 0;
            try {
                // Uses the same sum as initViews, so the break shown keeps growing by one minute
                // per minute while paused.
                actualBreak = TimeUtils.getDifferenceInMinutes(projectTimeRecordingStatus.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            } catch (NumberFormatException e) {
            }
            actualBreak += projectTimeRecordingStatus.getInfo().getBreakTime();
            if (actualBreak > 0) {
                edtxtBreak.setText(String.valueOf(actualBreak));
            }
        }
    }

}
