/*
 * Screen for starting work recordings. onCreate resets the listed work copies, gives rows without
 * a type the first work time type and shows StartFragment. performOperation checks the plan
 * options and then runs StartWorkTimeRecording, which walks the same query as the list and sends
 * one start per checked user. The answer is stored in the work copy as recording and not paused. A
 * running task is carried across configuration changes through the retained non-configuration
 * instance, as in the other team screens.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.service.TimrJsonApi;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.repository.WorkTimeTypesRepository;
import com.fenverex.timr.teamtracking.teamtracking.AsyncTeamTrackingActivity;
import com.fenverex.timr.teamtracking.teamtracking.TeamTrackingAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen that lists users without a work recording and starts one for each checked user on the
 * server, from the user's work copy: start now, the last work time type and empty notes.
 */
public class StartActivity extends AsyncTeamTrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both updates run before the fragment is committed, so the list reads the reset rows.
        super.onCreate(savedInstanceState);

        // The listed work copies start now, without break and notes.
        ((TimrApplication) getApplication()).getLocalRepository()
                .resetRecordingInfoForStarting(TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, getUserSelector());
        setFirstTypeWhereNone(this, getUserSelector());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new StartFragment());
        ft.commit();

        Object data = getLastCustomNonConfigurationInstance();
        if (data instanceof TeamTrackingAsyncTask) {
            mTask = (TeamTrackingAsyncTask) data;
            mTask.setActivity(this);
            showProgressDialog(this);
        }
    }

    /**
     * Gives the rows of where without a work time type (users who never recorded) the first type,
     * the one the type lists show first.
     */
    static void setFirstTypeWhereNone(AsyncTeamTrackingActivity activity, String where) {
        // Does nothing when no types exist. Otherwise the condition becomes, for a selector X, "X
        // AND workTimeTypeId IS NULL", so rows that already have a type keep it. where is joined
        // without parentheses, so it has to be a condition that still holds as a whole when AND is
        // appended.
        List<Map<String, ?>> types = new WorkTimeTypesRepository(activity).getWorkingTimeTypes();
        if (!types.isEmpty()) {
            // A throwaway status that carries only the type id, used as the value source for the
            // bulk update.
            WorkTimeRecordingStatusWithId first = new WorkTimeRecordingStatusWithId();
            first.setInfo(new WorkTimeRecordingInfo());
            first.getInfo().setWorkTimeTypeId((Long) types.get(0).get(AdapterKeyConstants.ID));
            ((TimrApplication) activity.getApplication()).getLocalRepository().updateWorkTimeRecordingWorkTimeType(
                    TimrAndroid.WorkTimeRecordingStatus.CONTENT_URI, first, where + " AND workTimeTypeId IS NULL");
        }
    }

    /**
     * Detaches a running task and returns it, or null, for onCreate to reattach.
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
        // Starts only on a plan that allows it, as WorkStatusActivity does.
        TimrOptions options = ((TimrApplication) getApplication()).getOptions();
        // When recording is not allowed, the toast tells an expired plan apart from one that does
        // not allow it, and no task is created.
        if (!options.isWorkTimeAllowed()) {
            Toast.makeText(getApplicationContext(), getString(options.isPlanExpired()
                    ? R.string.plan_expired_message : R.string.plan_not_allowed_message), Toast.LENGTH_LONG).show();
            return;
        }
        mTask = new StartWorkTimeRecording(this);
        AsyncTaskInstrumentation.execute(mTask);
    }

    /**
     * The reset, the type fill, the list and the task loop share this selector, which keeps
     * checked positions aligned with query rows.
     */
    @Override
    public String getUserSelector() {
        return TimrAndroid.RECORDING_STATUS_FOR_START;
    }

    private class StartWorkTimeRecording extends TeamTrackingAsyncTask<Object, Integer, Void> {

        public StartWorkTimeRecording(AsyncTeamTrackingActivity activity) {
            super(activity);
        }

        /**
         * The counter advances for every user, so a position counts even when it is skipped. An
         * exception stops the loop, leaving earlier users started and later ones not sent.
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

                    // One request per user, naming that user alone.
                    WorkTimeRecordingInfo info = s.getInfo();
                    List<User> users = new ArrayList<>();
                    User u = new User();
                    u.setId(user.getId());
                    users.add(u);
                    info.setUsers(users);

                    // The request carries the work copy's info, whose start was reset when the
                    // screen opened.
                    WorkTimeRecordingStatus status = new TimrJsonApi((TimrApplication) getApplication()).startWorkTimeRecording(info);

                    s.setInfo(status.getInfo());
                    s.setCurrentlyRecording(true);
                    s.setPaused(false);
                    // Only the work copy is written here. The original is left as it was.
                    repo.updateWorkCopyWorkTimeRecordingInfo(s);
                }
                setSuccessful(true);
                setMessage(getString(R.string.recording_started));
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
