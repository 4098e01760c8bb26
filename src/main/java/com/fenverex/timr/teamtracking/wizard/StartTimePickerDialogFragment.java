/*
 * Shows a time picker preset to the wizard's start time and writes the picked time back:
 * newInstance stores the PrimitiveTime in the argument Bundle, onCreateDialog reads it to preset
 * the dialog, and onTimeSet pushes the result into SetupWizardActivity and relabels the punch
 * clock page's start button. The start and stop hooks report to the New Relic state monitor.
 */
package com.fenverex.timr.teamtracking.wizard;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.util.TimeUtils;

@Instrumented
public class StartTimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener,TraceFieldInterface {

    public static StartTimePickerDialogFragment newInstance(PrimitiveTime data) {
    	StartTimePickerDialogFragment frag = new StartTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("time", data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must come from newInstance; the picker follows the device's 12- or 24-hour
        // setting.
        PrimitiveTime time = (PrimitiveTime) getArguments().getSerializable("time");
        return new TimePickerDialog(getActivity(), this, time.hour, time.minute,
                DateFormat.is24HourFormat(getActivity()));
    }

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Works only while hosted by SetupWizardActivity. Picking 9:30, for example, sets the
		// start time to hour 9, minute 30, which the finish page turns into today at 09:30.
		SetupWizardActivity act = (SetupWizardActivity) getActivity();
		act.setStartTimeToday(hour, minute);
		Button btnStart = (Button) act.findViewById(R.id.btn_start_working);
		
		String time = TimeUtils.formatIntoHHMM(hour, minute);
		btnStart.setText(time);
	}

	// Trace is supplied by the New Relic agent and not used here
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	@Override
	public void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
