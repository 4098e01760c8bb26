/*
 * Shows a date picker for one end of a report range and writes the chosen day back to the host
 * ReportActivity. newInstance stores the end to edit (DATE_FROM or DATE_TO) and the starting date
 * in the arguments, which the fragment reads back when the dialog is created. The picker opens on
 * that date, or on today when none was given. Only year, month and day are replaced, so the
 * original time of day is kept. onStart and onStop report visibility to the agent's
 * ApplicationStateMonitor.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenverex.timr.teamtracking.baseclasses.ReportActivity;

import java.util.Calendar;
import java.util.Date;

@Instrumented
public class ReportDatePickerDialogFragment extends DialogFragment implements TraceFieldInterface {

   public static final int DATE_FROM = 1;
   public static final int DATE_TO = 2;

   public static ReportDatePickerDialogFragment newInstance(int id, Date date) {
      ReportDatePickerDialogFragment frag = new ReportDatePickerDialogFragment();
      Bundle args = new Bundle();
      args.putInt("id", id);
      args.putSerializable("date", date);
      frag.setArguments(args);
      return frag;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      final int id = getArguments().getInt("id");
      Date date = (Date) getArguments().getSerializable("date");

      // A null date leaves the calendar at the current time.
      final Calendar c = Calendar.getInstance();
      if (date != null) {
         c.setTime(date);
      }

      final int oldYear = c.get(Calendar.YEAR);
      // Calendar and DatePicker both count months from zero, so the value is passed through
      // unchanged.
      final int oldMonth = c.get(Calendar.MONTH);
      final int oldDay = c.get(Calendar.DAY_OF_MONTH);

      return new DatePickerDialog(getActivity(),
            new DatePickerDialog.OnDateSetListener() {
               @Override
               public void onDateSet(DatePicker view, int year,
                                     int month, int day) {
                  ReportActivity activity = (ReportActivity) getActivity();
                  // The date is marked as changed manually only if the picked day differs;
                  // confirming the preset day leaves the flag as it was.
                  if (oldYear != year || oldMonth != month || oldDay != day) {
                     activity.setDateChangedManually(true);
                  }
                  c.set(Calendar.YEAR, year);
                  c.set(Calendar.MONTH, month);
                  c.set(Calendar.DAY_OF_MONTH, day);
                  if (id == DATE_FROM) {
                     activity.setDateFrom(c.getTime());
                  } else {
                     activity.setDateTo(c.getTime());
                  }

               }
            }, oldYear, oldMonth, oldDay);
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
