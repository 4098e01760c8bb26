/*
 * Last wizard page: its button marks the wizard completed, gathers every value the activity
 * collected into a SetupWizardInfo, hands it to TimrSync through static fields and starts
 * AuthenticationActivity. The page hides the shared button bar and indicators, so this button is
 * the only way on.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.AuthenticationActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrSync;
import com.fenverex.timr.teamtracking.json.model.SetupWizardInfo;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Calendar;

public class WizardFinishFragment extends WizardBaseFragment {

	public WizardFinishFragment() {
		super("finish");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		bar.setTitle(getString(R.string.wizard_finished_title));

		View view = inflater.inflate(R.layout.wizard_finish, container, false);
		View done = view.findViewById(R.id.btn_finished);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// mark wizard as completed!
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SetupWizardActivity.WIZARD_COMPLETED, true).commit();

				SetupWizardActivity act = (SetupWizardActivity) getActivity();
				act.getKissAPI().recordEvent(getString(R.string.wiz_finished), getPlatformInfo());
								
				SetupWizardInfo wizardInfo = new SetupWizardInfo();
				
				// Values for skipped pages are whatever the activity holds, which for the car and
				// working time types is null when their page was never passed.
				wizardInfo.setWorkingTimeEnabled(act.isWorkingEnabled());
				wizardInfo.setProjectTimeEnabled(act.isProjectEnabled());
				wizardInfo.setDriveLogEnabled(act.isDriveEnabled());
				wizardInfo.setWorkingTimeTypes(act.getWorkingTimeTypes());
				wizardInfo.setTaskStructure(act.getTaskStructure());
				wizardInfo.setCar(act.getFirstCar());

				// Combines today's date with the picked hour and minute and zeroes the rest; the
				// default 8:00 gives today at 08:00:00.000.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, act.getStartTimeToday().hour);
				cal.set(Calendar.MINUTE, act.getStartTimeToday().minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				wizardInfo.setStartTimeToday(cal.getTime());

				wizardInfo.setDeviceInformation(TimrUtils.createDeviceInformation(getActivity()));

				// The data travels in these static fields, not in the Intent, so they are set
				// before the activity is started.
				TimrSync.setupWizard = true;
				TimrSync.wizardInfo = wizardInfo;
				startActivity(new Intent(getActivity(), AuthenticationActivity.class));
				// Ends the wizard so it does not stay beneath the authentication screen.
				getActivity().finish();
			}

		});

		Activity act = getActivity();
		// divider_bottom is hidden only on Honeycomb and later; the other three views are hidden
		// on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			act.findViewById(R.id.divider_bottom).setVisibility(View.INVISIBLE);
		}
		act.findViewById(R.id.page_indicator).setVisibility(View.INVISIBLE);
		act.findViewById(R.id.divider_top).setVisibility(View.INVISIBLE);
		act.findViewById(R.id.button_bar).setVisibility(View.INVISIBLE);
		
		((RadioButton) getActivity().findViewById(R.id.radio_button_finish)).setChecked(true);

		return view;
	}

	@Override
	protected boolean validateAndPersist() {
		// Nothing to check here; this page moves on through its own button.
		return true;
	}

}
