/*
 * Backs the form for adding a finished drive to the drive log by hand. When the activity is
 * created, the recording info is read from the hosting DriveLogActivity's statusForAdd and that
 * car is preselected. Each resume sends a start and end date to the activity. initViews binds the
 * business checkbox, both mileage fields and the car spinner. Picking a car copies its start
 * mileage into both fields and into the activity. The `info` field links onActivityCreated to
 * onResume, so it must be set before the first resume.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenverex.timr.teamtracking.DriveLogActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatusWithId;
import com.fenverex.timr.teamtracking.repository.CarRepository;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DriveLogAddFragment extends AddFragment {
	CheckBox business;
	EditText startMilage;
	EditText endMilage;
	Spinner cars;
	/**
	 * Null when the activity has no statusForAdd; onResume then falls back to the current time.
	 */
	DriveLogRecordingInfo info;

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		// The cast means this fragment only works inside a DriveLogActivity.
		DriveLogRecordingStatusWithId statusForAdd = ((DriveLogActivity) getActivity()).statusForAdd;
		if (statusForAdd != null) {
			info = statusForAdd.getInfo();
		}
		// Uses the `cars` spinner, so initViews must already have bound it; with null info no car
		// is preselected.
		initCarWidget(info);
	}
		
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.drivelog_add, container, false );
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Date startTime = info != null ? info.getStartTime() : null;
		Date endTime = info != null ? info.getEndTime() : null;
		// With no stored start (or no stored status at all), the window starts now and lasts 60
		// minutes, e.g. 10:00 to 11:00. A start without an end gets the same 60-minute end.
		if (startTime == null) {
			startTime = new Date();
			endTime = TimeUtils.addMinutes(startTime, 60);
		} else if ( endTime == null) {
			endTime = TimeUtils.addMinutes(startTime, 60);
		}
		// The dates are handed to the activity, not kept here, and they are sent again on every
		// resume.
		DriveLogActivity activity = (DriveLogActivity) getActivity();
		activity.setStartDate(startTime);
		activity.setEndDate(endTime);
		
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		View view = getView();
		business = (CheckBox) view.findViewById(R.id.checkbox_business);
		startMilage = (EditText) view.findViewById(R.id.edit_text_start_milage);
		endMilage = (EditText) view.findViewById(R.id.edit_text_end_milage);
		
		// Read once and declared final so the touch listener below can test it for emptiness.
		final List<Map<String, ?>> carList = new CarRepository(getActivity()).getCars();
		cars = (Spinner) view.findViewById( R.id.spinner_cars );
		// Each car is a map; only its LABEL entry is shown, in text1 of spinner_item.
		SimpleAdapter carsAdapter = new SimpleAdapter(getActivity(), carList, R.layout.spinner_item, new String[] { AdapterKeyConstants.LABEL }, new int[] { android.R.id.text1 });
		cars.setAdapter(carsAdapter);
		cars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position,	long id) {
                // The selected view is either the TextView itself or a layout that contains text1.
                // Label and START_MILEAGE come from the map at the selected position, and the
                // mileage is unboxed into a long. For example, a car at 12000 puts "12000" into
                // both the start and end fields.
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
                	((DriveLogActivity) getActivity()).setStartMilage(milage);
                	startMilage.setText(String.valueOf(milage));
                	endMilage.setText(String.valueOf(milage));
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
                // The dialog appears only for an empty car list and only once per activity,
                // because the touched flag is set first. Returning true consumes the touch, so the
                // empty spinner does not open; otherwise the spinner handles the touch as usual.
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
	}
	
	private void initCarWidget(DriveLogRecordingInfo info) {
		if (info != null) {
			cars.setSelection(getSelectedPosition(info.getCarId()));
		}
	}
	
	/**
	 * Scans a freshly read car list and returns the index of the first car that has a LABEL and
	 * whose ID equals the given id. The index counts every entry, so cars [id 3, id 7] with id 7
	 * give 1. Returns -1 when nothing matches.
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
