/*
 * Presents the wizard page where the user ticks which kinds of time tracking to enable (work,
 * task, vehicle) and hands that choice to the hosting SetupWizardActivity. onCreateView inflates
 * the layout and checks the requirements button in the activity's page indicator.
 * validateAndPersist reads the three check boxes from getView(), so the view must already exist.
 * If no box is ticked it shows an alert dialog. Otherwise it stores the flags on the activity,
 * asks it to arrange its pages, records an event through getKissAPI() and hides indicator buttons
 * for disabled pages.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;

import java.util.HashMap;

public class WizardRequirementFragment extends WizardBaseFragment {

	public WizardRequirementFragment() {
		super("req");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.wizard_requirements_title));
		View view = inflater.inflate(R.layout.wizard_requirement, container, false);

		// mark this page in the page indicator
		RadioButton theButton = (RadioButton) this.getActivity().findViewById(R.id.radio_button_requirements);
		theButton.setChecked(true);

		return view;
	}

	@Override
	protected boolean validateAndPersist() {
		boolean result = false;
		View v = getView();
		boolean enableWorktiming = ((CheckBox) v.findViewById(R.id.checkBox_work)).isChecked();
		boolean enableTasktiming = ((CheckBox) v.findViewById(R.id.checkBox_project)).isChecked();
		boolean enableVehicletiming = ((CheckBox) v.findViewById(R.id.checkBox_drive)).isChecked();

		// Non-short-circuit & still reads all three flags; when none is ticked, the dialog is
		// shown, nothing is stored and result stays false.
		if (!enableWorktiming & !enableTasktiming & !enableVehicletiming) {
			DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_WIZARD_REQUIREMENT);
			newFragment.show(this.getActivity().getSupportFragmentManager(), "dialog");
		} else {
			SetupWizardActivity act = (SetupWizardActivity) getActivity();

			act.setWorkingEnabled(enableWorktiming);
			act.setProjectEnabled(enableTasktiming);
			act.setDriveEnabled(enableVehicletiming);

			// The same three flags that were just stored are passed to the activity's page
			// arrangement.
			act.arrangeFragments(enableWorktiming, enableTasktiming, enableVehicletiming);

			HashMap<String, String> platformInfo = new HashMap<String, String>();
			// Both keys and values are localized strings, the values being the platform's yes or
			// no, so the recorded text follows the device language.
			platformInfo.put(getString(R.string.wiz_req_punch), enableWorktiming ? getString(android.R.string.yes) : getString(android.R.string.no));
			platformInfo.put(getString(R.string.wiz_req_task), enableTasktiming ? getString(android.R.string.yes) : getString(android.R.string.no));
			platformInfo.put(getString(R.string.wiz_req_car), enableVehicletiming ? getString(android.R.string.yes) : getString(android.R.string.no));
			act.getKissAPI().recordEvent(getString(R.string.wiz_requirements), platformInfo);

			RadioButton pageIndicatorPunchClock = (RadioButton) getActivity().findViewById(R.id.radio_button_punch_clock);
			RadioButton pageIndicatorTask = (RadioButton) getActivity().findViewById(R.id.radio_button_task);
			RadioButton pageIndicatorCar = (RadioButton) getActivity().findViewById(R.id.radio_button_car);
			// Buttons for disabled pages become GONE rather than INVISIBLE, so they take no space
			// in the indicator.
			pageIndicatorPunchClock.setVisibility(enableWorktiming ? View.VISIBLE : View.GONE);
			pageIndicatorTask.setVisibility(enableTasktiming ? View.VISIBLE : View.GONE);
			pageIndicatorCar.setVisibility(enableVehicletiming ? View.VISIBLE : View.GONE);

			result = true;
		}

		return result;
	}

}
