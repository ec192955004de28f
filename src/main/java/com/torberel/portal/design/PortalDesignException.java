package com.torberel.portal.design;

/**
 * Base exception of the portal design service. It is unchecked: the data manager's methods throw
 * it and its subclasses without declaring them. An optional contained exception keeps the cause.
 */
public class PortalDesignException extends RuntimeException {

	private final Exception containedException;

	public PortalDesignException() {
		this(null, null);
	}

	public PortalDesignException(String message) {
		this(message, null);
	}

	public PortalDesignException(String message, Exception containedException) {
		// The cause is also handed to RuntimeException, so getCause returns the same exception as
		// getContainedException.
		super(message, containedException);
		this.containedException = containedException;
	}

	/**
	 * Returns the wrapped exception, or null if there is none.
	 */
	public Exception getContainedException() {
		return containedException;
	}
}
