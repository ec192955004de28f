package com.torberel.portal.design;

/**
 * thrown if execution of a method fails because the Design Info cannot be found.<br>
 */

public class DesignInfoNotFoundException extends PortalDesignException {

	public DesignInfoNotFoundException() {
		// Uses an empty string rather than null, so getMessage() is non-null for this constructor.
		this(new String());
	}

	public DesignInfoNotFoundException(String message) {
		super(message);
	}

	/**
	 * The cause must be an Exception, not any Throwable.
	 */
	public DesignInfoNotFoundException(String message, Exception ex) {
		super(message, ex);
	}

}
