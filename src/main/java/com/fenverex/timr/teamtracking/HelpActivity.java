package com.fenverex.timr.teamtracking;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.baseclasses.TrackedSherlockFragmentActivity;

/**
 * Shows the help text (layout help). Opened from the help item of the home screen's menu.
 */
public class HelpActivity extends TrackedSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.menu_title_help));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the home screen, which is still below this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
