/*
 * Fragment for adding a combined work-time and project-time entry, with a work-type spinner, a
 * project-task spinner, a billable checkbox and an optional break row. onActivityCreated merges
 * the activity's pending work and project infos into one object and preselects both spinners from
 * it. Touching the task spinner replaces this fragment with TaskSearchFragment. When the user
 * comes back, onResume applies the task chosen there from application state, re-arms the touch
 * guard and writes start and end dates to the activity, defaulting to a 30-minute range.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeAndProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkProjectAddFragment extends AddFragment {

    /**
     * Set on the first touch so that the several MotionEvents of one gesture (down, move, up) push
     * only one TaskSearchFragment; onResume clears it again.
     */
    boolean touched;

    Spinner workItemTypes;
    Spinner projectTasks;
    CheckBox checkBoxBillable;
    TableRow breakContainer;

    /**
     * onResume reads the work-time part of this object as the fallback for the start and end
     * dates.
     */
    WorkTimeAndProjectTimeRecordingInfo info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workandproject_add, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        info = new WorkTimeAndProjectTimeRecordingInfo();
        info.setWorkTimeRecordingInfo(((WorkAndProjectTimeActivity) getActivity()).workStatusForAdd.getInfo());
        info.setProjectTimeRecordingInfo(((WorkAndProjectTimeActivity) getActivity()).projectStatusForAdd.getInfo());

        // initProjectTaskWidget uses the projectTasks field, which initViews assigns, so that
        // field must already be set when this runs.
        initWorkItemTypeWidget(info.getWorkTimeRecordingInfo());
        initProjectTaskWidget(info.getProjectTimeRecordingInfo());
    }

    @Override
    public void onResume() {
        super.onResume();

        touched = false;

        // evtl. Informationen vom TaskSearchFragment beziehen
        if (application.hasTaskInfo()) {
            // This local info shadows the field and carries only the task id returned by the
            // search, so the spinner selection follows that result.
            ProjectTimeRecordingInfo info = new ProjectTimeRecordingInfo();
            info.setTaskId(application.getTaskId());
            // If the selection then changes, onItemSelected sets the checkbox again from the
            // selected task's own billable flag.
            checkBoxBillable.setChecked(application.isBillable());
            initProjectTaskWidget(info);
            // Clearing the flag makes one search result apply on one resume only.
            application.setTaskInfo(false);
        }


        // Dates already on the activity are kept, so a range picked before the task search survives.
        WorkAndProjectTimeActivity activity = (WorkAndProjectTimeActivity) getActivity();
        // Example: the activity has no dates and the stored work info runs from 08:00 with no end,
        // so from is 08:00 and to becomes 08:30 below.
        Date from = activity.getStartDate() != null ? activity.getStartDate() : info.getWorkTimeRecordingInfo().getStartTime();
        Date to = activity.getEndDate() != null ? activity.getEndDate() : info.getWorkTimeRecordingInfo().getEndTime();

        // Without a start, any end is discarded too, giving the range now to now plus 30 minutes.
        if (from == null) {
            from = new Date();
            to = TimeUtils.addMinutes(from, 30);
        }
        else if (to == null) {
            to = TimeUtils.addMinutes(from, 30);
        }


        ((WorkAndProjectTimeActivity) getActivity()).setStartDate(from);
        ((WorkAndProjectTimeActivity) getActivity()).setEndDate(to);
    }

    @Override
    protected void initViews() {
        super.initViews();

        final View view = getView();

        // billable-Einstellungen
        checkBoxBillable = (CheckBox) view.findViewById(R.id.checkbox_billable);
        // This limits only the user; selecting a task still checks or unchecks the box in code.
        checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());

        // Break-Einstellungen
        breakContainer = (TableRow) getView().findViewById(R.id.break_container);
        breakContainer.setVisibility(application.getOptions().isManualBreaksEnabled() ? View.VISIBLE : View.GONE);

        // work items
        workItemTypes = (Spinner) getView().findViewById(R.id.spinner_work_type);
        WorkTimeTypesRepository repository = new WorkTimeTypesRepository(getActivity());
        List<Map<String, ?>> workTypesData = repository.getWorkingTimeTypes();
        SimpleAdapter adapterWorkTypes = new SimpleAdapter(getActivity(), workTypesData, R.layout.spinner_item,
                new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 });
        workItemTypes.setAdapter(adapterWorkTypes);

        // project tasks
        projectTasks = (Spinner) view.findViewById(R.id.spinner_project_tasks);
        TaskRepository taskRepository = new TaskRepository(getActivity());
        List<Map<String, ?>> taskData = taskRepository.getTasks();
        SimpleAdapter adapterTask = new SimpleAdapter(getActivity(), taskData, R.layout.spinner_item,
                new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 });
        projectTasks.setAdapter(adapterTask);

        // Returning true consumes every touch, so the spinner's own dropdown never opens. The task
        // is picked in TaskSearchFragment, which is put on the back stack so that Back returns
        // here and runs onResume.
        projectTasks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    TaskSearchFragment taskSearchFragment = new TaskSearchFragment();
                    ft.replace(R.id.fragment_container, taskSearchFragment);
                    ft.addToBackStack(null);
                    ft.commit();


                    touched = true;
                }

                return true;
            }
        });

        projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without an item view there is no label to rewrite, so nothing is changed.
                if (view == null)
                    return;

                // Name plus breadcrumbs...
                TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
                // The label the adapter shows is replaced by the full task name that TimrUtils
                // builds from the id and the local repository.
                long taskId = (Long) ((Map<String, Object>) parent.getItemAtPosition(parent.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
                LocalRepository repo = application.getLocalRepository();
                String taskName = TimrUtils.getFullTaskName(taskId, repo);
                text.setText(taskName);

                // Bei der Auswahl ein Task wird geschaut ob dieser Billable ist. Wenn
                // ja wird die CheckBox checked
                Map<String, Object> selected = (Map<String, Object>) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition());
                // With no selected item the entry counts as not billable; otherwise the BILLABLE
                // value is cast to Boolean.
                boolean billable = selected != null ? (Boolean) selected.get(AdapterKeyConstants.BILLABLE) : false;


                checkBoxBillable.setChecked(billable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initWorkItemTypeWidget(WorkTimeRecordingInfo info) {
        Spinner widget = (Spinner) getView().findViewById(R.id.spinner_work_type);

        if (info != null) {
            // When the id is not found, the -1 from the lookup goes straight to setSelection.
            widget.setSelection(getSelectedWorkTypePosition(Long.valueOf(info.getWorkTimeTypeId())));
        }
    }

    /**
     * Scans a fresh load of the work types that initViews also feeds to the adapter, so a list
     * index equals a spinner position. Entries without a label never match, but they are still
     * counted, which keeps positions aligned with adapter rows. Example: ids 5, 7, 9 and a lookup
     * of 9 give 2; an absent id gives -1. equals matches only when the stored id is a Long of the
     * same value.
     */
    private int getSelectedWorkTypePosition(Long workTimeTypeId) {
        WorkTimeTypesRepository repository = new WorkTimeTypesRepository(getActivity());
        List<Map<String, ?>> listData = repository.getWorkingTimeTypes();
        int pos = 0;
        for (Map<String, ?> item : listData) {
            if (item.get(AdapterKeyConstants.LABEL) != null) {
                if (item.get(AdapterKeyConstants.ID).equals(workTimeTypeId)) {
                    return pos;
                }
            }
            pos++;
        }

        return -1;
    }

    private void initProjectTaskWidget(ProjectTimeRecordingInfo info) {
        if (info != null) {
            projectTasks.setSelection(getSelectedTaskPosition(Long.valueOf(info.getTaskId())));
        }
    }

    /**
     * Same positional scan as for work types, but over the task list that initViews passes to the
     * project-task adapter.
     */
    private int getSelectedTaskPosition(Long taskId) {
        TaskRepository repository = new TaskRepository(getActivity());
        List<Map<String, ?>> listData = repository.getTasks();
        int pos = 0;
        for (Map<String, ?> item : listData) {
            if (item.get(AdapterKeyConstants.LABEL) != null) {
                if (item.get(AdapterKeyConstants.ID).equals(taskId)) {
                    return pos;
                }
            }
            pos++;
        }

        return -1;
    }
}
