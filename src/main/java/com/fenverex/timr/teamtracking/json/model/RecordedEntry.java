package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry as the server's reports return it. duration is in milliseconds and includes the
 * break; breakTime is in minutes.
 */
public class RecordedEntry implements Serializable {

	private static final long serialVersionUID = -8216142457700303330L;

	private long id;
	private User user;
	private Date startTime;
	private Date endTime;
	private long duration;
	private int breakTime;
	private boolean changed;

	public long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public long getDuration() {
		return duration;
	}

	public int getBreakTime() {
		return breakTime;
	}

	public boolean isChanged() {
		return changed;
	}
}
