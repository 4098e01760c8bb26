/*
 * Resumes paused project recordings for the users checked in the list. onCreate shows
 * ResumeFragment and, after a configuration change, reattaches any retained task and shows its
 * progress dialog again. performOperation runs ResumeProjectTimeRecording, which walks the users
 * matched by getUserSelector. For each checked user it sends a resume request and writes the
 * answer into that user's work copy.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;
import com.fenverex.timr.teamtracking.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Resumes the paused project recordings of every user checked in ResumeFragment. Each user is
 * sent as a separate request.
 */
public class ResumeActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add, so a recreated activity ends up with a single ResumeFragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new ResumeFragment());
        transaction.commit();

        Object retVal = getLastCustomNonConfigurationInstance();
        // A task that outlived the previous instance is attached to this one, and its dialog is
        // shown again until it reports back.
        if (retVal instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) retVal;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mTask != null) {
            // The dialog belongs to the window being destroyed, so it is dismissed here and shown
            // again in the next onCreate.
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        mTask = new ResumeProjectTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_RESUME;
    }

    private class ResumeProjectTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public ResumeProjectTimeRecording(AsyncTeamTrackingActivity a) {
            super(a);
        }

        protected Void doInBackground(Object... inputs) {
            try {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
                // Row i of the list is user i of the same query.
                int i = 0;
                // The index counts every user, checked or not, so the query must list users in the
                // list's order. For example, with rows 0 and 2 checked, users 0 and 2 are sent.
                for (User user : localRepository.loadProjectTimeRecordingStatus(getUserSelector(), null)) {
                    // i++ runs before continue, so unchecked rows still advance the index.
                    if (!listView.isItemChecked(i++)) {
                        continue;
                    }
                    ProjectTimeRecordingStatusWithId status = (ProjectTimeRecordingStatusWithId) user.getProjectTimeRecordingStatus();

                    // One request per user, naming that user alone.
                    ProjectTimePausingInfo pausingInfo = new ProjectTimePausingInfo();
                    pausingInfo.setDateTime(new Date());
                    // The time zone is worked out for that exact instant, so a daylight-saving
                    // offset matches the moment sent.
                    pausingInfo.setTimeZone(TimeUtils.getTimezone(pausingInfo.getDateTime(), TimeZone.getDefault()));
                    List<User> users = new ArrayList<User>();
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    pausingInfo.setUsers(users);

                    // Runs synchronously on the background thread. An exception ends the loop:
                    // earlier users stay resumed and stored, and the rest are not sent.
                    ProjectTimeRecordingStatus resumed = new TimrJsonApi((TimrApplication) getApplication()).resumeProjectTimeRecording(pausingInfo);

                    // The server's info is stored, but the running and paused flags are set
                    // locally rather than read from the answer.
                    status.setInfo(resumed.getInfo());
                    status.setCurrentlyRecording(true);
                    status.setPaused(false);
                    localRepository.updateWorkCopyProjectTimeRecordingInfo(status);
                }
                // The success message is set only after every checked user went through.
                setSuccessful(true);
                setMessage(getString(R.string.recording_resumed));
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            // Nothing is stored here; the activity is only told the task finished.
            notifyActivityTaskCompleted();
        }
    }
}
