/*
 * TimrException subtype. Each constructor passes the error id, message and cause unchanged to
 * TimrException.
 */
package com.fenverex.timr.teamtracking.json.model;

public class RecordingException extends TimrException {

    private static final long serialVersionUID = -5583179274174189901L;

    public RecordingException(String errorId, String message, Throwable cause) {
        super(errorId, message, cause);
    }

    public RecordingException(String errorId, Throwable cause) {
        super(errorId, cause);
    }

    public RecordingException(String errorId, String message) {
        super(errorId, message);
    }

    
}
