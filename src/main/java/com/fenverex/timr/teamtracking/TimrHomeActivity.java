/*
 * Hosts the main screen as three action-bar tabs (status, reports, add task) and registers itself
 * with TimrApplication between onStart and onDestroy. Location updates are turned on in onResume
 * and off in onPause; the feedback, about and help menu items also turn them off before leaving.
 * The widget is told to refresh on every resume and pause. The selected tab index is saved and
 * restored across recreation, and each tab's fragment is found again by its tag rather than
 * created twice.
 */
package com.fenverex.timr.teamtracking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fenverex.timr.teamtracking.analytics.AnalyticsConstants;
import com.fenverex.timr.teamtracking.baseclasses.TrackedSherlockFragmentActivity;
import com.fenverex.timr.teamtracking.fragments.AddTaskFragment;
import com.fenverex.timr.teamtracking.fragments.ReportFragment;
import com.fenverex.timr.teamtracking.fragments.StatusFragment;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.teamtracking.TeamStatusFragment;
import com.fenverex.timr.teamtracking.util.TimrUtils;
import com.fenverex.timr.teamtracking.widget.WidgetReceiver;

/**
 * The {@link TimrHomeActivity} displays the time tracking fragments.
 */
public class TimrHomeActivity extends TrackedSherlockFragmentActivity {

	/**
	 * Public constant for Toast duration; not used within this class.
	 */
	public static final int TOAST_DURATION = Toast.LENGTH_LONG;

	TimrApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken first because initializeTabs and the lifecycle methods below all go through it.
		application = (TimrApplication)getApplication();

		initializeTabs(savedInstanceState);
	}

	@Override
	public void onStart() {

		super.onStart();

		// track home
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is persisted, so this page view is sent once per installation's preferences,
		// not on every start.
		if (!prefs.getBoolean("trackedHome", false)) {
			EasyTracker.getTracker().trackPageView(AnalyticsConstants.TAB_ACTIVITY);

			Editor e = prefs.edit();
			e.putBoolean("trackedHome", true);
			e.commit();
		}

		application.setHomeActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.setHomeActivity(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_layout, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Sends the user back through authentication with a full refresh, and finishes
				// this activity so it is not left on the back stack.
				Intent refreshIntent = new Intent(this, AuthenticationActivity.class);
				refreshIntent.putExtra("fullRefresh", true);
				startActivity(refreshIntent);
				this.finish();
				break;
			case R.id.menu_preferences:
				Intent intentSettings = new Intent(this, PreferencesActivity.class);
				startActivity(intentSettings);
				break;
			case R.id.menu_feedback:
				// Stops updates before opening another screen; onResume registers them again when
				// this activity returns.
				if (application.isLocationServiceRegistered()){
					application.unregisterLocationUpdates();
				}
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Subject combines the stored username and identifier; if either is unset, "null"
				// appears in the text.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.mail_subject_start) + prefs.getString(PreferencesActivity.PREF_USERNAME, null) + getString(R.string.mail_subject_identifier) +
								prefs.getString(PreferencesActivity.PREF_IDENTIFIER, null));
                DeviceInformation deviceInformation = TimrUtils.createDeviceInformation(this);
                StringBuilder sb = new StringBuilder(getString(R.string.mail_device_name));
                sb.append(deviceInformation.getDeviceName()).append('\n')
                        .append(getString(R.string.mail_os_version)).append(deviceInformation.getOsVersion()).append('\n')
                        .append(getString(R.string.mail_timr_version)).append(deviceInformation.getVersion());
                // Leaves two blank lines after the device details so the user can type below them.
                sb.append("\n\n");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser_title)));
				break;
			case R.id.menu_about:
				if (application.isLocationServiceRegistered()){
					application.unregisterLocationUpdates();
				}
				Intent about = new Intent(this, AboutActivity.class);
				startActivity(about);

				break;
			case R.id.menu_help:
				if (application.isLocationServiceRegistered()){
					application.unregisterLocationUpdates();
				}
				Intent help = new Intent(this, HelpActivity.class);
				startActivity(help);

				break;
			default:
				break;
		}

		// Returns true for every item, including unknown ids that fall to default.
		return true;

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!application.isLocationServiceRegistered()) {
			application.registerLocationUpdates();
		}

		updateWidget();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregisters without checking the flag, unlike the menu handlers, so updates are always
		// stopped when the activity leaves the foreground.
		application.unregisterLocationUpdates();

		updateWidget();
	}

	private void updateWidget() {
		// Explicit broadcast to WidgetReceiver, so the widget picks up any status change made on
		// this screen.
		Intent intent = new Intent(this, WidgetReceiver.class);
		intent.setAction(WidgetReceiver.ACTION_UPDATE);
		sendBroadcast(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the index of the selected tab: 0 status, 1 reports, 2 add task, matching the
		// order in initializeTabs.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	/*
	 * Create all tabs
	 */
	private void initializeTabs(Bundle savedInstanceState) {

		final ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab;

		// Either way the first tab shows the same label; only the fragment class and tag differ,
		// so a saved index of 0 restores whichever status view is active.
		if (application.isTeamTrackingEnabled()) {
			tab = actionBar.newTab().setText(R.string.menu_item_status).setTabListener(new TabListener<TeamStatusFragment>(this, "teamStatus", TeamStatusFragment.class));
			actionBar.addTab(tab);
		} else {
			tab = actionBar.newTab().setText(R.string.menu_item_status).setTabListener(new TabListener<StatusFragment>(this, "status", StatusFragment.class));
			actionBar.addTab(tab);
		}

		tab = actionBar.newTab().setText(R.string.menu_item_reports).setTabListener(new TabListener<ReportFragment>(this, "reports", ReportFragment.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText(R.string.menu_item_add_task).setTabListener(new TabListener<AddTaskFragment>(this, "addTask", AddTaskFragment.class));
		actionBar.addTab(tab);

		// Make sure, proper tab is selected
		if (savedInstanceState != null) {
			// Without saved state the first added tab stays selected; a missing "tab" key also
			// gives 0.
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}

	}

	/*
	 * Inner class to display the fragments
	 */
	private class TabListener<T extends Fragment> implements ActionBar.TabListener {
		/**
		 * Set on each selection; it stays null until the tab has been selected once, so
		 * unselecting before then does nothing.
		 */
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		/**
		 * Constructor used each time a new tab is created.
		 *
		 * @param activity
		 *            The host Activity, used to instantiate the fragment
		 * @param tag
		 *            The identifier tag for the fragment
		 * @param clz
		 *            The fragment's Class, used to instantiate the fragment
		 */
		public TabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		public void onTabSelected(Tab tab, FragmentTransaction ft) {

			// Looking the fragment up by tag finds one the fragment manager restored after
			// recreation, so it is re-attached rather than added a second time.
			mFragment = ((TimrHomeActivity) mActivity).getSupportFragmentManager().findFragmentByTag(mTag);
			if (mFragment == null) {
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				// Added into the activity's content view under the tag, so the lookup above finds
				// it on later selections.
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}

		}

		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {

				// Leaving the add-task tab while a search fragment is open detaches it, pops the
				// back stack and clears the shared reference so it does not reappear on another
				// tab.
				if (mFragment instanceof AddTaskFragment && application.getSearchFragment()!=null) {
					ft.detach(application.getSearchFragment());
					getSupportFragmentManager().popBackStack();
					application.setSearchFragment(null);
				}

				// Detach keeps the fragment in the manager, so onTabSelected can re-attach it with
				// its state intact.
				ft.detach(mFragment);

			}
		}

		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}
	}

}
