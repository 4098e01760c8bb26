/*
 * Drives the per-user status screens and turns each button into a WorkTimeStatusTask. Start sends
 * the screen values without an end or break. Stop, delete and save send them with both. Pause or
 * resume sends the current time, and the choice between the two follows the stored work copy's
 * paused flag. Only one task is held in mTask. It is detached when the activity is recreated, and
 * cleared in onTaskCompleted after the progress dialog closes and the message is shown. On success
 * the task pops the whole back stack, which returns to the list fragment added in onCreate.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.base.OrientationChangeAsyncTask;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusRunningFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * The team's work time status: the list of users and, for the tapped user (userId), the start,
 * running and add screens. Every request names that user alone; after it the list shows again.
 * The team twin of WorkTimeActivity.
 */
public class WorkStatusActivity extends StatusActivity {

	/** Operations besides the button ids: update (leaving a changed running screen), pause, resume. */
	private static final int UPDATE = 0, PAUSE = 1, RESUME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.work_time_title));
		// On recreation the fragment manager restores the list fragment itself; adding it again
		// would stack a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new WorkStatusFragment()).commit();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the running task from the activity that is going away, so it does not call back
		// into it; the task is returned so it outlives the configuration change.
		if (mTask != null) {
			mTask.setActivity(null);
		}
		return mTask;
	}

	@Override
	public void onTaskCompleted(boolean successful, String message) {
		dismissProgressDialog();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		// Clearing mTask marks that no task is running, so the next recreation retains nothing.
		mTask = null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_start:
				// Start is the only button gated by the plan options. The toast tells an expired
				// plan apart from one that does not include work time.
				if (application.getOptions().isWorkTimeAllowed()) {
					execute(R.id.btn_start, createInfo(false));
				} else {
					Toast.makeText(getApplicationContext(), getString(application.getOptions().isPlanExpired()
							? R.string.plan_expired_message : R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btn_stop:
			case R.id.btn_delete:
			case R.id.btn_save:
				// These three share the full payload, including the end time and the break read
				// from the screen.
				execute(v.getId(), createInfo(true));
				break;
			case R.id.btn_pause_or_resume:
				WorkTimePausingInfo info = new WorkTimePausingInfo();
				info.setDateTime(new Date());
				// The time zone is derived for the same instant as the pause or resume time.
				info.setTimeZone(TimeUtils.getTimezone(info.getDateTime(), TimeZone.getDefault()));
				info.setUsers(Collections.singletonList(user()));
				// The choice comes from the stored work copy, not from the screen. A paused copy
				// sends RESUME and any other copy sends PAUSE.
				execute(application.getLocalRepository().loadWorkCopyWorkTimeRecordingStatus(userId).isPaused() ? RESUME : PAUSE, info);
				break;
			case R.id.btn_cancel:
				onBackPressed();
				break;
		}
	}

	/** Leaving a running screen whose values differ from the stored ones asks to update them. */
	@Override
	public void onBackPressed() {
		// The dialog appears only on the running screen and only when checkForChanges finds a
		// difference. Yes sends UPDATE, which on success pops back to the list. No leaves without
		// saving.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StatusRunningFragment && checkForChanges()) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_save_changes_title).setMessage(R.string.dialog_save_changes_content)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							execute(UPDATE, createInfo(true));
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Calls the superclass directly so that this override, and its dialog,
							// does not run again.
							WorkStatusActivity.super.onBackPressed();
						}
					}).show();
		} else {
			super.onBackPressed();
		}
	}

	private boolean checkForChanges() {
		WorkTimeRecordingStatusWithId status = application.getLocalRepository().loadWorkCopyWorkTimeRecordingStatus(userId);
		WorkTimeRecordingInfo edited = createInfo(true);
		// A null stored description counts as "". An empty notes field next to a null description
		// is therefore not a change.
		String description = status.getInfo().getDescription() != null ? status.getInfo().getDescription() : "";
		// && binds tighter than ||, so the paused check only limits the break comparison. For
		// example, a paused copy with break 15 and a screen value of 30 is not a change. A
		// different type id, such as 3 stored and 5 selected, is.
		return isDateChanged() || edited.getWorkTimeTypeId() != status.getInfo().getWorkTimeTypeId()
				|| !edited.getDescription().equals(description)
				|| !status.isPaused() && edited.getBreakTime() != status.getInfo().getBreakTime();
	}

	private User user() {
		User user = new User();
		user.setId(userId);
		return user;
	}

	/** The values of the screen, for userId; with the end and break for all but start. */
	private WorkTimeRecordingInfo createInfo(boolean withEnd) {
		WorkTimeRecordingInfo info = new WorkTimeRecordingInfo();
		info.setStartTime(startDate);
		info.setStartTimeZone(TimeUtils.getTimezone(startDate, TimeZone.getDefault()));
		// Each spinner item is a map, and its ID entry holds the work time type id.
		info.setWorkTimeTypeId((Long) ((Map) ((Spinner) findViewById(R.id.spinner_work_type)).getSelectedItem()).get(AdapterKeyConstants.ID));
		info.setChanged(isDateChanged());
		info.setDescription(((EditText) findViewById(R.id.edit_text_notes)).getText().toString());
		if (withEnd) {
			info.setEndTime(endDate);
			info.setEndTimeZone(TimeUtils.getTimezone(endDate, TimeZone.getDefault()));
			try {
				// An empty field throws and is caught, for example when the break container is
				// hidden. "30" gives a break of 30.
				info.setBreakTime(Integer.parseInt(((EditText) findViewById(R.id.edit_text_break_time)).getText().toString()));
			} catch (NumberFormatException e) {
				/* ignore; break time stays unset */
			}
		}
		// The request names userId alone, as a new User that carries only that id.
		info.getUsers().add(user());
		return info;
	}

	private void execute(int operation, Object info) {
		// mTask must hold the new task so the retain and completion handlers can reach it.
		mTask = new WorkTimeStatusTask(operation);
		mTask.execute(info);
	}

	/**
	 * Sends one request for userId (operation: the id of the button, PAUSE, RESUME or UPDATE) and
	 * stores the answer as the user's work copy; stop and add also move the original.
	 */
	private class WorkTimeStatusTask extends OrientationChangeAsyncTask<Object, Integer, WorkTimeRecordingStatus> {

		private final int operation;

		WorkTimeStatusTask(int operation) {
			super(WorkStatusActivity.this);
			this.operation = operation;
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			TimrJsonApi api = new TimrJsonApi(application);
			WorkTimeRecordingStatus result = null;
			try {
				switch (operation) {
					case R.id.btn_start:
						result = api.startWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
						break;
					case R.id.btn_stop:
						result = api.stopWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
						break;
					case R.id.btn_delete:
						result = api.deleteWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
						break;
					// An added record is always flagged as changed, whatever isDateChanged
					// returned.
					case R.id.btn_save:
						((WorkTimeRecordingInfo) params[0]).setChanged(true);
						result = api.createWorkTimeRecord((WorkTimeRecordingInfo) params[0]);
						break;
					case PAUSE:
						result = api.pauseWorkTimeRecording((WorkTimePausingInfo) params[0]);
						break;
					case RESUME:
						result = api.resumeWorkTimeRecording((WorkTimePausingInfo) params[0]);
						break;
					// Covers UPDATE, which is the operation sent from the back-press dialog.
					default:
						result = api.updateWorkTimeRecording((WorkTimeRecordingInfo) params[0]);
						break;
				}
				// Success means the call returned without throwing; the message is chosen later in
				// onPostExecute.
				setSuccessful(true);
			} catch (Exception e) {
				// On failure the exception text becomes the message and the result stays null.
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus status) {
			super.onPostExecute(status);
			// After a failure nothing is stored and the current screen stays open; the activity is
			// still notified below.
			if (successful()) {
				LocalRepository repo = application.getLocalRepository();
				// Save adds a separate record, so the user's running state is left alone. Every
				// other operation copies the recording flag, paused flag and info from the
				// server's answer into the work copy.
				if (operation != R.id.btn_save) {
					WorkTimeRecordingStatusWithId workCopy = repo.loadWorkCopyWorkTimeRecordingStatus(userId);
					workCopy.setCurrentlyRecording(status.isCurrentlyRecording());
					workCopy.setPaused(status.isPaused());
					workCopy.setInfo(status.getInfo());
					repo.updateWorkCopyWorkTimeRecordingInfo(workCopy);
				}
				if (operation == R.id.btn_stop || operation == R.id.btn_save) {
					// The server's answer replaces the original, kept under the id of the stored
					// original.
					repo.updateOriginalWorkTimeRecordingInfo(status, repo.loadOriginalWorkTimeRecordingStatus(userId).getId(), false);
				}
				// UPDATE matches none of the other cases and falls through to recording_updated.
				setMessage(getString(operation == R.id.btn_start ? R.string.recording_started : operation == R.id.btn_stop ? R.string.recording_stopped
						: operation == R.id.btn_delete ? R.string.recording_deleted : operation == R.id.btn_save ? R.string.record_added
						: operation == PAUSE ? R.string.recording_paused : operation == RESUME ? R.string.recording_resumed
						: R.string.recording_updated));
				// Pops every entry on the back stack, leaving the list fragment added in onCreate.
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			// Runs after success and after failure, so the progress dialog is closed either way.
			notifyActivityTaskCompleted();
		}
	}
}
