/*
 * Date and time picker dialog for the team screens, built like the status picker but writing
 * results to the DetailFragment currently in R.id.fragment_container instead of to the activity.
 * newInstance stores a mode constant and a seed Date in the arguments, and onCreateDialog builds a
 * date or time picker preset from them. The confirm listener merges the picked fields into the
 * seed Calendar, marks the fragment changed when any field differs, and stores the value as start
 * or end date by mode. Start and stop are reported to ApplicationStateMonitor.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.fenverex.timr.teamtracking.R;

import java.util.Calendar;
import java.util.Date;

public class TeamDateTimeSelectDialogFragment extends DialogFragment {

    /**
     * Mode ids only need to be distinct; the DATE constants open a date picker and the TIME
     * constants a time picker.
     */
    public static final int TIME_START = 2;
    public static final int TIME_END = 4;

    public static final int DATE_START = 1;
    public static final int DATE_END = 3;

    public static TeamDateTimeSelectDialogFragment newInstance(int id, Date date) {

        TeamDateTimeSelectDialogFragment frag = new TeamDateTimeSelectDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putSerializable("date", date);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final int id = getArguments().getInt("id");
        final Date date = (Date) getArguments().getSerializable("date");

        // With a null seed the Calendar keeps the current time, so the picker opens on today's
        // date and the present time.
        final Calendar c = Calendar.getInstance();

        if (date != null) {
            c.setTime(date);
        }

        Dialog dialog = null;

        switch (id) {
            case DATE_START:
            case DATE_END:

                final int oldYear = c.get(Calendar.YEAR);
                final int oldMonth = c.get(Calendar.MONTH);
                final int oldDay = c.get(Calendar.DAY_OF_MONTH);

                dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // The fragment is looked up when the user confirms, not when the dialog is
                        // built, so the result goes to whatever is in the container at that
                        // moment; it must be a DetailFragment or the cast throws
                        // ClassCastException.
                        DetailFragment df = (DetailFragment) getActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_container);

                        if (oldYear != year || oldMonth != monthOfYear || oldDay != dayOfMonth) {
                            df.setDateChanged(true);
                        }

                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        switch (id) {
                            case DATE_START:
                                df.setStartDate(c.getTime());
                                break;
                            case DATE_END:
                                df.setEndDate(c.getTime());
                                break;
                        }
                    }
                }, oldYear, oldMonth, oldDay);
                break;

            case TIME_START:
            case TIME_END:

                final int oldHour = c.get(Calendar.HOUR_OF_DAY);
                final int oldMinute = c.get(Calendar.MINUTE);

                dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        DetailFragment df = (DetailFragment) getActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_container);

                        // Only hour and minute are replaced, so the seed's seconds and
                        // milliseconds survive; unchanged values leave the changed flag as it was.
                        if (oldHour != hourOfDay || oldMinute != minute) {
                            df.setDateChanged(true);
                        }
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);

                        switch (id) {
                            case TIME_START:
                                df.setStartDate(c.getTime());
                                break;
                            case TIME_END:
                                df.setEndDate(c.getTime());
                                break;
                        }
                    }

                }, oldHour,
                        oldMinute, DateFormat.is24HourFormat(getActivity()));
                break;

        }
        // Null for any id outside the four mode constants.
        return dialog;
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
