/*
 * Date and time picker dialog for the status screens: newInstance packs a mode constant and a seed
 * Date into the arguments, and onCreateDialog turns them into either a DatePickerDialog or a
 * TimePickerDialog preset to that date. When the user confirms, the listener merges the picked
 * fields into the seed Calendar, marks StatusActivity as changed only if a field differs, and
 * stores the result as the activity's start or end date according to the mode. Start and stop of
 * the dialog are also reported to ApplicationStateMonitor.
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

import java.util.Calendar;
import java.util.Date;

public class StatusDateTimeSelectDialogFragment extends DialogFragment {

    /**
     * Mode ids are only compared by the switches in onCreateDialog and its listeners, so they just
     * need to be distinct; date modes open a date picker, time modes a time picker.
     */
    public static final int TIME_START = 2;
    public static final int TIME_END = 4;

    public static final int DATE_START = 1;
    public static final int DATE_END = 3;

    public static StatusDateTimeSelectDialogFragment newInstance(int id, Date date) {
        StatusDateTimeSelectDialogFragment frag = new StatusDateTimeSelectDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        // The date travels through putSerializable; a null date is allowed and makes the dialog
        // start from the current time.
        args.putSerializable("date", date);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final int id = getArguments().getInt("id");
        final Date date = (Date) getArguments().getSerializable("date");

        // The Calendar is captured by the listener, so fields the picker does not set keep their
        // seed values: with a start of 09:15:30 and 10:00 picked, the stored date is 10:00:30 on
        // the same day.
        final Calendar c = Calendar.getInstance();

        if (date != null) {
            c.setTime(date);
        }

        Dialog dialog = null;

        // Any id other than the four mode constants leaves dialog null, and that null is returned.
        switch (id) {
            case DATE_START:
            case DATE_END:
                final int oldYear = c.get(Calendar.YEAR);
                final int oldMonth = c.get(Calendar.MONTH);
                final int oldDay = c.get(Calendar.DAY_OF_MONTH);

                dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        StatusActivity sa = (StatusActivity) getActivity();

                        // Picking the same day leaves the changed flag as it was; this code only
                        // ever sets the flag to true, never clears it.
                        if (oldYear != year || oldMonth != monthOfYear || oldDay != dayOfMonth) {
                            sa.setDateChanged(true);
                        }

                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        switch (id) {
                            case DATE_START:
                                sa.setStartDate(c.getTime());
                                break;
                            case DATE_END:
                                sa.setEndDate(c.getTime());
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

                        StatusActivity sa = (StatusActivity) getActivity();

                        if (oldHour != hourOfDay || oldMinute != minute) {
                            sa.setDateChanged(true);
                        }

                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);

                        switch (id) {
                            case TIME_START:
                                sa.setStartDate(c.getTime());
                                break;
                            case TIME_END:
                                sa.setEndDate(c.getTime());
                                break;
                        }
                    }

                }, oldHour,
                        oldMinute, DateFormat.is24HourFormat(getActivity()));
                break;
        }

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
