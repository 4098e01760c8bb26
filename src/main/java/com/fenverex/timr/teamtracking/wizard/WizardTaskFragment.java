/*
 * Wizard page where the user names a customer, project and task, shown as a live indented preview
 * and, on validation, turned into a chain of Task objects stored on SetupWizardActivity. The three
 * fields start with template text. Each edit and onActivityCreated call createTaskStructure, which
 * rebuilds the preview from all three fields. validateAndPersist rejects the all-empty case with a
 * dialog. Otherwise it nests single-child Tasks from the filled fields, with the first filled one
 * as root, sets the activity's taskName to the deepest level and records an event.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Collections;

public class WizardTaskFragment extends WizardBaseFragment {

	/**
	 * Assigned in onCreateView and read by createTaskStructure and validateAndPersist, so both
	 * need the view created first.
	 */
	EditText txtCustomer;
	EditText txtProject;
	EditText txtTask;

	public WizardTaskFragment() {
		super("task");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.wizard_create_task_title));
		View view = inflater.inflate(R.layout.wizard_task, container, false);

		txtCustomer = (EditText) view.findViewById(R.id.edit_text_customer);
		txtCustomer.setText(R.string.wizard_customer_template);
		txtProject = (EditText) view.findViewById(R.id.edit_text_project);
		txtProject.setText(R.string.wizard_project_template);
		txtTask = (EditText) view.findViewById(R.id.edit_text_task);
		txtTask.setText(R.string.wizard_task_template);

		// The three watchers are identical, so an edit in any field rebuilds the whole preview.
		txtCustomer.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				createTaskStructure();
			}
		});

		txtProject.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				createTaskStructure();
			}
		});

		txtTask.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				createTaskStructure();
			}
		});

		// mark this page in the page indicator
		RadioButton theButton = (RadioButton) this.getActivity().findViewById(R.id.radio_button_task);
		theButton.setChecked(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The setText calls in onCreateView run before the watchers are attached and do not
		// trigger them, so the first preview is built here.
		createTaskStructure();
	}

	private void createTaskStructure() {
		SetupWizardActivity activity = (SetupWizardActivity) getActivity();
	      	TextView taskStructure = (TextView) getView().findViewById(R.id.text_task_tree);
		taskStructure.setText("");
			
		if(TimrUtils.isTextEmpty(txtCustomer) && TimrUtils.isTextEmpty(txtProject) && TimrUtils.isTextEmpty(txtTask)){
			// INVISIBLE rather than GONE keeps the heading's space in the layout while all fields
			// are empty.
			getView().findViewById(R.id.txt_first_task_stucture).setVisibility(View.INVISIBLE);	
		}
		else{
				getView().findViewById(R.id.txt_first_task_stucture).setVisibility(View.VISIBLE);
		}
		
		if(!TimrUtils.isTextEmpty(txtCustomer)){
			taskStructure.append("- " + txtCustomer.getText() + "\n     ");
		}
		if(!TimrUtils.isTextEmpty(txtProject)){
			// Indentation depends on the levels above. With customer and project both filled, the
			// task line gets ten spaces. With the customer empty, the project starts at the left
			// and the task line gets five.
			taskStructure.append("- " + txtProject.getText() + (!TimrUtils.isTextEmpty(txtCustomer) ? "\n          " : "\n     "));
		}
		if(!TimrUtils.isTextEmpty(txtTask)){
			taskStructure.append("- " + txtTask.getText());
		}
	}

	@Override
	protected boolean validateAndPersist() {
		boolean result = false;

		SetupWizardActivity act = (SetupWizardActivity) getActivity();

		if (TimrUtils.isTextEmpty(txtCustomer) && TimrUtils.isTextEmpty(txtProject) && TimrUtils.isTextEmpty(txtTask)) {
			DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_WIZARD_NO_TASKS);
			newFragment.show(this.getActivity().getSupportFragmentManager(), "dialog");
		} else {
			// construct the task tree; task ends up as the deepest level entered

			Task task = null;
			// Clearing first makes a repeated validation replace an earlier tree instead of
			// extending it.
			act.setTaskStructure(null);
			if (!TimrUtils.isTextEmpty(txtCustomer)) {
				task = new Task();
				task.setBookable(true);
				task.setName(txtCustomer.getText().toString());
				act.setTaskStructure(task);
			}

			if (!TimrUtils.isTextEmpty(txtProject)) {
				task = new Task();
				task.setBookable(true);
				task.setName(txtProject.getText().toString());
				if (act.getTaskStructure() == null) {
					act.setTaskStructure(task);
				} else {
					act.getTaskStructure().setSubtasks(Collections.singletonList(task));
				}
			}

			if (!TimrUtils.isTextEmpty(txtTask)) {
				task = new Task();
				task.setBookable(true);
				task.setName(txtTask.getText().toString());
				if (act.getTaskStructure() == null) {
					act.setTaskStructure(task);
				} else {
					// This list is empty when the root has no child yet (customer filled without a
					// project, or the project is the root), so the task goes directly under the
					// root. Otherwise it goes under the project at index 0.
					if (act.getTaskStructure().getSubtasks().isEmpty()) {
						act.getTaskStructure().setSubtasks(Collections.singletonList(task));
					} else {
						act.getTaskStructure().getSubtasks().get(0).setSubtasks(Collections.singletonList(task));
					}
				}
			}

			// The else branch guarantees that at least one level was built, so task is non-null
			// and holds the last level created. For example, with only customer and project
			// filled, taskName is the project's name.
			act.taskName = task.getName();

			act.getKissAPI().recordEvent(getString(R.string.wiz_conf_task), getPlatformInfo());

			result = true;
		}

		return result;
	}

}
