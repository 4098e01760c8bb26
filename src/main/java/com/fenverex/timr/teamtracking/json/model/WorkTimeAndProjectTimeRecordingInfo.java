/*
 * Bundles the work-time and project-time recording inputs for the combined create, start, stop,
 * update and delete calls of TimrApi. This class requires neither part: both start null, and the
 * setters accept null.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkTimeAndProjectTimeRecordingInfo implements Serializable 
{
	private static final long serialVersionUID = -7701041981838508821L;
	
	private WorkTimeRecordingInfo workTimeRecordingInfo;
	private ProjectTimeRecordingInfo projectTimeRecordingInfo;
	
	public WorkTimeRecordingInfo getWorkTimeRecordingInfo()
	{
		return workTimeRecordingInfo;
	}
	
	public void setWorkTimeRecordingInfo(WorkTimeRecordingInfo workTimeRecordingInfo)
	{
		this.workTimeRecordingInfo = workTimeRecordingInfo;
	}
	
	public ProjectTimeRecordingInfo getProjectTimeRecordingInfo()
	{
		return projectTimeRecordingInfo;
	}
	
	public void setProjectTimeRecordingInfo(ProjectTimeRecordingInfo projectTimeRecordingInfo)
	{
		this.projectTimeRecordingInfo = projectTimeRecordingInfo;
	}
	
	

}
