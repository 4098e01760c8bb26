/*
 * Shows one project-time record, read from the launching intent under "projectTime", as read-only
 * text. onCreate binds the views first, then finishes at once if the extra is missing; otherwise
 * initWidgets fills every view from the record, formatting dates, break, net duration, billable
 * flag and status.
 */
package com.fenverex.timr.teamtracking;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.json.model.ProjectTime;
import com.fenverex.timr.teamtracking.util.TimeUtils;

public class ProjectTimeReportDetailActivity extends ReportDetailActivity {

	TextView changed;
	TextView description;
	TextView status;
	TextView duration;
	TextView billable;
	TextView pause;
	TextView task;
	TextView user;
	TextView start;
	TextView end;

	ProjectTime projectTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_time_child_item_detail);
		setTitle(R.string.project_time_report_detail_title);

		user = (TextView) findViewById(R.id.user);
		task = (TextView) findViewById(R.id.task);
		start = (TextView) findViewById(R.id.start);
		end = (TextView) findViewById(R.id.end);
		pause = (TextView) findViewById(R.id.pause);
		duration = (TextView) findViewById(R.id.duration);
		billable = (TextView) findViewById(R.id.billable);
		status = (TextView) findViewById(R.id.status);
		description = (TextView) findViewById(R.id.description);
		changed = (TextView) findViewById(R.id.changed);

		projectTime = (ProjectTime) getIntent().getSerializableExtra(
				"projectTime");
		// Returning here keeps initWidgets from running on a null record.
		if (projectTime == null) {
			finish();
			return;
		}

		initWidgets();
	}

	private void initWidgets() {
		user.setText(projectTime.getUser().getFullname());
		task.setText(projectTime.getTask().getName());
		start.setText(DateUtils.formatDateTime(this, projectTime.getStartTime()
				.getTime(), DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_TIME));
		end.setText(DateUtils.formatDateTime(this, projectTime.getEndTime()
				.getTime(), DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_TIME));
		// Break time is in minutes and formatIntoHHMM takes seconds, hence the factor of 60.
		pause.setText(TimeUtils.formatIntoHHMM(projectTime.getBreakTime() * 60));
		// Duration is in milliseconds, so the net time is duration/1000 minus the break in
		// seconds. For example, 9,000,000 ms with a 30-minute break gives 9000 − 1800 = 7200
		// seconds.
		long durationInSeconds = projectTime.getDuration() / 1000
				- projectTime.getBreakTime() * 60;
		duration.setText(TimeUtils.formatIntoHHMM(durationInSeconds));
		billable.setText(projectTime.isBillable() ? getString(R.string.yes)
				: getString(R.string.no));
		String statusString = null;
		// A status outside these four cases leaves statusString null.
		switch (projectTime.getStatus()) {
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
		}
		status.setText(statusString);

		description.setText(projectTime.getDescription());
		changed.setText(projectTime.isChanged() ? getString(R.string.yes)
				: getString(R.string.no));

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
}
