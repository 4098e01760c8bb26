/*
 * Callback that AuthenticationUIUpdateController.updateAll invokes on each registered UI listener.
 */
package com.fenverex.timr.teamtracking.receiver;

public interface AuthenticationUIUpdateListener {
	public void authenticationUpdateUI();
}
