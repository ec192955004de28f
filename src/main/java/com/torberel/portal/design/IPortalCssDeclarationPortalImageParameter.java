package com.torberel.portal.design;

/**
 * Image parameter served from the Portal image pool, tied to a designpart.
 */
public interface IPortalCssDeclarationPortalImageParameter extends IPortalCssDeclarationImageParameter {

	/**
	 * Fixes the server type to SERVER_TYPE_PORTAL, distinguishing it from ITS parameters.
	 */
	public static final short SERVER_TYPE = IPortalCssDeclarationImageParameter.SERVER_TYPE_PORTAL;

	/**
	 * Gets the passed Designpart.
	 * @return Designpart.
	 */
	public abstract IPortalDesignpart getDesignpart();

	/**
	 * Gets the passed DesignPartInfo.
	 * @return DesignPartInfo.
	 */
	public abstract IPortalDesignPartInfo getDesignpartInfo();

	/**
	 * Sets the passed DesignPartInfo.
	 * @param portalDesignpartInfo the DesignPartInfo.
	 */
	public abstract void setDesignpartInfo( IPortalDesignPartInfo portalDesignpartInfo );

	/**
	 * Gets the default CSS-Value for the passed CSS property.
	 *
	 * @param cssProperty the CSS property the image is used for
	 * @return the CSS-value aka the URL which matches the selected parameters 
	 */
	public IPortalCssValue getDefaultCssValue( final String cssProperty );

}
