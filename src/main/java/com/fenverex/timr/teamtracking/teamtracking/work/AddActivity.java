/*
 * Screen for adding past work time records. onCreate resets the listed originals, gives rows that
 * have no work time type the first type, and shows AddFragment. The CreateWorkTimeRecord task
 * walks the same query as the list, fills any missing times, sends one create request per checked
 * user and stores the returned info in the original. A running task is handed across configuration
 * changes through the retained non-configuration instance.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists all users and adds a past work time record for each checked user on the
 * server, with the values of the user's original (edited in AddDetailFragment).
 */
public class AddActivity extends AsyncTeamTrackingActivity {

    /**
     * The reset and the type fill both run before the fragment is committed, so the rows are
     * shown, and later sent, with a type wherever one exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listed originals start without break, notes and changed flag.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForAdding(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, getUserSelector());
        StartActivity.setFirstTypeWhereNone(this, getUserSelector());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new AddFragment());
        ft.commit();

        // A task is present only after a configuration change that happened while it was running.
        // It is reattached, and its progress dialog is shown again.
        Object data = getLastCustomNonConfigurationInstance();
        if (data instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) data;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    /**
     * Detaches a running task from the activity being destroyed and returns it, or null, for
     * onCreate to pick up.
     */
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
        mTask = new CreateWorkTimeRecord(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    /**
     * The reset, the type fill, the list and the task loop all use this one selector, so checked
     * positions match the query rows.
     */
    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_ADD;
    }

    private class CreateWorkTimeRecord extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public CreateWorkTimeRecord(AsyncTeamTrackingActivity activity) {
            super(activity);
        }

        /**
         * The counter advances for every user, so only checked positions are sent. With rows A, B,
         * C and A and C checked, the requests go out for A (0) and C (2). An exception stops the
         * loop, leaving earlier records created and later users unsent.
         */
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

                    // One request per user, naming that user alone. Added records are always sent
                    // as changed.
                    WorkTimeRecordingInfo info = s.getInfo();
                    // Fills in whatever times are still missing. For example, a stored start of
                    // 09:00 with no end gets an end of 09:30.
                    AddDetailFragment.setDefaultTimes(info);
                    info.setChanged(true);
                    List<User> users = new ArrayList<>();
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    info.setUsers(users);

                    // The server's returned info replaces the local one before the original is
                    // written.
                    s.setInfo(new TimrJsonApi((TimrApplication) getApplication()).createWorkTimeRecord(info).getInfo());
                    // The next entry starts at this one's end and lasts 30 minutes.
                    repo.updateOriginalWorkTimeRecordingInfo(s, false);
                }
                setSuccessful(true);
                setMessage(getString(R.string.record_added));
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
