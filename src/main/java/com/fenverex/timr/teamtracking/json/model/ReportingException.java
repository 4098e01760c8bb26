/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.fenverex.timr.teamtracking.json.model;

public class ReportingException extends Exception {

	private static final long serialVersionUID = 2056607852229332218L;

	public ReportingException(String message) {
		super(message);
	}
}
