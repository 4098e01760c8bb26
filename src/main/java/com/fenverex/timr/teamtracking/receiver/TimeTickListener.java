/*
 * Callback that TimeTickReceiver invokes once for each system time-tick broadcast.
 */
package com.fenverex.timr.teamtracking.receiver;

public interface TimeTickListener {
	void timeTick();
}
