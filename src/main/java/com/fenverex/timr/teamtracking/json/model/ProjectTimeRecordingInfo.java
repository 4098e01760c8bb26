package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * Has neither workTimeTypeId nor carId, which is how TimrJsonApi recognises a project time info.
 */
public class ProjectTimeRecordingInfo extends RecordingInfo implements Serializable {

	private static final long serialVersionUID = 2008971324351431755L;

	private long taskId;
	private boolean billable;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}
}
