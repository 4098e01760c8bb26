package com.fenverex.timr.teamtracking;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * This is the base class for all PreferenceActivities, the Android
 * ActionBar compat SherlockPreferenceActivity is used. It defines the basic
 * initialization methods for Google Analytics.
 */
public class TrackedSherlockPreferenceActivity extends SherlockPreferenceActivity {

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
