package com.fenverex.timr.teamtracking.analytics;

/**
 * Screen names and one-off action keys. Constant names and values differ, e.g. SIGNUP_ACTIVITY is
 * "register".
 */
public class AnalyticsConstants {
	
	// activities
	public static final String TAB_ACTIVITY = "tab";
	public static final String WELCOME_VIEW_ACTIVITY = "welcome";
	public static final String SIGNUP_ACTIVITY = "register";
	public static final String PREFERENCES_ACTIVITY = "settings";
	
	// actions
	public static final String FIRST_APP_LAUNCH = "firstAppLaunch";
	public static final String FIRST_SIGNUP = "firstSignUp"; // registered a new account
	public static final String FIRST_PREFS = "firstPreferences"; // set preferences for first time
	public static final String TRY = "try"; // pressed "try" button

}
