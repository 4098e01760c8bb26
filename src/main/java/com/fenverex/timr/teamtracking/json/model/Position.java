/*
 * Four float fields, written only through setters: latitude and longitude of the fix, and its
 * horizontal and vertical accuracy.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * A location fix sent with the start or end of a recording.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 6668832714974421329L;

	/**
	 * Unset fields stay 0, so a position never filled in reads as latitude 0, longitude 0.
	 */
	private float latitude;
	private float longitude;
	private float horizontalAccuracy;
	private float verticalAccuracy;

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setHorizontalAccuracy(float horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public void setVerticalAccuracy(float verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}
}
