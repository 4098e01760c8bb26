package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * Per-account options held as plain bean properties. Every boolean defaults to false and every
 * label to null for any value that is never set.
 */
public class TimrOptions implements Serializable
{
	/**
	 * Keep this fixed. Changing it makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -1289191922156707357L;
	
	private boolean planExpired;
	private boolean accountClosed;
	
	private boolean admin;
	private boolean teamLeader;
	
	/**
	 * The Allowed and Enabled flags are stored separately. Nothing here keeps an Enabled flag
	 * false when its matching Allowed flag is false.
	 */
	private boolean workTimeAllowed;
	private boolean projectTimeAllowed;
	private boolean driveLogAllowed;
	
	private boolean workTimeEnabled;
	private boolean projectTimeEnabled;
	private boolean driveLogEnabled;
	private boolean positionTrackingEnabled;
	
	/**
	 * Stored independently of positionTrackingEnabled. No setter enforces any relation between the
	 * two flags.
	 */
	private boolean positionTrackingMandatory;
	
	private boolean editWorkTimeAllowed;
	private boolean editProjectTimeAllowed;
    private boolean editDriveTimeLogAllowed;
	
	/**
     * Whether the "billable" checkbox in the "add project time" view will be enabled or disabled.
     */
	private boolean billableChangeable;

    /**
     * The label of the first custom field assigned to a task.
     */
	private String taskCustomFieldLabel1;

    /**
     * The label of the second custom field assigned to a task.
     */
	private String taskCustomFieldLabel2;

    /**
     * The label of the third custom field assigned to a task.
     */
	private String taskCustomFieldLabel3;

	/**
	 * Whether the distance autocompletion is allowed on server side.
	 */
	private boolean distanceAutocompletionAllowed;

	/**
	 * Whether it is allowed to create and edit tasks on the current account.
	 */
	private boolean addTaskAllowed;

    /**
     * This field is used to indicate whether a customer is allowed to use the manual breaks feature or not.
     */
	private boolean manualBreaksEnabled;
	
	public boolean isAdmin()
	{
		return admin;
	}
	
	public void setAdmin(boolean admin)
	{
		this.admin = admin;
	}
	
	public boolean isTeamLeader()
	{
		return teamLeader;
	}

	public void setTeamLeader(boolean teamLeader)
	{
		this.teamLeader = teamLeader;
	}

	public boolean isPlanExpired()
	{
		return planExpired;
	}

	public void setPlanExpired(boolean planExpired)
	{
		this.planExpired = planExpired;
	}

	public boolean isAccountClosed()
	{
		return accountClosed;
	}

	public void setAccountClosed(boolean accountClosed)
	{
		this.accountClosed = accountClosed;
	}

	public boolean isWorkTimeAllowed()
	{
		return workTimeAllowed;
	}

	public void setWorkTimeAllowed(boolean workTimeAllowed)
	{
		this.workTimeAllowed = workTimeAllowed;
	}

	public boolean isProjectTimeAllowed()
	{
		return projectTimeAllowed;
	}

	public void setProjectTimeAllowed(boolean projectTimeAllowed)
	{
		this.projectTimeAllowed = projectTimeAllowed;
	}

	public boolean isDriveLogAllowed()
	{
		return driveLogAllowed;
	}

	public void setDriveLogAllowed(boolean driveLogAllowed)
	{
		this.driveLogAllowed = driveLogAllowed;
	}
	
	public boolean isWorkTimeEnabled()
	{
		return workTimeEnabled;
	}

	public void setWorkTimeEnabled(boolean workTimeEnabled)
	{
		this.workTimeEnabled = workTimeEnabled;
	}

	public boolean isProjectTimeEnabled()
	{
		return projectTimeEnabled;
	}

	public void setProjectTimeEnabled(boolean projectTimeEnabled)
	{
		this.projectTimeEnabled = projectTimeEnabled;
	}

	public boolean isDriveLogEnabled()
	{
		return driveLogEnabled;
	}

