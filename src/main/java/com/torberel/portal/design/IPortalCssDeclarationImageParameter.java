package com.torberel.portal.design;

/**
 * This interface is implemented by design parameters which refer to external image
 * library. In these interfaces we use the tag prefix "its" and "portal" to show that
 * a parameter comes from "ITS images" or "Portal images" pools.
 */
public interface IPortalCssDeclarationImageParameter extends IPortalCssDeclarationParameter {

	/**
	 * Defines that an IPortalCssDeclarationImageParameter refers to the ITS images.
	 * 
	 * @see #getServerType()
	 */
	public static final short SERVER_TYPE_ITS		 = 1;

	/**
	 * Defines that an IPortalCssDeclarationImageParameter refers to the Portal images.
	 * 
	 * @see #getServerType()
	 */
	public static final short SERVER_TYPE_PORTAL		 = 2;

	/**
	 * Gets the type of server this image parameter belongs to.
	 * 
	 * @return a short with a value of the server type contants
	 */
	public short getServerType();

	/**
	 * Sets the image location for this IPortalCssDeclarationimageParameter.
	 * <br><strong> Be very carfull with setting the location
	 * There is no validation concerning other parameters </strong><br>
	 * If for the designSpecic false value a cssValue ist already set that
	 * overwrites the setted location
	 * @param location
	 */
	public void setImageLocation( String location );



	/**
	 * get the image location of this ImageParameter
	 * @return String the path of the image or null if no path is sepecified
	 */
	public String getImageLocation() ;

	/**
	 * Checks the existence of an image on the respective server(ITS or Portal).<br>
	 * <b><i>!!! Use this method very carefully - it performs a connection to the server !!!</i></b><br>
	 *
	 * @param designInfo design info of the design the user is logged in to (actual SYSTEM or MASTER). The design info
	 * contains the server connection data.
	 * @return true if the image exists, false if not (or if the connection to the server has been disrupted).
	 */
	public boolean imageExists(final IPortalDesignInfo designInfo);

	/**
	 * Checks the existence of an image on the respective server(ITS or Portal).<br>
	 * <b><i>!!! Use this method very carefully - it performs a connection to the server !!!</i></b><br>
	 *
	 * @param designInfo PartInfo of the design the user is logged in to (actual SYSTEM or MASTER). The design info
	 * contains the server connection data.
	 * @param designpartTextDir direction of the designpart the parameter will be used
	 * @return true if the image exists, false if not (or if the connection to the server has been disrupted).
	 */
	public boolean imageExists(final IPortalDesignInfo designInfo, final TextDirection designpartTextDir);

	/**
	 * Checks the existence of an image on the respective server(ITS or Portal).<br>
	 * <b><i>!!! Use this method very carefully - it performs a connection to the server !!!</i></b><br>
	 * <i>RtL-type will only be returned if as designInfo is passed - the User has a RtL language
	 * and the shown text direction in the property is RtL. In all other cases the
	 * default LtR-type is returned. !!!!!</i><br>
	 *
	 * @param designInfo PartInfo of the design the user is logged in to (actual SYSTEM or MASTER). The design info
	 * contains the server connection data, the Locale and the text direction.
	 * @param designpartTextDir direction of the designpart the parameter will be used
	 * @return String containing the name of the image file (1st filename found) or null if (a) no file is found with the name expected
	 * according to the rules, or (b) the connection to the server has been disrupted.
	 */
	public String imageExistsWithType( final IPortalDesignInfo designInfo, final TextDirection designpartTextDir );


}
