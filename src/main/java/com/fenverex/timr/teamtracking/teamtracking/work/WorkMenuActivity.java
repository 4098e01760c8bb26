/*
 * Work time menu screen with up navigation and its own title. isEnabled turns each numbered menu
 * entry on or off: most entries need at least one local recording status matching a filter
 * constant, while others depend on option flags. onClick starts the screen for the pressed menu
 * button.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.MenuActivity;

public class WorkMenuActivity extends MenuActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.work_time_title));
	}
	
	@Override
	protected boolean isEnabled(int id) {
		// Ids not handled by the switch stay enabled.
		boolean isEnabled = true;
		LocalRepository localRepository = ((TimrApplication) getApplication()).getLocalRepository();

		switch (id) {
			// needs a work recording that is neither running nor paused
			case 1:
				isEnabled = localRepository.countWorkTimeRecordingStatuses(
						TimrAndroid.RECORDING_STATUS_FOR_START) > 0;
				break;

			// needs a work recording that is running or paused
			case 2:
				isEnabled = localRepository.countWorkTimeRecordingStatuses(
						TimrAndroid.RECORDING_STATUS_FOR_STOP) > 0;
				break;

			// needs a work recording that is running and paused
			case 3:
				isEnabled = localRepository.countWorkTimeRecordingStatuses(
						TimrAndroid.RECORDING_STATUS_FOR_RESUME) > 0;
				break;

			// needs manual breaks and a work recording that is running and not paused
			case 4:
				boolean manualBreakMode = ((TimrApplication)getApplication()).getOptions().isManualBreaksEnabled();
				// When manual breaks are off, the && skips the count query and the entry is
				// disabled.
				isEnabled = manualBreakMode
						&& localRepository.countWorkTimeRecordingStatuses(
								TimrAndroid.RECORDING_STATUS_FOR_PAUSE) > 0;
				break;

			// Enabled when at least one recording status matches the delete filter.
			case 5:
				isEnabled = localRepository.countWorkTimeRecordingStatuses(
						TimrAndroid.RECORDING_STATUS_FOR_DELETE) > 0;
				break;

			// needs that edit working time is allowed by options
			case 6:
				TimrApplication application = (TimrApplication) getApplication();
				TimrOptions options = application.getOptions();
				isEnabled = options.isEditWorkTimeAllowed();
				break;
		}
		return isEnabled;
	}

	@Override
	public void onClick(View v) {
		// Buttons with other ids do nothing.
		switch (v.getId()) {
		case R.id.menu_btn_start:
			startActivity(new Intent(this, StartActivity.class));
			break;

		case R.id.menu_btn_stop:
			startActivity(new Intent(this, StopActivity.class));
			break;

		case R.id.menu_btn_resume:
			startActivity(new Intent(this, ResumeActivity.class));
			break;
			
		case R.id.menu_btn_pause:
			startActivity(new Intent(this, PauseActivity.class));
			break;
			
		case R.id.menu_btn_add:
			startActivity(new Intent(this, AddActivity.class));
			break;

		case R.id.menu_btn_delete:
			startActivity(new Intent(this, DeleteActivity.class));
			break;

		case R.id.menu_btn_status:
			startActivity(new Intent(this, WorkStatusActivity.class));
			break;		
		}
	}
	
}
