/*
 * Builds the screen for starting a project time recording. It has a task spinner, a billable
 * checkbox, start date and time buttons, and a notes field with a character counter. initViews
 * runs from the base class once the activity exists; it wires the widgets and preselects a task
 * from the running project time status or from a task name left by the setup wizard. Touching the
 * spinner does not open its list but moves to a task search screen, and on resume the task id and
 * billable value held on the application are applied. Selecting a task shows its full hierarchy as
 * the label and sets the checkbox to the task's billable default.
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
import android.widget.TextView;

import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.wizard.SetupWizardActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProjectTimeStartFragment extends StartFragment {

   CheckBox checkBoxBillable;
   Spinner projectTasks;

   /**
    * Clears the static flag shared with ProjectTimeRunningFragment, so each new start screen
    * begins with no manual billable change; a click on the checkbox sets it again.
    */
   public ProjectTimeStartFragment() {
      ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = false;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      return inflater.inflate(R.layout.projecttime_start, container, false);
   }

   @Override
   public void onResume() {
      super.onResume();
      // hasTaskInfo is a one-shot flag on the application: the stored task id and billable value
      // are applied, then the flag is cleared so a later resume does not apply them again. This
      // runs after initViews, so both widgets already exist.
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
      View root = getView();
      checkBoxBillable = (CheckBox) root.findViewById(R.id.checkbox_billable);
      // The checkbox stays visible but can only be toggled when the options allow changing
      // billable; otherwise it only shows the value set from the task.
      checkBoxBillable.setEnabled(application.getOptions().isBillableChangeable());
      checkBoxBillable.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                ProjectTimeRunningFragment.BILLABLE_CHANGED_MANUALLY = true;
                                             }
                                          }
      );
      // The start date is kept on the activity; an existing date is kept and only an unset one
      // becomes the current time.
      ProjectTimeActivity activity = (ProjectTimeActivity) getActivity();
      if (activity.getStartDate() != null) {
         activity.setStartDate(activity.getStartDate());
      } else {
         activity.setStartDate(new Date());
      }
      // The list is read once and captured by the touch listener, so its empty check reflects the
      // tasks present when the views were built.
      final List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
      projectTasks = (Spinner) root.findViewById(R.id.spinner_project_tasks);

      // Each row map shows its LABEL value in the platform's one-line spinner item.
      final SimpleAdapter adapter_tasks = new SimpleAdapter(getActivity(),
            tasks,
            android.R.layout.simple_spinner_item,
            new String[]{AdapterKeyConstants.LABEL},
            new int[]{android.R.id.text1});

      projectTasks.setAdapter(adapter_tasks);
      // Touching the spinner opens the task search, or an alert if there are no tasks
      projectTasks.setOnTouchListener(
            new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
                  // touched is reset in StartFragment.onResume, so the down, move and up events of
                  // one gesture open only one dialog or search screen per resume.
                  if (!getRecordingActivity().touched) {
                     getRecordingActivity().touched = true;
                     if (tasks.isEmpty()) {
                        DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                     } else {
                        // Replaces the whole container with the search and adds it to the back
                        // stack, so Back returns to this start screen.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new TaskSearchFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                     }
                  }
                  // Consuming every touch keeps the spinner's own drop-down list from opening.
                  return true;
               }
            }
      );
      projectTasks.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  // Without a row view there is no label to rewrite, so nothing is done.
                  if (view == null) {
                     return;
                  }
                  TextView textView;
                  // The selected view is either the text view itself, as with simple_spinner_item,
                  // or a container holding text1.
                  if (!(view instanceof TextView)) {
                     textView = (TextView) view.findViewById(android.R.id.text1);
                  } else {
                     textView = (TextView) view;
                  }
                  final long taskId = (long) ((Map) parent.getItemAtPosition(parent.getSelectedItemPosition())).get(AdapterKeyConstants.ID);

                  final LocalRepository localRepository = application.getLocalRepository();

                  // Determine whole hierarchy of the task, if it has parent tasks
                  final String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(taskId, localRepository);

                  // Only the shown text changes; the adapter's row map keeps its plain LABEL.
                  textView.setText(taskNamePlusBreadCrumbs);

                  // Check if project is billable by default
                  final Map tasksMap = (Map) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition());
                  // When there is no row map, the task counts as not billable.
                  final boolean billable = tasksMap != null ? (boolean) tasksMap.get(AdapterKeyConstants.BILLABLE) : false;
                  checkBoxBillable.setChecked(billable);

               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }
            }
      );

      // A project time status already on the application restores its task in the spinner.
      if (application.getProjectTimeStatus() != null) {
         initProjectTaskWidget(application.getProjectTimeStatus().getInfo());
      }
      // A task name left by the setup wizard selects the first task with the same trimmed label;
      // a name that matches no label leaves the selection as it is. The name is cleared afterwards
      // so it applies only once.
      if (SetupWizardActivity.taskName != null) {
         int position = 0;
         final List<Map<String, ?>> realTasks = new TaskRepository(getActivity()).getTasks();
         for (Map<String, ?> map : realTasks) {
            if (SetupWizardActivity.taskName.trim().equals(map.get(AdapterKeyConstants.LABEL).toString().trim())) {
               break;
            }
            position++;
         }
         // With three tasks and no match, the loop ends with position 3, which fails this check.
         if (position < realTasks.size()) {
            projectTasks.setSelection(position);
         }
         SetupWizardActivity.taskName = null;
      }
      root.findViewById(R.id.btn_start_date).setOnClickListener(
            new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The picker opens only when editing project time is allowed.
                  if (application.getOptions().isEditProjectTimeAllowed()) {
                     showPickerDialog(DateTimeSelectDialogFragment.DATE_START, ((ProjectTimeActivity) getActivity()).getStartDate());
                  }
               }
            }
      );
      root.findViewById(R.id.btn_start_time).setOnClickListener(
            new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                  // The time picker edits the time of the same start date.
                  if (application.getOptions().isEditProjectTimeAllowed()) {
                     showPickerDialog(DateTimeSelectDialogFragment.TIME_START, ((ProjectTimeActivity) getActivity()).getStartDate());
                  }
               }
            }
      );
      EditText editText = (EditText) getView().findViewById(R.id.edit_text_notes);
      editText.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With a max_length of 200 and 15 characters typed, the counter shows 185/200.
            TextView txtCounter = (TextView) getView().findViewById(R.id.txt_count);
            int maxLength = getActivity().getResources().getInteger(R.integer.max_length);
            // Empty text clears the counter instead of showing the full maximum.
            if (s.length() > 0) {
               txtCounter.setText((maxLength - s.length()) + "/" + maxLength);
            } else {
               txtCounter.setText("");
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });
   }

   /**
    * A null info leaves the spinner selection unchanged.
    */
   private void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
      if (projectTimeRecordingInfo != null) {
         projectTasks.setSelection(getSelectedPosition(projectTimeRecordingInfo.getTaskId()));
      }
   }

   // Returns the spinner position of the task with the given id, or -1 if not found
   private int getSelectedPosition(Long value) {
      final List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
      int position = 0;
      for (Map<String, ?> item : tasks) {
         // Rows with no label are skipped but still counted, so the returned index stays the row
         // index in the list.
         if (item.get(AdapterKeyConstants.LABEL) != null) {
            // The id is compared with equals, so a null value never matches.
            if (item.get(AdapterKeyConstants.ID).equals(value)) {
               return position;
            }
         }
         ++position;
      }
      return -1;
   }
}
