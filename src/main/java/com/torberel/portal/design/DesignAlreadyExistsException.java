/*
 * Portal design exception for a design that already exists, built empty or with a message.
 */
package com.torberel.portal.design;

public class DesignAlreadyExistsException extends PortalDesignException {

	public DesignAlreadyExistsException() {
		super();
	}

	public DesignAlreadyExistsException(String message) {
		super(message);
	}

}
