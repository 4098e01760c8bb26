/*
 * Shows the list of users whose project time recordings are being stopped, with a Stop button in
 * place of the list fragment's action button. Tapping a user stores that user's id on the activity
 * and opens StopDetailFragment, which loads the work copy for that id. Each user's row text is
 * built from the user's work copy. From onResume to onPause the fragment is registered for time
 * ticks; on each tick the repository sets the end time of the recordings to the current time and
 * the list is redrawn.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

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
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.UserListAdapter;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;

public class StopFragment extends ProjectListFragment implements TimeTickListener {


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The button click goes to this fragment's onClick, which logs the analytics event before
        // the list fragment handles it.
        Button btnAction = (Button) view.findViewById(R.id.btn_action);
        btnAction.setOnClickListener(this);
        btnAction.setText(getString(R.string.stop));
        return view;
    }

    @Override
    public void onClick(View viewClicked) {
        // A value of 0 is passed because a stop event has no numeric value.
        EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), getString(R.string.analytics_recordings_stopped), getString(R.string.analytics_project_time), 0); // No value to record
        super.onClick(viewClicked);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before super.onActivityCreated is called, and kept in that order.
        userOnClickListener =
                // Defines the one method for the interface, which is called
                // when the Item is clicked
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final UserListAdapter.UserListItemHolder userListItemHolder = (UserListAdapter.UserListItemHolder) view.getTag();
                        ((AsyncTeamTrackingActivity) getActivity()).userId = userListItemHolder.userId;
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                        StopDetailFragment fragment = new StopDetailFragment();

                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack so the user can navigate back
                        transaction.replace(R.id.fragment_container, fragment);
                        // The back stack entry lets Back, Cancel and Save in the detail return to
                        // this list.
                        transaction.addToBackStack("");

                        // Commit the transaction
                        transaction.commit();
                    }
                };
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String generateRecordingInfoText(long userId) {

        StringBuilder stringBuild = new StringBuilder();
        ProjectTimeRecordingStatusWithId status = localRepository.loadWorkCopyProjectTimeRecordingStatus(userId);
        if (status == null) {
            return "";
        } else {
            ProjectTimeRecordingInfo projectTimeRecordingInfo = status.getInfo();
            // A task that cannot be loaded is shown as "na" on the last line.
            Task task = localRepository.loadProjectTimeTask(projectTimeRecordingInfo.getTaskId());
            stringBuild.append(getString(R.string.start))
                    .append(": ")
                    .append(DateUtils.formatDateTime(getActivity(), projectTimeRecordingInfo.getStartTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE))
                    .append("\n")
                    .append(getString(R.string.end))
                    .append(": ")
                    .append(DateUtils.formatDateTime(getActivity(), projectTimeRecordingInfo.getEndTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE))
                    .append("\n")
                    .append(task != null ? TimrUtils.getFullTaskName(task.getId(), localRepository) : "na");
            return stringBuild.toString();
        }
    }

    @Override
    public void timeTick() {
        updateTimes();
    }

    private void updateTimes() {
        // Only the end time of this status is set, to the current time, and it is handed to the
        // repository as the new end.
        ProjectTimeRecordingStatus status = new ProjectTimeRecordingStatus();
        status.setInfo(new ProjectTimeRecordingInfo());
        status.getInfo().setEndTime(new Date());
        localRepository.updateRecordingInfoEndTimeOnTimeTick(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, status);
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TimrApplication) getActivity().getApplication()).registerForTimeTick(this);
        // Updated at once on resume so the end times do not wait for the next tick.
        updateTimes();
    }

    @Override
    public void onPause() {
        // Unregisters in onPause to match the registration in onResume, so ticks only reach the
        // fragment while it is resumed.
        super.onPause();
        ((TimrApplication) getActivity().getApplication()).unregisterFromTimeTick(this);
    }

}
