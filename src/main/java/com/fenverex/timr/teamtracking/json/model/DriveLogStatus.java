/*
 * Four status values, kept as the list in DriveLogCriteria's status filter.
 */
package com.fenverex.timr.teamtracking.json.model;

public enum DriveLogStatus {
    CHANGEABLE,
    LOCKED,
    CLEARED,
    CLOSED,
}
