package com.fenverex.timr.teamtracking.base;

public interface AdapterKeyConstants extends TimrConstants {
	
	/**
	 * Keys are the package name with the suffix appended directly, e.g. ID is
	 * "com.fenverex.timr.teamtrackingID".
	 */
	public static final String ID = PACKAGE + "ID";
	public static final String LABEL = PACKAGE + "LABEL";
	public static final String BOOKABLE = PACKAGE + "BOOKABLE";
	public static final String BILLABLE = PACKAGE + "BILLABLE";
	public static final String START_MILEAGE = PACKAGE + "START_MILEAGE";
	public static final String BREADCRUMBS = PACKAGE + "BREADCRUMBS";
	
}
