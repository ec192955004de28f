/*
 * Portal design exception, documented as thrown when a CSS value parameter already holds
 * dependencies; built empty, with a message, or with a message and cause.
 */
package com.torberel.portal.design;

public class ConflictWithValueParameterException extends PortalDesignException {
	public ConflictWithValueParameterException() {}
	public ConflictWithValueParameterException( String message ) {
		super( message );
	}
	public ConflictWithValueParameterException( String message, Exception cause ) {
		super( message, cause );
	}
}
