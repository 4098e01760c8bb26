/*
 * Serializable subtype of PausingInfo that adds nothing beyond its own serialVersionUID.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class ProjectTimePausingInfo extends PausingInfo implements
        Serializable {

    private static final long serialVersionUID = -6567641575280872306L;

}
