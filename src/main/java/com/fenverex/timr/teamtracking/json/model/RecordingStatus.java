/*
 * Base status for a recording: a shared info field plus flags for whether it is recording and
 * whether it is paused. Subclasses implement getInfo by casting info to their own type.
 * getRecordingInfo and the deprecated getRecordingInfoInfo return the same uncast field.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public abstract class RecordingStatus implements Serializable {

	private static final long serialVersionUID = -3245578356138671561L;

	/**
	 * Protected so that subclass setters that take a typed info can write it directly.
	 */
	protected RecordingInfo info;
	
	private boolean currentlyRecording;
	private boolean paused;

	public boolean isCurrentlyRecording() {
		return currentlyRecording;
	}

	public void setCurrentlyRecording(boolean currentlyRecording) {
		this.currentlyRecording = currentlyRecording;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public RecordingInfo getRecordingInfo() {
		return info;
	}

	public void setRecordingInfo(RecordingInfo info) {
		this.info = info;
	}

	public abstract RecordingInfo getInfo();
	
	@Deprecated
	public RecordingInfo getRecordingInfoInfo() {
		return info;
	}
}
