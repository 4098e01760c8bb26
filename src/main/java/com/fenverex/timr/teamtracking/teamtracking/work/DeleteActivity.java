/*
 * Lets the user check users in a list and deletes their running work time recordings on the
 * server, sending one request per checked user. onCreate installs DeleteFragment. After a
 * configuration change, onCreate also reattaches a still-running task that
 * onRetainCustomNonConfigurationInstance handed over. performOperation starts
 * DeleteWorkTimeRecording. Its background loop matches repository rows to checked list positions,
 * calls the JSON API, and writes the returned info back to the local work copy. The outcome is
 * kept on the task as a success flag and message, and is passed on through
 * notifyActivityTaskCompleted.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DeleteActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace swaps out whatever fragment sits in the container, including one restored by the
        // framework, so every creation shows a new DeleteFragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new DeleteFragment());
        ft.commit();

        // This is non-null only when the previous instance retained a running task. Reattaching
        // the task and showing the dialog again keeps progress visible across rotation.
        Object data = getLastCustomNonConfigurationInstance();
        if (data instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) data;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The task is detached so it keeps no reference to the activity being destroyed; the next
        // onCreate attaches it to the new instance. When no task exists, null is returned and
        // nothing is handed over.
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        mTask = new DeleteWorkTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        // The background task passes this selector to loadWorkTimeRecordingStatus and relies on
        // the result coming in the same order as the list positions it checks.
        return TimrAndroid.RECORDING_STATUS_FOR_DELETE;
    }

    private class DeleteWorkTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public DeleteWorkTimeRecording(AsyncTeamTrackingActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                LocalRepository repo = ((TimrApplication) getApplication()).getLocalRepository();

                // handle the users checked in the list ...

                Iterable<User> users = repo.loadWorkTimeRecordingStatus(getUserSelector(), null);
                // counter is the list position of the current user.
                int counter = 0;

                for (User user : users) {

                    // The position is incremented for every user, checked or not, so it stays
                    // aligned with the iteration order. With three users and only position 1
                    // checked, users 0 and 2 are skipped.
                    if (!listView.isItemChecked(counter++)) {
                        continue;
                    }

                    // The cast expects the repository to return statuses that carry an id. s is
                    // the local row that gets updated after the server call.
                    WorkTimeRecordingStatusWithId s = (WorkTimeRecordingStatusWithId) user.getWorkTimeRecordingStatus();

                    // The request user carries only the id and the current recording info, wrapped
                    // in a new status object.
                    User u = new User();
                    u.setId(user.getId());
                    u.setWorkTimeRecordingStatus(new WorkTimeRecordingStatus());
                    u.getWorkTimeRecordingStatus().setInfo(s.getInfo());

                    List<User> deleteForUsers = new ArrayList<>();
                    deleteForUsers.add(u);

                    WorkTimeRecordingInfo recordingInfo = new WorkTimeRecordingInfo();
                    recordingInfo.setUsers(deleteForUsers);


                    // Each checked user gets its own API call. A thrown exception leaves the loop,
                    // so users handled earlier stay deleted and updated locally.
                    TimrJsonApi api = new TimrJsonApi((TimrApplication) getApplication());
                    WorkTimeRecordingStatus status = api.deleteWorkTimeRecording(recordingInfo);

                    // The local work copy takes the server's info and is marked as neither
                    // recording nor paused.
                    s.setInfo(status.getInfo());
                    s.setCurrentlyRecording(false);
                    s.setPaused(false);
                    repo.updateWorkCopyWorkTimeRecordingInfo(s);

                }

                setSuccessful(true);
                setMessage(getString(R.string.recording_deleted));
            } catch (Exception e) {
                // Any exception ends the whole run, and its message, which may be null, becomes
                // the result text.
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the UI thread after doInBackground and hands completion to the base
            // task, which holds the flag and message set above.
            notifyActivityTaskCompleted();
        }
    }
}
