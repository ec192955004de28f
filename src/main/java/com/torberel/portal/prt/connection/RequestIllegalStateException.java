/*
 * Defines an IllegalStateException subtype whose constructors pass an optional message on to the
 * parent.
 */
package com.torberel.portal.prt.connection;

public class RequestIllegalStateException extends IllegalStateException {
	
	/**
	 * Constructor
	 */
	public RequestIllegalStateException() {
		super();		
	}

	/**
	 * Constructor
	 * @param message error message 
	 */
	public RequestIllegalStateException(String message) {
		super(message);
	}
}
