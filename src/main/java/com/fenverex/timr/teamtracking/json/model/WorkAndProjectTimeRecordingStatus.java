/*
 * Holds the work-time and the project-time recording status side by side, and TimrApi returns it
 * from each combined work-and-project recording call. Both fields start null and keep whatever
 * reference the setters store, with no copying.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkAndProjectTimeRecordingStatus implements Serializable 
{
	private static final long serialVersionUID = 8955801747868066496L;
	
	private WorkTimeRecordingStatus workTimeRecording;
	private ProjectTimeRecordingStatus projectTimeRecording;
	
	public WorkTimeRecordingStatus getWorkTimeRecording()
	{
		return workTimeRecording;
	}
	
	public void setWorkTimeRecording(WorkTimeRecordingStatus workTimeRecording)
	{
		this.workTimeRecording = workTimeRecording;
	}
	
	public ProjectTimeRecordingStatus getProjectTimeRecording()
	{
		return projectTimeRecording;
	}
	
	public void setProjectTimeRecording(ProjectTimeRecordingStatus projectTimeRecording)
	{
		this.projectTimeRecording = projectTimeRecording;
	}
	
	

}
