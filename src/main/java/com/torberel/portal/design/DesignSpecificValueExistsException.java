package com.torberel.portal.design;

/**
 * exception thrown during the execution of a method which tries to override a design-specific value
 * for a parameter.<br>
 */

public class DesignSpecificValueExistsException extends PortalDesignException {

	/**
	 * Package-private constructors: only classes in this package can create this exception.
	 */
	DesignSpecificValueExistsException() {
		super();
	}

	DesignSpecificValueExistsException(String message) {
		super(message);
	}

	DesignSpecificValueExistsException(String message, Exception cause) {
		super(message, cause);
	}

}
