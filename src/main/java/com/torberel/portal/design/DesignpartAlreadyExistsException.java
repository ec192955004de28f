/*
 * Designpart exception for a designpart that already exists, built empty or with a message.
 */
package com.torberel.portal.design;

public class DesignpartAlreadyExistsException extends PortalDesignpartException {

	public DesignpartAlreadyExistsException() {
		super();
	}

	public DesignpartAlreadyExistsException(String message) {
		super(message);
	}

}
