/*
 * Screen logic for entering a new status entry: once the host activity exists, it caches that
 * activity as the handler for save and cancel, reads whether work-time edits are permitted, and
 * wires the four date and time buttons to itself. Each date or time button opens a
 * StatusDateTimeSelectDialogFragment seeded with the StatusActivity's current start or end date,
 * and that dialog writes the picked value back into the activity. Menu selections either go back
 * or swap in a WorkStatusAddFragment.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.teamtracking.work.WorkStatusAddFragment;

import java.util.Date;

public class StatusAddFragment extends StatusDetailFragment implements OnClickListener {

    /**
     * The host activity acts as the handler for save and cancel; the cast in onActivityCreated
     * requires it to implement OnClickListener, otherwise a ClassCastException is thrown.
     */
    protected OnClickListener clickListener;

    protected TimrApplication application;

    protected boolean changeAllowed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        clickListener = (OnClickListener) getActivity();
        application = (TimrApplication) getActivity().getApplication();

        changeAllowed = application.getOptions().isEditWorkTimeAllowed();

        setHasOptionsMenu(true);
        initViews();
    }

    /**
     * getView() must be non-null here, which holds only when a view was created earlier in the
     * lifecycle; save and cancel go to the activity while the date and time buttons stay with this
     * fragment.
     */
    protected void initViews() {
        View view = getView();
        view.findViewById(R.id.btn_save).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_start_date).setOnClickListener(this);
        view.findViewById(R.id.btn_start_time).setOnClickListener(this);
        view.findViewById(R.id.btn_end_date).setOnClickListener(this);
        view.findViewById(R.id.btn_end_time).setOnClickListener(this);
    }

    /** Create and show a date/time picker dialog as designated by the type. */
    public void showPickerDialog(int type, Date date) {
        DialogFragment newFragment = StatusDateTimeSelectDialogFragment.newInstance(type, date);
        newFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }

    @Override
    public void onClick(View v) {
        // Start buttons seed the picker with the activity's start date and end buttons with its
        // end date; the constant tells the dialog both which picker to build and which date to
        // write back.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            // Any item other than Up replaces the container content with a WorkStatusAddFragment
            // and records the transaction on the back stack, so Back pops it and restores the
            // previous fragment.
            default:
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, new WorkStatusAddFragment());
                ft.addToBackStack("");
                ft.commit();
                break;
        }
        return true;
    }
}
