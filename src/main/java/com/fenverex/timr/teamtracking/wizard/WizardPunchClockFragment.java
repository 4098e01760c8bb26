/*
 * Collects the day's start time and up to three working time type names. The start button shows
 * the shared start time and opens StartTimePickerDialogFragment, which writes the choice back;
 * onResume refills the three text fields from the stored list or from defaults, and on Next the
 * non-empty trimmed names are stored in SetupWizardActivity.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class WizardPunchClockFragment extends WizardBaseFragment {

	EditText editTextWorkingTime1;
	EditText editTextWorkingTime2;
	EditText editTextWorkingTime3;

	public WizardPunchClockFragment() {
		super("punchClock");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SetupWizardActivity act = (SetupWizardActivity) getActivity();

		ActionBar bar = act.getSupportActionBar();
		bar.setTitle(getString(R.string.wizard_punch_clock_config_title));

		View view = inflater.inflate(R.layout.wizard_punch_clock, container, false);
		Button btnStartWorking = (Button) view.findViewById(R.id.btn_start_working);

		PrimitiveTime time = act.getStartTimeToday();

		btnStartWorking.setText(TimeUtils.formatIntoHHMM(time.hour, time.minute));

		btnStartWorking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTimePickerDialog();
			}
		});

		// Each type field is a clearable_edit inside an included layout, so the inner EditText is
		// found through its container.
		editTextWorkingTime1 = (EditText) view.findViewById(R.id.txt_type_1).findViewById(R.id.clearable_edit);
		editTextWorkingTime2 = (EditText) view.findViewById(R.id.txt_type_2).findViewById(R.id.clearable_edit);
		editTextWorkingTime3 = (EditText) view.findViewById(R.id.txt_type_3).findViewById(R.id.clearable_edit);

		((RadioButton) getActivity().findViewById(R.id.radio_button_punch_clock)).setChecked(true);

		return view;
	}

	private void showTimePickerDialog() {
		SetupWizardActivity act = (SetupWizardActivity) getActivity();
		DialogFragment dialogFragment = StartTimePickerDialogFragment.newInstance(act.getStartTimeToday());
		dialogFragment.show(getSherlockActivity().getSupportFragmentManager(), "timePicker");
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Clearing first leaves fields without a stored name empty.
		editTextWorkingTime1.setText("");
		editTextWorkingTime2.setText("");
		editTextWorkingTime3.setText("");

		/* prefill data for defined working time types */
		SetupWizardActivity act = (SetupWizardActivity) getActivity();
		List<String> workingTimeTypes = act.getWorkingTimeTypes();

		if (workingTimeTypes != null) {
			Resources res = this.getResources();

			for (int i = 0; i < workingTimeTypes.size(); i++) {
				String workingTimeType = workingTimeTypes.get(i);
				// Index i maps to the field txt_type_(i+1) by resource name; the stored list holds
				// at most three entries because validateAndPersist keeps at most three.
				int id = res.getIdentifier("txt_type_" + (i + 1), "id", getActivity().getPackageName());
				EditText editText = (EditText) getView().findViewById(id).findViewById(R.id.clearable_edit);
				editText.setText(workingTimeType == null ? "" : workingTimeType);
			}
		} else {
			// With no stored list, the first two fields get default names and the third stays
			// empty.
			editTextWorkingTime1.setText(R.string.wizard_office_time);
			editTextWorkingTime2.setText(R.string.wizard_business_trip);
		}
	}

	@Override
	protected boolean validateAndPersist() {
		String wType1 = editTextWorkingTime1.getText().toString().trim();
		String wType2 = editTextWorkingTime2.getText().toString().trim();
		String wType3 = editTextWorkingTime3.getText().toString().trim();

		boolean ok = true;

		// Values are trimmed, so input of only spaces counts as empty; all three empty shows an
		// alert and keeps the user here.
		if ("".equals(wType1) && "".equals(wType2) && "".equals(wType3)) {
			DialogFragment newFragment = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_WIZARD_NO_WORKING_TIME_TYPES);
			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			ok = false;
		} else {

			SetupWizardActivity act = (SetupWizardActivity) getActivity();
			List<String> workingTimeTypes = new ArrayList<String>();

			// Empty fields are dropped, which closes gaps: entries empty, Travel, Office are
			// stored as Travel and Office and reappear in fields 1 and 2 on return.
			if (!TextUtils.isEmpty(wType1)) {
				workingTimeTypes.add(wType1);
			}
			if (!TextUtils.isEmpty(wType2)) {
				workingTimeTypes.add(wType2);
			}
			if (!TextUtils.isEmpty(wType3)) {
				workingTimeTypes.add(wType3);
			}
			act.setWorkingTimeTypes(workingTimeTypes);
			act.getKissAPI().recordEvent(getString(R.string.wiz_conf_punch), getPlatformInfo());
		}
		return ok;
	}
}
