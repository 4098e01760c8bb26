/*
 * Lists the users whose work time recording status the repository returns, and opens a per-user
 * work time screen when a row is tapped. Each row shows two lines: a date and time, then the name
 * of the work time type. The date and time is the recording start if the user is recording,
 * otherwise the current time. Each row also shows a pause or recording icon. A tap stores the
 * user's id on StatusActivity, then swaps in the running or the start screen depending on that
 * user's stored status. onResume asks the adapter to redraw, so rows show changes made on those
 * screens once the user comes back.
 */
package com.fenverex.timr.teamtracking.teamtracking.work;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.User;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatusWithId;
import com.fenverex.timr.teamtracking.json.model.WorkTimeType;
import com.fenverex.timr.teamtracking.provider.TimrAndroid;
import com.fenverex.timr.teamtracking.repository.LocalRepository;
import com.fenverex.timr.teamtracking.teamtracking.StatusActivity;
import com.fenverex.timr.teamtracking.teamtracking.StatusFragment;
import com.fenverex.timr.teamtracking.teamtracking.UserStatusAdapter;

import java.util.Date;
import java.util.List;

public class WorkStatusFragment extends StatusFragment {

    /**
     * Set in onActivityCreated; the click listener and both adapter overrides read it, so none of
     * them may run before that method.
     */
    LocalRepository localRepository;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the attached activity to reach the application, which is why this is done here and
        // not in a constructor.
        localRepository = ((TimrApplication) getActivity().getApplication()).getLocalRepository();
        setHasOptionsMenu(true);

        ListView lv = getListView();
        // These values are raw pixels, not density-independent units.
        lv.setPadding(16, 16, 16, 16);

        lv.setTextFilterEnabled(false);
        lv.setScrollContainer(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row view's tag is cast to UserListItemHolder; its userId identifies the
                // tapped user.
                UserStatusAdapter.UserListItemHolder holder = (UserStatusAdapter.UserListItemHolder) v.getTag();

                StatusActivity activity = (StatusActivity) getActivity();
                // Written before the transaction, because the running and start fragments read
                // activity.userId when they set up their views.
                activity.userId = holder.userId;
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                WorkTimeRecordingStatusWithId currentWorkTimeRecordingStatusWithId = localRepository.loadWorkCopyWorkTimeRecordingStatus(holder.userId);
                // A user who is currently recording gets the running screen, which offers pause or
                // resume; anyone else gets the start screen.
                if (currentWorkTimeRecordingStatusWithId.isCurrentlyRecording()) {
                    ft.replace(R.id.fragment_container, new WorkStatusRunningFragment());
                } else {
                    ft.replace(R.id.fragment_container, new WorkStatusStartFragment());
                }
                // Putting the transaction on the back stack lets the back key return to this list,
                // which then runs onResume.
                ft.addToBackStack("");
                ft.commit();
            }
        });

        // Must come after the repository is assigned, because createListAdapter calls getUsers,
        // which queries localRepository.
        setListAdapter(createListAdapter());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The user list stays as it was loaded at creation. The row text and icon overrides reload
        // each user's status every time they are called, so a redraw shows the new state.
        BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
        adapter.notifyDataSetChanged();
    }

    private UserStatusAdapter createListAdapter() {
        return new UserStatusAdapter(getActivity(), getUsers()) {
            @Override
            protected String getRecordingInfoText(long userId) {
                StringBuilder builder = new StringBuilder();
                // Example: a user recording since 08:30 gets the start date and 08:30, a newline,
                // then the type name; a user who is not recording gets today's date and the
                // current time instead.
                WorkTimeRecordingStatus status = localRepository.loadWorkCopyWorkTimeRecordingStatus(userId);
                WorkTimeRecordingInfo info = status.getInfo();
                WorkTimeType workTimeType = localRepository.loadWorkTimeType(info.getWorkTimeTypeId());
                if (status.isCurrentlyRecording()) {
                    Date startTime = info.getStartTime();
                    builder.append(DateUtils.formatDateTime(getContext(), startTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                } else {
                    builder.append(DateUtils.formatDateTime(getContext(), new Date().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                }
                builder.append("\n");
                // If no work time type is found for the stored id, the second line reads "na".
                builder.append((workTimeType != null) ? workTimeType.getName() : "na");
                return builder.toString();
            }

            @Override
            protected Drawable getRecordingIconDrawable(long userId) {
                WorkTimeRecordingStatus status = localRepository.loadWorkCopyWorkTimeRecordingStatus(userId);
                Drawable drawable = null;
                // No icon (null) is returned when there is no status or nothing is recording;
                // paused is checked first, so a paused recording shows the pause icon, not the
                // recording one.
                if (status != null && status.isCurrentlyRecording()) {
                    if (status.isPaused()) {
                        drawable = getResources().getDrawable(R.drawable.pause);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.recording);
                    }
                }
                return drawable;
            }
        };
    }

    /**
     * @return The users whose work time recording status is of type 0
     */
    protected List<User> getUsers() {
        return localRepository.loadWorkTimeRecordingStatus(TimrAndroid.RECORDING_STATUS_FOR_STATUS, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the base class; no layout is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
}
