/*
 * Signals an invalid design id and can be built with or without a detail message.
 */
package com.torberel.portal.design;

public class InvalidDesignIdException extends PortalDesignException {

	public InvalidDesignIdException() {
		super();
	}

	public InvalidDesignIdException(String message) {
		super(message);
	}
	

}
