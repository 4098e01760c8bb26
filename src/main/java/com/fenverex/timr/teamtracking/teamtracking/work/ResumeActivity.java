/*
 * Lets the user check users in a list and resumes their paused work time recordings on the server,
 * sending one request per checked user. onCreate installs ResumeFragment. After a configuration
 * change, onCreate also reattaches a still-running task that
 * onRetainCustomNonConfigurationInstance handed over. performOperation starts
 * ResumeWorkTimeRecording. Its background loop matches repository rows to checked list positions,
 * sends a resume stamped with the device's current time, and stores the returned info locally as
 * recording and not paused. The result flag and message are reported through
 * notifyActivityTaskCompleted.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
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

public class ResumeActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, including one restored by the
        // framework, so every creation shows a new ResumeFragment.
        ft.replace(R.id.fragment_container, new ResumeFragment());
        ft.commit();

        // This is non-null only when the previous instance retained a running task. The task is
        // reattached to this instance and its progress dialog is shown again.
        Object data = getLastCustomNonConfigurationInstance();
        if (data instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) data;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The task is detached from the activity being destroyed and returned so the next onCreate
        // can pick it up. When there is no task, null is returned.
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        mTask = new ResumeWorkTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        // The background task loads users with this selector and expects the iteration order to
        // match the list positions.
        return TimrAndroid.RECORDING_STATUS_FOR_RESUME;
    }

    private class ResumeWorkTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public ResumeWorkTimeRecording(AsyncTeamTrackingActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                LocalRepository repo = ((TimrApplication) getApplication()).getLocalRepository();

                // handle the users checked in the list ...

                Iterable<User> users = repo.loadWorkTimeRecordingStatus(getUserSelector(), null);
                // counter advances for every user, checked or not, so it always equals the list
                // position of the current user.
                int counter = 0;

                for (User user : users) {

                    if (!listView.isItemChecked(counter++)) {
                        continue;
                    }

                    // The cast expects statuses with ids. s is the local row that is overwritten
                    // with the server's reply.
                    WorkTimeRecordingStatusWithId s = (WorkTimeRecordingStatusWithId) user.getWorkTimeRecordingStatus();

                    // The resume request reuses the pausing info type and is stamped with the
                    // current device time. Its zone is derived from that instant and the default
                    // time zone.
                    WorkTimePausingInfo pausingInfo = new WorkTimePausingInfo();
                    pausingInfo.setDateTime(new Date());
                    pausingInfo.setTimeZone(TimeUtils.getTimezone(pausingInfo.getDateTime(), TimeZone.getDefault()));

                    List<User> resumingUsers = new ArrayList<>();
                    User u = new User();
                    // Only the id identifies the user in the request.
                    u.setId(user.getId());
                    resumingUsers.add(u);

                    pausingInfo.setUsers(resumingUsers);

                    TimrJsonApi api = new TimrJsonApi((TimrApplication) getApplication());
                    // Each checked user gets one call. A thrown exception ends the loop, and users
                    // resumed before it stay resumed and updated locally.
                    WorkTimeRecordingStatus status = api.resumeWorkTimeRecording(pausingInfo);

                    s.setInfo(status.getInfo());
                    // The local copy is marked as recording again with the paused flag cleared.
                    s.setCurrentlyRecording(true);
                    s.setPaused(false);
                    repo.updateWorkCopyWorkTimeRecordingInfo(s);

                }

                setSuccessful(true);
                setMessage(getString(R.string.recording_resumed));
            } catch (Exception e) {
                // Any exception ends the run, and its message, which may be null, becomes the
                // result text.
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the UI thread after doInBackground and passes completion, with the flag
            // and message set above, to the base task.
            notifyActivityTaskCompleted();
        }
    }
}
