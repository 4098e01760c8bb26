/*
 * Holds the input of a drive log recording on top of RecordingInfo: the car id, the start and end
 * mileage, the business flag, and the purpose, route and visited places. Each field has a getter
 * and a setter.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * An info with the key carId (and no workTimeTypeId) is read as a drive log info by TimrJsonApi,
 * so the field keeps this name.
 */
public class DriveLogRecordingInfo extends RecordingInfo implements Serializable {

	private static final long serialVersionUID = -8707519407516824208L;

	private long carId;
	/**
	 * Mileages are int here, unlike the Long mileages of DriveLog and the long lastEntry of Car.
	 * An unset mileage reads 0, not null.
	 */
	private int startMileage;
	private int endMileage;
	/**
	 * business defaults to false; purpose, route and visited default to null.
	 */
	private boolean business;
	private String purpose;
	private String route;
	private String visited;

	public long getCarId() {
		return carId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public int getStartMileage() {
		return startMileage;
	}

	public void setStartMileage(int startMileage) {
		this.startMileage = startMileage;
	}

	public int getEndMileage() {
		return endMileage;
	}

	public void setEndMileage(int endMileage) {
		this.endMileage = endMileage;
	}

	public boolean isBusiness() {
		return business;
	}

	public void setBusiness(boolean business) {
		this.business = business;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getVisited() {
		return visited;
	}

	public void setVisited(String visited) {
		this.visited = visited;
	}
}
