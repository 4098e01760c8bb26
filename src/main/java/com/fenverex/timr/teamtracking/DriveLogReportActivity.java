/*
 * Shows a filter form for drive-log reports with a car spinner, a business/private spinner and a
 * multi-select status spinner. initViews fills these controls from the car repository and string
 * resources. filterRecordings then turns the current choices and the inherited date range into a
 * DriveLogCriteria and opens DriveLogReportFilterActivity with it. The positions in the business
 * spinner and the order of the status array are tied to fixed indexes in the helper methods.
 */
package com.fenverex.timr.teamtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.baseclasses.ReportActivity;
import com.fenverex.timr.teamtracking.json.model.Car;
import com.fenverex.timr.teamtracking.json.model.DriveLogCriteria;
import com.fenverex.timr.teamtracking.json.model.DriveLogStatus;
import com.fenverex.timr.teamtracking.repository.CarRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveLogReportActivity extends ReportActivity {

	Spinner spinnerCars;
	Spinner spinnerBusiness;
	MultiSpinner spinnerStatuses;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookups the base class makes there
		// find this layout's views.
		setContentView(R.layout.drive_report);
		
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("");

		application = (TimrApplication) getApplication();
		
		initViews();
	}
	
	@Override
	public void initViews() {
		super.initViews();
		
		spinnerCars = (Spinner) findViewById(R.id.spinner_cars);
		
		// get cars from db
		CarRepository carRepository = new CarRepository(DriveLogReportActivity.this);
		List<Map<String, ?>> cars = carRepository.getCars();
		
		// An "all" entry with ID -1 is put first only when there is at least one car. With no cars
		// the adapter is empty, the selected position is -1, and filterRecordings shows the
		// no-records message.
		if (cars.size() > 0) {
			Map<String, Object> dashMapObj = new HashMap<String, Object>();
			dashMapObj.put(AdapterKeyConstants.LABEL, getString(R.string.report_all_types));
			dashMapObj.put(AdapterKeyConstants.ID, Long.valueOf(-1));
			cars.add(0, dashMapObj);
		}
	
		SimpleAdapter carSimpleAdapter = new SimpleAdapter(this, cars, R.layout.spinner_item, new String[] {AdapterKeyConstants.LABEL}, new int[] {android.R.id.text1});
		spinnerCars.setAdapter(carSimpleAdapter);
		spinnerCars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected view may be the text view itself or a container holding text1, and
				// its label is trimmed in place for display.
				if (view != null) {
					TextView textView;
					if (!(view instanceof TextView)) {
						textView = (TextView) view.findViewById(android.R.id.text1);
					} else {
						textView = (TextView) view;
					}
					String label = textView.getText().toString();
					textView.setText(label.trim());
				}
			}
		});
		
		// drive log statuses
		spinnerStatuses = (MultiSpinner) findViewById(R.id.spinner_statuses);
		List<String> statusList = new ArrayList<String>();
		// The order of this array must match the fixed indexes 0 to 3 in setStatusForSelection.
		String[] statuses = getResources().getStringArray(R.array.drive_log_statuses);
		for (String status : statuses) {
			statusList.add(status);
		}
		spinnerStatuses.setItems(statusList, getString(R.string.all));
		
		// business
		spinnerBusiness = (Spinner) findViewById(R.id.spinner_business);
    	// Position 1 maps to business, position 2 to private, and any other position to no
    	// business filter (see getBooleanValueForSelection).
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(DriveLogReportActivity.this, R.array.drivelog_business, R.layout.spinner_item);
		spinnerBusiness.setAdapter(adapter);
	}

	@Override
	public void filterRecordings() {
		
		DriveLogCriteria driveLogCriteria = new DriveLogCriteria();
		
		// User IDs are added before the date check, but the criteria is simply dropped if the
		// dates are missing.
		addUserIdsToCriteria(driveLogCriteria);
		
		if (dateFrom == null || dateTo == null) {
			Toast.makeText(this, getString(R.string.select_valid_dates), Toast.LENGTH_LONG).show();
			return;
		}
		
		driveLogCriteria.setStartTime(dateFrom);
		driveLogCriteria.setEndTime(dateTo);
		
		driveLogCriteria.setBusiness(getBooleanValueForSelection(spinnerBusiness.getSelectedItemPosition()));
		
		List<DriveLogStatus> statuses = new ArrayList<DriveLogStatus>();
		setStatusForSelection(statuses);
		driveLogCriteria.setStatuses(statuses);
		
		// A non-negative position exists only when the car list had entries, so the "all" row is
		// always present here.
		if (spinnerCars.getSelectedItemPosition() >= 0) {
			Map<String, Object> carMap = (Map<String, Object>) spinnerCars.getItemAtPosition(spinnerCars.getSelectedItemPosition());
			Long carId = (Long) carMap.get(AdapterKeyConstants.ID);
			// The "all" entry has ID -1, so no car list is set and every car is included. A real
			// car ID restricts the criteria to that one car.
			if (carId >= 0) {
				Car car = new Car();
				car.setId(carId);
				driveLogCriteria.setCars(Arrays.asList(car));
			}
			
			Intent intent = new Intent(this, DriveLogReportFilterActivity.class);
			intent.putExtra("driveLogCriteria", driveLogCriteria);
			startActivity(intent);
		} else {
			Toast.makeText(this, getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Example: position 0 gives null, which leaves business unset on the criteria. Position 1
	 * gives true and position 2 gives false.
	 */
	private Boolean getBooleanValueForSelection(int selectedItemPosition) {
		switch (selectedItemPosition) {
		case 1: 
			return true;
		case 2: 
			return false;
		default:
			return null;
		}
	}

	/**
	 * Reads the selection flags by fixed index, so the spinner must hold at least four items in
	 * this status order.
	 */
	private void setStatusForSelection(List<DriveLogStatus> statuses) {
		MultiSpinner statusSpinner = (MultiSpinner) findViewById(R.id.spinner_statuses);
		boolean[] selection = statusSpinner.getSelected();
		if (selection[0]) {
			statuses.add(DriveLogStatus.CHANGEABLE);
		}
		if (selection[1]) {
			statuses.add(DriveLogStatus.LOCKED);
		}
		if (selection[2]) {
			statuses.add(DriveLogStatus.CLEARED);
		}
		if (selection[3]) {
			statuses.add(DriveLogStatus.CLOSED);
		}
	}
}
