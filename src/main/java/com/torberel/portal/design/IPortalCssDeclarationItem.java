package com.torberel.portal.design;

/**
 * An item entity is the compound of the CSS property identifier (e.g. "FONT-SIZE")
 * and its value (e.g. "0.8em").<br>
 * Like all other IPortalCssDeclaration items have a fixed sequence position.
 * Due to this fact an item can also refer to a design parameter used as item's value.
 * <br>
 * An item identification is a hashed value for "property+sequence index".
 * 
 * Please note that instances cannot be deleted if these are still referenced by
 * a design parameter (exception).
 */
public interface IPortalCssDeclarationItem extends IPortalSingleCssDeclaration {

	/**
	 * Gets the identifier of this item's CSS property.
	 * 
	 * @return a String representing a CSS property
	 */
	public String getCssProperty();

	/**
	 * Sets the identifier for this item's CSS property.
	 * 
	 * @param cssProperty a String representing a CSS property
	 */
	public void setCssProperty( String cssProperty );

	/**
	 * Gets the value(s) for this item's CSS property.
	 * 
	 * @return a String representing one or more CSS values
	 */
	public String getCssValue();

	/**
	 * Sets the value(s) for this item's CSS property.
	 * 
	 * @param cssValue a String representing one or more CSS values
	 */
	public void setCssValue( String cssValue );

}
