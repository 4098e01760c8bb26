package com.fenverex.timr.teamtracking.baseclasses;

import android.app.ProgressDialog;
import android.content.Context;

import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.OrientationChangeAsyncTask;

/**
 * Activity counterpart of AsyncFragment for tasks that must survive orientation changes.
 */
public abstract class AsyncSherlockFragmentActivity extends TrackedSherlockFragmentActivity {

	/**
	 * Called from the {@link OrientationChangeAsyncTask} after doing its task in the background.
	 * 
	 * @param success if the task has been completed successfully or not
	 * @param status the status
	 */
	public abstract void onTaskCompleted(boolean success, String status);

	/**
	 * Holds whether the activity is showing dialog.
	 */
	protected boolean mShownDialog;

	/**
	 * Used for orientation changes.
	 */
	protected OrientationChangeAsyncTask mTask;

	protected ProgressDialog dialog;

	/**
	 * Shows a progress dialog.
	 */
	public void showProgressDialog(Context context) {
		mShownDialog = true;
		dialog = new ProgressDialog(context);
		dialog.setMessage(getString(R.string.progress_dialog_message));
		dialog.show();
	}

	public void dismissProgressDialog() {
		mShownDialog = false;

		// A null dialog or a detached window makes dismiss throw. Both are swallowed, and dialog
		// stays set if dismiss threw.
		try {
			dialog.dismiss();
			dialog = null;
		} catch (NullPointerException | IllegalArgumentException ignored) {}

	}

}
