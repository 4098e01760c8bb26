/*
 * Prepares the originals for adding, shows AddFragment and, when asked, sends the records in a
 * background task. onCreate resets each original listed by the add selector and reattaches a task
 * kept from the previous instance. The task walks the same query that fills the list and sends one
 * record for each checked row. The server's answer is then written back as that user's original.
 * onRetainCustomNonConfigurationInstance detaches the running task so the next instance can take
 * over its result.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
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
 * Lists all users and adds a past project time record for each checked user on the server, with
 * the values of the user's original (edited in AddDetailFragment).
 */
public class AddActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listed originals start without break, notes and changed flag.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForAdding(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, getUserSelector());
        StartActivity.setFirstTaskWhereNone(this, getUserSelector());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add: after an orientation change this swaps out the restored
        // fragment instead of stacking a second one over it.
        transaction.replace(R.id.fragment_container, new AddFragment());
        transaction.commit();

        // A task handed over by the previous instance is attached again. If it finished while
        // detached, setActivity posts its result. The dialog is shown again because the old
        // instance dismissed it.
        Object retVal = getLastCustomNonConfigurationInstance();
        if (retVal instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) retVal;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Dismissing before detaching closes the dialog with the old window. With no activity set,
        // a task that completes marks itself completed while detached. If no task runs, null is
        // returned.
        if (mTask != null) {
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        // mTask is kept so an orientation change can hand it over; the progress dialog is shown by
        // the task's onPreExecute.
        mTask = new CreateProjectTimeRecord(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        // The same selector drives the reset in onCreate, the query the task walks and the for-all
        // updates in AddDetailFragment.
        return TimrAndroid.RECORDING_STATUS_FOR_ADD;
    }

    private class CreateProjectTimeRecord extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public CreateProjectTimeRecord(AsyncTeamTrackingActivity a) {
            super(a);
        }

        /**
         * Runs off the main thread. Any exception ends the loop with the failure and the
         * exception's message. Records sent before the failure stay sent, and their originals stay
         * updated.
         */
        protected Void doInBackground(Object... inputs) {
            try {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
                // Row i of the list is user i of the same query.
                int i = 0;
                for (User user : localRepository.loadProjectTimeRecordingStatus(getUserSelector(), null)) {
                    // i grows for every user, checked or not, so it stays equal to the row index.
                    if (!listView.isItemChecked(i++)) {
                        continue;
                    }
                    // The cast depends on the repository returning the stored subclass with its
                    // row id; anything else throws, and the catch below turns that into a failure.
                    ProjectTimeRecordingStatusWithId status = (ProjectTimeRecordingStatusWithId) user.getProjectTimeRecordingStatus();

                    // One request per user, naming that user alone.
                    // Added records are always sent as changed.
                    AddDetailFragment.setDefaultTimes(status.getInfo());
                    status.getInfo().setChanged(true);
                    List<User> users = new ArrayList<User>();
                    // Only the id is set on the fresh User, so the request carries none of the
                    // listed user's names or statuses.
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    status.getInfo().setUsers(users);

                    // The info in the server's answer replaces the sent one, so the stored
                    // original takes the server's values.
                    status.setInfo(new TimrJsonApi((TimrApplication) getApplication()).createProjectTimeRecord(status.getInfo()).getInfo());
                    // The next entry starts at this one's end and lasts 30 minutes.
                    localRepository.updateOriginalProjectTimeRecordingInfo(status, false);
                }
                // Success is set only after every checked user has been sent.
                setSuccessful(true);
                setMessage(getString(R.string.record_added));
            } catch (Exception e) {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread; the result goes to the attached activity or waits until one is
         * attached.
         */
        protected void onPostExecute(Void v) {
            notifyActivityTaskCompleted();
        }
    }
}
