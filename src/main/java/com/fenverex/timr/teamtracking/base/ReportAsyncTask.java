package com.fenverex.timr.teamtracking.base;

import android.os.AsyncTask;

import com.fenverex.timr.teamtracking.baseclasses.AsyncReportActivity;

import java.util.List;

/**
 * Base of the server tasks of an {@link AsyncReportActivity}: loading a report list and creating
 * its PDF. The activity hands a running task to its next instance across an orientation change
 * (setActivity(null) when retained, setActivity(this) in the new instance). Subclasses set the
 * outcome with setSuccessful and setMessage and end their onPostExecute with
 * notifyActivityTaskCompleted.
 */
public abstract class ReportAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected AsyncReportActivity activity;

	private boolean successful;
	private String message;

	public ReportAsyncTask(AsyncReportActivity activity) {
		this.activity = activity;
	}

	public void setActivity(AsyncReportActivity activity) {
		this.activity = activity;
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

	/**
	 * Hands the result to the attached activity: the PDF bytes when isPdf, else the list data.
	 */
	protected void notifyActivityTaskCompleted(boolean isPdf, byte[] pdfBytes, List data) {
		if (activity != null) {
			activity.onTaskCompleted(successful, message, isPdf, pdfBytes, data);
		}
	}
}
