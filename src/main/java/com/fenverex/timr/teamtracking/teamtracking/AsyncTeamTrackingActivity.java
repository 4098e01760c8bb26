/*
 * Base activity for team-tracking screens that host a fragment in R.id.fragment_container and run
 * a TeamTrackingAsyncTask. Location updates are registered while the activity is resumed and
 * unregistered when it pauses. Subclasses start their work through performOperation; completion
 * comes back through onTaskCompleted, which closes the screen and, on failure, opens
 * AuthenticationActivity. While a detail fragment is showing, the selected userId is saved with
 * the instance state.
 */
package com.fenverex.timr.teamtracking.teamtracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenverex.timr.teamtracking.AuthenticationActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;

public abstract class AsyncTeamTrackingActivity extends SherlockFragmentActivity {

    /**
     * Background task currently running; cleared to null once it reports completion.
     */
    protected TeamTrackingAsyncTask mTask;
    /**
     * Whether the progress dialog is meant to be visible; set in showProgressDialog and cleared in
     * dismissProgressDialog.
     */
    protected boolean mShownDialog;
    public ListView listView;
    public Long userId;

    protected ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        ActionBar abar = getSupportActionBar();
        abar.setTitle("");
        abar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimrApplication application = (TimrApplication) getApplication();
        if (!application.isLocationServiceRegistered()) {
            application.registerLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        TimrApplication application = (TimrApplication) getApplication();
        if (application.isLocationServiceRegistered()) {
            application.unregisterLocationUpdates();
        }
    }

    public void showProgressDialog(Context context) {
        this.mShownDialog = true;
        dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.progress_dialog_message));
        dialog.show();
    }

    public void dismissProgressDialog() {
        this.mShownDialog = false;

        try {
            dialog.dismiss();
            dialog = null;
        } catch (NullPointerException npe) {
            // dialog may already be null
        }
    }

    /**
     * Dismisses the dialog, shows the message as a long toast and finishes the activity. An
     * unsuccessful result additionally starts AuthenticationActivity.
     */
    public void onTaskCompleted(boolean successful, String message) {
        dismissProgressDialog();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        mTask = null;
        finish();

        if (!successful) {
            finish();
            Intent intent = new Intent(this, AuthenticationActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Back goes to the default handling only while a DetailFragment or TaskSearchFragment is
     * showing, which returns the user to the previous fragment. From any other fragment, the
     * activity closes directly.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof DetailFragment || current instanceof TaskSearchFragment) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Stores a "detail" flag and the selected userId under "userId" when a DetailFragment is
     * showing, so a recreated activity can tell that a detail view was open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof DetailFragment) {
            outState.putBoolean("detail", true);
            outState.putLong("userId", userId);
        }
    }

    /**
     * Implemented by subclasses to start their background work.
     */
    public abstract void performOperation();

    public abstract String getUserSelector();

}
