/*
 * Shows the live state of three recordings held by the application object (work time, project time
 * and drive log), and lets the user pause or resume them by shaking the device. updateUI fills
 * every row from the application's status objects, while timeTick refreshes only the elapsed-time
 * texts on each tick. A shake that reaches the stored threshold starts one of three background
 * tasks. Each task calls the JSON API, copies the returned state into the shared status objects
 * and the local repository, and ends in onTaskCompleted, which redraws the screen or shows the
 * error. The shakeLocked flag and the inherited mTask allow one such task at a time, and the
 * running task is carried across recreation through the saved instance state.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.ProjectTimeActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.ShakeManager;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.WorkTimeActivity;
import com.fenverex.timr.teamtracking.base.BaseAsyncFragmentTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncFragment;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateController;
import com.fenverex.timr.teamtracking.receiver.AuthenticationUIUpdateListener;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment to show the current status of work time, project time and drivelog.
 */
public class StatusFragment extends AsyncFragment implements View.OnClickListener, TimeTickListener, AuthenticationUIUpdateListener {

	/**
	 * Work time row: type name, elapsed time, start time and a pause or recording icon. This group
	 * and the two below are looked up in initializeViews and written by updateUI and timeTick.
	 */
	private TextView txtWorkType;
	private TextView txtRecordedWorkTime;
	private TextView txtStartWorkTime;
	private ImageView imgWorkTimeStatus;

	/**
	 * Project time row; the task text holds the full task name built by TimrUtils.
	 */
	private TextView txtProjectTask;
	private TextView txtRecordedProjectTime;
	private TextView txtStartProjectTime;
	private ImageView imgProjectTimeStatus;

	/**
	 * Drive log row; the car text holds the name of the car loaded by its id.
	 */
	private TextView txtCar;
	private TextView txtRecordedDriveLog;
	private TextView txtStartDriveLog;
	private ImageView imgDriveLogStatus;

	/**
	 * Created once per fragment instance, so the same manager is registered in each onResume and
	 * unregistered in onStop or after a failing sensor event.
	 */
	private ShakeManager shakeManager;
	/**
	 * True from the moment a shake starts a task until onTaskCompleted runs, so further shakes in
	 * that window start nothing. It is also cleared at once when a shake matches no action.
	 */
	private boolean shakeLocked;

	/**
	 * Both fields are set in onActivityCreated and are null before it. The tasks' onPostExecute
	 * uses localRepository to store the new status.
	 */
	TimrApplication application;
	LocalRepository localRepository;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shakeManager = new ShakeManager(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Detach the running task before it is serialized, so the saved copy does not keep a
		// reference to this fragment instance. onActivityCreated of a recreated fragment, or
		// onResume of this one, attaches it again.
		if (mTask != null) {
			mTask.setFragment(null);
		}
		// With no running task this stores null, which the instanceof check in onActivityCreated
		// rejects, so nothing is restored.
		outState.putSerializable("task", mTask);
	}

	@Override
	public void onTaskCompleted(boolean successful, String message) {
		// Runs after a shake task's onPostExecute, which has already updated the shared status
		// objects on success, so updateUI reads the new state.
		dismissProgressDialog();
		if (successful) {
			updateUI();
		} else {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
			toast.show();
		}
		// Clearing the task and then the lock lets the next shake above the threshold start a new
		// request.
		mTask = null;
		shakeLocked = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ticks are not received while paused, so the elapsed times stay unchanged until
		// onResume's updateUI redraws them all.
		application.unregisterFromTimeTick(this);
		if (mShownDialog) {
			dismissProgressDialog();
		}
		AuthenticationUIUpdateController.instance().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.status_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onClick dispatches the four clickable areas by id. start_both has no status row of its
		// own and opens the combined activity.
		getView().findViewById(R.id.work_time).setOnClickListener(this);
		getView().findViewById(R.id.project_time).setOnClickListener(this);
		getView().findViewById(R.id.start_both).setOnClickListener(this);
		getView().findViewById(R.id.drive_log).setOnClickListener(this);
		// Cached here because it needs the activity. updateUI, timeTick and the tasks all read
		// these fields after this point.
		application = (TimrApplication) getActivity().getApplication();
		localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();

		if (savedInstanceState != null) {
			Serializable task = savedInstanceState.getSerializable("task");
			// A task restored after recreation gets the progress dialog back and is pointed at
			// this new instance, so its completion callback updates this screen.
			if (task instanceof BaseAsyncFragmentTask) {
				mTask = (BaseAsyncFragmentTask) task;
				showProgressDialog(getActivity());
				mTask.setFragment(this);
			}
		}

		// Must run before onResume, whose updateUI writes to the view fields set here; the
		// lifecycle calls onActivityCreated first.
		initializeViews();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reverts the pressed look that simulateFeedback gives the combined-start button, so on
		// return from the launched activity it shows black text and the normal background again.
		TextView txtAdd = (TextView) getActivity().findViewById(R.id.txt_add_both);
		txtAdd.setTextColor(Color.BLACK);
		ImageView imgAdd = (ImageView) getActivity().findViewById(R.id.img_add_both);
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable.add_both_background);
		imgAdd.setImageDrawable(drawable);

