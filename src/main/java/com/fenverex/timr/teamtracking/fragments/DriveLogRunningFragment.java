/*
 * Backs the screen for a drive that is being recorded, using the application's drive log status as
 * its source. initViews loads the cars, disables the spinner and selects the recorded car. It then
 * copies the recorded car, route, purpose, visited, start mileage, business flag and start time
 * into the activity. It also fills only the edit fields that are still empty and wires the "add to
 * route" button. timeTick keeps the activity's end date at the current time until the user changes
 * the date.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.CarRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DriveLogRunningFragment extends RecordingRunningFragment {
	Spinner cars;
	EditText startMilage;
	EditText endMilage;
	EditText purpose;
	EditText route;
	EditText visited;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.drivelog_running, container, false );
	}

	@Override
	protected void initViews() {
		super.initViews();

		View view = getView();
		cars = (Spinner) view.findViewById( R.id.spinner_cars );
		startMilage = (EditText) view.findViewById(R.id.edit_text_start_milage);
		endMilage = (EditText) view.findViewById(R.id.edit_text_end_milage);
		purpose = (EditText) view.findViewById(R.id.edit_text_purpose);
		route = (EditText) view.findViewById(R.id.edit_text_route);
		visited = (EditText) view.findViewById(R.id.edit_text_visited);		

		// Cars are read again on each initViews call and shown by their LABEL.
		List<Map<String, ?>> carList = new CarRepository(getActivity()).getCars();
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
                	((DriveLogActivity) getActivity()).setStartMilage(milage);
                	long carId = ((Map<String, Long>) parentView.getItemAtPosition(parentView.getSelectedItemPosition())).get(AdapterKeyConstants.ID);
                	tv.setText(label);
                	// For the car being recorded, the recorded start mileage is restored, also as the
                	// activity's, and an end mileage already in the field (as after a recreation) is
                	// kept. Any other car starts both fields at its own current mileage.
                	if ( carId != application.getDriveLogStatus().getInfo().getCarId() ) {
                		startMilage.setText( String.valueOf( milage ) );
                		endMilage.setText( String.valueOf( milage ) );
                	} else {
                		long startMileage = application.getDriveLogStatus().getInfo().getStartMileage();
                		((DriveLogActivity) getActivity()).setStartMilage(startMileage);
                    	startMilage.setText( String.valueOf( startMileage ) );
                    	if (endMilage.getText().toString().equals("")) endMilage.setText(String.valueOf(startMileage));
                	}
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // The car of a running recording cannot be changed here; the selection is only set in code
        // by initCarWidget.
        cars.setEnabled(false);

		// getDriveLogStatus() is dereferenced here without a null check, so a recording status
		// must exist whenever these views are set up.
		initCarWidget(application.getDriveLogStatus().getInfo());
		
		final DriveLogActivity activity = (DriveLogActivity) getActivity();

		// Null texts become "", so the activity's route, purpose and visited are never null. The
		// end date starts at now, because the drive is still running.
		DriveLogRecordingInfo info = application.getDriveLogStatus().getInfo();
		activity.id = info.getCarId();
     	activity.route = info.getRoute()!=null? info.getRoute():"";
     	activity.purpose = info.getPurpose()!=null? info.getPurpose():"";
     	activity.visited = info.getVisited()!=null? info.getVisited():"";
     	activity.startMilage = info.getStartMileage();
     	activity.business = info.isBusiness();
     	activity.setStartDate(info.getStartTime());
     	activity.setEndDate(new Date());

     	DriveLogRecordingStatusWithId status = application.getDriveLogStatus();
     	// Looked up locally rather than kept as a field; it shows the recorded business flag.
     	final CheckBox business = (CheckBox) getView().findViewById( R.id.checkbox_business );
		business.setChecked(application.getDriveLogStatus().getInfo().isBusiness());

     	String txtPurpose = status.getInfo().getPurpose();
     	String txtRoute =status.getInfo().getRoute();
     	String txtVisited =status.getInfo().getVisited();
     	// String.valueOf of the number never yields null, so this text is always available for
     	// both mileage fields.
     	String txtStartMilage =String.valueOf(status.getInfo().getStartMileage());
     	
     	// Current field texts are read first, so text already present (as after a recreation) is
     	// kept and only empty fields get recorded values. An empty end mileage takes the start
     	// mileage, e.g. a start of 12000 fills the end with "12000".
     	String editedPurpose = purpose.getText().toString();
     	String editedRoute = route.getText().toString();
     	String editedVisited = visited.getText().toString();
    	String editedStartMilage = startMilage.getText().toString();
    	String editedEndMilage = endMilage.getText().toString();
       	
    	if (editedPurpose.equals("") && txtPurpose!=null) this.purpose.setText(txtPurpose);
    	if (editedRoute.equals("") && txtRoute!=null) this.route.setText(txtRoute);
    	if (editedVisited.equals("") && txtVisited!=null) this.visited.setText(txtVisited);
    	if (editedStartMilage.equals("") && txtStartMilage!=null) this.startMilage.setText(txtStartMilage);
    	if (editedEndMilage.equals("") && txtStartMilage!=null) this.endMilage.setText(txtStartMilage);

     	
		view.findViewById(R.id.btn_add_to_route).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a known location the user gets a toast and the route is left unchanged;
				// otherwise the activity fills the route, called here with true.
				Location location = application.getLocation();
				if (location == null) {
					Toast.makeText(getActivity(), getString(R.string.no_position_available), Toast.LENGTH_LONG).show();
				} else {
					activity.fillRoute(true);
				}
			}
		});
		
		// The "add position" line is shown only when the location service preference is on; it
		// defaults to off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View addToRouteLine = view.findViewById(R.id.line_add_position);
		if (prefs.getBoolean(PreferencesActivity.PREF_LOCATIONSERVICE, false)) {
			addToRouteLine.setVisibility(View.VISIBLE);
		} else {
			addToRouteLine.setVisibility(View.GONE);
		}				
		
	}
	
	/**
	 * Does nothing for null info; otherwise selects the car whose ID matches the recorded car id.
	 */
	private void initCarWidget(DriveLogRecordingInfo info) {
		if (info != null) {
			cars.setSelection(getSelectedPosition(info.getCarId()));
		}
	}
	
	/**
	 * Returns the index of the first labelled car with an ID equal to id, counting every entry, or
	 * -1 when none matches.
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
		
	@Override
	public void timeTick() {
		
		DriveLogActivity activity = (DriveLogActivity) getActivity();
		if (!activity.isDateChanged()) {
			activity.setEndDate(new Date());
		}
		
	}	
}
