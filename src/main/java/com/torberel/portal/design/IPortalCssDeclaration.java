package com.torberel.portal.design;

/**
 * root interface for CSS (Cascading Style Sheet) declarations aka declaration aka
 * CSS rules which are used as entries of an IPortalDesignpart's sequence. CSS
 * stands for Cascading Style Sheets
 * 
 * All CSS declarations of one Portal Design inherit the browser descriptor
 * from the design part the belong to.
 * 
 * To actually create a CSS declaration use one of the factory methods in
 * IPortalDesignpart.<br>
 * For implementation detail about the different types of CSS declarations, see the
 * documentation of their specific implementation classes.<br>
 * 
 * @see com.torberel.portal.design.IPortalDesignpart
 */
public interface IPortalCssDeclaration {

	/**
	 * Defines that an IPortalCssDeclaration is a design parameter.
	 * 
	 * @see #getType()
	 */
	public static final short PORTAL_CSS_DESIGN_PARAMETER = 2;

	/**
	 * Defines that an IPortalCssDeclaration is a sequence.
	 * 
	 * @see #getType()
	 */
	public static final short PORTAL_CSS_DECLARATION_SEQUENCE = 1;

	/**
	 * Defines that an IPortalCssDeclaration is a declaration item.
	 * 
	 * @see #getType()
	 */
	public static final short PORTAL_CSS_DECLARATION_ITEM = 0;

	/**
	 * Gets the actual type of this CSS declaration. The type can be one of
	 * the following constants: {@link #PORTAL_CSS_DECLARATION_ITEM}
	 * {@link #PORTAL_CSS_DESIGN_PARAMETER} {@link #PORTAL_CSS_DECLARATION_SEQUENCE}
	 * 
	 * @return an short value representing one of the types
	 */
	public short getType();

}
