package com.fenverex.timr.teamtracking.base;

/**
 * Interface for various constants. Implement this interface to have access to
 * the attributes in a class.
 */
public interface TimrConstants {
	
	/**
	 * No trailing dot, so derived keys append their suffix directly to this.
	 */
	public static final String PACKAGE = "com.fenverex.timr.teamtracking";
	
}
