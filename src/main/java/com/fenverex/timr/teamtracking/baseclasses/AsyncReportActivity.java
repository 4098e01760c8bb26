package com.fenverex.timr.teamtracking.baseclasses;

import android.app.ProgressDialog;
import android.content.Context;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.base.ReportAsyncTask;

import java.util.List;

/**
 * Expandable-list report screen with a progress dialog and a "create PDF" menu item.
 */
public abstract class AsyncReportActivity extends SherlockExpandableListActivity {

	/**
	 * Called from the {@link ReportAsyncTask} after doing its task in the background.
	 *
	 * @param success if the task has been completed successfully or not
	 * @param status the status
	 */
	public abstract void onTaskCompleted(boolean success, String status, boolean pdf, byte[] pdfBytes, List data);

	/**
	 * Holds whether the activity is showing dialog.
	 */
	protected boolean mShownDialog;

	/**
	 * Used for orientation changes.
	 */
	protected ReportAsyncTask mTask;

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

		// With a null dialog, dismiss throws NullPointerException, which is swallowed, so repeated
		// calls do nothing more. dialog is cleared only after a dismiss that did not throw.
		try {
			dialog.dismiss();
			dialog = null;
		} catch (NullPointerException | IllegalArgumentException ignored) {}

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getString(R.string.create_pdf)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title. Any other item, including home, finishes the activity.
		if(item.getTitle().equals(getString(R.string.create_pdf))) {
			createReport();
		} else {
			finish();
		}
		return true;
	}

	public abstract void createReport();

}
