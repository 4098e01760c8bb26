package com.fenverex.timr.teamtracking.baseclasses;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.BaseAsyncFragmentTask;

/**
 * Base for fragments that run a background task behind a progress dialog and get the result
 * through onTaskCompleted.
 */
@Instrumented
public abstract class AsyncFragment extends Fragment implements TraceFieldInterface {

	/**
	 * Called from the {@link BaseAsyncFragmentTask} after doing its task in the background.
	 * 
	 * @param success if the task has been completed successfully or not
	 * @param status the status
	 */
	public abstract void onTaskCompleted(boolean success, String status);

	/**
	 * Holds whether the fragment is showing dialog.
	 */
	protected boolean mShownDialog;

	/**
	 * Used for orientation changes.
	 */
	protected BaseAsyncFragmentTask mTask;

	protected ProgressDialog dialog;

	/**
	 * Shows a progress dialog.
	 */
	public void showProgressDialog(Context context) {
		// Set before showing so onPause knows there is a dialog to dismiss.
		mShownDialog = true;
		dialog = new ProgressDialog(context);
		dialog.setMessage(getString(R.string.progress_dialog_message));
		dialog.show();
	}

	/**
	 * Dismisses the progress dialog if it is shown.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Dismissing on pause keeps the dialog from outliving the window it was created for, e.g.
		// across an orientation change.
		if (mShownDialog) {
			dismissProgressDialog();
		}
	}

	/**
	 * A task detached when the state was saved, while this fragment itself stayed, is attached
	 * again, so its result still reaches this fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mTask != null) {
			mTask.setFragment(this);
		}
	}

	public void dismissProgressDialog() {
		mShownDialog = false;

		if (dialog != null) {
			try {
				// dismiss throws IllegalArgumentException when the dialog's window is already
				// detached. The reference is cleared either way.
				dialog.dismiss();
			} catch (IllegalArgumentException ignored) {}
			dialog = null;
		}
	}

	// Trace is supplied by the New Relic agent and not used here
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	@Override
	public void onStart() {
		super.onStart();		
		// Tells the application state monitor this screen is in the foreground. onStop reports the
		// matching stop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
