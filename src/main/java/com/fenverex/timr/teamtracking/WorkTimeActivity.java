/*
 * Runs the work-time screen. onCreate picks an add, running or start fragment from the launch
 * extras and the application's work-time status. Button clicks become background API calls: each
 * click builds a request from the on-screen views, the inherited start and end dates and the
 * current location, then runs a nested OrientationChangeAsyncTask held in mTask. On success, a
 * task writes the returned status into the shared status or the local repository, sets its toast
 * text and finishes the activity. mTask is passed across rotations as the non-configuration
 * instance, so a call in flight reports to the new activity.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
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
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.fragments.WorkTimeAddFragment;
import com.fenverex.timr.teamtracking.fragments.WorkTimeRunningFragment;
import com.fenverex.timr.teamtracking.fragments.WorkTimeStartFragment;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class WorkTimeActivity extends RecordingActivity {
	/**
	 * Baseline break time that checkForChanges compares the break-time field against; the
	 * comparison is skipped while the recording is paused.
	 */
	public int breakTime;
	/**
	 * Baseline notes text for checkForChanges; compared with equals, so a null baseline counts as
	 * changed against any field text.
	 */
	public String description;
	/**
	 * Baseline work-time type id for checkForChanges, compared with the id of the spinner's
	 * selected item.
	 */
	public long id;
	/**
	 * Template for the next manually added record. After a stop or an add succeeds, its start is
	 * moved to the last end time and its end is set 30 minutes later.
	 */
	public WorkTimeRecordingStatusWithId statusForAdd;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.work_time_title));

		// Loaded for the current user's id, so a current user must be set before this screen
		// opens.
		statusForAdd = localRepository
				.loadOriginalWorkTimeRecordingStatus(application.getCurrentUser()
						.getId());

		Object retained = getLastCustomNonConfigurationInstance();

		// A task retained from onRetainCustomNonConfigurationInstance is still running. It is
		// reattached to this instance and the progress dialog is shown again, because the old
		// dialog went with the old activity.
		if (retained instanceof OrientationChangeAsyncTask) {
			mTask = (OrientationChangeAsyncTask) retained;
			mTask.setActivity(this);
			showProgressDialog(this);
		}

		Fragment currentFragment = null;
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		if (getIntent().getExtras() != null) {
			// Only a true "add" extra, as sent by openAddScreen, selects the manual add form.
			boolean add = getIntent().getExtras().getBoolean("add", false);
			if (add) {
				currentFragment = new WorkTimeAddFragment();
			}

		} else {
			// Without extras the screen follows the shared status. A null status counts as not
			// recording and shows the start form.
			if (application.getWorkTimeStatus() != null
					&& application.getWorkTimeStatus().isCurrentlyRecording()) {
				currentFragment = new WorkTimeRunningFragment();
			} else {
				currentFragment = new WorkTimeStartFragment();
			}
		}

		// After a rotation the fragment manager has restored the fragment already.
		if (savedInstanceState == null) {
			ft.add(R.id.fragment_container, currentFragment);
		}
		ft.commit();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is detached so it never calls back into the activity being destroyed; onCreate
		// reattaches it. With no task this returns null, and onCreate skips the reattach.
		if(mTask!=null){
			mTask.setActivity(null);
		}
		return mTask;
	}

	// AsyncTask callback
	public void onTaskCompleted(boolean successful, String message) {

		// Called for both outcomes. On failure the toast shows the exception message from
		// doInBackground; on success it shows the string resource set in onPostExecute.
		dismissProgressDialog();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();

		// Cleared so that a finished task is not handed to the next instance on rotation.
		mTask = null;
	}

	/**
	 * On pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Dismissed only when the inherited flag says a progress dialog is up.
		if (mShownDialog) {
			dismissProgressDialog();
		}

		// The widget refresh is sent only when the activity is really ending, not on every pause,
		// so a change made here reaches the widget once.
		if (isFinishing()) {
			// Tell the widget to refresh its content
			Intent intent = new Intent(this, WidgetReceiver.class);
			intent.setAction(WidgetReceiver.ACTION_UPDATE);
			intent.putExtra("WHAT_TO_UPDATE", 0);
			sendBroadcast(intent);
		}

	}

	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_container);

		// Only the running form is checked for edits. Its result goes into the inherited changed
		// flag before the default back handling runs.
		if (fragment instanceof RunningFragment) {
			if (checkForChanges()) {
				changed = true;
			}
		}
		super.onBackPressed();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			Spinner workingTimeTypes = (Spinner) findViewById(R.id.spinner_work_type);
			// -1 means the spinner has no selection, so nothing is sent and the no working time types
			// dialog is shown instead.
			if (workingTimeTypes.getSelectedItemPosition() > -1) {
				addRecord();
			} else {
				DialogFragment fragment = TimrAlertDialogFragment
						.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
				fragment.show(getSupportFragmentManager(), "dialog");
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_stop:
			// A recording longer than 24 hours shows a warning first; stopWorkTime then runs from
			// the warning's callback instead of directly.
			if (moreThan24Hours()) {
				showMoreThan24HoursWarning(new WarningCallback() {
					public void doAction() {
						stopWorkTime();
					}
				}, getString(R.string.dialog_more_than_24_hours_recorded));
			} else {
				stopWorkTime();
			}
			break;
		case R.id.btn_delete:
			// Delete sends the full stop form (times, type, notes, break, position), the same as
			// stop and add.
			mTask = new DeleteWorkTimeRecording(this);
			mTask.execute(createStopInfo());
			break;
		case R.id.btn_start:
			// Starting needs the work-time option. Otherwise the toast says whether the plan does
			// not allow it or has expired.
			if (application.getOptions().isWorkTimeAllowed()) {
				startWorkingTimeRecording();
			} else if (!application.getOptions().isPlanExpired()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.plan_not_allowed_message),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.plan_expired_message),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_pause_or_resume:
			WorkTimePausingInfo info = createPausingInfo();
			// The shared paused flag picks resume or pause. Both send the same info stamped with
			// the current time, and both need a non-null shared status.
			if (application.getWorkTimeStatus().isPaused()) {
				mTask = new ResumeWorkTimeRecording(this);
				mTask.execute(info);
			} else {
				mTask = new PauseWorkTimeRecording(this);
				mTask.execute(info);
			}
			break;
		}
	}

	private void startWorkingTimeRecording() {
		Spinner workingTimeTypes = (Spinner) findViewById(R.id.spinner_work_type);
		// Same -1 guard as the save button: with no type selected, no request is sent.
		if (workingTimeTypes.getSelectedItemPosition() > -1) {
			mTask = new StartWorkTimeRecording(this);
			mTask.execute(createStartInfo());
		} else {
			DialogFragment fragment = TimrAlertDialogFragment
					.newInstance(TimrAlertDialogFragment.DIALOG_NO_WORKING_TIME_TYPES_AVAILABLE);
			fragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void stopWorkTime() {
		mTask = new StopWorkTimeRecording(this);
		mTask.execute(createStopInfo());
	}

	private void addRecord() {
		mTask = new CreateWorkTimeRecord(this);
		mTask.execute(createStopInfo());
	}

	/**
	 * Start requests carry only the start position. When no location is known, that field stays
	 * unset and the request is still sent.
	 */
	private WorkTimeRecordingInfo createStartInfo() {
		WorkTimeRecordingInfo workTimeRecordingInfo = createInfo();

		// Set position if available
		Location location = application.getLocation();
		if (location != null) {
			workTimeRecordingInfo.setStartPosition(TimrUtils
					.locationToPosition(location));
		}

		return workTimeRecordingInfo;
	}

	private WorkTimeRecordingInfo createInfo() {
		Spinner workTimeTypes = (Spinner) findViewById(R.id.spinner_work_type);
		EditText description = (EditText) findViewById(R.id.edit_text_notes);

		WorkTimeRecordingInfo workTimeRecordingInfo = new WorkTimeRecordingInfo();

		// The zone is worked out for the start date itself with the device default zone, so a
		// start on the other side of a daylight-saving change gets its own offset.
		workTimeRecordingInfo.setStartTime(startDate);
		workTimeRecordingInfo.setStartTimeZone(TimeUtils.getTimezone(startDate,
				TimeZone.getDefault()));
		try {
			// Each spinner item is a Map holding the type id under AdapterKeyConstants.ID. A null
			// item ends in a NullPointerException, which is caught, so the type id stays unset.
			workTimeRecordingInfo
					.setWorkTimeTypeId((Long) ((Map) workTimeTypes
							.getItemAtPosition(workTimeTypes
									.getSelectedItemPosition()))
							.get(AdapterKeyConstants.ID));
		} catch (NullPointerException e) {
			/* ignore; no work time type selected */

		}
		// The changed flag comes from the inherited date check; CreateWorkTimeRecord overrides it
		// to true.
		workTimeRecordingInfo.setChanged(isDateChanged());
		workTimeRecordingInfo.setDescription(description.getText().toString());

		return workTimeRecordingInfo;
	}

	/**
	 * Builds on createInfo and adds the end time, end zone, break and end position. Stop, delete,
	 * add and update all send this object.
	 */
	private WorkTimeRecordingInfo createStopInfo() {
		EditText breakTime = (EditText) findViewById(R.id.edit_text_break_time);

		WorkTimeRecordingInfo workTimeRecordingInfo = createInfo();

		workTimeRecordingInfo.setEndTime(endDate);
		workTimeRecordingInfo.setEndTimeZone(TimeUtils.getTimezone(endDate,
				TimeZone.getDefault()));
		try {
			// Text such as "30" gives 30. Empty text, non-digits or a value beyond int range
			// throws NumberFormatException, and the break stays unset.
			workTimeRecordingInfo.setBreakTime(Integer.parseInt(breakTime
					.getText().toString()));
		} catch (NumberFormatException e) {
			/* ignore; break time stays unset */

		}
		Location location = application.getLocation();
		if (location != null) {
			workTimeRecordingInfo.setEndPosition(TimrUtils
					.locationToPosition(location));
		}
		return workTimeRecordingInfo;
	}

	private WorkTimePausingInfo createPausingInfo() {
		// Pausing and resuming carry only the current instant and its zone, not the form fields.
		WorkTimePausingInfo info = new WorkTimePausingInfo();
		info.setDateTime(new Date());
		info.setTimeZone(TimeUtils.getTimezone(info.getDateTime(),
				TimeZone.getDefault()));
		return info;
	}

	private void updateRecordingStatus(WorkTimeRecordingStatus status) {
		// Sets the fields on the object the application returns, so the shared status must exist.
		// It is then saved as the working copy.
		WorkTimeRecordingStatusWithId recordingStatus = application
				.getWorkTimeStatus();
		recordingStatus.setCurrentlyRecording(status.isCurrentlyRecording());
		recordingStatus.setPaused(status.isPaused());
		recordingStatus.setInfo(status.getInfo());
		localRepository.updateWorkCopyWorkTimeRecordingInfo(recordingStatus);
	}

	/**
	 * Runs after a stop. It updates the shared status, saves the result as the original for
	 * statusForAdd's id, and then prepares the template. Example: a stop ending at 17:00 prefills
	 * the next add as 17:00 to 17:30.
	 */
	private void updateOriginalRecordingStatus(WorkTimeRecordingStatus status) {
		updateRecordingStatus(status);
		// Saving comes before the template's times are changed, so the stored original holds the
		// times the server returned.
		localRepository.updateOriginalWorkTimeRecordingInfo(status,
				statusForAdd.getId(), false);
		statusForAdd.setInfo(status.getInfo());
		statusForAdd.getInfo().setStartTime(status.getInfo().getEndTime());
		statusForAdd.getInfo().setEndTime(
				TimeUtils.addMinutes(status.getInfo().getEndTime(), 30));
	}

	// ---------------------------------------------------------------------------------------------
	// Interface implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public void update() {
		// Sends the full stop form, so an edited end time, break and end position go to the server
		// along with the start fields.
		mTask = new UpdateWorkTimeRecording(this);
		mTask.execute(createStopInfo());
	}

	/**
	 * Compares the form with the baseline fields. Example: while not paused, break text "15"
	 * against a baseline of 10 is a change; while paused the break is ignored and only notes, type
	 * or start date count.
	 */
	public boolean checkForChanges() {
		boolean changed = false;

		Spinner workTimeTypes = (Spinner) findViewById(R.id.spinner_work_type);
		EditText description = (EditText) findViewById(R.id.edit_text_notes);
		EditText breakTime = (EditText) findViewById(R.id.edit_text_break_time);

		application.getWorkTimeStatus().getInfo().getBreakTime();
		long id = (Long) ((Map) workTimeTypes.getItemAtPosition(workTimeTypes
				.getSelectedItemPosition())).get(AdapterKeyConstants.ID);

		int newBreakTime = 0;
		try {
			// Empty or non-numeric break text counts as 0 here, unlike createStopInfo, which
			// leaves the break unset.
			newBreakTime = Integer.parseInt(breakTime.getText().toString());
		} catch (NumberFormatException e) {
			/* ignore; break time counts as 0 */
		}

		boolean breakChanged = false;
		if (!application.getWorkTimeStatus().isPaused()) {
			if (newBreakTime != this.breakTime)
				breakChanged = true;
		}

		// Only the start date is compared among the dates; an end-date edit alone does not count
		// as a change.
		if (!description.getText().toString().equals(this.description)
				|| breakChanged || id != this.id || isStartDateChanged()) {
			changed = true;
		}

		return changed;
	}

	// ---------------------------------------------------------------------------------------------
	// Update methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * Calls the update working time record API method.
	 * 
	 */
	private class UpdateWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {
	    
	    /**
	     * The task is bound to the activity, which later receives its callback.
	     */
	    public UpdateWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			// Stays null on failure; onPostExecute reads the result only when the call succeeded.
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.updateWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				// The exception message becomes the failure toast and may be null.
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			if (successful()) {
				updateRecordingStatus(status);
				setMessage(getString(R.string.recording_updated));
				// Clearing the inherited flag before finishing keeps the closing screen from
				// counting the saved edits as unsaved.
				changed = false;
				finish();
			}
			// Runs for both outcomes; on failure the screen stays open with the form as it was.
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Calls the create working time record API method.
	 * 
	 */
	private class CreateWorkTimeRecord
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {

		/**
		 * Kept so onPostExecute can reuse the request after the call returns.
		 */
		WorkTimeRecordingInfo info;
		
		
		
		public CreateWorkTimeRecord(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus result = null;
			try {
				info = (WorkTimeRecordingInfo) params[0];
				// Every manual entry is sent as changed, whatever isDateChanged reports.
				info.setChanged(true);
				result = timrApi.createWorkTimeRecord(info);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			if (successful()) {
				// The start is set to the end before saving. Example: an added 09:00 to 12:00
				// record is stored with its info starting at 12:00, and the template then runs
				// from 12:00 to 12:30.
				info.setStartTime(info.getEndTime());
				status.setInfo(info);
				localRepository.updateOriginalWorkTimeRecordingInfo(status,
						statusForAdd.getId(), false);
				statusForAdd.setInfo(info);
				statusForAdd.getInfo().setEndTime(
						TimeUtils.addMinutes(info.getEndTime(), 30));
				setMessage(getString(R.string.record_added));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Calls the delete working time record API method.
	 * 
	 */
	private class DeleteWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {
	
	    public DeleteWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.deleteWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			// Like update, a successful delete writes the returned status into the shared status
			// and the working copy before closing.
			if (successful()) {
				updateRecordingStatus(status);
				setMessage(getString(R.string.recording_deleted));
				finish();
			}
			notifyActivityTaskCompleted();

		}
	}

	/**
	 * Calls the resume working time record API method.
	 * 
	 */
	private class ResumeWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {
	
	    public ResumeWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			// The server receives only the pausing info; the form fields are not sent.
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.resumeWorkTimeRecording((WorkTimePausingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			// The returned status sets the shared paused flag, which the next pause-or-resume
			// click reads to choose its task.
			if (successful()) {
				updateRecordingStatus(status);
				setMessage(getString(R.string.recording_resumed));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Calls the pause working time record API method.
	 * 
	 */
	private class PauseWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {

		public PauseWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.pauseWorkTimeRecording((WorkTimePausingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			// Same handling as resume. The button's next action depends on the paused flag saved
			// here.
			if (successful()) {
				updateRecordingStatus(status);
				setMessage(getString(R.string.recording_paused));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Calls the stop working time record API method.
	 * 
	 */
	private class StopWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {

		public StopWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.stopWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			if (successful()) {
				// Stop is the only API task that also moves the saved original and the add
				// template forward, through updateOriginalRecordingStatus.
				updateOriginalRecordingStatus(status);
				setMessage(getString(R.string.recording_stopped));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	/**
	 * Calls the start working time record API method.
	 * 
	 */
	private class StartWorkTimeRecording
			extends
			OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {

		public StartWorkTimeRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus result = null;
			try {
				result = timrApi
						.startWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			if (successful()) {
				// The analytics event is sent only after a start the server accepted.
				EasyTracker.getTracker().trackEvent("recording", // category
						"start worktime", // actionType
						null, // label
						0); // value

				updateRecordingStatus(status);
				setMessage(getString(R.string.recording_started));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Other methods
	// ---------------------------------------------------------------------------------------------

	public void openAddScreen() {
		// Opens a new instance of this activity with the "add" extra, which onCreate turns into
		// the add form. The option for editing work time must allow it; otherwise only a toast is
		// shown.
		if (application.getOptions().isEditWorkTimeAllowed()) {
			Intent intent = new Intent(this, WorkTimeActivity.class);
			intent.putExtra("add", true);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.plan_not_allowed_message),
					Toast.LENGTH_LONG).show();
		}

	}

}
