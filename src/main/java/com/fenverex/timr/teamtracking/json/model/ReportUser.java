/*
 * User whose toString returns the full name, so any text built from toString shows that name.
 */
package com.fenverex.timr.teamtracking.json.model;

public class ReportUser extends User {

    private static final long serialVersionUID = -6117158230826851620L;

    @Override
    public String toString() {
        return getFullname();
    }
}
