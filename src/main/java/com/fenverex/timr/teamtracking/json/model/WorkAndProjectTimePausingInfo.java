/*
 * Pairs a work-time pausing request with a project-time pausing request in one serializable
 * object, so a single combined pause or resume call in TimrApi can cover both kinds at once.
 * Either field stays null until set.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkAndProjectTimePausingInfo implements Serializable 
{
	private static final long serialVersionUID = 7714006523944113171L;
	
	private WorkTimePausingInfo workTimePausingInfo;
	private ProjectTimePausingInfo projectTimePausingInfo;
	
	public WorkTimePausingInfo getWorkTimePausingInfo()
	{
		return workTimePausingInfo;
	}
	
	public void setWorkTimePausingInfo(WorkTimePausingInfo workTimePausingInfo)
	{
		this.workTimePausingInfo = workTimePausingInfo;
	}
	
	public ProjectTimePausingInfo getProjectTimePausingInfo()
	{
		return projectTimePausingInfo;
	}
	
	public void setProjectTimePausingInfo(ProjectTimePausingInfo projectTimePausingInfo)
	{
		this.projectTimePausingInfo = projectTimePausingInfo;
	}
	

}
