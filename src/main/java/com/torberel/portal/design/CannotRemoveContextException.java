/*
 * Portal design exception for a context that could not be removed, with a message and cause.
 */
package com.torberel.portal.design;

public class CannotRemoveContextException extends PortalDesignException {
	public CannotRemoveContextException( String message, Exception cause ) {
		super( message, cause );
	}
}
