/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.fenverex.timr.teamtracking.json.model;

public class AddTaskException extends Exception {

	private static final long serialVersionUID = 8644333806638072367L;

	public AddTaskException(String message) {
		super(message);
	}
}
