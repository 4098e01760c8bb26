/*
 * Dialog fragment that shows a date or a time picker for one of twelve modes and writes the picked
 * value back into the host activity. newInstance stores the mode and the starting date in the
 * arguments. onCreateDialog builds a Calendar from that date, or from now when it is null, and
 * shows a DatePickerDialog for the six date modes or a TimePickerDialog for the six time modes. On
 * confirmation the picked fields are merged into the same Calendar, so a date pick keeps the old
 * time of day and a time pick keeps the old date. The host must be a RecordingActivity, and the
 * work and project modes also use it as a WorkAndProjectTimeActivity; change flags are set before
 * the new date is stored.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenverex.timr.teamtracking.WorkAndProjectTimeActivity;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;

import java.util.Calendar;
import java.util.Date;

@Instrumented
public class DateTimeSelectDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Mode ids stored as "id"; AddFragment uses 1 to 4, and 5 to 12 address the separate work and
     * project ranges.
     */
    public static final int DATE_START = 1, TIME_START = 2, DATE_END = 3, TIME_END = 4, DATE_WORK_START = 5, DATE_PROJECT_START = 6, DATE_WORK_END = 7, DATE_PROJECT_END = 8, TIME_WORK_START = 9, TIME_PROJECT_START = 10, TIME_WORK_END = 11, TIME_PROJECT_END = 12;

    /**
     * Create a new instance of DateTimeSelectDialogFragment
     *
     * @param id Refers to selected mode
     * @param date Date to be set in dialog
     * @return
     */
    public static DateTimeSelectDialogFragment newInstance(int id, Date date) {
        DateTimeSelectDialogFragment fragment = new DateTimeSelectDialogFragment();

        // Supply id input as an argument.
        Bundle args = new Bundle();
        args.putInt("id", id);
        // Kept in the arguments so it survives recreation of the dialog; null is allowed.
        args.putSerializable("date", date);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int id = getArguments().getInt("id");
        final Date date = (Date) getArguments().getSerializable("date");

        // With a null date the pickers start at the current date and time.
        final Calendar calendar = Calendar.getInstance();
        if (date != null)
            calendar.setTime(date);

        switch (id) {
        case DATE_START:
        case DATE_END:
        case DATE_WORK_START:
        case DATE_PROJECT_START:
        case DATE_WORK_END:
        case DATE_PROJECT_END:
            // Calendar.MONTH is zero-based like DatePickerDialog's monthOfYear, so the two compare
            // directly: March is 2 on both sides.
            final int oldYear = calendar.get(Calendar.YEAR);
            final int oldMonth = calendar.get(Calendar.MONTH);
            final int oldDay = calendar.get(Calendar.DATE);
            return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    RecordingActivity activity = (RecordingActivity) getActivity();
                    // setDateChanged is set only when a field differs; confirming the unchanged
                    // date leaves it as it was.
                    if (oldYear != year || oldMonth != monthOfYear
                            || oldDay != dayOfMonth)
                        activity.setDateChanged(true);
                    // The start-date flag is set whenever the dialog is confirmed, even with an
                    // unchanged date.
                    if (id == DATE_START)
                        activity.setStartDateChanged(true);
                    
                    // Only year, month and day are replaced, so the original hour and minute
                    // remain: 09:30 on one day moved to another day gives 09:30 on that day.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    WorkAndProjectTimeActivity act = null;
                    // The per-range flags are set only on a WorkAndProjectTimeActivity host, and
                    // only for a real change.
                    if (getActivity() instanceof WorkAndProjectTimeActivity) {
                        act = (WorkAndProjectTimeActivity) getActivity();
                        if (oldYear != year || oldMonth != monthOfYear
                                || oldDay != dayOfMonth) {
                            switch (id) {
                            case DATE_WORK_START:
                                act.setWorkStartDateChanged(true);
                                act.workDateChanged = true;
                                break;
                            // DATE_PROJECT_START has no break, so it also sets projectDateChanged,
                            // as DATE_PROJECT_END does.
                            case DATE_PROJECT_START:
                                act.setProjectStartDateChanged(true);
                            case DATE_PROJECT_END:
                                act.projectDateChanged = true;
                                break;
                            case DATE_WORK_END:
                                act.workDateChanged = true;
                                break;
                            }
                        }
                    }

                    // Writes the merged date into the field that matches the mode.
                    switch (id) {
                    case DATE_START:
                        activity.setStartDate(calendar.getTime());
                        break;
                    case DATE_END:
                        activity.setEndDate(calendar.getTime());
                        break;
                    case DATE_WORK_START:
                        act.setWorkStartDate(calendar.getTime());
                        break;
                    case DATE_PROJECT_START:
                        act.setProjectStartDate(calendar.getTime());
                        break;
                    case DATE_WORK_END:
                        act.setWorkEndDate(calendar.getTime());
                        break;
                    case DATE_PROJECT_END:
                        act.setProjectEndDate(calendar.getTime());
                        break;
                    }

                }
            }, oldYear, oldMonth, oldDay);

        // The date branch always returns, so control never reaches the time cases.
        case TIME_START:
        case TIME_END:
        case TIME_WORK_START:
        case TIME_PROJECT_START:
        case TIME_WORK_END:
        case TIME_PROJECT_END:
            // HOUR_OF_DAY is 0 to 23, the same range onTimeSet delivers whether the dialog
            // displays 12- or 24-hour time.
            final int oldHour = calendar.get(Calendar.HOUR_OF_DAY);
            final int oldMinute = calendar.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    RecordingActivity activity = (RecordingActivity) getActivity();
                    if (oldHour != hourOfDay
                            || oldMinute != minute)
                        activity.setDateChanged(true);
                    if (id == TIME_START)
                        activity.setStartDateChanged(true);

                    // Only hour and minute change, and seconds and milliseconds of the original
                    // date are kept: 10:15:42 set to 11:00 becomes 11:00:42.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    WorkAndProjectTimeActivity act = null;
                    if (getActivity() instanceof WorkAndProjectTimeActivity) {
                        act = (WorkAndProjectTimeActivity) getActivity();
                        if (oldHour != hourOfDay
                                || oldMinute != minute) {
                            switch (id) {
                            case TIME_WORK_START:
                                act.setWorkStartDateChanged(true);
                                act.workDateChanged = true;
                                break;
                            // TIME_PROJECT_START has no break, so it also sets projectDateChanged,
                            // as TIME_PROJECT_END does.
                            case TIME_PROJECT_START:
                                act.setProjectStartDateChanged(true);
                            case TIME_PROJECT_END:
                                act.projectDateChanged = true;
                                break;
                            case TIME_WORK_END:
                                act.workDateChanged = true;
                                break;
                            }
                        }
                    }
                    switch (id) {
                    case TIME_START:
                        activity.setStartDate(calendar.getTime());
                        break;
                    case TIME_END:
                        activity.setEndDate(calendar.getTime());
                        break;
                    case TIME_WORK_START:
                        act.setWorkStartDate(calendar.getTime());
                        break;
                    case TIME_PROJECT_START:
                        act.setProjectStartDate(calendar.getTime());
                        break;
                    case TIME_WORK_END:
                        act.setWorkEndDate(calendar.getTime());
                        break;
                    case TIME_PROJECT_END:
                        act.setProjectEndDate(calendar.getTime());
                        break;
                    }

                }
            }, oldHour, oldMinute, DateFormat.is24HourFormat(getActivity()));
        }
        // Reached only for an id outside 1 to 12.
        return null;
    }

    // Trace is supplied by the New Relic agent and not used here
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports dialog start and stop to New Relic's application state monitor, as AddFragment
        // does.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
