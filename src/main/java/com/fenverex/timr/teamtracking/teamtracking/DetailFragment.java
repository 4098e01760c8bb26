/*
 * Base fragment for detail screens with start and end date and time buttons. While resumed, it is
 * registered with the application for time ticks, so subclasses receive a timeTick call each
 * minute. It also enables the options menu and routes any menu item to the activity's back
 * handling.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.receiver.TimeTickListener;

import java.util.Date;

public abstract class DetailFragment extends SherlockFragment implements View.OnClickListener, TimeTickListener {

    /**
     * Dates last set through setStartDate and setEndDate and shown on the matching buttons.
     */
    protected Date startDate;
    protected Date endDate;
    protected boolean dateChanged;
    protected boolean touched;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Enables onOptionsItemSelected below, which treats any item, such as the action bar up
        // button, as a back press.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the date, then shows its date part in the locale's date format and its time part on
     * the time button. Either button may be absent from the layout and is then skipped. The
     * fragment's view must already exist, because getView is dereferenced.
     */
    public void setStartDate(Date date) {
        this.startDate = date;
        Button btnSetStartDate = (Button) getView().findViewById(R.id.btn_start_date);
        if (btnSetStartDate != null)
            btnSetStartDate.setText(DateFormat.getDateFormat(getActivity()).format(date)
                    .toString());

        Button btnSetStartTime = (Button) getView().findViewById(R.id.btn_start_time);
        if (btnSetStartTime != null)
            btnSetStartTime.setText(DateUtils.formatDateTime(getActivity(), date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Mirror of setStartDate for the end date and end time buttons.
     */
    public void setEndDate(Date date) {
        this.endDate = date;
        Button btnSetEndDate = (Button) getView().findViewById(R.id.btn_end_date);
        if (btnSetEndDate != null)
            btnSetEndDate.setText(DateFormat.getDateFormat(getActivity()).format(date)
                    .toString());

        Button btnSetEndTime = (Button) getView().findViewById(R.id.btn_end_time);
        if (btnSetEndTime != null)
            btnSetEndTime.setText(DateUtils.formatDateTime(getActivity(), date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME));
    }

    public void setDateChanged(boolean changed) {
        this.dateChanged = changed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means the fragment receives ticks only
        // while it is resumed.
        TimrApplication application = (TimrApplication) getActivity().getApplication();
        application.registerForTimeTick(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        TimrApplication application = (TimrApplication) getActivity().getApplication();
        application.unregisterFromTimeTick(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
