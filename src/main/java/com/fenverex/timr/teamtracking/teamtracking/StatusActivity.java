/*
 * Base activity for status screens. On creation, it reattaches an OrientationChangeAsyncTask kept
 * across a configuration change and shows its progress dialog again. It also restores the selected
 * userId when a StatusDetailFragment was showing at save time. Location updates follow the resume
 * and pause cycle, and setStartDate and setEndDate keep the date and time buttons in step with the
 * stored dates.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.OrientationChangeAsyncTask;
import com.fenverex.timr.teamtracking.baseclasses.AsyncSherlockFragmentActivity;

import java.util.Date;

public abstract class StatusActivity extends AsyncSherlockFragmentActivity implements View.OnClickListener {

	protected Date startDate;
	protected Date endDate;
	protected boolean dateChanged;
	protected TimrApplication application;
	public Long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Object retained by the previous activity instance before recreation. When it is the
		// running task, the task is pointed at this new activity so its results reach the live UI.
		Object custom = getLastCustomNonConfigurationInstance();
		if (custom instanceof OrientationChangeAsyncTask) {
			this.mTask = (OrientationChangeAsyncTask) custom;
			mTask.setActivity(this);
			showProgressDialog(this);
		}

		application = (TimrApplication) getApplication();
		
		// userId is restored only when the "detail" flag written in onSaveInstanceState is set.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("detail")) {
				this.userId = savedInstanceState.getLong("userId");
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (application.isLocationServiceRegistered()) {			
			application.unregisterLocationUpdates();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!application.isLocationServiceRegistered()) {
			application.registerLocationUpdates();
		}
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Formats like DetailFragment.setStartDate, but looks the buttons up in the activity's own
	 * layout. Missing buttons are skipped.
	 */
	public void setStartDate(Date date) {
		this.startDate = date;
		Button btnSetStartDate = (Button) findViewById(R.id.btn_start_date);
		if (btnSetStartDate != null)
			btnSetStartDate.setText(DateFormat.getDateFormat(this).format(date).toString());

		Button btnSetStartTime = (Button) findViewById(R.id.btn_start_time);
		if (btnSetStartTime != null)
			btnSetStartTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
	}

	public void setEndDate(Date date) {
		this.endDate = date;
		Button btnSetEndDate = (Button) findViewById(R.id.btn_end_date);
		if (btnSetEndDate != null)
			btnSetEndDate.setText(DateFormat.getDateFormat(this).format(date).toString());

		Button btnSetEndTime = (Button) findViewById(R.id.btn_end_time);
		if (btnSetEndTime != null)
			btnSetEndTime.setText(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME));
	}

	public void setDateChanged(boolean dateChanged) {
		this.dateChanged = dateChanged;
	}

	public boolean isDateChanged() {
		return dateChanged;
	}

	/**
	 * Writes the "detail" and "userId" keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (current instanceof StatusDetailFragment) {
			outState.putBoolean("detail", true);
			outState.putLong("userId", userId);
		}
	}

}
