/*
 * Four status values, kept as the list in ProjectTimeCriteria's status filter.
 */
package com.fenverex.timr.teamtracking.json.model;

public enum ProjectTimeStatus {
    CHANGEABLE,
    LOCKED,
    CLEARED,
    CLOSED,
}
