/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.fenverex.timr.teamtracking.json.model;

public class FilterException extends Exception {

	private static final long serialVersionUID = 8963064595747796429L;

	public FilterException(String message) {
		super(message);
	}
}
