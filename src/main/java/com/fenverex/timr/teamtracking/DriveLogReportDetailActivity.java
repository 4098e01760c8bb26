/*
 * Shows the full details of a single drive log that is passed in as a serializable "driveLog"
 * intent extra. Each field is written into its own text view. If the extra is missing the screen
 * closes at once, and any menu item also closes it.
 */
package com.fenverex.timr.teamtracking;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.json.model.DriveLog;
import com.fenverex.timr.teamtracking.util.TimeUtils;

public class DriveLogReportDetailActivity extends ReportDetailActivity {

	TextView car;
	TextView duration;
	TextView changed;
	TextView start;
	TextView end;
	TextView route;
	TextView purpose;
	TextView visited;
	TextView startMileage;
	TextView endMileage;
	TextView distance;
	TextView business;
	TextView status;
	TextView user;
	
	DriveLog driveLog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drive_log_child_item_detail);
		
		setTitle(R.string.drive_log_report_detail_title);

		user = (TextView) findViewById(R.id.user);
		car = (TextView) findViewById(R.id.car);
		start = (TextView) findViewById(R.id.start);
		end = (TextView) findViewById(R.id.end);
		startMileage = (TextView) findViewById(R.id.start_mileage);
		endMileage = (TextView) findViewById(R.id.end_mileage);
		route = (TextView) findViewById(R.id.route);
		purpose = (TextView) findViewById(R.id.purpose);
		visited = (TextView) findViewById(R.id.visited);
		business = (TextView) findViewById(R.id.business);
		status = (TextView) findViewById(R.id.status);
		duration = (TextView) findViewById(R.id.duration);
		changed = (TextView) findViewById(R.id.changed);
		distance = (TextView) findViewById(R.id.distance);
		
		// The key "driveLog" must match the extra name used by the activity that starts this
		// screen.
		driveLog = (DriveLog) getIntent().getSerializableExtra("driveLog");
		
		// With no drive log the widgets are never filled and the activity closes right away.
		if (driveLog == null) {
			finish();
		} else {
			initWidgets();
		}
	}

	private void initWidgets() {
		user.setText(driveLog.getUser().getFullname());
		// Example: a car named "Van" with plate "AB 123" shows as "Van - AB 123".
		car.setText(driveLog.getCar().getName() + " - " + driveLog.getCar().getPlate());
		// Dates and times are formatted for the device locale, and both date and time are shown.
		start.setText(DateUtils.formatDateTime(this, driveLog.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		end.setText(DateUtils.formatDateTime(this, driveLog.getEndTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		startMileage.setText(Long.toString(driveLog.getStartMileage().longValue()));
		endMileage.setText(Long.toString(driveLog.getEndMileage().longValue()));
		route.setText(driveLog.getRoute());
		purpose.setText(driveLog.getPurpose());
		visited.setText(driveLog.getVisited());
		distance.setText(String.valueOf(driveLog.getDistance()));
		business.setText(driveLog.isBusiness() ? getString(R.string.yes) : getString(R.string.no));
		// For any status not listed below this stays null, so the status text view is left empty.
		String statusString = null;
		switch (driveLog.getStatus()) {
		case CHANGEABLE:
			statusString = getString(R.string.changeable);
			break;
		case LOCKED:
			statusString = getString(R.string.locked);
			break;
		case CLEARED:
			statusString = getString(R.string.cleared);
			break;
		case CLOSED:
			statusString = getString(R.string.closed);
			break;
		default:
			break;
		}
		status.setText(statusString);
		// The duration is in milliseconds and is turned into whole seconds before formatting; for
		// example 5400000 ms becomes 5400 seconds.
		duration.setText(TimeUtils.formatIntoHHMM(driveLog.getDuration() / 1000L));
		changed.setText(driveLog.isChanged() ? getString(R.string.yes) : getString(R.string.no));
	}

	/**
	 * Only forwards to the base class; with the manifest configured to deliver changes here, the
	 * activity is not recreated on rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

}