		// Each registration here has a counterpart: the shake listener is removed in onStop, and
		// the tick and authentication listeners are removed in onPause.
		shakeManager.registerShakeListener(mSensorListener);
		application.registerForTimeTick(this);
		// A full redraw is needed because the status may have changed while no ticks were
		// received.
		updateUI();
		AuthenticationUIUpdateController.instance().addListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
			case R.id.work_time:
				i = new Intent(getActivity(), WorkTimeActivity.class);
				getActivity().startActivity(i);
				break;
			case R.id.project_time:
				i = new Intent(getActivity(), ProjectTimeActivity.class);
				startActivity(i);
				break;
			case R.id.drive_log:
				i = new Intent(getActivity(), DriveLogActivity.class);
				startActivity(i);
				break;
			case R.id.start_both:
				// The button first shows its inverted look as tap feedback; onResume puts the
				// normal look back.
				simulateFeedback();
				i = new Intent(getActivity(), WorkAndProjectTimeActivity.class);
				startActivity(i);
				break;
			default:
				break;
		}
	}

	/**
	 * Refreshes only the elapsed-time text of each recording that is running. Names, start times
	 * and icons change only in updateUI, and rows of stopped recordings keep the prompt text that
	 * updateUI set.
	 */
	@Override
	public void timeTick() {

		// update work time
		WorkTimeRecordingStatus workTimeStatus = application.getWorkTimeStatus();
		if (workTimeStatus != null && workTimeStatus.isCurrentlyRecording()) {
			updateRecordedTime(txtRecordedWorkTime, workTimeStatus.getInfo().getStartTime(),
					workTimeStatus.getInfo().getPausedAt(), workTimeStatus.getInfo().getBreakTime());
		}

		// update project time
		ProjectTimeRecordingStatus projectTimeStatus = application.getProjectTimeStatus();
		if (projectTimeStatus != null && projectTimeStatus.isCurrentlyRecording()) {
			updateRecordedTime(txtRecordedProjectTime, projectTimeStatus.getInfo().getStartTime(),
					projectTimeStatus.getInfo().getPausedAt(), projectTimeStatus.getInfo().getBreakTime());
		}

		// update drive time
		DriveLogRecordingStatus driveLogStatus = application.getDriveLogStatus();
		if (driveLogStatus != null && driveLogStatus.isCurrentlyRecording()) {
			updateRecordedTime(txtRecordedDriveLog, driveLogStatus.getInfo().getStartTime(),
					driveLogStatus.getInfo().getPausedAt(), driveLogStatus.getInfo().getBreakTime());
		}

	}

	/**
	 * Handles every sensor event from the ShakeManager. It acts only when the shake preference is
	 * on, the computed acceleration reaches the stored threshold and no shake task is in flight.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent se) {
			try {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Seeds the threshold preference with the resource default on first use, so later
				// reads find a stored value. The default passed to getInt below covers the same
				// case.
				if (!sharedPreferences.contains("shakeThreshold")) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("shakeThreshold", getResources().getInteger(R.integer.shake_threshold));
					editor.commit();
				}
				if (sharedPreferences.getBoolean(PreferencesActivity.PREF_SHAKE_TO_BREAK, false)) {
					// ShakeManager combines the first three event values into one acceleration
					// figure, which is compared with the integer threshold.
					double acceleration = shakeManager.calculateAcceleration(se.values[0], se.values[1], se.values[2]);
					if (!shakeLocked && acceleration >= sharedPreferences.getInt("shakeThreshold", getResources().getInteger(R.integer.shake_threshold))) {
						// The lock is set before the status checks, so every branch that starts no
						// task must release it again.
						shakeLocked = true;

						WorkTimeRecordingStatus workTime = application.getWorkTimeStatus();
						ProjectTimeRecordingStatus projectTime = application.getProjectTimeStatus();

						// When both are recording, the pair is toggled together only if their
						// pause states agree. Example: both paused sends true and resumes both;
						// both running sends false and pauses both; one paused and one running
						// does nothing.
						if (workTime.isCurrentlyRecording() && projectTime.isCurrentlyRecording()) {
							if (workTime.isPaused() && projectTime.isPaused()) {
								mTask = new ShakeToBreakWorkProjectTimeTask(StatusFragment.this);
								mTask.execute(true);
							} else if (!workTime.isPaused() && !projectTime.isPaused()) {
								mTask = new ShakeToBreakWorkProjectTimeTask(StatusFragment.this);
								mTask.execute(false);
							} else {
								shakeLocked = false;
							}
						} else if (workTime.isCurrentlyRecording() && !projectTime.isCurrentlyRecording()) {
							// Only work time is recording: the task receives isPaused, so a paused
							// recording (true) is resumed and a running one (false) is paused.
							mTask = new ShakeToBreakWorkTimeTask(StatusFragment.this);
							mTask.execute(workTime.isPaused());
						} else if (!workTime.isCurrentlyRecording() && projectTime.isCurrentlyRecording()) {
							// The same rule applies to project time alone. A shake never toggles
							// the drive log, and with neither recording the lock is simply
							// released.
							mTask = new ShakeToBreakProjectTimeTask(StatusFragment.this);
							mTask.execute(projectTime.isPaused());
						} else {
							shakeLocked = false;
						}
					}
				}
			} catch (Exception e) {
				// Unregistering stops all further shake handling until onResume registers the
				// listener again.
				shakeManager.unregisterListener(mSensorListener);
				// The failed shake started no request, so the lock is released and the shakes after
				// the next resume are handled again.
				shakeLocked = false;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Pauses or resumes work and project time in one API call. The single Boolean parameter
	 * selects the call: true resumes, false pauses.
	 */
	private class ShakeToBreakWorkProjectTimeTask extends BaseAsyncFragmentTask<Object, Integer, WorkAndProjectTimeRecordingStatus> implements Serializable {

		private static final long serialVersionUID = -3834087598138963265L;

		public ShakeToBreakWorkProjectTimeTask(StatusFragment fragment) {
			super(fragment);
		}

		@Override
		protected WorkAndProjectTimeRecordingStatus doInBackground(Object... params) {
			WorkAndProjectTimeRecordingStatus status = null;
			TimrJsonApi client = new TimrJsonApi(application);
			try {
				// The cast expects execute to be called with exactly one Boolean, as the sensor
				// listener does.
				if ((Boolean) params[0]) {
					status = client.resumeWorkAndProjectTimeRecording(createPausingInfo());
				} else {
					status = client.pauseWorkAndProjectTimeRecording(createPausingInfo());
				}
				// Reached only when the API call returned without throwing. On an exception, the
				// message is kept for the toast in onTaskCompleted and null is returned.
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}

			return status;
		}

		@Override
		protected void onPostExecute(WorkAndProjectTimeRecordingStatus result) {
			super.onPostExecute(result);
			// On failure the result is null, so the shared status objects are touched only after
			// success.
			if (successful()) {
				// The application's status objects are updated in place, so timeTick and updateUI
				// see the new state. Each object is then saved to the local repository.
				WorkTimeRecordingStatusWithId workTimeStatus = application.getWorkTimeStatus();
				workTimeStatus.setCurrentlyRecording(result.getWorkTimeRecording().isCurrentlyRecording());
				workTimeStatus.setPaused(result.getWorkTimeRecording().isPaused());
				workTimeStatus.setInfo(result.getWorkTimeRecording().getInfo());
				localRepository.updateWorkCopyWorkTimeRecordingInfo(workTimeStatus);

				ProjectTimeRecordingStatusWithId projectTimeStatus = application.getProjectTimeStatus();
				projectTimeStatus.setCurrentlyRecording(result.getProjectTimeRecording().isCurrentlyRecording());
				projectTimeStatus.setPaused(result.getProjectTimeRecording().isPaused());
				projectTimeStatus.setInfo(result.getProjectTimeRecording().getInfo());
				localRepository.updateWorkCopyProjectTimeRecordingInfo(projectTimeStatus);
			}
			// Called whether or not the request succeeded.
			notifyFragmentTaskCompleted();
		}

		private WorkAndProjectTimePausingInfo createPausingInfo() {
			WorkTimePausingInfo workTimeInfo = new WorkTimePausingInfo();
			ProjectTimePausingInfo projectTimeInfo = new ProjectTimePausingInfo();
			// Both pausing infos carry the same Date, so work and project time are paused or
			// resumed at the same moment. Each gets the time zone worked out for that instant from
			// the device's default zone.
			workTimeInfo.setDateTime(new Date());
			workTimeInfo.setTimeZone(TimeUtils.getTimezone(workTimeInfo.getDateTime(), TimeZone.getDefault()));
			projectTimeInfo.setDateTime(workTimeInfo.getDateTime());
			projectTimeInfo.setTimeZone(TimeUtils.getTimezone(workTimeInfo.getDateTime(), TimeZone.getDefault()));

			WorkAndProjectTimePausingInfo info = new WorkAndProjectTimePausingInfo();
			info.setWorkTimePausingInfo(workTimeInfo);
			info.setProjectTimePausingInfo(projectTimeInfo);
			return info;
		}

	}

	/**
	 * Project time alone, with the same parameter (true resumes, false pauses) and the same error
	 * handling as the combined task.
	 */
	private class ShakeToBreakProjectTimeTask extends BaseAsyncFragmentTask<Object, Integer, ProjectTimeRecordingStatus> {

		private static final long serialVersionUID = 7705224243652577697L;

		public ShakeToBreakProjectTimeTask(StatusFragment fragment) {
			super(fragment);
		}

		@Override
		protected ProjectTimeRecordingStatus doInBackground(Object... params) {
			ProjectTimeRecordingStatus status = null;
			TimrJsonApi client = new TimrJsonApi(application);
			try {
				if ((Boolean) params[0]) {
					status = client.resumeProjectTimeRecording(createPausingInfo());
				} else {
					status = client.pauseProjectTimeRecording(createPausingInfo());
				}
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
				// Only the project time status object is replaced and persisted; the work time
				// state stays as it was.
				ProjectTimeRecordingStatusWithId status = application.getProjectTimeStatus();
				status.setCurrentlyRecording(result.isCurrentlyRecording());
				status.setPaused(result.isPaused());
				status.setInfo(result.getInfo());
				localRepository.updateWorkCopyProjectTimeRecordingInfo(status);
			}
			notifyFragmentTaskCompleted();
		}

		private ProjectTimePausingInfo createPausingInfo() {
			ProjectTimePausingInfo info = new ProjectTimePausingInfo();
			// The time zone is taken for this exact instant from the device's default zone and
			// sent to the API along with the time.
			info.setDateTime(new Date());
			info.setTimeZone(TimeUtils.getTimezone(info.getDateTime(), TimeZone.getDefault()));
			return info;
		}

	}

	/**
	 * Work time alone, with the same parameter rule and error handling as the project-only task.
	 */
	private class ShakeToBreakWorkTimeTask extends BaseAsyncFragmentTask<Object, Integer, WorkTimeRecordingStatus> {

		private static final long serialVersionUID = 3419496725904175756L;

		public ShakeToBreakWorkTimeTask(StatusFragment fragment) {
			super(fragment);
		}

		@Override
		protected WorkTimeRecordingStatus doInBackground(Object... params) {
			WorkTimeRecordingStatus status = null;
			TimrJsonApi client = new TimrJsonApi(application);
			try {
				if ((Boolean) params[0]) {
					status = client.resumeWorkTimeRecording(createPausingInfo());
				} else {
					status = client.pauseWorkTimeRecording(createPausingInfo());
				}
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}

			return status;
		}

		@Override
		protected void onPostExecute(WorkTimeRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				WorkTimeRecordingStatusWithId status = application.getWorkTimeStatus();
				status.setCurrentlyRecording(result.isCurrentlyRecording());
				status.setPaused(result.isPaused());
				status.setInfo(result.getInfo());
				localRepository.updateWorkCopyWorkTimeRecordingInfo(status);
			}
			notifyFragmentTaskCompleted();
		}

		private WorkTimePausingInfo createPausingInfo() {
			WorkTimePausingInfo info = new WorkTimePausingInfo();
			info.setDateTime(new Date());
			info.setTimeZone(TimeUtils.getTimezone(info.getDateTime(), TimeZone.getDefault()));
			return info;
		}

	}

	/**
	 * Looks up every row view once. The fields are used by updateUI and timeTick while this view
	 * exists.
	 */
	private void initializeViews() {

		txtWorkType = (TextView) getView().findViewById(R.id.txt_work_time_type);
		txtRecordedWorkTime = (TextView) getView().findViewById(R.id.txt_recorded_work_time);
		txtStartWorkTime = (TextView) getView().findViewById(R.id.txt_start_work_time_recording);
		imgWorkTimeStatus = (ImageView) getView().findViewById(R.id.img_status_work_time);

		txtProjectTask = (TextView) getView().findViewById(R.id.txt_project_task);
		txtRecordedProjectTime = (TextView) getView().findViewById(R.id.txt_recorded_project_time);
		txtStartProjectTime = (TextView) getView().findViewById(R.id.txt_start_project_time_recording);
		imgProjectTimeStatus = (ImageView) getView().findViewById(R.id.img_status_project_time);

		txtCar = (TextView) getView().findViewById(R.id.txt_car);
		txtRecordedDriveLog = (TextView) getView().findViewById(R.id.txt_recorded_drive_log_time);
		txtStartDriveLog = (TextView) getView().findViewById(R.id.txt_start_drive_log_recording);
		imgDriveLogStatus = (ImageView) getView().findViewById(R.id.img_status_drive_log);

	}

	/**
	 * Update all recorded times and load car/task/work type names
	 */
	private void updateUI() {

		// update work time view
		LocalRepository repository = application.getLocalRepository();

		// Work row: when recording, it shows the work type name loaded by id, the elapsed time,
		// the localized start time and a pause or recording icon. Otherwise it clears the texts,
		// shows the start prompt in the time field and removes the icon.
		WorkTimeRecordingStatus workTimeStatus = application.getWorkTimeStatus();
		if (workTimeStatus != null && workTimeStatus.isCurrentlyRecording()) {

			// Long.valueOf boxes the id for the repository lookup, and getName is called directly
			// on the returned object.
			String name = repository.loadWorkTimeType(Long.valueOf(workTimeStatus.getInfo().getWorkTimeTypeId())).getName();
			txtWorkType.setText(name);

			updateRecordedTime(txtRecordedWorkTime, workTimeStatus.getInfo().getStartTime(), workTimeStatus.getInfo().getPausedAt(),
					workTimeStatus.getInfo().getBreakTime());

			txtStartWorkTime.setText(TimeUtils.getLocaleDateTimeString(workTimeStatus.getInfo().getStartTime(), getActivity()));

			if (workTimeStatus.isPaused()) {
				imgWorkTimeStatus.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			} else {
				imgWorkTimeStatus.setImageDrawable(getResources().getDrawable(R.drawable.recording));
			}
		} else {
			txtWorkType.setText("");
			txtRecordedWorkTime.setText(getString(R.string.main_menu_start_work));
			txtStartWorkTime.setText("");
			imgWorkTimeStatus.setImageDrawable(null);
		}

		// update project time view

		ProjectTimeRecordingStatus projectTimeStatus = application.getProjectTimeStatus();
		// The project row is built the same way, using the full task name from TimrUtils.
		if (projectTimeStatus != null && projectTimeStatus.isCurrentlyRecording()) {
			String taskName = TimrUtils.getFullTaskName(projectTimeStatus.getInfo().getTaskId(), repository);

			txtProjectTask.setText(taskName);

			updateRecordedTime(txtRecordedProjectTime, projectTimeStatus.getInfo().getStartTime(), projectTimeStatus.getInfo().getPausedAt(),
					projectTimeStatus.getInfo().getBreakTime());

			txtStartProjectTime.setText(TimeUtils.getLocaleDateTimeString(projectTimeStatus.getInfo().getStartTime(), getActivity()));

			if (projectTimeStatus.isPaused()) {
				imgProjectTimeStatus.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			} else {
				imgProjectTimeStatus.setImageDrawable(getResources().getDrawable(R.drawable.recording));
			}
		} else {
			txtProjectTask.setText("");
			txtRecordedProjectTime.setText(getString(R.string.main_menu_start_project));
			txtStartProjectTime.setText("");
			imgProjectTimeStatus.setImageDrawable(null);
		}

		// update drive log view

		DriveLogRecordingStatus driveLogStatus = application.getDriveLogStatus();
		// The drive log row is built the same way, using the car name loaded by id.
		if (driveLogStatus != null && driveLogStatus.isCurrentlyRecording()) {

			String carName = repository.loadDriveLogCar(Long.valueOf(driveLogStatus.getInfo().getCarId())).getName();

			txtCar.setText(carName);

			updateRecordedTime(txtRecordedDriveLog, driveLogStatus.getInfo().getStartTime(), driveLogStatus.getInfo().getPausedAt(), driveLogStatus.getInfo()
					.getBreakTime());

			txtStartDriveLog.setText(TimeUtils.getLocaleDateTimeString(driveLogStatus.getInfo().getStartTime(), getActivity()));

			if (driveLogStatus.isPaused()) {
				imgDriveLogStatus.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			} else {
				imgDriveLogStatus.setImageDrawable(getResources().getDrawable(R.drawable.recording));
			}
		} else {
			txtCar.setText("");
			txtRecordedDriveLog.setText(getString(R.string.main_menu_start_drive_log));
			txtStartDriveLog.setText("");
			imgDriveLogStatus.setImageDrawable(null);
		}

		try {
			// The combined-start views show when work and project time are both recording or both
			// stopped, and hide when exactly one is recording. Example: work recording with
			// project stopped hides them; both stopped shows them. A NullPointerException in this
			// block, such as from a null status or an activity without these views, leaves the
			// visibility as it was.
			if ((workTimeStatus.isCurrentlyRecording() && projectTimeStatus.isCurrentlyRecording())
					|| (!workTimeStatus.isCurrentlyRecording() && !projectTimeStatus.isCurrentlyRecording())) {
				((TextView) getActivity().findViewById(R.id.txt_add_both)).setVisibility(View.VISIBLE);
				((ImageView) getActivity().findViewById(R.id.img_add_both)).setVisibility(View.VISIBLE);
			} else {
				((TextView) getActivity().findViewById(R.id.txt_add_both)).setVisibility(View.INVISIBLE);
				((ImageView) getActivity().findViewById(R.id.img_add_both)).setVisibility(View.INVISIBLE);
			}
		} catch (NullPointerException e) {

		}

	}

	/**
	 * Gives the combined-start button its inverted look, white text on the inverted background,
	 * just before the activity is launched. onResume restores the normal look.
	 */
	private void simulateFeedback() {
		TextView txtAdd = (TextView) getActivity().findViewById(R.id.txt_add_both);
		txtAdd.setTextColor(Color.WHITE);
		ImageView imgAdd = (ImageView) getActivity().findViewById(R.id.img_add_both);
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable.add_both_background_inv);
		imgAdd.setImageDrawable(drawable);
	}

	/**
	 * Passes the start time, pause time and break time to TimeUtils and writes the returned string
	 * into the given view. updateUI and timeTick both use it, so both show the same format.
	 */
	private void updateRecordedTime(TextView view, Date start, Date paused, int breakTime) {
		String recordedTime = TimeUtils.calculateTimeDifferenceToNowWithoutBreakTime(start, paused, breakTime);
		view.setText(recordedTime);
	}

	@Override
	public void onStop() {
		// The shake listener is removed before super.onStop, so no shake starts a task once the
		// fragment is stopped.
		shakeManager.unregisterListener(mSensorListener);
		super.onStop();
	}

	/**
	 * Called by AuthenticationUIUpdateController while this fragment is registered, between
	 * onResume and onPause; it redraws every row.
	 */
	@Override
	public void authenticationUpdateUI() {
		updateUI();
	}

}
