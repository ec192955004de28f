/*
 * Portal design exception for a persistence step that failed, carrying a message and its cause.
 */
package com.torberel.portal.design;

public class CannotPersistItemRuntimeException extends PortalDesignException {
	public CannotPersistItemRuntimeException( String message, Exception cause ) {
		super( message, cause );
	}
}
