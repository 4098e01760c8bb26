package com.fenverex.timr.teamtracking.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fenverex.timr.teamtracking.baseclasses.AsyncFragment;

import java.io.Serializable;

/**
 * Base of the server tasks of an {@link AsyncFragment}. The fragment saves a running task in its
 * state (setFragment(null) before saving, setFragment(this) after restoring), and the result goes
 * to whichever fragment is attached. Subclasses set the outcome with setSuccessful and setMessage
 * and end their onPostExecute with notifyFragmentTaskCompleted.
 */
public abstract class BaseAsyncFragmentTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements Serializable {

	private static final long serialVersionUID = -2207453296530924413L;

	protected transient AsyncFragment fragment;

	private boolean successful;
	private String message;

	/**
	 * Set when the task completed while no fragment was attached; the next attached fragment gets
	 * the result.
	 */
	private boolean completedWhileDetached;

	/**
	 * A running task cannot go on from bytes, and the fragments' inner task classes would write
	 * their fragment with it; so a state written out (as when the app goes to the background)
	 * holds null in its place. A state kept in memory, as across a rotation, keeps the task itself.
	 */
	protected Object writeReplace() {
		return null;
	}

	public BaseAsyncFragmentTask(AsyncFragment fragment) {
		this.fragment = fragment;
	}

	public void setFragment(AsyncFragment fragment) {
		this.fragment = fragment;
		if (fragment != null && completedWhileDetached) {
			completedWhileDetached = false;
			// Posted, so the fragment has finished attaching when the result arrives.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyFragmentTaskCompleted();
				}
			});
		}
	}

	/**
	 * The fragments start their tasks without showing the progress dialog; it is shown here and
	 * dismissed by the fragment in onTaskCompleted.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		fragment.showProgressDialog(fragment.getActivity());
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

	protected void notifyFragmentTaskCompleted() {
		if (fragment != null) {
			fragment.onTaskCompleted(successful, message);
		} else {
			completedWhileDetached = true;
		}
	}
}
