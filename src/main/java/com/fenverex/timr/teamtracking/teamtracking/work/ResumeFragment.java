/*
 * List fragment for the resume screen. It labels the inherited action button "resume", logs an
 * analytics event on each click before passing the click to WorkListFragment, and builds the text
 * shown for each user's recording.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;

public class ResumeFragment extends WorkListFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	View v = super.onCreateView(inflater, container, savedInstanceState);

    	Button btn = (Button) v.findViewById(R.id.btn_action);
    	// Registering this fragment as listener routes the button press through the onClick
    	// override below.
    	btn.setOnClickListener(this);
    	btn.setText(getString(R.string.resume));
        
        return v;
    }

	@Override
	public void onClick(View v) {
  		// The event is tracked with value 0 before super.onClick, so it is logged whatever the
  		// inherited handling then does.
  		EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), 
                getString(R.string.analytics_recordings_resumed), 
                getString(R.string.analytics_working_time), 0);
		
		super.onClick(v);
	}

	@Override
	protected String generateRecordingInfoText(long userId) {
		StringBuilder b = new StringBuilder();
		// This reads the local work copy, which the resume task updates. It expects a copy with
		// info to exist for userId.
		WorkTimeRecordingStatusWithId status = localRepository.loadWorkCopyWorkTimeRecordingStatus(userId);
		WorkTimeRecordingInfo info = status.getInfo();
		WorkTimeType type = localRepository.loadWorkTimeType(info.getWorkTimeTypeId());

		// The result has two lines: the start date and time in the device's locale format, then
		// the work time type name, or "na" when no local type matches the id.
		b.append(DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		b.append("\n").append(type != null ? type.getName() : "na");
			
		return b.toString();
	}

}
