/*
 * Base checked exception that pairs an error id with a message, a cause or both. errorId is final
 * and set once by every constructor, and getErrorId returns it unchanged.
 */
package com.fenverex.timr.teamtracking.json.model;

public class TimrException extends Exception {
    
    private static final long serialVersionUID = 4232172486763330731L;

    private final String errorId;

    /**
     * With only a cause, Throwable sets the detail message to the cause's toString() when the
     * cause is not null.
     */
    public TimrException(String errorId, Throwable cause) {
        super(cause); 
        this.errorId = errorId;
    }

    public TimrException(String errorId, String message, Throwable cause) {
        super(message, cause);
        this.errorId = errorId;
    }

    public TimrException(String errorId, String message) {
        super(message);
        this.errorId = errorId;
    }
    
    public String getErrorId() {
        return this.errorId;
    }

}
