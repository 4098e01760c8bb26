package com.fenverex.timr.teamtracking.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.baseclasses.AsyncSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.fragments.TimrAlertDialogFragment;

/**
 * Base of the server tasks of an {@link AsyncSherlockFragmentActivity}. The activity hands a
 * running task to its next instance across an orientation change (setActivity(null) when retained,
 * setActivity(this) in the new instance), and the result goes to whichever activity is attached.
 * Subclasses set the outcome with setSuccessful and setMessage and end their onPostExecute with
 * notifyActivityTaskCompleted.
 */
public abstract class OrientationChangeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected AsyncSherlockFragmentActivity activity;

	private boolean successful;
	private String message;

	/**
	 * Set when the task completed while no activity was attached; the next attached activity gets
	 * the result.
	 */
	private boolean completedWhileDetached;

	public OrientationChangeAsyncTask(AsyncSherlockFragmentActivity activity) {
		this.activity = activity;
	}

	public void setActivity(AsyncSherlockFragmentActivity activity) {
		this.activity = activity;
		if (activity != null && completedWhileDetached) {
			completedWhileDetached = false;
			// Posted, because the activity shows its progress dialog right after attaching.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyActivityTaskCompleted();
				}
			});
		}
	}

	/**
	 * The activities start their tasks without showing the progress dialog; it is shown here and
	 * dismissed by the activity in onTaskCompleted. Without a network nothing is sent: the task is
	 * cancelled and the in-app offline dialog shown instead.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!((TimrApplication) activity.getApplication()).isOnline()) {
			cancel(true);
			TimrAlertDialogFragment.newInstance(TimrAlertDialogFragment.DIALOG_MISSING_INTERNET_CONNECTION_IN_APP).show(activity.getSupportFragmentManager(), "dialog");
			return;
		}
		activity.showProgressDialog(activity);
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	protected void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	protected boolean successful() {
		return successful;
	}

	protected void notifyActivityTaskCompleted() {
		if (activity != null) {
			activity.onTaskCompleted(successful, message);
		} else {
			completedWhileDetached = true;
		}
	}
}
