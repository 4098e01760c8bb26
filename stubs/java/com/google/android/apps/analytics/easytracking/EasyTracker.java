// Stand-in for Google Analytics' EasyTracker (not served by any registry): keeps no data and sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public void startNewSession() {
	}

	public void dispatch() {
	}

	public void stopSession() {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
