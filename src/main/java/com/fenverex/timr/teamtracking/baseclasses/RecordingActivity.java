/*
 * Base activity for editing a recording whose start and end dates are kept in fields and copied
 * into the date and time buttons whenever the current layout has them. Location updates are
 * registered on resume unless the container shows an AddFragment, and unregistered on every pause.
 * The menu handler, finish and the changed flag work together: leaving while changed is set shows
 * the save-changes dialog instead of closing. The date helpers check for spans over 24 hours and
 * show warning dialogs. In those dialogs the auto-correct button moves the end date onto the start
 * day through a callback, then runs the save action.
 */
package com.fenverex.timr.teamtracking.baseclasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.fragments.AddFragment;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class RecordingActivity extends AsyncSherlockFragmentActivity
		implements View.OnClickListener {

	/**
	 * Written only through setStartDate and setEndDate here, which also refresh the buttons;
	 * endDate can still be null when the start is first set, and updateEndDate allows for that.
	 */
	protected Date startDate;
	protected Date endDate;
	/**
	 * Set and read only through setDateChanged and isDateChanged; this class never acts on it.
	 */
	private boolean dateChanged;
	protected TimrApplication application;
	/**
	 * touched is cleared on every resume; changed, once true, makes finish show the save-changes
	 * dialog instead of closing, and this class never sets it back to false.
	 */
	public boolean touched;
	public boolean changed;
	protected TimrJsonApi timrApi;
	protected LocalRepository localRepository;
	/**
	 * Like dateChanged, this flag is only kept for the accessors below.
	 */
	private boolean startDateChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an empty container is set here; the concrete fragment is added by subclasses
		setContentView(com.fenverex.timr.teamtracking.R.layout.fragment_container);
		localRepository = ((TimrApplication)getApplication()).getLocalRepository();

		application = (TimrApplication) getApplication();
		timrApi = new TimrJsonApi(application);
	}

	@Override
	protected void onResume() {
		super.onResume();
		touched = false;
		// A registration is skipped while an AddFragment is shown and when one already exists, so
		// a second registration is never made here.
		if(!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddFragment) && !application.isLocationServiceRegistered()) {
			application.registerLocationUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters whatever fragment is shown, so no location updates run while the activity is
		// paused.
		if(application.isLocationServiceRegistered()) {
			application.unregisterLocationUpdates();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The add item appears only outside the add screen and only when the options allow editing
		// work time.
		if(!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddFragment) && application.getOptions().isEditWorkTimeAllowed()) {
			menu.add(getResources().getString(R.string.add)).setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// Returning true makes the menu show; the superclass method is not called.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The add item is created without an id, so it is recognised by its title; every other
		// item takes the else branch.
		String title = item.getTitle().toString();
		if (title.equals(getString(R.string.add))) {
			openAddScreen();
		} else {
			// Mark as changed if the running fragment has unsaved changes
			if(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RunningFragment && checkForChanges()) {
				// Setting changed here makes a following finish call show the save-changes dialog
				// rather than close the activity.
				changed = true;
			}
			// In the task search the item acts as back navigation instead of finishing the
			// activity.
			if(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TaskSearchFragment) {
				onBackPressed();
			} else {
				finish();
			}
		}
		return true;
	}

	public abstract boolean checkForChanges();
	public abstract void openAddScreen();
	public abstract void update();
	
	/**
	 * Shows the given TimrAlertDialogFragment in the support fragment manager under the tag
	 * "dialog".
	 */
	private void showTimrDialog(int id) {
		DialogFragment newFragment = TimrAlertDialogFragment.newInstance(id);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void finish() {
		// While changed is set, finish only shows the save changes dialog and the activity stays
		// open.
		if(changed) {
			showTimrDialog(TimrAlertDialogFragment.DIALOG_UPDATE_RECORDING_STATUS);
		} else {
			super.finish();
		}
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * The date is formatted at once, so it must not be null; each button is updated only if the
	 * current layout contains it, and only the add screen pulls the end date to the same day.
	 */
	public void setStartDate(Date date) {
		startDate = date;
		Button button = (Button) findViewById(R.id.btn_start_date);
		if (button != null) {
			button.setText(DateFormat.getDateFormat(this).format(date).toString());
		}
		Button btnStartTime = (Button) findViewById(R.id.btn_start_time);
		if (btnStartTime != null) {
			btnStartTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
		}

		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddFragment) {
			updateEndDate(date);
		}
	}

	/**
	 * Does nothing while no end date is set; for example, with an end of 17:30 on the 3rd and a
	 * new start of 09:00 on the 5th, the end becomes 17:30 on the 5th.
	 */
	private void updateEndDate(Date date) {
		// Move the end date to the day of the new start date, keeping its time
		if(endDate != null) {

			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(date);
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(endDate);

			endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
			endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
			endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));

			// Going through setEndDate makes the end buttons show the moved date as well.
			setEndDate(endCalendar.getTime());
		}
	}

	/**
	 * Unlike setStartDate, this never adjusts the other date; each button is refreshed only when
	 * it is present in the layout.
	 */
	public void setEndDate(Date date) {
		endDate = date;
		Button button = (Button) findViewById(R.id.btn_end_date);
		if (button != null)
			button.setText(DateFormat.getDateFormat(this).format(date).toString());
		Button btnEndTime = (Button) findViewById(R.id.btn_end_time);
		if (btnEndTime != null) {
			btnEndTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
		}
	}

	public void setDateChanged(boolean dateChanged) {
		this.dateChanged = dateChanged;
	}

	public boolean isDateChanged() {
		return dateChanged;
	}

	public boolean isStartDateChanged() {
		return startDateChanged;
	}

	public void setStartDateChanged(boolean startDateChanged) {
		this.startDateChanged = startDateChanged;
	}


	/**
	 * Uses the current fields, so both dates must already be set.
	 */
	protected boolean moreThan24Hours() {
		return moreThan24Hours(getStartDate(), getEndDate());
	}

	/**
	 * The check is strictly greater than 1440 minutes: a difference of exactly 24 hours gives
	 * false, and 24 hours and one minute gives true.
	 */
	protected boolean moreThan24Hours(Date startDate, Date endDate) {
		long minutes = TimeUtils.getDifferenceInMinutes(startDate.getTime(), endDate.getTime());
		return minutes > (TimeUnit.DAYS.toMinutes(1));
	}

	/**
	 * Builds a date from the start's year, month and day and the end's time of day. It hands the
	 * date to the callback instead of setting a field, so the caller chooses which end date it
	 * replaces. For example, a start of 08:00 on the 1st and an end of 17:00 on the 3rd give 17:00
	 * on the 1st.
	 */
	protected void correctDate(Date startDate, Date endDate, SetDateCallback endDateCallback) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(endDate);
		// Only the date fields are replaced; hour, minute and seconds stay those of endDate.
		calendar.set(year, month, day);
		endDateCallback.setDate(calendar.getTime());
	}

	/**
	 * Adds an auto-correct button to the base dialog; it replaces the end date first and runs the
	 * action afterwards, so the action runs after the correction.
	 */
	protected void showMoreThan24HoursWarning(String message, final WarningCallback action, final Date startDate, final Date endDate, final SetDateCallback endDateCallback) {
		final AlertDialog.Builder builder = moreThan24HoursBaseDialog(message, action);
		builder.setNeutralButton(getString(R.string.auto_correct), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				correctDate(startDate, endDate, endDateCallback);
				action.doAction();
			}
		});
		builder.create().show();
	}

	/**
	 * Shared part of both warnings: Save runs the action with no correction, and Cancel has no
	 * listener, so it only closes the dialog.
	 */
	private AlertDialog.Builder moreThan24HoursBaseDialog(String message, final WarningCallback action) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.txt_warning));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				action.doAction();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		return builder;
	}

	/**
	 * Here auto-correct runs the work-time correction, then the project-time correction, then the
	 * action, in that order; the message is always the fixed 24-hours resource.
	 */
	protected void showMoreThan24HoursWarningBoth(final WarningCallback action, final WarningCallback correctWorkTime, final WarningCallback correctProjectTime) {
		final AlertDialog.Builder builder = moreThan24HoursBaseDialog(getString(R.string.dialog_more_than_24_hours_recorded), action);
		builder.setNeutralButton(getString(R.string.auto_correct), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				correctWorkTime.doAction();
				correctProjectTime.doAction();
				action.doAction();
			}
		});
		builder.create().show();
	}

	/**
	 * Works on the current start and end fields; the callback writes the corrected date through
	 * setEndDate, so the buttons follow.
	 */
	protected void showMoreThan24HoursWarning(WarningCallback action, String message) {
		showMoreThan24HoursWarning(message, action, getStartDate(), getEndDate(), new SetDateCallback() {
			@Override
			public void setDate(Date d) {
				setEndDate(d);
			}
		});
	}


	/**
	 * Receives the corrected end date from correctDate and decides where it is stored.
	 */
	protected interface SetDateCallback {
		void setDate(Date d);
	}

	/**
	 * Work run from a dialog button, such as the save action or one of the corrections.
	 */
	protected interface WarningCallback {
		void doAction();
	}

}
