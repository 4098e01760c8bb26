/*
 * Holds the fields every recording info shares: start and end with their zone and position, the
 * pause point, the break, the notes, the changed flag and the users the info is for. Each setter
 * stores the given reference and each getter returns it, with no copy and no check. A Date or list
 * handed in therefore stays shared with the caller, and AddDetailFragment.setDefaultTimes and
 * AddActivity change an info in place through these setters.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class of the work time, project time and drive log recording infos. Time zones are texts
 * such as "+01:00", breakTime is in minutes. The user list starts empty rather than null.
 */
public abstract class RecordingInfo implements Serializable {

	private static final long serialVersionUID = 1006650664126816351L;

	private String recordingUuid;
	private Date startTime;
	private String startTimeZone;
	private Position startPosition;
	private Date endTime;
	private String endTimeZone;
	private Position endPosition;
	private Date pausedAt;
	private String pausedAtTimeZone;
	private int breakTime;
	private String description;
	/**
	 * AddActivity sets this to true on every record it sends; AddDetailFragment sets it on Save
	 * only when a date was changed and never clears it.
	 */
	private boolean changed;
	/**
	 * AddActivity replaces this list with one holding a single User that has only an id, so each
	 * request names one user.
	 */
	private List<User> users = new ArrayList<User>();

	public String getRecordingUuid() {
		return recordingUuid;
	}

	public void setRecordingUuid(String recordingUuid) {
		this.recordingUuid = recordingUuid;
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * The Date is kept as given; setDefaultTimes derives a missing end time from it by adding 30
	 * minutes.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getStartTimeZone() {
		return startTimeZone;
	}

	public void setStartTimeZone(String startTimeZone) {
		this.startTimeZone = startTimeZone;
	}

	public void setStartPosition(Position startPosition) {
		this.startPosition = startPosition;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getEndTimeZone() {
		return endTimeZone;
	}

	public void setEndTimeZone(String endTimeZone) {
		this.endTimeZone = endTimeZone;
	}

	public void setEndPosition(Position endPosition) {
		this.endPosition = endPosition;
	}

	public Date getPausedAt() {
		return pausedAt;
	}

	public void setPausedAt(Date pausedAt) {
		this.pausedAt = pausedAt;
	}

	public String getPausedAtTimeZone() {
		return pausedAtTimeZone;
	}

	public void setPausedAtTimeZone(String pausedAtTimeZone) {
		this.pausedAtTimeZone = pausedAtTimeZone;
	}

	public int getBreakTime() {
		return breakTime;
	}

	public void setBreakTime(int breakTime) {
		this.breakTime = breakTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * Stores the list itself; passing null replaces the empty default, so getUsers would then
	 * return null.
	 */
	public void setUsers(List<User> users) {
		this.users = users;
	}
}
