package com.fenverex.timr.teamtracking.json.model;

/**
 * Different statuses of work time.
 */
public enum WorkTimeStatus
{
	/**
	 * Renaming or reordering these constants changes their name() and ordinal() values.
	 */
	CHANGEABLE,
	LOCKED,
	CLOSED
}
