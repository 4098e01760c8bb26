/*
 * Screen for stopping project recordings. onCreate resets the listed work copies and shows
 * StopFragment, and performOperation runs StopProjectTimeRecording in the background. That task
 * walks the same query as the list, sends one stop per checked user, and stores the server's
 * answer in both the work copy and the original. A running task outlives a configuration change:
 * onRetainCustomNonConfigurationInstance detaches it, and the next onCreate reattaches it and
 * shows the progress dialog again.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users who are recording or paused and stops the project recording of each checked
 * user on the server, with the values of the user's work copy (edited in StopDetailFragment).
 */
public class StopActivity extends AsyncTeamTrackingActivity {

    /**
     * The reset runs before the fragment is committed, so the list it builds reads rows that have
     * already been reset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listed work copies end now and follow the clock until an end is edited.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForStopping(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, getUserSelector());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new StopFragment());
        transaction.commit();

        // A task comes back here only after a configuration change that happened while it was
        // running. Reattaching it lets its completion reach this instance rather than the old one.
        Object retVal = getLastCustomNonConfigurationInstance();
        if (retVal instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) retVal;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    /**
     * Dismisses the dialog and detaches the task from the activity being destroyed. The returned
     * value, null when nothing is running, is what onCreate reads back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    /**
     * The task is kept in mTask so a configuration change can pass it on to the next instance.
     */
    @Override
    public void performOperation() {
        mTask = new StopProjectTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    /**
     * The reset, the list and the task loop all use this one selector, which keeps list positions
     * and query rows in the same order.
     */
    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_STOP;
    }

    private class StopProjectTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public StopProjectTimeRecording(AsyncTeamTrackingActivity a) {
            super(a);
        }

        /**
         * The counter advances for every user, checked or not. With users A, B, C and only B
         * checked: i=0 skips A, i=1 sends B, i=2 skips C. An exception ends the whole loop. Users
         * handled before it stay stopped, later ones are not sent, and the exception's message
         * becomes the result.
         */
        protected Void doInBackground(Object... inputs) {
            try {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
                // Row i of the list is user i of the same query.
                int i = 0;
                for (User user : localRepository.loadProjectTimeRecordingStatus(getUserSelector(), null)) {
                    if (!listView.isItemChecked(i++)) {
                        continue;
                    }
                    ProjectTimeRecordingStatusWithId status = (ProjectTimeRecordingStatusWithId) user.getProjectTimeRecordingStatus();

                    // One request per user, naming that user alone.
                    List<User> users = new ArrayList<User>();
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    status.getInfo().setUsers(users);

                    // The request carries the work copy's info, including any end the user edited.
                    ProjectTimeRecordingStatus stopped = new TimrJsonApi((TimrApplication) getApplication()).stopProjectTimeRecording(status.getInfo());

                    // The work copy is idle again; the original (the add defaults) starts at the
                    // end and lasts 30 minutes.
                    status.setInfo(stopped.getInfo());
                    // The local flags are cleared by hand after the server's info is copied in.
                    status.setCurrentlyRecording(false);
                    status.setPaused(false);
                    localRepository.updateWorkCopyProjectTimeRecordingInfo(status);
                    localRepository.updateOriginalProjectTimeRecordingInfo(status, localRepository.loadOriginalProjectTimeRecordingStatus(user.getId()).getId(), false);
                }
                // Success is reported only when the loop has finished without an exception.
                setSuccessful(true);
                setMessage(getString(R.string.recording_stopped));
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the UI thread and hands the outcome set in doInBackground back to the activity.
         */
        protected void onPostExecute(Void v) {
            notifyActivityTaskCompleted();
        }
    }
}
