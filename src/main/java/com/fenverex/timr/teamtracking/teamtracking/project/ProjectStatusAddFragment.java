/*
 * Edits a project time entry for the user whose id is held by StatusActivity. When the activity is
 * created, the original recording status is loaded and the task spinner is set from it; on resume,
 * default start and end dates are pushed to the activity. Touching the task spinner opens
 * TaskSearchFragment instead of the dropdown. A task picked there comes back through the
 * application's task-info flag, which onResume applies once and then clears. Selecting a spinner
 * row rewrites its label to the full task name and sets the billable checkbox from that task's
 * entry.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusAddFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectStatusAddFragment extends StatusAddFragment {

    CheckBox checkBoxBillable;
    /**
     * Info of the original status, not the work copy, loaded in onActivityCreated. onResume reads
     * its start and end times, so it must be set before the first resume.
     */
    ProjectTimeRecordingInfo info;

    Spinner projectTasks;
    TableRow breaktimeContainer;

    /**
     * Set after the first touch on the task spinner has opened the search fragment, so the further
     * events of the same gesture do not push it again. onResume clears it so the next touch works.
     */
    boolean touched;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.projecttime_add, container, false);
    }

    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        StatusActivity activity = (StatusActivity) getActivity();
        LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
        // Reads the stored original status for activity.userId. projectTasks must already be
        // assigned in initViews, because initProjectTaskWidget selects a row on it.
        ProjectTimeRecordingInfo recordingInfo = localRepository.loadOriginalProjectTimeRecordingStatus(
                activity.userId).getInfo();
        this.info = recordingInfo;

        initProjectTaskWidget(recordingInfo);
    }

    @Override
    public void onResume() {
        super.onResume();

        touched = false;

        // A pending task choice overrides the stored task and the billable checkbox. Clearing the
        // flag afterwards makes it apply only on this resume.
        if (application.hasTaskInfo())
        {
            ProjectTimeRecordingInfo taskInfo = new ProjectTimeRecordingInfo();
            taskInfo.setTaskId(application.getTaskId());

            checkBoxBillable.setChecked(application.isBillable());

            initProjectTaskWidget(taskInfo);

            application.setTaskInfo(false);
        }

        Date startTime = info.getStartTime();
        Date endTime = info.getEndTime();
        // Missing times fall back to a 30 minute span. No start gives now until now plus 30
        // minutes, and a start of 09:00 with no end gives an end of 09:30.
        if (startTime == null) {
            startTime = new Date();
            endTime = TimeUtils.addMinutes(startTime, 30);
        } else {
            if (endTime == null) {
                endTime = TimeUtils.addMinutes(startTime, 30);
            }
        }

        StatusActivity activity = (StatusActivity) getActivity();
        activity.setStartDate(startTime);
        activity.setEndDate(endTime);


    }

    @Override
    protected void initViews() {
        super.initViews();

        View rootView = getView();

        checkBoxBillable = ((CheckBox) rootView.findViewById(R.id.checkbox_billable));

        breaktimeContainer = (TableRow) getView().findViewById(R.id.breaktime_container);
        // The break time row is shown only when manual breaks are enabled in the options.
        breaktimeContainer.setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);

        projectTasks = (Spinner) rootView.findViewById(R.id.spinner_project_tasks);

        /***tasks dropdown*/

        //Use the "SimpleAdapter"
        projectTasks.setAdapter(new SimpleAdapter(getActivity(), new TaskRepository(getActivity()).getTasks(), R.layout.spinner_item, new String[]{AdapterKeyConstants.LABEL},
                new int[]{android.R.id.text1}));
        // Returning true consumes every touch, so the spinner's own dropdown never opens and the
        // task is chosen through TaskSearchFragment. That fragment goes on the back stack so back
        // returns here.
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

                    // Each adapter item is a map from TaskRepository.getTasks. Its ID entry is
                    // read as a Long and turned into the full task name, which replaces the short
                    // label in the shown row.
                    final Map<String, Object> selectedItem = (Map<String, Object>) parent.getItemAtPosition(parent.getSelectedItemPosition());
                    long taskId = (Long) selectedItem.get(AdapterKeyConstants.ID);

                    // Get the repository from Application Instance
                    LocalRepository localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();
                    // Get the full breadcrumbs name for the selected task
                    String taskName = TimrUtils.getFullTaskName(taskId, localRepository);

                    txtview.setText(taskName);

                    Map<String, Object> selectedTask = (Map<String, Object>) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition());
                    boolean billable = false;
                    // With no selected item the checkbox is cleared. Otherwise it takes the task's
                    // BILLABLE value, overriding any earlier choice on the checkbox.
                    if (selectedTask != null) {
                        billable = (Boolean) selectedTask.get(AdapterKeyConstants.BILLABLE);
                    }
                    checkBoxBillable.setChecked(billable);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        EditText editNotes = (EditText) this.getView().findViewById(R.id.edit_text_notes);


        editNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                TextView txtCount = (TextView) ProjectStatusAddFragment.this.getView().findViewById(R.id.txt_count);
                int maxLength = ProjectStatusAddFragment.this.getActivity().getResources().getInteger(R.integer.max_length);

                // Shows the characters left against the maximum: 15 typed with a maximum of 200
                // gives 185/200. An empty note blanks the counter.
                if (s.length() > 0) {
                    txtCount.setText((maxLength - s.length()) + "/" + maxLength);
                } else {
                    txtCount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initProjectTaskWidget(ProjectTimeRecordingInfo info) {
        if (info != null) {
            // Selects the row whose ID matches the info's task id, using the position found by the
            // scan below.
            projectTasks.setSelection(getSelectedPosition(info.getTaskId()));
        }
    }

    /**
     * Linear scan over a freshly read task list, which must be in the same order as the spinner
     * adapter's list. Entries without a label are skipped. A match needs the ID to be a Long equal
     * to taskId, and -1 is returned when nothing matches.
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
}
