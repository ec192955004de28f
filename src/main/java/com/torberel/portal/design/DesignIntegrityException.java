/*
 * Portal design exception for a design integrity failure, carrying a message and optionally the
 * causing exception.
 */
package com.torberel.portal.design;

public class DesignIntegrityException extends PortalDesignException {
	public DesignIntegrityException( String message ) {
		super( message );
	}
	public DesignIntegrityException( String message, Exception ex ) {
		super( message, ex );
	}
}
