/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.fenverex.timr.teamtracking.json.model;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1182176866458446047L;

	public AuthenticationException(String message) {
		super(message);
	}
}
