/*
 * Defines two string keys, each built by appending a suffix directly to the package name.
 */
package com.fenverex.timr.teamtracking.base;

public class IntentConstants implements TimrConstants {

	public static final String INTENT_USE_ORIGINAL_DATA = PACKAGE + "INTENT_USE_ORIGINAL_DATA";

	public static final String INTENT_SELECTED_TEAM_TRACKING_USER_ID = PACKAGE + "INTENT_SELECTED_TEAM_TRACKING_USER_ID";
	
}
