package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * The server's answers are told apart by their keys: an info with the key workTimeTypeId is read
 * as a work time info (see TimrJsonApi), so the field keeps this name.
 */
public class WorkTimeRecordingInfo extends RecordingInfo implements Serializable {

	private static final long serialVersionUID = -1387018612044692491L;

	private long workTimeTypeId;

	public long getWorkTimeTypeId() {
		return workTimeTypeId;
	}

	public void setWorkTimeTypeId(long workTimeTypeId) {
		this.workTimeTypeId = workTimeTypeId;
	}
}
