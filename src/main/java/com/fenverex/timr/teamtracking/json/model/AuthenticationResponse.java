package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer to authenticate, refresh, saveSetupWizardInfo and addTask: the session uuid,
 * the user and the team members with their recording statuses, the options, the work time types,
 * the cars, the users for reports and the tree of assigned tasks. Whatever the server leaves out
 * stays null.
 */
public class AuthenticationResponse implements Serializable {

	private static final long serialVersionUID = -6837074597192294204L;

	private String uuid;
	private User user;
	private List<User> teamMembers;
	private TimrOptions options;
	private List<WorkTimeType> workTimeTypes;
	private List<Car> cars;
	private List<User> reportUsers;
	private List<Task> assignedTasks;

	public String getUuid() {
		return uuid;
	}

	public User getUser() {
		return user;
	}

	public List<User> getTeamMembers() {
		return teamMembers;
	}

	public TimrOptions getOptions() {
		return options;
	}

	public List<WorkTimeType> getWorkTimeTypes() {
		return workTimeTypes;
	}

	public List<Car> getCars() {
		return cars;
	}

	public List<User> getReportUsers() {
		return reportUsers;
	}

	public List<Task> getAssignedTasks() {
		return assignedTasks;
	}
}
