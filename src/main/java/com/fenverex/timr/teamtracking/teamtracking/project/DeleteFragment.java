/*
 * Runs the list screen for deleting recordings. The action button is labelled delete, and every
 * click routed here logs an analytics event before the base click handling. Each row shows the
 * start time and task name taken from the local work copy.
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
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.util.TimrUtils;

public class DeleteFragment extends ProjectListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Button button = (Button) view.findViewById(R.id.btn_action);
        button.setOnClickListener(this);
        button.setText(getString(R.string.delete));
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Unlike the add screen, the event is logged on every click, even when no row is checked.
        EasyTracker.getTracker().trackEvent(getString(R.string.analytics_category), getString(R.string.analytics_recordings_deleted), getString(R.string.analytics_project_time), 0);
        super.onClick(v);
    }

    @Override
    protected String generateRecordingInfoText(long userId)
    {
        StringBuilder sb = new StringBuilder();
        // Uses the work copy, and unlike the add screen no default is filled in, so the start time
        // has to be set for every user this selector lists.
        ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = localRepository.loadWorkCopyProjectTimeRecordingStatus(userId);
        ProjectTimeRecordingInfo info = projectTimeRecordingStatus.getInfo();
        Task task = localRepository.loadProjectTimeTask(info.getTaskId());
        // Produces "<date time>", a newline, then the full task name, or "na" when the task id
        // matches no stored task.
        sb.append(DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)).append("\n").append((task != null) ? TimrUtils.getFullTaskName(task.getId(), localRepository) : "na");
        return sb.toString();
    }
}
