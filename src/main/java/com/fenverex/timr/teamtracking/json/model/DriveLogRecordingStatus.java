/*
 * Narrows the shared info field to DriveLogRecordingInfo. getInfo casts it, so it throws
 * ClassCastException if setRecordingInfo stored another subtype.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class DriveLogRecordingStatus extends RecordingStatus implements
		Serializable {

	private static final long serialVersionUID = -3173375827130618739L;

	public DriveLogRecordingInfo getInfo() {
		return (DriveLogRecordingInfo)info;
	}

	public void setInfo(DriveLogRecordingInfo driveLogRecordingInfo) {
		this.info = driveLogRecordingInfo;
	}
}
