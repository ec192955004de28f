package com.torberel.portal.design;

/**
 * exception thrown during the execution of a method which tries to save an Portal Image
 * design parameter with a location which already has been saved. 
 */

public class DuplicatePathException extends PortalDesignException {


	/**
	 * May be null when one of the shorter constructors is used.
	 */
	final IPortalCssDeclarationPortalImageParameter[] imageParameters;
	
	public DuplicatePathException() {
		// The single null argument resolves to the String constructor, leaving both message and
		// cause null.
		this( null);
	}

	public DuplicatePathException(String message) {
		// The cast picks the (String, Exception) constructor over the one taking an image
		// parameter array.
		this( message, (Exception)null );
	}

	public DuplicatePathException(String message, Exception cause) {
		this( message, cause, null );
	}

	public DuplicatePathException(String path,
			IPortalCssDeclarationPortalImageParameter[] imageParameters ) {
		this( path, null, imageParameters );
	}

	/**
	 * The duplicate path becomes the exception message.
	 */
	public DuplicatePathException(String path, 
			Exception cause,
			IPortalCssDeclarationPortalImageParameter[] imageParameters) {
		super( path, cause );
		this.imageParameters = imageParameters;
	}
	
	
	/**
	 * Returns the stored array itself, possibly null; callers must check before use.
	 */
	public IPortalCssDeclarationPortalImageParameter[] getImageParametersWithIdenticalPath() {
		return imageParameters;
	}

}
