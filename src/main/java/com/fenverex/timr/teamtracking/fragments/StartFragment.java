/*
 * Base for the screens that start a recording. After the activity is created, it caches the
 * application and the activity as click listener, reads whether work time may be edited and calls
 * initViews. Subclasses extend initViews after the base wires the start button to the activity.
 * While resumed it receives time ticks and keeps the activity's start date at the current time
 * until the activity reports a manual change. onResume also clears the activity's touched flag,
 * which subclasses use to react to a touch only once per resume.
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
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;

import java.util.Date;

@Instrumented
public abstract class StartFragment extends Fragment implements TimeTickListener, TraceFieldInterface {

   boolean changeAllowed;
   View.OnClickListener clickListener;
   TimrApplication application;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The host activity must implement View.OnClickListener; clicks on the start button go to
      // it.
      clickListener = (View.OnClickListener) getActivity();
      application = ((TimrApplication) getActivity().getApplication());
      changeAllowed = application.getOptions().isEditWorkTimeAllowed();

      initViews();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Reset on every resume, so a screen shown again from the back stack reacts to the next
      // touch.
      getRecordingActivity().touched = false;
      application.registerForTimeTick(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      application.unregisterFromTimeTick(this);
   }

   protected void initViews() {
      View root = getView();
      root.findViewById(R.id.btn_start).setOnClickListener(clickListener);
   }

   /* Keeps the start date at the current time on every tick,
    * as long as the user has not changed the date manually.
    * */
   @Override
   public void timeTick() {
      RecordingActivity activity = (RecordingActivity) getActivity();
      if (!activity.isDateChanged()) {
         activity.setStartDate(new Date());
      }
   }

   /**
    * The tag selects which field the picker edits: DATE_START or TIME_START of
    * DateTimeSelectDialogFragment.
    */
   public void showPickerDialog(int tag, Date date) {
      DialogFragment newFragment = DateTimeSelectDialogFragment.newInstance(tag, date);
      newFragment.show(getActivity().getSupportFragmentManager(), "picker");
   }

   public RecordingActivity getRecordingActivity() {
      // The cast is made on each call, so the host activity must be a RecordingActivity or this
      // throws ClassCastException.
      return (RecordingActivity) getActivity();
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
