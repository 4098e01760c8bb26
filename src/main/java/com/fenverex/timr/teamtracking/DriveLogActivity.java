package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.fenverex.timr.teamtracking.fragments.DriveLogAddFragment;
import com.fenverex.timr.teamtracking.fragments.DriveLogRunningFragment;
import com.fenverex.timr.teamtracking.fragments.DriveLogStartFragment;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hosts the drive log start, running or add fragment and sends each server action through an
 * OrientationChangeAsyncTask held in mTask. Drive logs have no pause. The route can be filled from
 * the address of the current position.
 */
public class DriveLogActivity extends RecordingActivity {

	/**
	 * The values of the running drive as the running screen was filled. checkForChanges compares
	 * the form against them.
	 */
	public long id;
	public String route;
	public String purpose;
	public String visited;
	public long startMilage;
	public boolean business;
	public DriveLogRecordingStatusWithId statusForAdd;

	/**
	 * Set when the Geocoder gave no address for the last position asked for.
	 */
	private boolean geocoderNotAvailable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.drive_log_title));

		// Template for the add screen. After a stop or a manual add it is moved on, so the next add
		// starts where the last drive ended.
		statusForAdd = localRepository.loadOriginalDriveLogRecordingStatus(application.getCurrentUser().getId());

		Object retained = getLastCustomNonConfigurationInstance();
		if (retained instanceof OrientationChangeAsyncTask) {
			mTask = (OrientationChangeAsyncTask) retained;
			mTask.setActivity(this);
			showProgressDialog(this);
		}

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment = null;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Any extras mean the add screen. Without extras the fragment depends on whether a
			// drive is being recorded.
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().getBoolean("add", false)) {
					fragment = new DriveLogAddFragment();
				}
			} else {
				if (application.getDriveLogStatus() != null && application.getDriveLogStatus().isCurrentlyRecording()) {
					fragment = new DriveLogRunningFragment();
				} else {
					fragment = new DriveLogStartFragment();
				}
			}
			transaction.add(R.id.fragment_container, fragment);
			transaction.commit();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (mTask != null) {
			mTask.setActivity(null);
		}
		return mTask;
	}

	@Override
	public void onTaskCompleted(boolean successful, String message) {
		dismissProgressDialog();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		mTask = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mShownDialog) {
			dismissProgressDialog();
		}

		// The widget is refreshed only when the screen is really closing.
		if (isFinishing()) {
			Intent intent = new Intent(this, WidgetReceiver.class);
			intent.setAction(WidgetReceiver.ACTION_UPDATE);
			intent.putExtra("WHAT_TO_UPDATE", 3);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Only the running drive is checked for unsaved edits before going back.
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
			if (application.getOptions().isDriveLogAllowed()) {
				startDriveLog();
			} else if (!application.getOptions().isPlanExpired()) {
				Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.plan_expired_message), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_stop:
			// Over 24 hours, the stop goes on only from the warning, after the user confirms.
			if (moreThan24Hours()) {
				showMoreThan24HoursWarning(new WarningCallback() {
					@Override
					public void doAction() {
						stopDriveLog();
					}
				}, getString(R.string.dialog_more_than_24_hours_recorded));
			} else {
				stopDriveLog();
			}
			break;
		case R.id.btn_delete:
			mTask = new DeleteDriveLogRecording(this);
			mTask.execute(createStopInfo());
			break;
		case R.id.btn_save:
			// A position of -1 means no car is selected (or there are none).
			Spinner cars = (Spinner) findViewById(R.id.spinner_cars);
			if (cars.getSelectedItemPosition() > -1) {
				mTask = new CreateDriveLogRecord(this);
				mTask.execute(createStopInfo());
			} else {
				showNoCarsDialog();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	private void startDriveLog() {
		Spinner cars = (Spinner) findViewById(R.id.spinner_cars);
		if (cars.getSelectedItemPosition() > -1) {
			mTask = new StartDriveLogRecording(this);
			mTask.execute(createStartInfo());
		} else {
			showNoCarsDialog();
		}
	}

	private void showNoCarsDialog() {
		DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_CARS_AVAILABLE);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * With autofillRoute on and a recent position, the address of the end position is added to
	 * the route first. When the Geocoder gives none, the geocoder error dialog says so and its OK
	 * stops the drive through executeStopTask.
	 */
	private void stopDriveLog() {
		DriveLogRecordingInfo info = createStopInfo();
		Location location = application.getLocation();
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferencesActivity.PREF_AUTOFILLROUTE, false) && location != null) {
			new FillRouteTask(true, info).execute(location);
		} else {
			executeStopTask(info);
		}
	}

	public void executeStopTask(DriveLogRecordingInfo info) {
		mTask = new StopDriveLogRecording(this);
		mTask.execute(info);
	}

	public void setGeocoderNotAvailable(boolean geocoderNotAvailable) {
		this.geocoderNotAvailable = geocoderNotAvailable;
	}

	/**
	 * Fills edit_text_route with the address of the current position: true adds it to the end of
	 * the route, false replaces the route. Callers have checked that a position is known.
	 */
	public void fillRoute(boolean append) {
		new FillRouteTask(append, null).execute(application.getLocation());
	}

	/**
	 * The selected car's last mileage, the start mileage of a new drive.
	 */
	public void setStartMilage(long startMilage) {
		this.startMilage = startMilage;
	}

	/**
	 * Returns the address lines of the position joined by ", ", or null when the Geocoder is not
	 * present, fails or finds nothing.
	 */
	private String getAddress(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0) {
					text.append(", ");
				}
				text.append(address.getAddressLine(i));
			}
			return text.length() > 0 ? text.toString() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Looks up the address off the UI thread. With a stop info it then stops the drive, or shows
	 * the geocoder error dialog when there is no address.
	 */
	private class FillRouteTask extends AsyncTask<Location, Void, String> {

		private final boolean append;
		private final DriveLogRecordingInfo stopInfo;

		FillRouteTask(boolean append, DriveLogRecordingInfo stopInfo) {
			this.append = append;
			this.stopInfo = stopInfo;
		}

		@Override
		protected String doInBackground(Location... params) {
			return getAddress(params[0]);
		}

		@Override
		protected void onPostExecute(String address) {
			setGeocoderNotAvailable(address == null);
			EditText routeText = (EditText) findViewById(R.id.edit_text_route);
			if (address != null && routeText != null) {
				// Example: "Main Street 1, Town" added to "Depot" gives "Depot - Main Street 1, Town".
				String text = routeText.getText().toString();
				text = (append && text.length() > 0) ? text + " - " + address : address;
				routeText.setText(text);
				if (stopInfo != null) {
					stopInfo.setRoute(text);
				}
			}
			if (stopInfo == null) {
				if (address == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_geocoder_error_title), Toast.LENGTH_LONG).show();
				}
			} else if (geocoderNotAvailable) {
				TimrAlertDialogFragment.info = stopInfo;
				DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_GEOCODER_ERROR);
				dialog.show(getSupportFragmentManager(), "dialog");
			} else {
				executeStopTask(stopInfo);
			}
		}
	}

	private DriveLogRecordingInfo createStartInfo() {
		DriveLogRecordingInfo info = createInfo();
		Location location = application.getLocation();
		if (location != null) {
			info.setStartPosition(TimrUtils.locationToPosition(location));
		}
		return info;
	}

	private DriveLogRecordingInfo createInfo() {
		Spinner cars = (Spinner) findViewById(R.id.spinner_cars);
		CheckBox checkBoxBusiness = (CheckBox) findViewById(R.id.checkbox_business);
		EditText editTextStartMilage = (EditText) findViewById(R.id.edit_text_start_milage);
		EditText editTextPurpose = (EditText) findViewById(R.id.edit_text_purpose);
		EditText editTextRoute = (EditText) findViewById(R.id.edit_text_route);
		EditText editTextVisited = (EditText) findViewById(R.id.edit_text_visited);

		DriveLogRecordingInfo info = new DriveLogRecordingInfo();
		info.setStartTime(startDate);
		info.setStartTimeZone(TimeUtils.getTimezone(startDate, TimeZone.getDefault()));
		// With no selection, getItemAtPosition returns null and the car stays unset.
		try {
			info.setCarId((Long) ((Map) cars.getItemAtPosition(cars.getSelectedItemPosition())).get(AdapterKeyConstants.ID));
		} catch (NullPointerException e) {
		}
		info.setChanged(isDateChanged());
		info.setBusiness(checkBoxBusiness.isChecked());
		// An empty or non-numeric mileage leaves it unset.
		try {
			info.setStartMileage(Integer.parseInt(editTextStartMilage.getText().toString()));
		} catch (NumberFormatException e) {
		}
		info.setPurpose(editTextPurpose.getText().toString());
		info.setRoute(editTextRoute.getText().toString());
		info.setVisited(editTextVisited.getText().toString());
		return info;
	}

	/**
	 * Used for stop, delete, add and update, so all of them send the end time, end mileage and end
	 * position.
	 */
	private DriveLogRecordingInfo createStopInfo() {
		EditText editTextEndMilage = (EditText) findViewById(R.id.edit_text_end_milage);
		DriveLogRecordingInfo info = createInfo();
		info.setEndTime(endDate);
		info.setEndTimeZone(TimeUtils.getTimezone(endDate, TimeZone.getDefault()));
		try {
			info.setEndMileage(Integer.parseInt(editTextEndMilage.getText().toString()));
		} catch (NumberFormatException e) {
		}
		Location location = application.getLocation();
		if (location != null) {
			info.setEndPosition(TimrUtils.locationToPosition(location));
		}
		return info;
	}

	private void updateRecordingStatus(DriveLogRecordingStatus status) {
		// Copies the answer into the stored work copy.
		WidgetReceiver.updateDriveLogTimeRecordingStatus(status, this);
	}

	/**
	 * Example: a drive stopped at 17:00 leaves the add template at 17:00–18:00.
	 */
	private void updateOriginalRecordingStatus(DriveLogRecordingStatus status) {
		updateRecordingStatus(status);
		localRepository.updateOriginalDriveLogRecordingInfo(status, statusForAdd.getId());
		statusForAdd.setInfo(status.getInfo());
		statusForAdd.getInfo().setStartTime(status.getInfo().getEndTime());
		statusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(status.getInfo().getEndTime(), 60));
	}

	/**
	 * The car's last mileage becomes the end mileage of the drive when it lies beyond it, as the
	 * server keeps the highest, so the next drive starts from it.
	 */
	private void updateCarMilage(DriveLogRecordingInfo info) {
		long carId = info.getCarId();
		for (Car car : localRepository.loadDriveLogCars()) {
			if (car.getId() == carId && info.getEndMileage() > car.getLastEntry()) {
				car.setLastEntry(info.getEndMileage());
				localRepository.updateDriveLogForOneCar(car);
			}
		}
	}

	@Override
	public void update() {
		mTask = new UpdateDriveLogRecording(this);
		mTask.execute(createStopInfo());
	}

	@Override
	public boolean checkForChanges() {
		boolean changed = false;

		Spinner cars = (Spinner) findViewById(R.id.spinner_cars);
		CheckBox checkBoxBusiness = (CheckBox) findViewById(R.id.checkbox_business);
		EditText editTextStartMilage = (EditText) findViewById(R.id.edit_text_start_milage);
		EditText editTextPurpose = (EditText) findViewById(R.id.edit_text_purpose);
		EditText editTextRoute = (EditText) findViewById(R.id.edit_text_route);
		EditText editTextVisited = (EditText) findViewById(R.id.edit_text_visited);

		long carId = (Long) ((Map) cars.getItemAtPosition(cars.getSelectedItemPosition())).get(AdapterKeyConstants.ID);

		// An empty or non-numeric mileage counts as 0.
		long newStartMilage = 0;
		try {
			newStartMilage = Long.parseLong(editTextStartMilage.getText().toString());
		} catch (NumberFormatException e) {
		}

		if (carId != id || newStartMilage != startMilage || checkBoxBusiness.isChecked() != business
				|| !editTextPurpose.getText().toString().equals(purpose) || !editTextRoute.getText().toString().equals(route)
				|| !editTextVisited.getText().toString().equals(visited) || isStartDateChanged()) {
			changed = true;
		}
		return changed;
	}

	@Override
	public void openAddScreen() {
		if (application.getOptions().isEditDriveLogAllowed()) {
			Intent intent = new Intent(this, DriveLogActivity.class);
			intent.putExtra("add", true);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
		}
	}

	private class StartDriveLogRecording extends OrientationChangeAsyncTask<Object, Integer, DriveLogRecordingStatus> {

		public StartDriveLogRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected DriveLogRecordingStatus doInBackground(Object... params) {
			DriveLogRecordingStatus status = null;
			try {
				status = timrApi.startDriveLogRecording((DriveLogRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(DriveLogRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				EasyTracker.getTracker().trackEvent("recording", "start drivelog", null, 0);
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_started));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	private class StopDriveLogRecording extends OrientationChangeAsyncTask<Object, Integer, DriveLogRecordingStatus> {

		/**
		 * The sent info; its car and end mileage move the car's last mileage on.
		 */
		DriveLogRecordingInfo info;

		public StopDriveLogRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected DriveLogRecordingStatus doInBackground(Object... params) {
			DriveLogRecordingStatus status = null;
			try {
				info = (DriveLogRecordingInfo) params[0];
				status = timrApi.stopDriveLogRecording(info);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(DriveLogRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateOriginalRecordingStatus(result);
				updateCarMilage(info);
				setMessage(getString(R.string.recording_stopped));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	private class UpdateDriveLogRecording extends OrientationChangeAsyncTask<Object, Integer, DriveLogRecordingStatus> {

		public UpdateDriveLogRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected DriveLogRecordingStatus doInBackground(Object... params) {
			DriveLogRecordingStatus status = null;
			try {
				status = timrApi.updateDriveLogRecording((DriveLogRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(DriveLogRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_updated));
				// Cleared before finishing, since the edits are now saved.
				changed = false;
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	private class DeleteDriveLogRecording extends OrientationChangeAsyncTask<Object, Integer, DriveLogRecordingStatus> {

		public DeleteDriveLogRecording(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected DriveLogRecordingStatus doInBackground(Object... params) {
			DriveLogRecordingStatus status = null;
			try {
				status = timrApi.deleteDriveLogRecording((DriveLogRecordingInfo) params[0]);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(DriveLogRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				updateRecordingStatus(result);
				setMessage(getString(R.string.recording_deleted));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

	private class CreateDriveLogRecord extends OrientationChangeAsyncTask<Object, Integer, DriveLogRecordingStatus> {

		/**
		 * Kept because onPostExecute needs the info that was sent.
		 */
		DriveLogRecordingInfo info;

		public CreateDriveLogRecord(AsyncSherlockFragmentActivity activity) {
			super(activity);
		}

		@Override
		protected DriveLogRecordingStatus doInBackground(Object... params) {
			DriveLogRecordingStatus status = null;
			try {
				info = (DriveLogRecordingInfo) params[0];
				// A drive added by hand is always marked changed.
				info.setChanged(true);
				status = timrApi.createDriveLogRecord(info);
				setSuccessful(true);
			} catch (Exception e) {
				setMessage(e.getMessage());
				setSuccessful(false);
			}
			return status;
		}

		@Override
		protected void onPostExecute(DriveLogRecordingStatus result) {
			super.onPostExecute(result);
			if (successful()) {
				// The next add is prefilled from this drive's end, e.g. 10:00–11:00 after an end
				// at 10:00; without a stored status for adding there is none to move.
				info.setStartTime(info.getEndTime());
				result.setInfo(info);
				if (statusForAdd != null) {
					localRepository.updateOriginalDriveLogRecordingInfo(result, statusForAdd.getId());
					statusForAdd.setInfo(info);
					statusForAdd.getInfo().setEndTime(TimeUtils.addMinutes(info.getEndTime(), 60));
				}
				updateCarMilage(info);
				setMessage(getString(R.string.record_added));
				finish();
			}
			notifyActivityTaskCompleted();
		}
	}

}
