/*
 * Abstract base for a status screen with a running entry: after the activity is created it caches
 * the application, its options and its LocalRepository, then wires the date and time buttons to
 * itself and stop and delete to the host activity. Between onResume and onPause it is registered
 * for the application's time ticks, so subclasses, which must supply timeTick, receive ticks only
 * while resumed. Date and time buttons open a StatusDateTimeSelectDialogFragment, and both they
 * and the add menu item depend on work-time edits being allowed.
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
import com.fenverex.timr.teamtracking.repository.LocalRepository;

import java.util.Date;

public abstract class StatusRunningFragment extends StatusDetailFragment implements OnClickListener, TimeTickListener {

    protected OnClickListener clickListener;

    protected TimrApplication application;

    /**
     * Taken from the application in onActivityCreated; it is null before that call.
     */
    protected LocalRepository localRepository;

    protected boolean changeAllowed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement OnClickListener; stop and delete clicks are forwarded
        // to it.
        clickListener = (OnClickListener) getActivity();
        application = (TimrApplication) getActivity().getApplication();

        changeAllowed = application.getOptions().isEditWorkTimeAllowed();

        localRepository = application.getLocalRepository();

        setHasOptionsMenu(true);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so ticks stop once the fragment is paused.
        application.registerForTimeTick(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        application.unregisterFromTimeTick(this);
    }

    protected void initViews() {
        View view = getView();
        view.findViewById(R.id.btn_start_date).setOnClickListener(this);
        view.findViewById(R.id.btn_start_time).setOnClickListener(this);
        view.findViewById(R.id.btn_end_date).setOnClickListener(this);
        view.findViewById(R.id.btn_end_time).setOnClickListener(this);
        view.findViewById(R.id.btn_stop).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
    }

    /** Create and show a date/time picker dialog as designated by the type. */
    public void showPickerDialog(int type, Date date) {
        DialogFragment newFragment = StatusDateTimeSelectDialogFragment.newInstance(type, date);
        newFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }

    @Override
    public void onClick(View v) {
        // The option is read again on each click rather than taken from changeAllowed; when it is
        // off, the date and time buttons do nothing.
        if (application.getOptions().isEditWorkTimeAllowed()) {
            switch (v.getId()) {
                case R.id.btn_start_time:
                    showPickerDialog(StatusDateTimeSelectDialogFragment.TIME_START, ((StatusActivity) getActivity())
                            .getStartDate());
                    break;

                case R.id.btn_start_date:
                    showPickerDialog(StatusDateTimeSelectDialogFragment.DATE_START, ((StatusActivity) getActivity())
                            .getStartDate());
                    break;

                case R.id.btn_end_time:
                    showPickerDialog(StatusDateTimeSelectDialogFragment.TIME_END, ((StatusActivity) getActivity())
                            .getEndDate());
                    break;

                case R.id.btn_end_date:
                    showPickerDialog(StatusDateTimeSelectDialogFragment.DATE_END, ((StatusActivity) getActivity())
                            .getEndDate());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add item is created without an explicit id, so handlers see it under the default
        // item id; it appears only when work-time edits are allowed.
        if (application.getOptions().isEditWorkTimeAllowed()) {
            menu.add(getString(R.string.add)).setIcon(R.drawable.ic_menu_add)
                    .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

}
