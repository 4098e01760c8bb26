/*
 * TimrException subtype. Each constructor passes the error id, message and cause unchanged to
 * TimrException.
 */
package com.fenverex.timr.teamtracking.json.model;

public class RegistrationException extends TimrException {

    private static final long serialVersionUID = -4643093756602577500L;

    public RegistrationException(String errorId, String message, Throwable cause) {
        super(errorId, message, cause);
    }

    public RegistrationException(String errorId, Throwable cause) {
        super(errorId, cause);
    }

    public RegistrationException(String errorId, String message) {
        super(errorId, message);
    }


}
