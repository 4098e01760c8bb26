/*
 * Backs the screen for starting a drive recording. initViews sets the activity's start date to now
 * and binds the start mileage field and the car spinner. Choosing a car writes its mileage into
 * the field and into the activity. It preselects the car of an existing drive log status and gates
 * the date and time pickers on the edit option. It also sets up route filling according to two
 * preferences. onResume reloads the cars and swaps the adapter when they changed; the `carList`
 * field is shared by initViews, the touch listener and onResume.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.repository.CarRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DriveLogStartFragment extends StartFragment {
	Spinner cars;
	EditText startMilage;
	/**
	 * Kept as a field so onResume can compare it with a fresh read. The touch listener reads this
	 * field, so after onResume replaces it the listener tests the new list.
	 */
	List<Map<String, ?>> carList;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.drivelog_start, container, false );
	}

	@Override
	protected void initViews() {
		super.initViews();

		View view = getView();
		
		final DriveLogActivity activity = (DriveLogActivity) getActivity();
		// The start is reset to now each time initViews runs; the pickers below open on this date.
		activity.setStartDate(new Date());

		startMilage = (EditText) view.findViewById(R.id.edit_text_start_milage);
		
		carList = new CarRepository(getActivity()).getCars();
		cars = (Spinner) view.findViewById( R.id.spinner_cars );
		SimpleAdapter carsAdapter = new SimpleAdapter(getActivity(), carList, R.layout.spinner_item, new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 });
		cars.setAdapter(carsAdapter);
        cars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position,	long id) {
                if (selectedView != null) {
                	TextView tv;
                	if (!(selectedView instanceof TextView)) {
                		tv = (TextView) selectedView.findViewById(android.R.id.text1);
                	} else {
                		tv = (TextView) selectedView;
                	}
                	String label = ((Map<String, String>) parentView.getItemAtPosition(parentView.getSelectedItemPosition())).get(AdapterKeyConstants.LABEL);
                	long milage = ((Map<String, Long>) parentView.getItemAtPosition(parentView.getSelectedItemPosition())).get(AdapterKeyConstants.START_MILEAGE);
                	tv.setText(label);
                	// Only a start mileage exists on this screen; no end field is filled.
                	startMilage.setText(String.valueOf(milage));
                	((DriveLogActivity) getActivity()).setStartMilage(milage);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        
        cars.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the no-cars dialog once per activity for an empty list and consumes the
                // touch so the empty spinner stays closed.
                if ((carList.isEmpty()) && (!getRecordingActivity().touched)){
    				getRecordingActivity().touched = true;
                	DialogFragment dialog = TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_NO_CARS_AVAILABLE);
    				dialog.show( getActivity().getSupportFragmentManager(), "dialog" );
                	return true;
                } else {
                	return false;
                }

		   }
        });

        // Preselection happens only when the application already holds a drive log status.
        if (application.getDriveLogStatus() != null) {
        	initCarWidget(application.getDriveLogStatus().getInfo());
        }
        
		view.findViewById(R.id.btn_start_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// When the options forbid editing drive logs, the click does nothing and the start
				// stays as set.
				if (application.getOptions().isEditDriveLogAllowed()) {
					showPickerDialog( DateTimeSelectDialogFragment.DATE_START, ((DriveLogActivity) getActivity()).getStartDate() );
				}
			}
		});

		view.findViewById(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if (application.getOptions().isEditDriveLogAllowed()) {
					showPickerDialog( DateTimeSelectDialogFragment.TIME_START, ((DriveLogActivity) getActivity()).getStartDate() );
				}
			}
		});
		
		// decide whether to show the "Add to route" row
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (!prefs.getBoolean(PreferencesActivity.PREF_AUTOFILLROUTE, false) && prefs.getBoolean(PreferencesActivity.PREF_LOCATIONSERVICE, false)) {
			// auto-filling is off, but location service turned on (still show row)
			
			View row = view.findViewById(R.id.row_add_route);
			row.setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.btn_add_to_route).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Location location = application.getLocation();
					if (location == null) {
						Toast.makeText(getActivity(), getString(R.string.no_position_available), Toast.LENGTH_LONG).show();
					} else {
						// Called with false here, unlike the running screen, which passes true.
						activity.fillRoute(false);	
					}
				}
			});
		}
		
		// With auto-fill on and a known location, the route is filled right away during setup.
		// With no location nothing happens and no toast is shown.
		if ((PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PreferencesActivity.PREF_AUTOFILLROUTE, false)) && (application.getLocation() != null)) {
			activity.fillRoute(false);
		}		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A drive added meanwhile (the drive log's Add) may have moved a car's last mileage: the
		// cars are read again and the selected car offers its new mileage.
		List<Map<String, ?>> current = new CarRepository(getActivity()).getCars();
		// List.equals compares the car maps entry by entry, so a car whose START_MILEAGE moved
		// from 12000 to 12150 makes the lists differ and triggers a rebuild.
		if (!current.equals(carList)) {
			// The position is saved before the adapter is replaced so it can be restored. It is
			// reapplied only if it still fits: with two cars left, a saved position of 2 is
			// dropped.
			int position = cars.getSelectedItemPosition();
			carList = current;
			cars.setAdapter(new SimpleAdapter(getActivity(), carList, R.layout.spinner_item, new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 }));
			if (position >= 0 && position < carList.size()) {
				cars.setSelection(position);
			}
		}
	}

	/**
	 * Does nothing for null info; otherwise selects the car whose ID matches.
	 */
	private void initCarWidget(DriveLogRecordingInfo info) {
		if (info != null) {
			cars.setSelection(getSelectedPosition(info.getCarId()));
		}
	}
	
	/**
	 * Reads the cars again and returns the index of the first labelled car with an ID equal to id,
	 * counting every entry, or -1 when none matches.
	 */
	private int getSelectedPosition(Long id) {
		final List<Map<String, ?>> carList = new CarRepository(getActivity()).getCars();
		int i = 0;
		for (Map<String, ?> car : carList) {
			if ((car.get(AdapterKeyConstants.LABEL) != null) && (car.get(AdapterKeyConstants.ID).equals(id))){
				return i;
			}
			i = i+1;
		}
		return -1;
	}	
	
}
