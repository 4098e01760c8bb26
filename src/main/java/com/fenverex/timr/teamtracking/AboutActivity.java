package com.fenverex.timr.teamtracking;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenverex.timr.teamtracking.baseclasses.TrackedSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.util.TimrUtils;

/**
 * Shows the app's name and version. Opened from the about item of the home screen's menu.
 */
public class AboutActivity extends TrackedSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.menu_title_about));

		TextView text = (TextView) findViewById(R.id.text_about);
		text.setText(getString(R.string.about_text, getString(R.string.app_name), TimrUtils.getSoftwareVersion(this)));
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
