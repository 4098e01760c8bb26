/*
 * Starts project recordings for checked users who have none. onCreate resets the matching work
 * copies for starting and gives rows without a task the first bookable task. It then shows
 * StartFragment and reattaches a retained task. performOperation checks the plan and runs
 * StartProjectTimeRecording, which sends each checked user's work copy as a start request and
 * stores the answer. One selector string picks the rows that are reset, the rows that are filled
 * and the users that are sent.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.TaskRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the users without a project recording and starts one for each checked user on the
 * server, from the user's work copy: start now, the last task and billable flag, empty notes.
 */
public class StartActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listed work copies start now, without break and notes.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForStarting(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, getUserSelector());
        // Done before the fragment is shown, so every listed row already has a task to display and
        // send.
        setFirstTaskWhereNone(this, getUserSelector());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new StartFragment());
        transaction.commit();

        Object retVal = getLastCustomNonConfigurationInstance();
        if (retVal instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) retVal;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    /**
     * Gives the rows of where without a task (users who never recorded) the first bookable task and
     * its billable flag.
     */
    static void setFirstTaskWhereNone(AsyncTeamTrackingActivity activity, String where) {
        LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
        for (Map<String, ?> task : new TaskRepository(activity).getTasks()) {
            // Only the first bookable task in repository order is used, and break stops after it.
            // With no bookable task nothing is written.
            if ((Boolean) task.get(AdapterKeyConstants.BOOKABLE)) {
                ProjectTimeRecordingStatusWithId first = new ProjectTimeRecordingStatusWithId();
                first.setInfo(new ProjectTimeRecordingInfo());
                // The casts expect ID to hold a Long and BILLABLE a Boolean.
                first.getInfo().setTaskId((Long) task.get(AdapterKeyConstants.ID));
                first.getInfo().setBillable((Boolean) task.get(AdapterKeyConstants.BILLABLE));
                // The extra condition limits the change to rows whose taskId is null; selector S
                // becomes "S AND taskId IS NULL". Billable is written first: once the task is set,
                // those rows no longer match, so the reverse order would skip them.
                localRepository.updateProjectTimeRecordingInfoBillable(TimrAndroid.ProjectTimeRecordingStatus.CONTENT_URI, first, where + " AND taskId IS NULL");
                localRepository.updateProjectTimeRecordingInfoTask(first, where + " AND taskId IS NULL");
                break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mTask != null) {
            // The dialog belongs to the window being destroyed; the next onCreate shows it again
            // for the retained task.
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation() {
        // Starts only on a plan that allows it, as ProjectStatusActivity does.
        TimrOptions options = ((TimrApplication) getApplication()).getOptions();
        // The plan is checked before any request, so nothing is sent when starting is not allowed.
        if (!options.isProjectTimeAllowed()) {
            Toast.makeText(getApplicationContext(), getString(options.isPlanExpired()
                    ? R.string.plan_expired_message : R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
            return;
        }
        mTask = new StartProjectTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_START;
    }

    private class StartProjectTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public StartProjectTimeRecording(AsyncTeamTrackingActivity a) {
            super(a);
        }

        protected Void doInBackground(Object... inputs) {
            try {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();
                // Row i of the list is user i of the same query.
                int i = 0;
                // The index counts every user, checked or not, so the query must list users in the
                // list's order; unchecked rows still advance i before continue.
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
                    // Replaces the users on the work copy's info, so the request names only this
                    // user.
                    status.getInfo().setUsers(users);

                    // The work copy's info itself is the request body, carrying the start, task
                    // and billable flag that onCreate and the list left in it. An exception ends
                    // the loop, keeping earlier users started and stored.
                    ProjectTimeRecordingStatus started = new TimrJsonApi((TimrApplication) getApplication()).startProjectTimeRecording(status.getInfo());

                    // The answer's info is stored, but the running and paused flags are set
                    // locally.
                    status.setInfo(started.getInfo());
                    status.setCurrentlyRecording(true);
                    status.setPaused(false);
                    localRepository.updateWorkCopyProjectTimeRecordingInfo(status);
                }
                setSuccessful(true);
                // The success message is set only after every checked user was started.
                setMessage(getString(R.string.recording_started));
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
