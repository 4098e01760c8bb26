package com.fenverex.timr.teamtracking.teamtracking;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the server tasks of an {@link AsyncTeamTrackingActivity}, the team twin of
 * OrientationChangeAsyncTask: the activity hands a running task to its next instance across an
 * orientation change, and the result goes to whichever activity is attached. Subclasses set the
 * outcome with setSuccessful and setMessage and end their onPostExecute with
 * notifyActivityTaskCompleted.
 */
public abstract class TeamTrackingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected AsyncTeamTrackingActivity activity;

	private boolean successful;
	private String message;
	private boolean completedWhileDetached;

	public TeamTrackingAsyncTask(AsyncTeamTrackingActivity activity) {
		this.activity = activity;
	}

	public void setActivity(AsyncTeamTrackingActivity activity) {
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
	 * dismissed by the activity in onTaskCompleted.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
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
