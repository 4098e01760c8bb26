package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Start screen for recording work time and project time together: one start date, the work time
 * type, the task and the billable flag. The start button goes to WorkAndProjectTimeActivity.
 */
public class WorkProjectStartFragment extends StartFragment {

   boolean touched;

   Spinner workTimeTypes;
   Spinner projectTasks;
   CheckBox checkBoxBillable;

   public WorkProjectStartFragment() {
      // As on the project time start screen, the task's billable default applies until the user
      // clicks the checkbox.
      ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = false;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.workandproject_start, container, false);
   }

   @Override
   public void onResume() {
      super.onResume();
      touched = false;

      // A task picked in the TaskSearchFragment is applied once.
      if (application.hasTaskInfo()) {
         ProjectTimeRecordingInfo info = new ProjectTimeRecordingInfo();
         info.setTaskId(application.getTaskId());
         checkBoxBillable.setChecked(application.isBillable());
         initProjectTaskWidget(info);
         application.setTaskInfo(false);
      }
   }

   @Override
   protected void initViews() {
      super.initViews();
      View view = getView();
      WorkAndProjectTimeActivity activity = (WorkAndProjectTimeActivity) getActivity();

      // A start date already set is kept, so it survives the round trip to the task search.
      if (activity.getStartDate() != null) {
         activity.setStartDate(activity.getStartDate());
      } else {
         activity.setStartDate(new Date());
      }

      checkBoxBillable = (CheckBox) view.findViewById(R.id.checkbox_billable);
      checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());
      checkBoxBillable.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = true;
         }
      });

      // work time types
      final List<Map<String, ?>> workingTimeTypes = new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes();
      workTimeTypes = (Spinner) view.findViewById(R.id.spinner_work_type);
      workTimeTypes.setAdapter(new SimpleAdapter(getActivity(), workingTimeTypes, R.layout.spinner_item,
            new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 }));
      workTimeTypes.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // With no work time types, the first touch shows a dialog instead of the empty list.
            if (workingTimeTypes.isEmpty() && !getRecordingActivity().touched) {
               getRecordingActivity().touched = true;
               DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
               dialog.show(getActivity().getSupportFragmentManager(), "dialog");
               return true;
            } else {
               return false;
            }
         }
      });
      if (application.getWorkTimeStatus() != null) {
         initWorkItemTypeWidget(application.getWorkTimeStatus().getInfo());
      }

      // project tasks
      final List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
      projectTasks = (Spinner) view.findViewById(R.id.spinner_project_tasks);
      projectTasks.setAdapter(new SimpleAdapter(getActivity(), tasks, R.layout.spinner_item,
            new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 }));
      projectTasks.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Only the first touch of a gesture acts: the task search, or a dialog without tasks.
            // Every touch is consumed, so the spinner's own list never opens.
            if (!touched) {
               touched = true;
               if (tasks.isEmpty()) {
                  DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
                  dialog.show(getActivity().getSupportFragmentManager(), "dialog");
               } else {
                  FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                  transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                  transaction.addToBackStack(null);
                  transaction.commit();
               }
            }
            return true;
         }
      });
      projectTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view == null) {
               return;
            }
            TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
            Map<String, Object> selected = (Map<String, Object>) parent.getItemAtPosition(parent.getSelectedItemPosition());
            // The label shows the task with its parent tasks, and the checkbox follows the task's
            // billable default.
            long taskId = (Long) selected.get(AdapterKeyConstants.ID);
            text.setText(TimrUtils.getFullTaskName(taskId, application.getLocalRepository()));
            checkBoxBillable.setChecked((Boolean) selected.get(AdapterKeyConstants.BILLABLE));
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      if (application.getProjectTimeStatus() != null) {
         initProjectTaskWidget(application.getProjectTimeStatus().getInfo());
      }

      // Start date and time open a picker only when editing both work and project time is
      // allowed.
      view.findViewById(R.id.btn_start_date).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (application.getOptions().isEditWorkTimeAllowed() && application.getOptions().isEditProjectTimeAllowed()) {
               showPickerDialog(DateTimeSelectDialogFragment.DATE_START, ((WorkAndProjectTimeActivity) getActivity()).getStartDate());
            }
         }
      });
      view.findViewById(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (application.getOptions().isEditWorkTimeAllowed() && application.getOptions().isEditProjectTimeAllowed()) {
               showPickerDialog(DateTimeSelectDialogFragment.TIME_START, ((WorkAndProjectTimeActivity) getActivity()).getStartDate());
            }
         }
      });
   }

   private void initWorkItemTypeWidget(WorkTimeRecordingInfo info) {
      if (info != null) {
         workTimeTypes.setSelection(getSelectedWorkTypePosition(info.getWorkTimeTypeId()));
      }
   }

   /**
    * Returns the adapter row of the work time type with this id, or -1.
    */
   private int getSelectedWorkTypePosition(Long workTimeTypeId) {
      List<Map<String, ?>> listData = new WorkTimeTypesRepository(getActivity()).getWorkingTimeTypes();
      int pos = 0;
      for (Map<String, ?> item : listData) {
         if (item.get(AdapterKeyConstants.LABEL) != null && item.get(AdapterKeyConstants.ID).equals(workTimeTypeId)) {
            return pos;
         }
         pos++;
      }
      return -1;
   }

   private void initProjectTaskWidget(ProjectTimeRecordingInfo info) {
      if (info != null) {
         projectTasks.setSelection(getSelectedTaskPosition(info.getTaskId()));
      }
   }

   /**
    * Returns the adapter row of the task with this id, or -1.
    */
   private int getSelectedTaskPosition(Long taskId) {
      List<Map<String, ?>> listData = new TaskRepository(getActivity()).getTasks();
      int pos = 0;
      for (Map<String, ?> item : listData) {
         if (item.get(AdapterKeyConstants.LABEL) != null && item.get(AdapterKeyConstants.ID).equals(taskId)) {
            return pos;
         }
         pos++;
      }
      return -1;
   }
}
