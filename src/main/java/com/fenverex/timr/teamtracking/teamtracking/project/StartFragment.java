/*
 * Shows each listed user's project work copy as its start date and time plus the task's full name,
 * under the shared action button labelled Start. Time-tick registration lasts from onResume to
 * onPause: onResume registers and refreshes at once, each tick refreshes again, and onPause
 * unregisters. A refresh first writes the new start through the repository and only then notifies
 * the adapter, so the regenerated rows read updated data.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;

/**
 * User list for starting project recordings. While it is visible, each time tick moves the start
 * of the idle, unedited work copies to now.
 */
public class StartFragment extends ProjectListFragment implements TimeTickListener {

    /**
     * The superclass builds the list view; this hooks the shared action button to this fragment's
     * onClick and gives it the Start label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Button btnAction = (Button) view.findViewById(R.id.btn_action);
        btnAction.setOnClickListener(this);
        btnAction.setText(getString(R.string.start));
        return view;
    }

    /**
     * Text for one row: the work copy's start, formatted with both date and time, and on the next
     * line the task's full name, or "na" when the task id finds no task.
     */
    @Override
    protected String generateRecordingInfoText(long userId) {
        ProjectTimeRecordingInfo info = localRepository.loadWorkCopyProjectTimeRecordingStatus(userId).getInfo();
        Task task = localRepository.loadProjectTimeTask(info.getTaskId());
        return DateUtils.formatDateTime(getActivity(), info.getStartTime().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                + "\n" + (task != null ? TimrUtils.getFullTaskName(task.getId(), localRepository) : "na");
    }

    /**
     * Reached only while registered with the application, which is between onResume and onPause.
     */
    @Override
    public void timeTick() {
        updateTimes();
    }

    /**
     * The status carries nothing but a start of now; the repository decides which rows take it.
     * The adapter is then notified so every row calls generateRecordingInfoText again and shows
     * the new start.
     */
    private void updateTimes() {
        ProjectTimeRecordingStatus status = new ProjectTimeRecordingStatus();
        status.setInfo(new ProjectTimeRecordingInfo());
        status.getInfo().setStartTime(new Date());
        localRepository.updateRecordingInfoStartTimeOnTimeTick(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, status);
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * The refresh right after registering keeps the rows from showing a stale start until the
     * first tick arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((TimrApplication) getActivity().getApplication()).registerForTimeTick(this);
        updateTimes();
    }

    /**
     * Undoes the registration made in onResume, so ticks stop reaching a fragment that is not
     * visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((TimrApplication) getActivity().getApplication()).unregisterFromTimeTick(this);
    }
}
