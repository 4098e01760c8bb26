/*
 * Mutable hour-and-minute pair, serializable so it can travel in a fragment argument Bundle.
 */
package com.fenverex.timr.teamtracking.wizard;

import java.io.Serializable;

public class PrimitiveTime implements Serializable {
	public int hour;
	public int minute;

	public PrimitiveTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}
}
