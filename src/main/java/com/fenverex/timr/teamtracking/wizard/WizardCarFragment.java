/*
 * Collects the first vehicle: the page prefills name and plate with template text, and on Next
 * checks both fields, then stores a usable Car in SetupWizardActivity and records an analytics
 * event.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.util.TimrUtils;

public class WizardCarFragment extends WizardBaseFragment {
	
	EditText carName;
	EditText carPlate;

	public WizardCarFragment() {
		super("car");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ActionBar bar = getSherlockActivity().getSupportActionBar();
		bar.setTitle(getString(R.string.wizard_drive_title));

		View view = inflater.inflate(R.layout.wizard_car, container, false);

		carName = (EditText) view.findViewById(R.id.edit_text_car_name);
		carName.setText(R.string.wizard_car_name_template);
		
		carPlate = (EditText) view.findViewById(R.id.edit_text_car_plate);
		carPlate.setText(R.string.wizard_car_plate_template);
		
		((RadioButton) getActivity().findViewById(R.id.radio_button_car)).setChecked(true);
		return view;
	}
	
	@Override
	protected boolean validateAndPersist() {
		
		boolean ok = true;
		
		// Either field empty shows the no-car alert and returns false, so the base class stays on
		// this page.
		if (TimrUtils.isTextEmpty(carName) || TimrUtils.isTextEmpty(carPlate)) {
			DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_WIZARD_NO_CAR);
			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			ok = false;
		} else {
			Car car = new Car();
			car.setName(carName.getText().toString());
			car.setPlate(carPlate.getText().toString());
			car.setUsable(true);

			// This Car is what WizardFinishFragment puts into the setup info.
			SetupWizardActivity act = (SetupWizardActivity) getActivity();
			act.setFirstCar(car);
			act.getKissAPI().recordEvent(getString(R.string.wiz_conf_car), getPlatformInfo());
		}
		return ok;
	}
}
