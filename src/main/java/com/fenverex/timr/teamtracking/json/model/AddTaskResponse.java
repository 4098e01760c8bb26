/*
 * Serializable holder that wraps one AuthenticationResponse behind a plain getter and setter, with
 * no checks.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class AddTaskResponse implements Serializable {

	private static final long serialVersionUID = 8189654528472319194L;
	private AuthenticationResponse response;
	public AuthenticationResponse getResponse() {
		return response;
	}
	public void setResponse(AuthenticationResponse response) {
		this.response = response;
	}
}
