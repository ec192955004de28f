/*
 * Checked design exception for a delete that could not be carried out, built with no detail, a
 * message, or a wrapped cause.
 */
package com.torberel.portal.design;

public class CannotDeleteItemException extends DesignException {

	public CannotDeleteItemException() {
		super();
	}

	public CannotDeleteItemException(String message) {
		super(message);
	}

	public CannotDeleteItemException(Throwable cause) {
		super(cause);
	}
	
}
