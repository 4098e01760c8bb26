/*
 * Hosts DeleteFragment and runs the deletion of the checked users' project-time recordings in the
 * background. performOperation starts a task that walks the users loaded with the delete selector,
 * asks the server to delete each checked user's recording and writes the server's answer into the
 * local work copy. The running task is kept across configuration changes.
 * onRetainCustomNonConfigurationInstance detaches it from the old activity, and onCreate
 * reattaches it and shows the progress dialog again. The fragment's list and the task both load
 * users with the same selector, so list positions line up with the loop's order.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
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

public class DeleteActivity extends AsyncTeamTrackingActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Create new fragment and transaction
        Fragment newFragment = new DeleteFragment();
        // The fragment is replaced on every onCreate, recreation included, so the screen always
        // shows a fresh DeleteFragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment
        transaction.replace(R.id.fragment_container, newFragment);

        // Commit the transaction
        transaction.commit();

        // A task handed back here came from onRetainCustomNonConfigurationInstance of the previous
        // instance and is still running, so it is rebound to this activity and the dialog is shown
        // again.
        Object retVal = getLastCustomNonConfigurationInstance();
        if (retVal instanceof TeamTrackingAsyncTask)
        {
            mTask = (TeamTrackingAsyncTask) retVal;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        if (mTask != null)
        {
            // The dialog belongs to the old window, and clearing the task's activity stops it from
            // reaching the instance that is being torn down.
            dismissProgressDialog();
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation()
    {
        // Keeping the task in mTask lets onRetainCustomNonConfigurationInstance hand it to the
        // next instance.
        mTask = new DeleteProjectTimeRecording(this);
	    AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector()
    {
        // ProjectListFragment.getUsers and the task loop both use this selector, so both queries
        // have to return the same users in the same order for checked positions to match.
        return TimrAndroid.RECORDING_STATUS_FOR_DELETE;
    }

    private class DeleteProjectTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void>
    {
        public DeleteProjectTimeRecording(AsyncTeamTrackingActivity a)
        {
            super(a);
        }

        protected Void doInBackground(Object... inputs)
        {
            try
            {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();

                // i advances for every loaded user, checked or not; e.g. with users A, B, C and
                // only position 1 checked, only B is deleted.
                int i = 0;
                for (User user : localRepository.loadProjectTimeRecordingStatus(getUserSelector(), null))
                {
                    if (listView.isItemChecked(i++))
                    {
                        ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = (ProjectTimeRecordingStatusWithId) user.getProjectTimeRecordingStatus();

                        // The request carries a new user with only the id and the current
                        // recording info, wrapped in a one-element list inside a new info object.
                        User deleteForUser = new User();
                        deleteForUser.setId(user.getId());
                        deleteForUser.setProjectTimeRecordingStatus(new ProjectTimeRecordingStatus());
                        deleteForUser.getProjectTimeRecordingStatus().setInfo(projectTimeRecordingStatus.getInfo());
                        List<User> deleteForUsers = new ArrayList<User>();
                        deleteForUsers.add(deleteForUser);

                        ProjectTimeRecordingInfo deleteInfo = new ProjectTimeRecordingInfo();
                        deleteInfo.setUsers(deleteForUsers);

                        // A separate API client and server call is made for each checked user.
                        TimrJsonApi timrJsonApi = new TimrJsonApi((TimrApplication) getApplication());
                        ProjectTimeRecordingStatus deleted = timrJsonApi.deleteProjectTimeRecording(deleteInfo);

                        // The server's returned info replaces the local info, and the status is
                        // marked as neither recording nor paused before the work copy is updated.
                        projectTimeRecordingStatus.setInfo(deleted.getInfo());
                        projectTimeRecordingStatus.setCurrentlyRecording(false);
                        projectTimeRecordingStatus.setPaused(false);
                        localRepository.updateWorkCopyProjectTimeRecordingInfo(projectTimeRecordingStatus);
                    }
                }

                // Success is only reported once every user has been processed; an exception ends
                // the loop early, leaves earlier deletions in place and reports the exception's
                // message instead.
                setSuccessful(true);
                setMessage(getString(R.string.recording_deleted));
            }
            catch (Exception e)
            {
                setSuccessful(false);
                setMessage(e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void v)
        {
            // Runs after doInBackground returns, letting the activity act on the success flag and
            // message set above.
            notifyActivityTaskCompleted();
        }
    }
}
