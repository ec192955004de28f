/*
 * Portal design exception for an existing reference, built empty or with a message.
 */
package com.torberel.portal.design;

public class ExistingReferenceException extends PortalDesignException {

	public ExistingReferenceException() {
		super();
	}

	public ExistingReferenceException(String message) {
		super(message);
	}

}
