/*
 * Project-time menu screen. isEnabled decides per button position whether the button is usable,
 * mostly from how many local users match the selector of the screen it leads to. onClick opens the
 * activity that belongs to the clicked button. Any click also sets navigateDeeper, a flag kept by
 * the base menu activity.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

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

public class ProjectMenuActivity extends MenuActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.project_time_title));
    }

    /**
     * Positions 1 to 6 have rules; any other position stays enabled by default.
     */
    @Override
    protected boolean isEnabled(int btnPosition)
    {
        LocalRepository localRepository = ((TimrApplication) getApplication()).getLocalRepository();
        boolean isEnabled = true;
        switch (btnPosition)
        {
            case 1:
                // Disabled when no user is in a state that can be started; the count being zero or
                // less is what matters.
                if (localRepository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_START) <= 0)
                {
                    isEnabled = false;
                }
                break;
            case 2:
                // Same selector as the stop screen, so the button is disabled exactly when that
                // list would be empty.
                if (localRepository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_STOP) <= 0)
                {
                    isEnabled = false;
                }
                break;
            case 3:
                if (localRepository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_RESUME) <= 0)
                {
                    isEnabled = false;
                }
                break;
            case 4:
                // Pause needs both the manual breaks option and at least one pausable user; if
                // either is missing, the button is disabled.
                boolean manualBreakMode = ((TimrApplication) getApplication()).getOptions().isManualBreaksEnabled();
                if (manualBreakMode && localRepository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_PAUSE) > 0)
                {
                    ;
                }
                else
                {
                    isEnabled = false;
                }
                break;
            case 5:
                if (localRepository.countProjectTimeRecordingStatuses(TimrAndroid.RECORDING_STATUS_FOR_DELETE) <= 0)
                {
                    isEnabled = false;
                }
                break;

            case 6:
                TimrApplication app = (TimrApplication) getApplication();
                TimrOptions options = app.getOptions();
                // Depends only on the options setting, not on any recording count.
                isEnabled = options.isEditWorkTimeAllowed();
                break;
        }
        return isEnabled;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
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
                startActivity(new Intent(this, ProjectStatusActivity.class));
                break;
        }
        // Set after every click, even one whose id matches no case above.
        navigateDeeper = true;
    }
}
