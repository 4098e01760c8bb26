/*
 * Work-time kind of PausingInfo, taken by the work-time pause and resume calls.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkTimePausingInfo extends PausingInfo implements Serializable 
{
	private static final long serialVersionUID = 3481498855793424731L;

}
