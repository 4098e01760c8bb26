/*
 * List screen for adding work records. The action button is labelled Add, an analytics event is
 * sent when a user is checked, and tapping a row stores that row's userId on the activity and
 * opens AddDetailFragment on the back stack. Each row shows the original's start and end, with
 * missing times filled by AddDetailFragment.setDefaultTimes, and the work time type name.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.UserListAdapter;

/**
 * Add screen: labels the shared action button "Add", and tapping a user row opens
 * AddDetailFragment for that user.
 */
public class AddFragment extends WorkListFragment {

	/**
	 * The superclass builds the list; this wires the shared action button to onClick and labels it
	 * Add.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Button button = (Button) view.findViewById(R.id.btn_action);
		button.setOnClickListener(this);
		button.setText(getString(R.string.add));
		return view;
	}

	/**
	 * indexOfValue(true) >= 0 is true when any list position is checked. The superclass onClick
	 * runs for every click, after the tracking.
	 */
	@Override
	public void onClick(View v) {
		// Sent only for the add button with a member checked.
		if (v.getId() == R.id.btn_action && getListView().getCheckedItemPositions().indexOfValue(true) >= 0) {
			EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), getString(R.string.analytics_recordings_added), getString(R.string.analytics_working_time), 0);
		}
		super.onClick(v);
	}

	/**
	 * The listener is assigned before super.onActivityCreated, so anything the superclass reads
	 * during that call finds it set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		userOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AsyncTeamTrackingActivity) getActivity()).userId = ((UserListAdapter.UserListItemHolder) v.getTag()).userId;
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, new AddDetailFragment());
				// With the back stack entry, onBackPressed in the detail returns to this list.
				transaction.addToBackStack("");
				transaction.commit();
			}
		};
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected String generateRecordingInfoText(long userId) {
		// Reads the original, which holds the add defaults.
		WorkTimeRecordingInfo info = localRepository.loadOriginalWorkTimeRecordingStatus(userId).getInfo();
		// Fills missing times on the loaded copy only so they can be shown. Nothing here writes
		// them back.
		AddDetailFragment.setDefaultTimes(info);
		WorkTimeType type = localRepository.loadWorkTimeType(info.getWorkTimeTypeId());
		// Each row shows start and end with date and time, then the type name, or "na" when no
		// type matches the id.
		return getString(R.string.start) + ": " + DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
				+ ",\n" + getString(R.string.end) + ": " + DateUtils.formatDateTime(getActivity(), info.getEndTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
				+ "\n" + (type != null ? type.getName() : "na");
	}
}
