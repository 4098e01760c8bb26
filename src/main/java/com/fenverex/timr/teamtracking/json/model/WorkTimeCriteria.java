/*
 * Filter criteria for TimrApi.filterWorkTimes, adding break time, description, work-time types and
 * statuses to the fields inherited from BaseCriteria.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkTimeCriteria extends BaseCriteria implements Serializable 
{
	private static final long serialVersionUID = 9163903744771735858L;
	
	/**
	 * Defaults to 0 when never set.
	 */
	private int breakTime;
	private String description;
	/**
	 * Both lists start empty, not null. The setters store the caller's list itself, so later edits
	 * to that list show through the getters, and passing null makes the getter return null.
	 */
	private List<WorkTimeType> workTimeTypes = new ArrayList<>();
	private List<WorkTimeStatus> statuses = new ArrayList<>();

	public int getBreakTime()
	{
		return breakTime;
	}

	public void setBreakTime(int breakTime)
	{
		this.breakTime = breakTime;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<WorkTimeType> getWorkTimeTypes()
	{
		return workTimeTypes;
	}

	public void setWorkTimeTypes(List<WorkTimeType> workTimeTypes)
	{
		this.workTimeTypes = workTimeTypes;
	}

	public List<WorkTimeStatus> getStatuses()
	{
		return statuses;
	}

	public void setStatuses(List<WorkTimeStatus> statuses)
	{
		this.statuses = statuses;
	}

}
