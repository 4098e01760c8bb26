/*
 * Hosts PauseFragment and pauses the checked users' running project-time recordings in the
 * background. performOperation starts a task that walks the users loaded with the pause selector
 * and sends a pause request for each checked one. It then stores the server's returned info in the
 * local work copy, marked as recording and paused. The task survives configuration changes through
 * the retained non-configuration instance: it is detached and its dialog dismissed on the way out,
 * then reattached with the dialog shown again in onCreate. Because the list and the loop share one
 * selector, checked positions map onto the loop's users by index.
 */
package com.fenverex.timr.teamtracking.teamtracking.project;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class PauseActivity extends AsyncTeamTrackingActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Create new fragment and transaction
        Fragment newFragment = new PauseFragment();
        // The fragment is replaced on every onCreate, so a recreated activity also shows a fresh
        // PauseFragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment
        transaction.replace(R.id.fragment_container, newFragment);

        // Commit the transaction
        transaction.commit();

        // A non-null task here is one still running from before a configuration change; it is
        // rebound so its completion reaches this instance.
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
            dismissProgressDialog();
            // Detaches the task so it keeps no reference to the activity being destroyed.
            mTask.setActivity(null);
        }
        return mTask;
    }

    @Override
    public void performOperation()
    {
        // Storing the task in mTask is what allows it to be retained across a configuration
        // change.
        mTask = new PauseProjectTimeRecording(this);
	    AsyncTaskInstrumentation.execute(mTask);
    }

    @Override
    public String getUserSelector()
    {
        // The same selector drives the list's rows and the task's loop, so both have to return
        // users in the same order.
        return TimrAndroid.RECORDING_STATUS_FOR_PAUSE;
    }

    private class PauseProjectTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void>
    {
        public PauseProjectTimeRecording(AsyncTeamTrackingActivity a)
        {
            super(a);
        }

        protected Void doInBackground(Object... inputs)
        {
            try
            {
                LocalRepository localRepository = ((TimrApplication) activity.getApplication()).getLocalRepository();

                int i = 0;
                // i counts every loaded user, so it matches the list position whether or not the
                // row is checked.
                for (User user : localRepository.loadProjectTimeRecordingStatus(getUserSelector(), null))
                {
                    if (listView.isItemChecked(i++))
                    {
                        ProjectTimeRecordingStatusWithId projectTimeRecordingStatus = (ProjectTimeRecordingStatusWithId) user.getProjectTimeRecordingStatus();

                        ProjectTimePausingInfo pausingInfo = new ProjectTimePausingInfo();
                        // Pause time is the moment of the request, and the time zone is worked out
                        // for that instant from the device's default zone.
                        pausingInfo.setDateTime(new Date());
                        pausingInfo.setTimeZone(TimeUtils.getTimezone(pausingInfo.getDateTime(), TimeZone.getDefault()));

                        List<User> pausingUsers = new ArrayList<User>();
                        // Only the user's id is sent, in a one-element list; no recording info
                        // goes with the pause request.
                        User pausingUser = new User();
                        pausingUser.setId(user.getId());
                        pausingUsers.add(pausingUser);
                        pausingInfo.setUsers(pausingUsers);

                        TimrJsonApi timrJsonApi = new TimrJsonApi((TimrApplication) getApplication());
                        ProjectTimeRecordingStatus paused = timrJsonApi.pauseProjectTimeRecording(pausingInfo);

                        // A paused recording still counts as current, so currentlyRecording stays
                        // true while paused is set to true.
                        projectTimeRecordingStatus.setInfo(paused.getInfo());
                        projectTimeRecordingStatus.setCurrentlyRecording(true);
                        projectTimeRecordingStatus.setPaused(true);
                        localRepository.updateWorkCopyProjectTimeRecordingInfo(projectTimeRecordingStatus);
                    }
                }

                // Reached only when every checked user was paused; an exception stops the loop,
                // keeps the pauses already sent and reports the exception's message.
                setSuccessful(true);
                setMessage(getString(R.string.recording_paused));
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
            // Runs after the background work and hands the result over to the activity.
            notifyActivityTaskCompleted();
        }
    }
}
