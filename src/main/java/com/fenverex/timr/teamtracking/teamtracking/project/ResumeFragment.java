/*
 * Specialises ProjectListFragment for the resume list. It relabels the shared action button and
 * registers itself as its listener. It logs an analytics event before the parent's click handling,
 * and supplies the two-line text of each user's row.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.util.TimrUtils;

/**
 * Resume screen: labels the shared action button "Resume" and lists the paused recordings.
 */
public class ResumeFragment extends ProjectListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Button button = (Button) view.findViewById(R.id.btn_action);
        // The click must reach this override so the event is logged before the parent handles it.
        button.setOnClickListener(this);
        button.setText(getString(R.string.resume));
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Sent on every click of the action button, however many rows are checked.
        EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), getString(R.string.analytics_recordings_resumed), getString(R.string.analytics_project_time), 0);
        super.onClick(v);
    }

    @Override
    protected String generateRecordingInfoText(long userId)
    {
        // The row shows the work copy's start as date and time, then on a second line the full
        // task name, or "na" when the task id is not found locally.
        ProjectTimeRecordingInfo info = localRepository.loadWorkCopyProjectTimeRecordingStatus(userId).getInfo();
        Task task = localRepository.loadProjectTimeTask(info.getTaskId());
        return DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                + "\n" + ((task != null) ? TimrUtils.getFullTaskName(task.getId(), localRepository) : "na");
    }
}
