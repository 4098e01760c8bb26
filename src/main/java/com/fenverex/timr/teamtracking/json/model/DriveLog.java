package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * Adds the car, the mileages, the distance, the route, purpose and visited places, the business
 * flag and a status to RecordedEntry.
 */
public class DriveLog extends RecordedEntry implements Serializable {

	private static final long serialVersionUID = -8766509802503766173L;

	private Car car;
	private Long startMileage;
	private Long endMileage;
	private long distance;
	private String route;
	private String purpose;
	private String visited;
	private boolean business;
	private DriveLogStatus status;

	public Car getCar() {
		return car;
	}

	public Long getStartMileage() {
		return startMileage;
	}

	public Long getEndMileage() {
		return endMileage;
	}

	public long getDistance() {
		return distance;
	}

	public String getRoute() {
		return route;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getVisited() {
		return visited;
	}

	public boolean isBusiness() {
		return business;
	}

	public DriveLogStatus getStatus() {
		return status;
	}
}
