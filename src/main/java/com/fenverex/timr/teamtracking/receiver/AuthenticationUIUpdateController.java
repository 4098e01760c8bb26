/*
 * Process-wide registry that fans an authentication change out to UI listeners. Callers get the
 * single instance and register listeners; updateAll then calls each registered listener's
 * authenticationUpdateUI in registration order.
 */
package com.fenverex.timr.teamtracking.receiver;

import java.util.LinkedList;
import java.util.List;

public class AuthenticationUIUpdateController {
	private static AuthenticationUIUpdateController controller;
	private static Object lock = new Object();
	private List<AuthenticationUIUpdateListener> listeners;
	
	/**
	 * Lazy creation and return both run under the shared lock, so concurrent first calls still
	 * produce only one controller.
	 */
	public static AuthenticationUIUpdateController instance() {
		synchronized (lock) {
			if (controller == null) {
				controller = new AuthenticationUIUpdateController();
			}
			return controller;
		}
	}

	private AuthenticationUIUpdateController() {
		this.listeners = new LinkedList<AuthenticationUIUpdateListener>();
	}

	public void addListener(AuthenticationUIUpdateListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(AuthenticationUIUpdateListener listener) {
		this.listeners.remove(listener);
	}
	
	public void updateAll() {
		for (AuthenticationUIUpdateListener listener : listeners) {
			listener.authenticationUpdateUI();
		}
	}
}
