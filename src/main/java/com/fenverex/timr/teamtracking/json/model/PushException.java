/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.fenverex.timr.teamtracking.json.model;

public class PushException extends Exception {

	public PushException(String message) {
		super(message);
	}

}
