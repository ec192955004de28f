package com.torberel.portal.design;

/**
 * root interface for CSS value instances assigned as values to IPortalCssDclarationItems
 */
public interface IPortalCssValue {

	/**
	 * Defines that an IPortalCssValue is a CSS value parameter.
	 * 
	 * @see #getType()
	 */
	public static final short PORTAL_CSS_VALUE_PARAMETER = 1;

	/**
	 * Defines that an IPortalCssValue is a CSS value item.
	 * 
	 * @see #getType()
	 */
	public static final short PORTAL_CSS_VALUE_ITEM = 0;

	/**
	 * Gets the actual type of this CSS value. That can be one of the 
	 * following constants: 
	 * {@link #PORTAL_CSS_VALUE_ITEM} or 
	 * {@link #PORTAL_CSS_VALUE_PARAMETER}.
	 * 
	 * @return an short value representing the type
	 */
	public short getType();

}
