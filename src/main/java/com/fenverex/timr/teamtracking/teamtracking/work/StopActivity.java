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

/**
 * Screen that lists users who are recording or paused and stops the recording of each checked
 * user on the server, with the times, type, break and notes of the user's work copy (edited in
 * StopDetailFragment).
 */
public class StopActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listed work copies end now and follow the clock until an end is edited.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForStopping(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, getUserSelector());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new StopFragment());
        ft.commit();

        Object data = getLastCustomNonConfigurationInstance();
        if (data instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) data;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        mTask = new StopWorkTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_STOP;
    }

    private class StopWorkTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public StopWorkTimeRecording(AsyncTeamTrackingActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                LocalRepository repo = ((TimrApplication) getApplication()).getLocalRepository();
                int counter = 0;
                // Row i of the list is user i of the same query.
                for (User user : repo.loadWorkTimeRecordingStatus(getUserSelector(), null)) {
                    if (!listView.isItemChecked(counter++)) {
                        continue;
                    }
                    WorkTimeRecordingStatusWithId s = (WorkTimeRecordingStatusWithId) user.getWorkTimeRecordingStatus();

                    // One request per user, naming that user alone.
                    WorkTimeRecordingInfo info = s.getInfo();
                    List<User> users = new ArrayList<>();
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    info.setUsers(users);

                    WorkTimeRecordingStatus status = new TimrJsonApi((TimrApplication) getApplication()).stopWorkTimeRecording(info);

                    // The work copy is idle again; the original (the add defaults) starts at the
                    // end and lasts 30 minutes.
                    s.setInfo(status.getInfo());
                    s.setCurrentlyRecording(false);
                    s.setPaused(false);
                    repo.updateWorkCopyWorkTimeRecordingInfo(s);
                    repo.updateOriginalWorkTimeRecordingInfo(s, repo.loadOriginalWorkTimeRecordingStatus(user.getId()).getId(), false);
                }
                setSuccessful(true);
                setMessage(getString(R.string.recording_stopped));
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyActivityTaskCompleted();
        }
    }
}
