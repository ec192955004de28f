package com.torberel.portal.design;

/**
 * This interface is implemented by design parameters which refer to an image of an
 * external ITS image library. The server instance of the respective library is set
 * by referencing the IBrowserDescriptor of a mobile browser.
 */
public interface IPortalCssDeclarationItsImageParameter extends IPortalCssDeclarationImageParameter {

	/**
	 * Fixes the server type of all ITS image parameters to SERVER_TYPE_ITS.
	 */
	public static final short SERVER_TYPE = IPortalCssDeclarationImageParameter.SERVER_TYPE_ITS;

	/**
	 * Defines that an IPortalCssDeclarationImageParameter refers to the image library
	 * of the "ITS WebApplication".
	 * 
	 * @see #getApplicationType()
	 */
	public static final short APPLICATION_TYPE_WEB_APPLICATION =		1;

	/**
	 * Defines that an IPortalCssDeclarationImageParameter refers to the image library
	 * of the "ITS MiniApp".
	 * 
	 * @see #getApplicationType()
	 */
	public static final short APPLICATION_TYPE_MINI_APP = 					2;		

	/**
	 * Gets the type of application (ITS Web application or ITS mini app) this image parameter
	 * belongs to.
	 * 
	 * @return a short with a value of the application type constants
	 */
	public short getApplicationType();

	/**
	 * Sets the type of application this image parameter refers to.
	 * 
	 * @param applicationType one of the {@link #APPLICATION_TYPE_WEB_APPLICATION
	 * APPLICATION_TYPE_* } constants
	 */
	public void setApplicationType( final short applicationType );

}
