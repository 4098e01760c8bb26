/*
 * Runs the screen for adding project-time recordings. It shows a list of users with an action
 * button labelled add. A click on that button goes to this fragment's onClick, which logs an
 * analytics event when a row is checked and then hands over to the base click handling. Tapping a
 * user row stores that user's id on the hosting activity and swaps in AddDetailFragment, with the
 * back stack keeping this list. Each row's summary comes from generateRecordingInfoText, which
 * fills in a default start and end time when they are missing.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.UserListAdapter;
import com.fenverex.timr.teamtracking.util.TimeUtils;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;

public class AddFragment extends ProjectListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The btn_action button comes from the layout built by the base class; pointing its
        // listener at this fragment routes clicks through the onClick override below.
        Button button = (Button) view.findViewById(R.id.btn_action);
        button.setOnClickListener(this);
        button.setText(getString(R.string.add));
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // For the add button with a member checked, the analytics event is sent before the base
        // click handling runs, so it is recorded even if that handling fails.
        if (v.getId() == R.id.btn_action && getListView().getCheckedItemPositions().indexOfValue(true) >= 0) {
            // indexOfValue(true) only counts positions whose stored value is true, so a row that
            // was checked and then unchecked does not trigger the event; the event value is always
            // 0.
            EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), getString(R.string.analytics_recordings_added), getString(R.string.analytics_project_time), 0);
        }
        // Base handling runs for every click routed here, including when nothing is checked, so
        // what happens with an empty selection is decided there.
        super.onClick(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The row listener is assigned before the super call at the end of this method, so it is
        // already set when the base class's activity-created setup runs.
        userOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The view's tag must be a UserListItemHolder; the chosen user id goes onto the
                // shared activity instead of into fragment arguments.
                UserListAdapter.UserListItemHolder userListItemHolder = (UserListAdapter.UserListItemHolder) v.getTag();
                ((AsyncTeamTrackingActivity) getActivity()).userId =userListItemHolder.userId;
                // Create new fragment and transaction
                Fragment newFragment = new AddDetailFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.fragment_container, newFragment);
                // An empty back stack name is enough for Back to pop the detail screen and return
                // to this list.
                transaction.addToBackStack("");

                // Commit the transaction
                transaction.commit();
            }
        };

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String generateRecordingInfoText(long userId)
    {
        StringBuilder sb = new StringBuilder();
        // Reads the original status, not the work copy; the defaults set below change this info
        // object in place, and nothing here saves them.
        ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = localRepository.loadOriginalProjectTimeRecordingStatus(userId);
        ProjectTimeRecordingInfo info = projectTimeRecordingStatus.getInfo();
        // With no start, start becomes now and end becomes start plus 30 minutes, e.g. 09:00 gives
        // 09:30; with a start but no end, only the end is filled the same way.
        if (info.getStartTime() == null)
        {
            info.setStartTime(new Date());
            info.setEndTime(TimeUtils.addMinutes(info.getStartTime(), 30));
        }
        else
        {
            if (info.getEndTime() == null)
            {
                info.setEndTime(TimeUtils.addMinutes(info.getStartTime(), 30));
            }
        }
        // The task is looked up by the info's task id; if none is found, the row shows "na"
        // instead of a task name.
        Task task = localRepository.loadProjectTimeTask(info.getTaskId());
        // Produces "Start: <date time>,", a newline, "End: <date time>", a newline, then the full
        // task name.
        sb.append(getString(R.string.start)).append(": ").append(DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))
                .append(",\n")
                .append(getString(R.string.end)).append(": ").append(DateUtils.formatDateTime(getActivity(), info.getEndTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))
                .append("\n")
                .append((task != null) ? TimrUtils.getFullTaskName(task.getId(), localRepository) : "na");
        return sb.toString();
    }
}
