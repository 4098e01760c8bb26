package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * A user with the three recording statuses. In the server's answers each status is an object; a
 * status that is never set stays null.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1586808641781896445L;

	private long id;
	private String firstName;
	private String lastName;
	private WorkTimeRecordingStatus workTimeRecordingStatus;
	private ProjectTimeRecordingStatus projectTimeRecordingStatus;
	private DriveLogRecordingStatus driveLogRecordingStatus;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * First and last name joined by a space, for example "Anna Berger".
	 */
	public String getFullname() {
		return firstName + " " + lastName;
	}

	public WorkTimeRecordingStatus getWorkTimeRecordingStatus() {
		return workTimeRecordingStatus;
	}

	public void setWorkTimeRecordingStatus(WorkTimeRecordingStatus workTimeRecordingStatus) {
		this.workTimeRecordingStatus = workTimeRecordingStatus;
	}

	public ProjectTimeRecordingStatus getProjectTimeRecordingStatus() {
		return projectTimeRecordingStatus;
	}

	public void setProjectTimeRecordingStatus(ProjectTimeRecordingStatus projectTimeRecordingStatus) {
		this.projectTimeRecordingStatus = projectTimeRecordingStatus;
	}

	public DriveLogRecordingStatus getDriveLogRecordingStatus() {
		return driveLogRecordingStatus;
	}

	public void setDriveLogRecordingStatus(DriveLogRecordingStatus driveLogRecordingStatus) {
		this.driveLogRecordingStatus = driveLogRecordingStatus;
	}
}
