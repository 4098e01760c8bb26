/*
 * Lists users with their project time recording state and opens the edit screen for a tapped user.
 * The list adapter is a UserStatusAdapter whose info text and icon methods read the user's work
 * copy status from LocalRepository on each call. Refreshing the adapter in onResume therefore
 * shows changes made in the pushed fragments. A tap stores the user id in StatusActivity, then
 * replaces this fragment with the running fragment if that user is recording, or with the start
 * fragment otherwise.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusFragment;
import com.fenverex.timr.teamtracking.teamtracking.UserStatusAdapter;
import com.fenverex.timr.teamtracking.util.TimrUtils;

import java.util.Date;
import java.util.List;

public class ProjectStatusFragment extends StatusFragment {
    
        /**
         * Assigned in onActivityCreated before the listener and adapter are set, because the click
         * listener and both adapter methods read it.
         */
        LocalRepository localRepository;
      
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();

    
            setHasOptionsMenu(true);
    
            ListView listView = getListView();
            // These padding values are in pixels, not density-independent units.
            listView.setPadding(16, 16, 16, 16);
            listView.setTextFilterEnabled(false);
            listView.setScrollContainer(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Each row view carries a UserListItemHolder tag holding the user id of that
                    // row.
                    UserStatusAdapter.UserListItemHolder viewHolder = (UserStatusAdapter.UserListItemHolder) view.getTag();
                    StatusActivity activity =
                            (StatusActivity) getActivity();
                    // The user id is stored on the activity before the transaction because the
                    // next fragment reads activity.userId to load its status.
                    activity.userId = viewHolder.userId;
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    ProjectTimeRecordingStatusWithId projectWorkCopy = localRepository.loadWorkCopyProjectTimeRecordingStatus(viewHolder.userId);
                    // The work copy's recording state, not the original's, decides which screen
                    // opens.
                    if (projectWorkCopy.isCurrentlyRecording()) {
                        fragmentTransaction.replace(R.id.fragment_container, new ProjectStatusRunningFragment());
                    } else {
                        fragmentTransaction.replace(R.id.fragment_container, new ProjectStatusStartFragment());
                    }
                    // Added to the back stack so back returns to this list.
                    fragmentTransaction.addToBackStack("");
                    fragmentTransaction.commit();
                }
            });
    
            setListAdapter(createListAdapter());
        }

        @Override
        public void onResume() {
            super.onResume();

            BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
            // Forces the rows to be rebound, so the adapter methods below reload status from the
            // repository after an edit.
            adapter.notifyDataSetChanged();
        }

        private UserStatusAdapter createListAdapter() {
            return
                    new UserStatusAdapter(getActivity(), getUsers()) {
                        @Override
                        protected String getRecordingInfoText(long userId) {
                            StringBuilder info = new StringBuilder();
                            // Reloaded on every call rather than cached, so the row reflects the
                            // latest saved work copy.
                            ProjectTimeRecordingStatus record = ProjectStatusFragment.this.localRepository.loadWorkCopyProjectTimeRecordingStatus(userId);
                            ProjectTimeRecordingInfo recordingInfo = record.getInfo();

                            // May return null when no task is stored for the id; the second line
                            // then shows na.
                            Task task = ProjectStatusFragment.this.localRepository.loadProjectTimeTask(recordingInfo.getTaskId());

                            // The first line is the recording start date and time while recording,
                            // otherwise the current date and time. The second line is the full
                            // task name, so the text is a date and time, a line break, then the
                            // task name.
                            if (record.isCurrentlyRecording()){
                                info.append(DateUtils.formatDateTime(getContext(),
                                        recordingInfo.getStartTime().getTime(),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                            } else {
                                info.append(DateUtils.formatDateTime(getContext(),
                                        new Date().getTime(),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                            }

                            info.append("\n").append(task != null ? TimrUtils.getFullTaskName(task.getId(), ProjectStatusFragment.this.localRepository) : "na");

                            return info.toString();
                        }

                        @Override
                        protected Drawable getRecordingIconDrawable(long userId) {
                            ProjectTimeRecordingStatus record = ProjectStatusFragment.this.localRepository.loadWorkCopyProjectTimeRecordingStatus(userId);
                            // A paused recording gets the pause icon and a running one the
                            // recording icon. Users who are not recording get null, meaning no
                            // icon.
                            if (
                                    record.isCurrentlyRecording()
                                    ) {
                                return record.isPaused() ? ProjectStatusFragment.this.getResources().getDrawable(R.drawable.pause) : ProjectStatusFragment.this.getResources().getDrawable(R.drawable.recording);
                            } else {
                                return null;
                            }
                        }
                    };

        }
    protected List<User> getUsers() {
        // Users come from the repository queried with the RECORDING_STATUS_FOR_STATUS constant,
        // with null passed as the second argument.
        return ((TimrApplication) getActivity().getApplication()).getLocalRepository().loadProjectTimeRecordingStatus(TimrAndroid.RECORDING_STATUS_FOR_STATUS, null);
    }


    @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
}
