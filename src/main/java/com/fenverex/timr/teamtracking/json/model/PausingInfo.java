package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The moment and time zone of a pause or resume. users is set only for team tracking and stays
 * null otherwise.
 */
public class PausingInfo implements Serializable {

	private static final long serialVersionUID = -3116741585474162242L;

	private Date dateTime;
	private String timeZone;
	private List<User> users;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
}
