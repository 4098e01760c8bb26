/*
 * Lists the users whose work recordings can be stopped and opens StopDetailFragment for the user
 * that is tapped. The action button is labelled stop; a click logs an analytics event before the
 * superclass handles it. While resumed, the fragment receives time ticks. Each tick, and each
 * resume, writes the current time as the end time through the tick update and refreshes the list.
 * This keeps the start, end and type text built by generateRecordingInfoText current.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.DetailFragment;
import com.fenverex.timr.teamtracking.teamtracking.UserListAdapter;

import java.util.Date;

public class StopFragment extends WorkListFragment implements TimeTickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View list = super.onCreateView(inflater, container, savedInstanceState);
		Button btnAction = (Button) list.findViewById(R.id.btn_action);
		btnAction.setOnClickListener(this);
		btnAction.setText(getString(R.string.stop));
		return list;
	}

	@Override
	public void onClick(View viewClicked) {
		EasyTracker easyTracker = EasyTracker.getTracker();
		easyTracker.trackEvent(getString(R.string.analytics_category),
				getString(R.string.analytics_recordings_stopped),
				getString(R.string.analytics_working_time),
				0);

		super.onClick(viewClicked);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		userOnClickListener = new View.OnClickListener() {
			public void onClick(View view) {

				// Rows must carry a UserListItemHolder as their tag, since the tapped user's id is
				// taken from it.
				UserListAdapter.UserListItemHolder holder = (UserListAdapter.UserListItemHolder) view.getTag();

				AsyncTeamTrackingActivity activity = (AsyncTeamTrackingActivity) getActivity(); //here is set the id from user's list
				// StopDetailFragment reads this id in onStart to load that user's working copy.
				activity.userId = holder.userId;

				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				DetailFragment fragment = new StopDetailFragment();
				fragmentTransaction.replace(R.id.fragment_container, fragment);
				// Adding to the back stack lets back, and the detail screen's onBackPressed calls,
				// return to this list.
				fragmentTransaction.addToBackStack("");
				fragmentTransaction.commit();

			}

		};

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected String generateRecordingInfoText(long id) {
		StringBuilder strBuilder = new StringBuilder();
		WorkTimeRecordingStatusWithId status = localRepository.loadWorkCopyWorkTimeRecordingStatus(id);
		if (status == null) {
			return "";
		}
		WorkTimeRecordingInfo info = status.getInfo();
		WorkTimeType type = localRepository.loadWorkTimeType(info.getWorkTimeTypeId());

		strBuilder.append(getString(R.string.start))
			.append(": ")
			.append(DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE))
			.append("\n")
			.append(getString(R.string.end))
			.append(": ")
			.append(DateUtils.formatDateTime(getActivity(), info.getEndTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE))
			.append("\n")
			.append(type != null ? type.getName() : "na" );
		return strBuilder.toString();
	}

	public void timeTick() {
		updateTimes();
	}

	private void updateTimes() {
		// A new status carrying only an end time of now is passed to the tick update for the
		// recording status URI.
		WorkTimeRecordingStatus status = new WorkTimeRecordingStatus();
		status.setInfo(new WorkTimeRecordingInfo());
		status.getInfo().setEndTime(new Date());
		localRepository.updateRecordingInfoEndTimeOnTimeTick(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, status);

		// Refreshing the adapter makes the rows rebuild their text with the new end times.
		BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		TimrApplication application = (TimrApplication)getActivity().getApplication();
		// Registered here and unregistered in onPause, so ticks arrive only while the fragment is
		// resumed; updateTimes runs at once so the list is current before the first tick.
		application.registerForTimeTick(this);
		updateTimes();
	}

	@Override
	public void onPause() {
		super.onPause();
		TimrApplication application = (TimrApplication)getActivity().getApplication();
		application.unregisterFromTimeTick(this);
	}
}
