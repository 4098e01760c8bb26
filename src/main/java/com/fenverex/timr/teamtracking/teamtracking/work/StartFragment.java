/*
 * Fills the inherited WorkListFragment list with one row per user, labels its action button
 * "start" and lets the fragment handle that button's clicks. Each row's text comes from the user's
 * work copy: its start date and time, then the work time type name. onResume subscribes to the
 * application's time ticks and refreshes once, and onPause unsubscribes, so ticks only reach the
 * fragment while it is shown. Each refresh hands the repository a status that holds only the
 * current time as its start, then redraws the list.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;

import java.util.Date;

/**
 * Lists the users without a work recording under a "start" action. While it is resumed, each time
 * tick moves the start of the idle, unedited work copies to now.
 */
public class StartFragment extends WorkListFragment implements TimeTickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited list layout contains btn_action, so the view must come from super before
		// the button can be looked up.
		View list = super.onCreateView(inflater, container, savedInstanceState);
		Button btnAction = (Button) list.findViewById(R.id.btn_action);
		// The fragment can be passed as a click listener because WorkListFragment provides the
		// listener interface.
		btnAction.setOnClickListener(this);
		btnAction.setText(getString(R.string.start));
		return list;
	}

	@Override
	protected String generateRecordingInfoText(long userId) {
		// getInfo() is used without a null check, so every listed user needs a stored work copy
		// with info.
		WorkTimeRecordingInfo info = localRepository.loadWorkCopyWorkTimeRecordingStatus(userId).getInfo();
		// The type can be missing from local storage; the row then shows "na" in place of the
		// name.
		WorkTimeType type = localRepository.loadWorkTimeType(info.getWorkTimeTypeId());
		return DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
				+ "\n" + (type != null ? type.getName() : "na");
	}

	public void timeTick() {
		updateTimes();
	}

	private void updateTimes() {
		WorkTimeRecordingStatus status = new WorkTimeRecordingStatus();
		status.setInfo(new WorkTimeRecordingInfo());
		// Only the start is set; the rest of the info stays at its defaults.
		status.getInfo().setStartTime(new Date());
		localRepository.updateRecordingInfoStartTimeOnTimeTick(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, status);
		((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		((TimrApplication) getActivity().getApplication()).registerForTimeTick(this);
		// Refreshes at once, so the rows do not show an old start until the next tick.
		updateTimes();
	}

	@Override
	public void onPause() {
		super.onPause();
		((TimrApplication) getActivity().getApplication()).unregisterFromTimeTick(this);
	}
}
