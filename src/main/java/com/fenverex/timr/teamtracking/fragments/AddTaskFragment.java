/*
 * Form for creating a task with a name, a description, a billable flag and an optional parent task
 * chosen from a spinner of locally stored tasks. Pressing add checks the add-task option, a
 * non-empty name and the plan state, then runs AddTaskAsync. That task calls the JSON API in the
 * background, replaces the locally stored project tasks with those in the response, and reports
 * back through onTaskCompleted, which clears the form and reloads the spinner. Touching the
 * spinner opens TaskSearchFragment instead of the dropdown, and a task id later handed over
 * through the application is selected in onResume. A running request survives recreation through
 * the saved bundle under "task".
 */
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
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.base.BaseAsyncFragmentTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncFragment;
import com.fenverex.timr.teamtracking.json.model.AddTaskResponse;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddTaskFragment extends AsyncFragment implements
		View.OnClickListener {
	/**
	 * Id of the "nothing selected" entry at position 0 of the spinner; it is sent as the parent id
	 * when no parent is chosen.
	 */
	private static final Long NO_TASK_ID = 0l;
	EditText description, name;
	CheckBox billable;
	Spinner parentTask;

	/**
	 * One touch gesture delivers several events (down, move, up), so without this flag several
	 * search fragments would be stacked; it is reset in onResume.
	 */
	boolean touched;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The task is detached before it is serialized so the fragment is not written into the
		// bundle. onActivityCreated of a recreated fragment, or onResume of this one, attaches it
		// again.
		if (mTask != null)
			mTask.setFragment(null);
		outState.putSerializable("task", mTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		touched = false;
		TimrApplication application = (TimrApplication) getActivity().getApplication();
		// A task chosen elsewhere is handed over through the application; clearing the flag
		// afterwards makes the selection apply only once.
		if (application.hasTaskInfo()) {
			ProjectTimeRecordingInfo info = new ProjectTimeRecordingInfo();
			info.setTaskId(application.getTaskId());
			initProjectTaskWidget(info);
			application.setTaskInfo(false);
		}
	}

	@Override
	public void onTaskCompleted(boolean successful, String message) {
		dismissProgressDialog();

		// Without an activity (the request finished after the screen was closed) there is no form
		// to reset.
		if (successful && getActivity() != null) {
			name.setText("");
			description.setText("");
			billable.setChecked(false);
			// Rebuilds the spinner because onPostExecute replaced the stored tasks; the
			// placeholder is inserted again at position 0, as in initViews.
			List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
			Map<String, Object> noTask = new HashMap<String, Object>();
			noTask.put(AdapterKeyConstants.LABEL, getString(R.string.spinner_nothing_selected));
			noTask.put(AdapterKeyConstants.ID, NO_TASK_ID);
			tasks.add(0, noTask);
			parentTask.setAdapter(new SimpleAdapter(getActivity(), 
					tasks, android.R.layout.simple_spinner_item, new String[] {
							AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 }));
		}
		if (getActivity() != null && getActivity().getApplicationContext() != null && message != null)
			Toast.makeText(getActivity().getApplicationContext(), 
					message , Toast.LENGTH_LONG).show();

		// With mTask cleared, a later onSaveInstanceState stores null, so a recreated fragment
		// shows no progress dialog.
		mTask = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_task_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			Object retained = savedInstanceState.getSerializable("task");
			// instanceof also rejects null, which is stored when no request was running.
			// Reattaching lets a request started by the old instance report to this one, and the
			// progress dialog is shown again because it is still running.
			if (retained instanceof BaseAsyncFragmentTask<?, ?, ?>) {
				mTask = (BaseAsyncFragmentTask<?, ?, ?>) retained;
				showProgressDialog(getActivity());
				mTask.setFragment(this);
			}
		}

		// Must run before disableViewsIfNotAllow, which uses the widget fields filled here.
		initViews();

		// can only add task if option is set
		disableViewsIfNotAllow();
	}

	private void disableViewsIfNotAllow() {
		if (!((TimrApplication) getActivity().getApplication()).getOptions()
				.isAddTaskAllowed()) {
			description.setEnabled(false);
			name.setEnabled(false);
			billable.setEnabled(false);
			parentTask.setEnabled(false);
			getView().findViewById(R.id.btn_add_task).setEnabled(false);
			Toast.makeText(getActivity(),
					getString(R.string.dialog_not_allowed_to_add_task_message),
					Toast.LENGTH_LONG).show();
		}
	}

	private void initViews() {
		View view = this.getView();
		view.findViewById(R.id.btn_add_task).setOnClickListener(this);
		description = (EditText) view.findViewById(R.id.edit_text_description);
		name = (EditText) view.findViewById(R.id.edit_text_name);
		billable = (CheckBox) view.findViewById(R.id.checkbox_billable);
		parentTask = (Spinner) view.findViewById(R.id.spinner_parent_task);

		List<Map<String, ?>> tasks = new TaskRepository(getActivity()).getTasks();
		// An empty result is replaced with a new list before the placeholder is added.
		if (tasks.size() < 1)
			tasks = new ArrayList<Map<String, ?>>();
		Map<String, Object> noTask = new HashMap<String, Object>();
		noTask.put(AdapterKeyConstants.LABEL, getString(R.string.spinner_nothing_selected));
		noTask.put(AdapterKeyConstants.ID, NO_TASK_ID);
		// Placing the placeholder at index 0 makes the spinner start on "nothing selected", so
		// onClick reads NO_TASK_ID when the user picks nothing.
		tasks.add(0, noTask);
		parentTask.setAdapter(new SimpleAdapter(getActivity(), tasks,
				R.layout.spinner_item, new String[] { AdapterKeyConstants.LABEL },
				new int[] { android.R.id.text1 }));
		parentTask.setEmptyView(view.findViewById(android.R.id.empty));

		// touching the spinner opens the task search instead of the dropdown
		parentTask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!touched) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(android.R.id.content, new TaskSearchFragment());
					ft.addToBackStack(null);
					ft.commit();
					touched = true;
				}
				// Returning true consumes every touch event, so the spinner never opens its own
				// dropdown.
				return true;
			}
		});
		parentTask.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (view != null) {
					TextView textView = null;
					if (!(view instanceof TextView)) {
						// the row layout wraps the text view
						textView = (TextView) view
								.findViewById(android.R.id.text1);
					} else {
						textView = (TextView) view;
					}
					// The entry is read through the spinner's selected position rather than the
					// position argument. The id is cast to Long, so every entry must store a Long
					// id (the placeholder uses 0L).
					@SuppressWarnings("unchecked")
					Map<String, ?> map = (Map<String, ?>) parent
							.getItemAtPosition(parent.getSelectedItemPosition());
					long taskId = (Long) map.get(AdapterKeyConstants.ID);
					LocalRepository localRepository = ((TimrApplication) getActivity()
							.getApplication()).getLocalRepository();
					// Replaces the shown label with the full task name including breadcrumbs; a
					// null result keeps the plain label.
					String taskNamePlusBreadCrumbs = TimrUtils.getFullTaskName(
							taskId, localRepository);
					if (taskNamePlusBreadCrumbs != null)
						textView.setText(taskNamePlusBreadCrumbs);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		TimrApplication application = (TimrApplication) getActivity().getApplication();
		// The option is checked again at click time, although disableViewsIfNotAllow already
		// disables the button when it is off.
		if (!application.getOptions().isAddTaskAllowed()) {
			DialogFragment newFragment = TimrAlertDialogFragment
					.newInstance(TimrAlertDialogFragment.DIALOG_NOT_ALLOWED_TO_ADD_TASK);
			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		} else {

			// Checks run in order, first an empty name and then an expired plan, and a request is
			// sent only when both pass.
			if (name.getText().toString().length() < 1) {
				Toast.makeText(getActivity(),
						getString(R.string.specify_task_name),
						Toast.LENGTH_LONG).show();
			} else if (application.getOptions().isPlanExpired()) {
				Toast.makeText(getActivity(),
						getString(R.string.plan_expired_message),
						Toast.LENGTH_LONG).show();
			} else {
				Task task = new Task();
				task.setName(name.getText().toString());
				task.setDescription(description.getText().toString());
				@SuppressWarnings("unchecked")
				Map<String, ?> map = (Map<String, ?>) parentTask
						.getItemAtPosition(parentTask
								.getSelectedItemPosition());
				// With the placeholder selected this yields 0, the NO_TASK_ID value.
				Long id = (Long) map.get(AdapterKeyConstants.ID);
				task.setParentTaskId(id);
				task.setBillable(billable.isChecked());
				// mTask is kept so that onSaveInstanceState can hand it over; the result comes
				// back through onTaskCompleted.
				mTask = new AddTaskAsync(this);
				mTask.execute(task);
				
				EasyTracker easyTracker = EasyTracker.getTracker();
				easyTracker.trackEvent("administration", "add task", null, 0);
			}
		}
	}

	private void initProjectTaskWidget(ProjectTimeRecordingInfo projectTimeRecordingInfo) {
		if (projectTimeRecordingInfo != null) {
			parentTask.setSelection(getSelectedPosition(projectTimeRecordingInfo.getTaskId()));
		}
	}
	
	/**
	 * Returns the index of the first entry that has a label and a matching id, or -1 when none
	 * matches; a labelled entry must have a non-null id or equals throws.
	 */
	private int getSelectedPosition(Long id) {
		List<Map<String, ?>> projectTasks = new TaskRepository(getActivity()).getTasks(getActivity());
		int position = 0;
		for (Map<String, ?> task : projectTasks) {
			if (task.get(AdapterKeyConstants.LABEL) != null && task.get(AdapterKeyConstants.ID).equals(id)) {
				return position;
			}
			position++;
		}
		return -1;
	}

	private class AddTaskAsync extends
			BaseAsyncFragmentTask<Object, Integer, AddTaskResponse> {
		/**
		 * Needed because the running task is written to the saved-instance bundle as a
		 * Serializable.
		 */
		private static final long serialVersionUID = 7101799658996640195L;

		/**
		 * Taken at the start, as the fragment may have left its activity when the answer comes.
		 */
		private transient TimrApplication application;

		public AddTaskAsync(AddTaskFragment add) {
			super(add);
			// Read while the fragment is still attached (construction happens in onClick), so
			// onPostExecute can use the application even if the fragment has left its activity.
			application = (TimrApplication) add.getActivity().getApplication();
		}

		@Override
		protected AddTaskResponse doInBackground(Object... task) {
			AddTaskResponse response = null;
			try {
				// With no activity available nothing is sent, and the task reports failure without
				// a message.
				if (getActivity() != null) {
					TimrJsonApi timrApi = new TimrJsonApi(
							(TimrApplication) getActivity().getApplication());
					response = timrApi.addTask((Task) task[0]);
					setSuccessful(true);
				} else
					setSuccessful(false);
			} catch (Exception e) {
				// Any exception becomes the message shown in the toast, and the response stays
				// null.
				setMessage(e.getMessage());
				setSuccessful(false);
			}

			return response;
		}

		protected void onPostExecute(AddTaskResponse response) {
			super.onPostExecute(response);
			// On success the stored project tasks are deleted first and then replaced with the
			// assigned tasks from the response; if the response holds none, the local list stays
			// empty.
			if (successful()) {
				LocalRepository localRepository = application.getLocalRepository();
				localRepository.deleteProjectTasks();
				if (response.getResponse() != null
						&& response.getResponse().getAssignedTasks() != null)
					localRepository.storeProjectTasks(response.getResponse()
							.getAssignedTasks(), null);
				setMessage(application.getString(R.string.task_added));
			}
			// Notifies last, so the fragment reloads the spinner from the updated repository and
			// shows the message set above.
			notifyFragmentTaskCompleted();
		}
	}
}
