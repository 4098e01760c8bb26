package com.fenverex.timr.teamtracking.baseclasses;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * This is the base class for all FragmentActivities, the Android
 * ActionBar compat SherlockFragmentActivity is used. It defines the basic
 * initialization methods for Google Analytics, as
 * {@link com.fenverex.timr.teamtracking.TrackedSherlockPreferenceActivity} does for the preference
 * screens.
 */
public class TrackedSherlockFragmentActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker context is set before the session starts.
		EasyTracker.getTracker().setContext(this);

		EasyTracker.getTracker().startNewSession();

	}

	@Override
	protected void onDestroy() {
		// Queued hits are dispatched before the session stops.
		EasyTracker.getTracker().dispatch();
		EasyTracker.getTracker().stopSession();
		super.onDestroy();
	}

}
