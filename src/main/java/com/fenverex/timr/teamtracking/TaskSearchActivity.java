package com.fenverex.timr.teamtracking;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.baseclasses.TrackedSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.fragments.TaskSearchFragment;

/**
 * Task picker of the report filter. It only hosts the {@link TaskSearchFragment}, which hands the
 * picked task id and billable flag to the application and goes back, closing this screen. Here
 * the list starts with the "-----" row (all tasks) and tasks that are not bookable can be picked.
 * It is also created with new as a marker for TaskRepository, so it holds no state of its own.
 */
public class TaskSearchActivity extends TrackedSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.task_search_title));

		// Not on the back stack, so the fragment's onBackPressed closes the activity. After a
		// recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TaskSearchFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves without a pick.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
