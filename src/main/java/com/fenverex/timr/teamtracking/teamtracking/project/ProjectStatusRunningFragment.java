/*
 * Shows and edits a running project time recording for the user id held by StatusActivity, loaded
 * from the work copy in LocalRepository. initViews wires the task spinner, billable checkbox,
 * notes counter and pause/resume button, then fills them from the stored status. Values already
 * typed into the break and notes fields are kept. timeTick moves the activity's end date to now
 * unless the date was changed, and while paused it recomputes the break minutes. As on the add
 * screen, touching the spinner opens TaskSearchFragment and onResume applies the returned task
 * once; any menu item other than home opens ProjectStatusAddFragment.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusRunningFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectStatusRunningFragment extends StatusRunningFragment {

    Spinner projectTasks;
    CheckBox checkBoxBillable;
    Button btnPauseOrResume;
    EditText edtxtBreak;
    EditText edtxtNotes;

    /**
     * Guards against pushing TaskSearchFragment more than once per gesture; it is reset on every
     * resume.
     */
    boolean touched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.projecttime_running, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        touched = false;

        // A task chosen on the search screen overrides the spinner and the billable checkbox.
        // Clearing the flag makes this happen only once.
        if (application.hasTaskInfo())
        {
            ProjectTimeRecordingInfo taskInfo = new ProjectTimeRecordingInfo();
            taskInfo.setTaskId(application.getTaskId());

            checkBoxBillable.setChecked(application.isBillable());

            initProjectTaskWidget(taskInfo);

            application.setTaskInfo(false);
        }
    }

    @Override
    public void timeTick() {
        StatusActivity activity = (StatusActivity) getActivity();
        // Reloaded on each tick so pause state and stored break time changes are picked up.
        ProjectTimeRecordingStatusWithId status = localRepository.loadWorkCopyProjectTimeRecordingStatus(activity.userId);
        // The end date tracks the current time only while activity.isDateChanged() reports false.
        if (!activity.isDateChanged()) {
            activity.setEndDate(new Date());
        }

        if (status.isPaused()) {
            // While paused, the shown break is the stored break plus the minutes since pausedAt.
            // For example, 10 stored minutes and a pause that started 5 minutes ago give 15. A
            // NumberFormatException from the difference counts as 0.
            int diff = 0;

            try {
                diff = TimeUtils.getDifferenceInMinutes(status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());
            } catch (NumberFormatException e) {
            }

            diff += status.getInfo().getBreakTime();

            // A total of zero leaves the field untouched rather than writing 0.
            if (diff > 0) {
                edtxtBreak.setText(String.valueOf(diff));
            }
        }

    }

    @Override
    protected void initViews() {
        super.initViews();

        View rootView = getView();

        btnPauseOrResume = (Button) rootView.findViewById(R.id.btn_pause_or_resume);

        projectTasks = (Spinner) rootView.findViewById(R.id.spinner_project_tasks);
        edtxtBreak = (EditText) rootView.findViewById(R.id.edit_text_break_time);

        edtxtNotes = (EditText) rootView.findViewById(R.id.edit_text_notes);

        edtxtNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                TextView txtCount = (TextView) ProjectStatusRunningFragment.this.getView().findViewById(R.id.txt_count);
                int maxLength = ProjectStatusRunningFragment.this.getActivity().getResources().getInteger(R.integer.max_length);
                if (s.length() > 0) {
                    // Same counter as on the add screen: characters left over the maximum, blank
                    // when the notes are empty.
                    txtCount.setText((maxLength - s.length()) + "/" + maxLength);
                } else {
                    txtCount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        checkBoxBillable = ((CheckBox) rootView.findViewById(R.id.checkbox_billable));

        // Billable can be toggled only when the options allow changing it; otherwise the checkbox
        // only displays the value.
        checkBoxBillable.setClickable(application.getOptions().isBillableChangeable());

        btnPauseOrResume.setOnClickListener(clickListener);

        //Task dropdown
        //Use the "SimpleAdapter"
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(), R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL},
                new int[]{android.R.id.text1}));
        // Consumes every touch so the dropdown never opens. The first touch replaces this fragment
        // with TaskSearchFragment on the back stack.
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched)
                {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, new TaskSearchFragment());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    touched = true;
                }

                return true;
            }
        });
        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (null != view) {
                    TextView txtview;
                    if (!(view instanceof TextView)) {
                        txtview = ((TextView) view.findViewById(android.R.id.text1));
                    } else {
                        txtview = ((TextView) view);
                    }
                    final Map<String, Object> selectedItem = (Map<String, Object>) parent.getItemAtPosition(parent.getSelectedItemPosition());
                    long taskId = (Long) selectedItem.get(AdapterKeyConstants.ID);

                    // Get the repository from Application Instance
                    LocalRepository localRepository = application.getLocalRepository();
                    // Get the full breadcrumbs name for the selected task
                    String taskName = TimrUtils.getFullTaskName(taskId, localRepository);

                    txtview.setText(taskName);

                    Map<String, Object> selectedTask = (Map<String, Object>) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition());
                    boolean billable = false;
                    if (selectedTask != null) {
                        billable = (Boolean) selectedTask.get(AdapterKeyConstants.BILLABLE);
                    }
                    // When the chosen task is the one already recorded, the recording's own
                    // billable flag wins over the task default. A billable task recorded as not
                    // billable stays unchecked until another task is picked.
                    ProjectTimeRecordingInfo currentInfo = localRepository.loadWorkCopyProjectTimeRecordingStatus(((StatusActivity) getActivity()).userId).getInfo();
                    if (taskId == currentInfo.getTaskId()) {
                        checkBoxBillable.setChecked(currentInfo.isBillable());
                    } else {
                        checkBoxBillable.setChecked(billable);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        StatusActivity activity =
                (StatusActivity) getActivity();

        LocalRepository localRepository = application.getLocalRepository();
        ProjectTimeRecordingStatusWithId status = localRepository.loadWorkCopyProjectTimeRecordingStatus(activity.userId);
        // Break minutes are editable only when changes are allowed, the recording is not paused
        // and manual breaks are enabled. While paused, the value is computed instead.
        edtxtBreak.setFocusable(changeAllowed && !status.isPaused() && application.getOptions().isManualBreaksEnabled());

        initProjectTaskWidget(status.getInfo());
        activity.setStartDate(status.getInfo().getStartTime());
        activity.setEndDate(new Date());

        // An empty or unparsable break field counts as 0, which lets the stored or computed value
        // be written below. A nonzero typed value is kept.
        int editedBreakTime = 0;
        try {
            editedBreakTime = Integer.parseInt(edtxtBreak.getText().toString());
        } catch (NumberFormatException e) {
        }
        int breakTime =  status.getInfo().getBreakTime();
        if (status.isPaused()) {
            btnPauseOrResume.setText(getString(R.string.resume));

            // While paused, the total break is the stored break time plus the minutes elapsed
            // since the pause: 20 plus 7 gives 27.
            int diff = breakTime +
                    TimeUtils.getDifferenceInMinutes(status.getInfo().getPausedAt().getTime(), System.currentTimeMillis());

            if (editedBreakTime == 0 && diff != 0) {
                edtxtBreak.setText(String.valueOf(diff));
            }
        } else {
            btnPauseOrResume.setText(getString(R.string.pause));
            if (editedBreakTime == 0 && breakTime != 0) {
                edtxtBreak.setText(String.valueOf(breakTime));
            }
        }

        // The button is hidden only when manual breaks are disabled and the recording is not
        // paused, so a paused recording can always be resumed.
        btnPauseOrResume.setVisibility(application.getOptions().isManualBreaksEnabled() || status.isPaused() ? View.VISIBLE : View.GONE);

        String description = status.getInfo().getDescription();
        // The stored description is copied in only while the notes field is empty, so text typed
        // before a re-init survives.
        if (edtxtNotes.getText().toString().equals("") && description != null) {
            edtxtNotes.setText(description);
        }
    }

    private void initProjectTaskWidget(ProjectTimeRecordingInfo info) {
        if (info != null) {
            // The task id is boxed to Long so that equals in getSelectedPosition can match the
            // Long IDs in the task maps.
            projectTasks.setSelection(getSelectedPosition(Long.valueOf(info.getTaskId())));
        }
    }

    /**
     * Returns the index of the first labelled entry whose ID equals taskId, or -1 when none does.
     * The list is read again and must match the adapter's order.
     */
    private int getSelectedPosition(Long taskId) {
        List<? extends Map<String, ?>> selectData = new TaskRepository(getActivity()).getTasks();

        int counter = 0;
        for (Map<String, ?> set : selectData) {
            if (set.get(AdapterKeyConstants.LABEL) != null && set.get(AdapterKeyConstants.ID).equals(taskId)) {
                return counter;
            }

            counter++;
        }

        // nothing is the default
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back, and every other item opens ProjectStatusAddFragment on the back stack.
        // True marks the item as handled in both cases.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, new ProjectStatusAddFragment());
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
                break;
        }

        return true;
    }
}
