/*
 * A node of the task tree: each Task carries its own subtasks, so one top-level task holds a whole
 * branch. Fields are read and written directly, with no checks and no copies.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A task of the project time task tree. A parentTaskId of 0 marks a top-level task. The subtask
 * list starts empty rather than null.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = -7619245566683718817L;

	private long id;
	private String name;
	private String description;
	/**
	 * Links a task to its parent by id, alongside the subtask list, which holds the children
	 * themselves.
	 */
	private long parentTaskId;
	private boolean billable;
	private boolean bookable;
	/**
	 * Keeps a reference to the given list rather than a copy; null replaces the empty default.
	 */
	private List<Task> subtasks = new ArrayList<Task>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(long parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public boolean isBookable() {
		return bookable;
	}

	public void setBookable(boolean bookable) {
		this.bookable = bookable;
	}

	public List<Task> getSubtasks() {
		return subtasks;
	}

	public void setSubtasks(List<Task> subtasks) {
		this.subtasks = subtasks;
	}
}
