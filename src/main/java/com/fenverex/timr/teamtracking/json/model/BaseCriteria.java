package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The period and the users shared by the filter criteria. The user list starts empty rather than
 * null.
 */
public abstract class BaseCriteria implements Serializable {

	private static final long serialVersionUID = -8067419237858086757L;

	private Date startTime;
	private Date endTime;
	private List<User> users = new ArrayList<User>();

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public List<User> getUsers() {
		return users;
	}
}
