/*
 * Task subtype that adds one string field. Nothing here builds or checks that string; it is stored
 * and returned as given.
 */
package com.fenverex.timr.teamtracking.json.model;

/**
 * model class to get breadcrumbs string with tasks
 *
 */
public class TaskWithBreadcrumbs extends Task {

    private static final long serialVersionUID = 6179154951123337510L;
    private String taskBreadcrumbs;

    public String getTaskBreadcrumbs() {
        return taskBreadcrumbs;
    }

    public void setTaskBreadcrumbs(String taskBreadcrumbs) {
        this.taskBreadcrumbs = taskBreadcrumbs;
    }



}
