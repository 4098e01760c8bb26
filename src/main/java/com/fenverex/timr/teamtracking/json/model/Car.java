package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * A car for drive logs. lastEntry is the last recorded mileage, offered as the start mileage of
 * the next drive.
 */
public class Car implements Serializable {

	private static final long serialVersionUID = 7867660793458063909L;

	private long id;
	private String name;
	private String plate;
	private boolean usable;
	private long lastEntry;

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

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public long getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(long lastEntry) {
		this.lastEntry = lastEntry;
	}
}
