/*
 * Drives the project-time recording screen. onCreate chooses the add, running or start fragment
 * from the intent and the cached recording status. onClick turns button presses into requests
 * built from the form widgets and runs each one as a retained background task against the remote
 * API. Each task, on success, updates the application's cached status and the local repository,
 * sets a message and finishes the activity. onTaskCompleted then shows that message. statusForAdd
 * holds the stored original status, which the stop and add tasks move forward so the next manual
 * entry starts where the last one ended.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.base.OrientationChangeAsyncTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.baseclasses.RunningFragment;
import com.fenverex.timr.teamtracking.fragments.ProjectTimeAddFragment;
import com.fenverex.timr.teamtracking.fragments.ProjectTimeRunningFragment;
import com.fenverex.timr.teamtracking.fragments.ProjectTimeStartFragment;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class ProjectTimeActivity extends RecordingActivity {

	/**
	 * Baseline form values that checkForChanges compares the widgets against; id is compared with
	 * the selected spinner task's id.
	 */
	public boolean							billable;
	public String							description;
	public int								breakTime;
	public long								id;
	/**
	 * Original status for the current user, loaded once in onCreate; its id is the key the stop
	 * and add tasks write under.
	 */
	public ProjectTimeRecordingStatusWithId	statusForAdd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.project_time_title));

		this.statusForAdd = localRepository.loadOriginalProjectTimeRecordingStatus(application.getCurrentUser().getId());

		Object retained = getLastCustomNonConfigurationInstance();
		// A task that survived a configuration change is reattached to this new instance, and the
		// progress dialog is shown again for it.
		if (retained instanceof OrientationChangeAsyncTask) {
			mTask = (OrientationChangeAsyncTask) retained;
			mTask.setActivity(this);
			showProgressDialog(this);
		}

		Fragment fragment = null;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// The add screen is launched through openAddScreen with the extra add=true; only that
		// value sets a fragment in this branch.
		if ((getIntent().getExtras() != null)) {
			boolean add = getIntent().getExtras().getBoolean("add");
			if (add) {
				fragment = new ProjectTimeAddFragment();
			}

		} else {

			// A null cached status falls through to the start fragment, the same as a status that
			// is not recording.
			if ((application.getProjectTimeStatus() != null) && application.getProjectTimeStatus().isCurrentlyRecording()) {
				fragment = new ProjectTimeRunningFragment();
			} else {
				fragment = new ProjectTimeStartFragment();
			}
		}
		// After a rotation the fragment manager has restored the fragment already.
		if (savedInstanceState == null) {
			transaction.add(R.id.fragment_container, fragment);
		}
		transaction.commit();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the task so the retained object does not point at the destroyed activity;
		// onCreate of the next instance reattaches it.
		if (mTask != null) {
			mTask.setActivity(null);
		}
		return mTask;
	}

	@Override
	public void onTaskCompleted(boolean successful, String message) {
		// The message was set by the task: a success string, or the exception message on failure.
		// Both cases end in a toast and a cleared task reference.
		dismissProgressDialog();

		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		mTask = null;
	}



	@Override
	protected void onPause() {
		super.onPause();

		// mShownDialog is inherited state; the progress dialog is dismissed on every pause, and
		// onCreate shows it again if a task is still retained.
		if (mShownDialog) {
			dismissProgressDialog();
		}

		// Only a finishing activity notifies the widget; a pause caused by rotation or by
		// switching apps sends nothing.
		if (isFinishing()) {
			// Update Widget when Activity is Finishing
			Intent i = new Intent(this, WidgetReceiver.class);
			i.setAction(WidgetReceiver.ACTION_UPDATE);
			i.putExtra("WHAT_TO_UPDATE", 1);
			sendBroadcast(i);
		}
	}

	@Override
	public void onBackPressed() {
		// The change check only runs while a running fragment is shown. It sets the inherited
		// changed flag before the default back handling, and only a successful update task clears
		// it.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RunningFragment) {
			if (checkForChanges()) {
				changed = true;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_start:
			// Start needs the plan option; otherwise the toast tells whether the plan merely lacks
			// the feature or has expired.
			if (application.getOptions().isProjectTimeAllowed()) {
				startProjectTime();
			} else {
				if (!application.getOptions().isPlanExpired()) {
					Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.plan_expired_message), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.btn_delete:
			// Delete sends the same full stop info that stopping would, built from the current
			// form.
			mTask = new DeleteProjectTimeRecording(this);
			mTask.execute(createStopInfo());
			break;
		case R.id.btn_stop:
			// When the recording spans more than 24 hours, stopping waits for the user to confirm
			// in the warning dialog, whose callback then stops.
			if (moreThan24Hours()) {
				showMoreThan24HoursWarning(new WarningCallback() {
					@Override
					public void doAction() {
						stopProjectTime();
					}
				}, getString(R.string.dialog_more_than_24_hours_recorded));
			} else {
				stopProjectTime();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_save:
			Spinner spinner = (Spinner) findViewById(R.id.spinner_project_tasks);
			// A position of -1 means nothing is selected. The task id is the Long stored under
			// AdapterKeyConstants.ID in the selected item's map.
			if (spinner.getSelectedItemPosition() > -1) {
				// The selected item is a Map from the spinner adapter; its ID entry is looked up
				// in the local repository to learn whether the task may be booked.
				if (localRepository.loadProjectTimeTask((Long) ((Map) spinner.getItemAtPosition(spinner.getSelectedItemPosition())).get(AdapterKeyConstants.ID)).isBookable()) {
					addRecord();
				} else {
					// task is not bookable
					DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_TASK_NOT_BOOKABLE);
					newFragment.show(getSupportFragmentManager(), "dialog");
				}
			} else {
				// no task selected
				DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
				newFragment.show(getSupportFragmentManager(), "dialog");
			}
			break;
		case R.id.btn_pause_or_resume:
			// One pausing info, stamped with the current time, serves both actions; the cached
			// paused flag picks resume or pause.
			ProjectTimePausingInfo info = createPausingInfo();
			if (application.getProjectTimeStatus().isPaused()) {
				this.mTask = new ResumeProjectTimeRecording(this);
				mTask.execute(info);
			} else {
				this.mTask = new PauseProjectTimeRecording(this);
				mTask.execute(info);
			}
			break;

		}
	}

	/**
	 * Validates the selection as the save case does, but runs the start task with start info,
	 * which carries no end time or break.
	 */
	private void startProjectTime() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_project_tasks);
		if (spinner.getSelectedItemPosition() > -1) {
			if (localRepository.loadProjectTimeTask((Long) ((Map) spinner.getItemAtPosition(spinner.getSelectedItemPosition())).get(AdapterKeyConstants.ID)).isBookable()) {
				this.mTask = new StartProjectTimeRecording(this);
				mTask.execute(createStartInfo());
			} else {
				// task is not bookable
				DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_TASK_NOT_BOOKABLE);
				newFragment.show(getSupportFragmentManager(), "dialog");
			}
		} else {
			// no task selected
			DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_TASKS_AVAILABLE);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void stopProjectTime() {
		this.mTask = new StopProjectTimeRecording(this);
		mTask.execute(createStopInfo());
	}

	private void addRecord() {
		this.mTask = new CreateProjectTimeRecord(this);
		mTask.execute(createStopInfo());
	}

	/**
	 * Runs the start call off the UI thread. Any exception is caught and becomes the failure
	 * message, and the result is then null. onPostExecute only touches the result on success,
	 * while notifyActivityTaskCompleted runs in both cases so the activity always gets the
	 * message.
	 */
	private class StartProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public StartProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.startProjectTimeRecording((ProjectTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				EasyTracker.getTracker().trackEvent("recording", "start projecttime", null, 0);
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_started));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Unlike the other tasks, a successful stop also updates the stored original status and
	 * advances statusForAdd through updateOriginalRecordingStatus.
	 */
	private class StopProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public StopProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.stopProjectTimeRecording((ProjectTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateOriginalRecordingStatus(result);
				setMessage(getString(R.string.recording_stopped));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Deletes the running recording and refreshes only the work copy with the returned status.
	 */
	private class DeleteProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public DeleteProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.deleteProjectTimeRecording((ProjectTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_deleted));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Pause and resume send only a timestamp and time zone, not the form contents.
	 */
	private class PauseProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public PauseProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.pauseProjectTimeRecording((ProjectTimePausingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_paused));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	private class ResumeProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public ResumeProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.resumeProjectTimeRecording((ProjectTimePausingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_resumed));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Sends a manually entered record. The info is kept in a field so onPostExecute can reuse
	 * exactly what was sent. It is always marked changed, whatever isDateChanged reported.
	 */
	private class CreateProjectTimeRecord extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		ProjectTimeRecordingInfo	info;

		public CreateProjectTimeRecord(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				info = (ProjectTimeRecordingInfo) params[0];
				info.setChanged(true);
				status = timrApi.createProjectTimeRecord(info);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}

			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				// The record's end becomes the new start, and statusForAdd gets an end 30 minutes
				// later. For a record ending 10:00, the stored original starts at 10:00 and
				// statusForAdd ends at 10:30.
				info.setStartTime(info.getEndTime());
				result.setInfo(info);
				localRepository.updateOriginalProjectTimeRecordingInfo(result, statusForAdd.getId(), false);

				statusForAdd.setInfo(info);
				statusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(info.getEndTime(), 30));

				setMessage(getString(R.string.record_added));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * A start position is set only when the application has a location; otherwise it stays unset.
	 */
	private ProjectTimeRecordingInfo createStartInfo() {
		ProjectTimeRecordingInfo info = createInfo();
		Location location = application.getLocation();
		if (location != null) {
			info.setStartPosition(TimrUtils.locationToPosition(location));
		}
		return info;
	}

	/**
	 * Collects the fields shared by every recording request: start time and zone, selected task,
	 * billable flag and notes. startDate and isDateChanged come from the superclass.
	 */
	private ProjectTimeRecordingInfo createInfo() {
		Spinner projectTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
		EditText edit_text_Description = (EditText) findViewById(R.id.edit_text_notes);
		CheckBox checkBox_billable = (CheckBox) findViewById(R.id.checkbox_billable);

		ProjectTimeRecordingInfo info = new ProjectTimeRecordingInfo();
		info.setStartTime(startDate);
		// The time zone is resolved for startDate itself, so a daylight-saving offset that applies
		// on that date is used.
		info.setStartTimeZone(TimeUtils.getTimezone(startDate, TimeZone.getDefault()));
		try {
			// With nothing selected, getItemAtPosition(-1) returns null, the Map access throws,
			// and the catch leaves the task id unset.
			info.setTaskId((Long) (((Map) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID)));
		} catch (NullPointerException e) {
		}
		info.setChanged(isDateChanged());
		info.setBillable(checkBox_billable.isChecked());
		info.setDescription(edit_text_Description.getText().toString());
		return info;
	}

	/**
	 * Extends the shared fields with end time, end zone, break and end position, for stop, delete,
	 * add and update.
	 */
	private ProjectTimeRecordingInfo createStopInfo() {
		EditText breakTimeEditText = (EditText) findViewById(R.id.edit_text_break_time);
		ProjectTimeRecordingInfo info = createInfo();
		info.setEndTime(endDate);
		info.setEndTimeZone(TimeUtils.getTimezone(endDate, TimeZone.getDefault()));

		try {
			// A break of "15" is sent as 15 minutes; empty or non-numeric text throws, and the
			// break time is left unset.
			info.setBreakTime(Integer.parseInt(breakTimeEditText.getText().toString()));
		} catch (NumberFormatException e) {

		}

		Location location = application.getLocation();
		if (location != null) {
			info.setEndPosition(TimrUtils.locationToPosition(location));
		}
		return info;
	}

	/**
	 * Uses the current clock, not the form's start or end dates.
	 */
	private ProjectTimePausingInfo createPausingInfo() {
		ProjectTimePausingInfo info = new ProjectTimePausingInfo();
		info.setDateTime(new Date());
		info.setTimeZone(TimeUtils.getTimezone(info.getDateTime(), TimeZone.getDefault()));
		return info;
	}

	/**
	 * Copies the new values into the cached status object rather than replacing it, so every
	 * holder of that reference sees the change; the result is then saved as the work copy.
	 */
	private void updateRecordingStatus(ProjectTimeRecordingStatus newStatus) {
		ProjectTimeRecordingStatusWithId oldStatus = application.getProjectTimeStatus();
		oldStatus.setCurrentlyRecording(newStatus.isCurrentlyRecording());
		oldStatus.setPaused(newStatus.isPaused());
		oldStatus.setInfo(newStatus.getInfo());
		localRepository.updateWorkCopyProjectTimeRecordingInfo(oldStatus);
	}

	/**
	 * Applies the work-copy update, saves the status as the stored original, then moves
	 * statusForAdd forward. A recording ending 17:00 leaves statusForAdd from 17:00 to 17:30.
	 */
	private void updateOriginalRecordingStatus(ProjectTimeRecordingStatus newStatus) {
		updateRecordingStatus(newStatus);
		localRepository.updateOriginalProjectTimeRecordingInfo(newStatus, statusForAdd.getId(), false);
		statusForAdd.setInfo(newStatus.getInfo());
		statusForAdd.getInfo().setStartTime(newStatus.getInfo().getEndTime());
		statusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(newStatus.getInfo().getEndTime(), 30));
	}

	@Override
	public void update() {
		this.mTask = new UpdateProjectTimeRecording(this);
		mTask.execute(createStopInfo());
	}

	/**
	 * Same pattern as the other tasks. A successful update also clears the inherited changed flag,
	 * which the back handling sets.
	 */
	private class UpdateProjectTimeRecording extends OrientationChangeAsyncTask<Object, Integer, ProjectTimeRecordingStatus> {

		public UpdateProjectTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			try {
				status = timrApi.updateProjectTimeRecording((ProjectTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(ProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_updated));
				changed = false;
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	@Override
	public boolean checkForChanges() {
		boolean changed = false;

		Spinner projectTasks = (Spinner) findViewById(R.id.spinner_project_tasks);
		EditText edit_text_description = (EditText) findViewById(R.id.edit_text_notes);
		EditText break_time = (EditText) findViewById(R.id.edit_text_break_time);
		CheckBox checkBox_billable = (CheckBox) findViewById(R.id.checkbox_billable);

		application.getProjectTimeStatus().getInfo().getBreakTime();
		// The task id is read the same way as in onClick, from the ID entry of the selected item's
		// map.
		long taskId = (Long) (((Map) projectTasks.getItemAtPosition(projectTasks.getSelectedItemPosition())).get(AdapterKeyConstants.ID));

		int currentBreakTime = 0;
		boolean breakTimeChanged = false;
		try {
			// Empty or non-numeric break text counts as 0, so a baseline of 0 and an empty field
			// compare equal.
			currentBreakTime = Integer.parseInt(break_time.getText().toString());
		} catch (NumberFormatException e) {

		}

		// A break edit is ignored while the recording is paused. For example, typing 20 over a
		// baseline of 10 reports a change only when the recording is not paused.
		if (!application.getProjectTimeStatus().isPaused()) {
			if (currentBreakTime != this.breakTime) {
				breakTimeChanged = true;
			}
		}

		if ((!edit_text_description.getText().toString().equals(description)) || breakTimeChanged || (taskId != id)
				|| isStartDateChanged() || (checkBox_billable.isChecked() != billable)) {
			changed = true;
		}
		return changed;
	}

	@Override
	public void openAddScreen() {
		// Opens a fresh instance of this activity with add=true, which onCreate turns into the add
		// fragment; without the edit option only a toast appears.
		if (application.getOptions().isEditProjectTimeAllowed()) {
			Intent intent = new Intent(this, ProjectTimeActivity.class);
			intent.putExtra("add", true);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
		}
	}

}
