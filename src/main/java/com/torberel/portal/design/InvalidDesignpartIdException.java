/*
 * Signals an invalid designpart id, as declared by createDesignpart, with an optional detail
 * message.
 */
package com.torberel.portal.design;

public class InvalidDesignpartIdException extends PortalDesignpartException {

	public InvalidDesignpartIdException() {
		super();
	}

	public InvalidDesignpartIdException(String message) {
		super(message);
	}
	
}
