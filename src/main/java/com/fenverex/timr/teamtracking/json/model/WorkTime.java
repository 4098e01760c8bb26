/*
 * A recorded work-time entry that adds a free-text description, a work-time type and a status to
 * the fields it inherits from RecordedEntry. WorkTimeStatus offers CHANGEABLE, LOCKED and CLOSED,
 * and the status field is null until set.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkTime extends RecordedEntry implements Serializable 
{
	private static final long serialVersionUID = -4340154915126173332L;

	private String description;
	private WorkTimeType workTimeType;
	private WorkTimeStatus status;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WorkTimeType getWorkTimeType()
	{
		return workTimeType;
	}

	public void setWorkTimeType(WorkTimeType workTimeType)
	{
		this.workTimeType = workTimeType;
	}
	
	public WorkTimeStatus getStatus()
	{
		return status;
	}

	public void setStatus(WorkTimeStatus status)
	{
		this.status = status;
	}

}
