/*
 * Base for fragments shown while a recording runs. Once the activity exists, it caches the
 * application, reads whether work time may be edited and calls initViews. initViews sends the four
 * date and time buttons to this fragment, and the stop and delete buttons to the host activity,
 * which must implement View.OnClickListener. Between onResume and onPause the fragment is
 * registered for time ticks, which subclasses handle in timeTick. Date and time buttons open a
 * picker for the matching start or end value only while the options allow editing work time.
 */
package com.fenverex.timr.teamtracking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.baseclasses.RecordingActivity;
import com.fenverex.timr.teamtracking.baseclasses.RunningFragment;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;

import java.util.Date;

public abstract class RecordingRunningFragment extends RunningFragment implements TimeTickListener, View.OnClickListener {

   boolean changeAllowed;
   View.OnClickListener clickListener;
   TimrApplication application;

   @Override
   public abstract void timeTick();

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      clickListener = (View.OnClickListener) getActivity();
      application = ((TimrApplication) getActivity().getApplication());
      // Read once here, while onClick checks the option again on every click.
      changeAllowed = application.getOptions().isEditWorkTimeAllowed();

      initViews();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Paired with the unregistration in onPause, so ticks reach the fragment only while it is
      // resumed.
      application.registerForTimeTick(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      application.unregisterFromTimeTick(this);
   }

   protected void initViews() {
      View root = getView();
      root.findViewById(R.id.btn_start_date).setOnClickListener(this);
      root.findViewById(R.id.btn_start_time).setOnClickListener(this);
      root.findViewById(R.id.btn_end_date).setOnClickListener(this);
      root.findViewById(R.id.btn_end_time).setOnClickListener(this);
      root.findViewById(R.id.btn_stop).setOnClickListener(clickListener);
      root.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
   }

   /* tag - identifies which date or time field the picker edits */
   public void showPickerDialog(int tag, final Date date) {
      // Every picker is shown under the same tag, "picker", in the activity's fragment manager.
      DialogFragment newFragment = DateTimeSelectDialogFragment.newInstance(tag, date);
      newFragment.show(getActivity().getSupportFragmentManager(), "picker");
   }

   @Override
   public void onClick(View v) {
      if (application.getOptions().isEditWorkTimeAllowed()) {
         switch (v.getId()) {
            case R.id.btn_start_time:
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
         }
      }
   }
}
