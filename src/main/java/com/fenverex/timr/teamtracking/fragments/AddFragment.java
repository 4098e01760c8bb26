/*
 * Abstract base for the fragments used to add a recording. Once the activity exists it reads the
 * host activity and the application, then wires the form buttons. Save and cancel clicks go to the
 * host activity, which must implement View.OnClickListener. The four date and time buttons are
 * handled here and open a DateTimeSelectDialogFragment seeded with the host RecordingActivity's
 * start or end date, so the host must also be a RecordingActivity. onStart and onStop report to
 * the New Relic application state monitor.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;

import java.util.Date;

@Instrumented
public abstract class AddFragment extends Fragment implements View.OnClickListener, TraceFieldInterface {
	/**
	 * The host activity, cast in onActivityCreated; it receives the save and cancel clicks.
	 */
	View.OnClickListener clickListener;
	TimrApplication application;
	/**
	 * Taken once from the application options when the activity is created and not refreshed
	 * afterwards.
	 */
	boolean changeAllowed;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		clickListener = (View.OnClickListener) getActivity();
		application = (TimrApplication) getActivity().getApplication();
		changeAllowed = application.getOptions().isEditWorkTimeAllowed();

		// Runs last because it needs clickListener and getView(), and both are available only from
		// this point; subclasses overriding initViews get the fields already filled.
		initViews();
	}

	/**
	 * Wires the save, cancel and date/time buttons.
	 */
	protected void initViews() {
		// getView() is non-null here because onActivityCreated follows onCreateView. The layout
		// must contain all six button ids, or findViewById returns null and the call throws.
		View view = this.getView();
		view.findViewById(R.id.btn_save).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);

		view.findViewById(R.id.btn_start_date).setOnClickListener(this);
		view.findViewById(R.id.btn_start_time).setOnClickListener(this);

		view.findViewById(R.id.btn_end_date).setOnClickListener(this);
		view.findViewById(R.id.btn_end_time).setOnClickListener(this);
	}

	/**
	 * Shows date- or timepickerdialog
	 * 
	 * @param id
	 * @param date
	 *            Date to set in DateTimePickerDialog
	 */
	public void showPickerDialog(int id, Date date) {
		DialogFragment newFragment = DateTimeSelectDialogFragment.newInstance(id, date);
		// The picker is shown through the activity's support fragment manager under the tag
		// "picker"; the dialog writes the chosen value back into the activity, not into this
		// fragment.
		newFragment.show(getActivity().getSupportFragmentManager(), "picker");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_start_time:
			// The date and time buttons for the same end pass the same date, so the time picker
			// keeps the day and the date picker keeps the time of day.
			showPickerDialog(DateTimeSelectDialogFragment.TIME_START, ((RecordingActivity) getActivity()).getStartDate());
			break;
		case R.id.btn_start_date:
			showPickerDialog(DateTimeSelectDialogFragment.DATE_START, ((RecordingActivity) getActivity()).getStartDate());
			break;
		case R.id.btn_end_time:
			showPickerDialog(DateTimeSelectDialogFragment.TIME_END, ((RecordingActivity) getActivity()).getEndDate());
			break;
		case R.id.btn_end_date:
			showPickerDialog(DateTimeSelectDialogFragment.DATE_END, ((RecordingActivity) getActivity()).getEndDate());
			break;
		default:
			break;
		}

	}

	public RecordingActivity getRecordingActivity() {
		return (RecordingActivity) getActivity();
	}

	// Trace is supplied by the New Relic agent and not used here
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports fragment start and stop to New Relic's application state monitor, as the
		// instrumented classes here do.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
