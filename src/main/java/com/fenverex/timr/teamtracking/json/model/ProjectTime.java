package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * Adds the task, the billable flag, a description and a status to RecordedEntry.
 */
public class ProjectTime extends RecordedEntry implements Serializable {

	private static final long serialVersionUID = 3827007566033887934L;

	private Task task;
	private boolean billable;
	private String description;
	private ProjectTimeStatus status;

	public Task getTask() {
		return task;
	}

	public boolean isBillable() {
		return billable;
	}

	public String getDescription() {
		return description;
	}

	public ProjectTimeStatus getStatus() {
		return status;
	}
}
