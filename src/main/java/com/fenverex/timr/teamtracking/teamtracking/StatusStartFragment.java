/*
 * Abstract base for the status screen before tracking starts: it wires the start button to the
 * host activity and, while resumed, follows the clock by setting the activity's start date to now
 * on each time tick. Once a picker dialog has marked the date as changed, ticks stop overwriting
 * the chosen start.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;

import java.util.Date;

public abstract class StatusStartFragment extends StatusDetailFragment implements TimeTickListener {

    protected TimrApplication application;

    OnClickListener clickListener;

    boolean changeAllowed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        clickListener = (OnClickListener) getActivity();
        application = (TimrApplication) getActivity().getApplication();

        changeAllowed = application.getOptions().isEditWorkTimeAllowed();

        setHasOptionsMenu(true);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        application.registerForTimeTick(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        application.unregisterFromTimeTick(this);
    }

    protected void initViews() {
        View view = getView();
        view.findViewById(R.id.btn_start).setOnClickListener(clickListener);
    }

    @Override
    public void timeTick() {
        StatusActivity activity = (StatusActivity) getActivity();

        if (!activity.isDateChanged()) {
            activity.setStartDate(new Date());
        }

    }

    /** Create and show a date/time picker dialog as designated by the type. */
    public void showPickerDialog(int type, Date date) {
        DialogFragment newFragment = StatusDateTimeSelectDialogFragment.newInstance(type, date);
        newFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Offered only when work-time edits are allowed, as read when the menu is created.
        if (application.getOptions().isEditWorkTimeAllowed()) {
            menu.add(getString(R.string.add)).setIcon(R.drawable.ic_menu_add)
                    .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

}
