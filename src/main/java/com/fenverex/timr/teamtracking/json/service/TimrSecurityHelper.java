package com.fenverex.timr.teamtracking.json.service;

import com.fenverex.timr.teamtracking.TimrApplication;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.GeneralSecurityException;

/**
 * Supplies the socket factory TimrJsonApi registers for https below Android 5.0. From 5.0 on the
 * platform's own https support is used and this class is not called.
 */
public class TimrSecurityHelper {

	/**
	 * Returns the default factory, which checks the server certificate against the system's
	 * trusted certificates and the host name.
	 */
	public static SSLSocketFactory createSSLSocketFactory(TimrApplication application) throws GeneralSecurityException {
		return SSLSocketFactory.getSocketFactory();
	}
}