	public void setDriveLogEnabled(boolean driveLogEnabled)
	{
		this.driveLogEnabled = driveLogEnabled;
	}

	public boolean isPositionTrackingEnabled()
	{
		return positionTrackingEnabled;
	}

	public void setPositionTrackingEnabled(boolean positionTrackingEnabled)
	{
		this.positionTrackingEnabled = positionTrackingEnabled;
	}
    
    public boolean isPositionTrackingMandatory()
    {
        return positionTrackingMandatory;
    }
    
    public void setPositionTrackingMandatory(boolean positionTrackingMandatory)
    {
        this.positionTrackingMandatory = positionTrackingMandatory;
    }
	
	public boolean isEditWorkTimeAllowed()
	{
		return editWorkTimeAllowed;
	}

	public void setEditWorkTimeAllowed(boolean editWorkTimeAllowed)
	{
		this.editWorkTimeAllowed = editWorkTimeAllowed;
	}

	public boolean isEditProjectTimeAllowed()
	{
		return editProjectTimeAllowed;
	}

	public void setEditProjectTimeAllowed(boolean editProjectTimeAllowed)
	{
		this.editProjectTimeAllowed = editProjectTimeAllowed;
	}

    /**
     * The accessors use the name editDriveLogAllowed while the field is editDriveTimeLogAllowed.
     * Field-based and accessor-based mapping therefore see different keys, and renaming either
     * side changes the key one of them uses.
     */
    public boolean isEditDriveLogAllowed()
	{
		return editDriveTimeLogAllowed;
	}

	public void setEditDriveLogAllowed(boolean editDriveTimeLogAllowed)
	{
		this.editDriveTimeLogAllowed = editDriveTimeLogAllowed;
	}

    public void setBillableChangeable(boolean billableChangeable) {
        this.billableChangeable = billableChangeable;
    }

    public boolean isBillableChangeable() {
        return billableChangeable;
    }

    /**
     * Returns null when no label was set. The same holds for the second and third labels.
     */
    public String getTaskCustomFieldLabel1() {
        return taskCustomFieldLabel1;
    }

    public void setTaskCustomFieldLabel1(String taskCustomFieldLabel1) {
        this.taskCustomFieldLabel1 = taskCustomFieldLabel1;
    }

    public String getTaskCustomFieldLabel2() {
        return taskCustomFieldLabel2;
    }

    public void setTaskCustomFieldLabel2(String taskCustomFieldLabel2) {
        this.taskCustomFieldLabel2 = taskCustomFieldLabel2;
    }

    public String getTaskCustomFieldLabel3() {
        return taskCustomFieldLabel3;
    }

    public void setTaskCustomFieldLabel3(String taskCustomFieldLabel3) {
        this.taskCustomFieldLabel3 = taskCustomFieldLabel3;
    }

    public boolean isDistanceAutocompletionAllowed() {
        return distanceAutocompletionAllowed;
    }

    public void setDistanceAutocompletionAllowed(boolean distanceAutocompletionAllowed) {
        this.distanceAutocompletionAllowed = distanceAutocompletionAllowed;
    }

	public boolean isAddTaskAllowed() {
		return addTaskAllowed;
	}

	public void setAddTaskAllowed(boolean addTaskAllowed) {
		this.addTaskAllowed = addTaskAllowed;
	}

    /**
     * Retrieves the {@code manualBreaksEnabled} field of this object.
     *
     * @return Returns the {@code manualBreaksEnabled} field of this object.
     * @see #setManualBreaksEnabled(boolean)
     */
    public boolean isManualBreaksEnabled() {
        return manualBreaksEnabled;
    }

    /**
     * Sets the data for the {@code manualBreaksEnabled} field of this object according to the parameter values.
     *
     * @param manualBreaksEnabled the new value for the {@code manualBreaksEnabled} field
     */
    public void setManualBreaksEnabled(boolean manualBreaksEnabled) {
        this.manualBreaksEnabled = manualBreaksEnabled;
    }
}
