/*
 * Plain, non-Serializable holder for setup choices. It has three enable flags for working time,
 * project time and drive log, a list of working-time type names, one car, one task, device
 * information and a start time for today. No field has a default, so the lists and objects stay
 * null until their setters run. No method checks the values or ties them together.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.util.Date;
import java.util.List;

public class SetupWizardInfo {

    private boolean workingTimeEnabled;
    private boolean projectTimeEnabled;
    private boolean driveLogEnabled;
    /**
     * Type names are plain strings here, unlike the map entries the work-time fragments read from
     * their repository.
     */
    private List<String> workingTimeTypes;
    private Car car;
    private Task taskStructure;
    private DeviceInformation deviceInformation;
    /**
     * Package-private rather than private, so code in the same package can read or write it
     * without the accessors.
     */
    Date startTimeToday;

    public boolean isWorkingTimeEnabled() {
        return workingTimeEnabled;
    }

    public void setWorkingTimeEnabled(boolean workingTimeEnabled) {
        this.workingTimeEnabled = workingTimeEnabled;
    }

    public boolean isProjectTimeEnabled() {
        return projectTimeEnabled;
    }

    public void setProjectTimeEnabled(boolean projectTimeEnabled) {
        this.projectTimeEnabled = projectTimeEnabled;
    }

    public boolean isDriveLogEnabled() {
        return driveLogEnabled;
    }

    public void setDriveLogEnabled(boolean driveLogEnabled) {
        this.driveLogEnabled = driveLogEnabled;
    }

    public List<String> getWorkingTimeTypes() {
        return workingTimeTypes;
    }

    public void setWorkingTimeTypes(List<String> workingTimeTypes) {
        this.workingTimeTypes = workingTimeTypes;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public Task getTaskStructure() {
        return taskStructure;
    }

    public void setTaskStructure(Task taskStructure) {
        this.taskStructure = taskStructure;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public Date getStartTimeToday() {
        return startTimeToday;
    }

    public void setStartTimeToday(Date startTimeToday) {
        this.startTimeToday = startTimeToday;
    }
}
