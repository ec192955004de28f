package com.torberel.portal.design;

/**
 * exception thrown during the execution of a method which tries to override a default value for
 * a parameter.<br>
 */

public class DefaultValueExistsException extends PortalDesignException {

	public DefaultValueExistsException() {
		super();
	}

	public DefaultValueExistsException(String message) {
		super(message);
	}

	public DefaultValueExistsException(String message, Exception cause) {
		super(message, cause);
	}

}
