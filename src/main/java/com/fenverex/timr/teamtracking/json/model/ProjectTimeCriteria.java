/*
 * Adds project-time filter fields to BaseCriteria: description, billable flag, task, whether child
 * tasks are included, and statuses.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectTimeCriteria extends BaseCriteria implements Serializable {


    private static final long serialVersionUID = -8945954819271301312L;
    private String description;
    /**
     * A Boolean, so it can stay null when it is never set.
     */
    private Boolean billable;
    private Task task;
    /**
     * Starts as true, so child tasks are included unless a setter turns this off or passes null.
     */
    private Boolean includeChildTasks = true;
    /**
     * Starts as an empty list, and the getter returns this live list rather than a copy.
     */
    private List<ProjectTimeStatus> statuses = new ArrayList<ProjectTimeStatus>();

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setBillable(Boolean billable) {
        this.billable = billable;
    }

    public Boolean getBillable() {
        return billable;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public void setIncludeChildTasks(Boolean includeChildTasks) {
        this.includeChildTasks = includeChildTasks;
    }

    public Boolean getIncludeChildTasks() {
        return includeChildTasks;
    }

    public List<ProjectTimeStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<ProjectTimeStatus> statuses) {
        this.statuses = statuses;
    }
}
