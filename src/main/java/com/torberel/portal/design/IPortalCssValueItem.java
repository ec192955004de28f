package com.torberel.portal.design;

/**
 * Value instances are assigned to IPortalCssDeclarationItems, posing as the values of the
 * CSS stylesheet entries. The concept of decoupling the entities is the support of
 * a redirection table during the generation process, so that the actual values
 * can differ from the stored values.<br>
 * Thus an IPortalCssValueItem is limited to the storage of static CSS values 
 * (set at the time of the design import)<br>
 * An item's value might either be empty (result in the generation of an empty CSS
 * value), that is a null reference, or specify one or more css property values (css shorthand
 * property style )separated by whitespace characters.<br>
 * The use of further values can be of interest for some of the implemented CSS design
 * engines. Yet the direct assignment of values is restricted, but can be simulated
 * by causing the redirection with one IPortalCssValueParameter using several dependencies
 */
public interface IPortalCssValueItem extends IPortalCssValue{

	/**
	 * Gets the CSS value(s) of the value item.
	 * A value item resembles the intransistent objects of the relational model providing
	 * the storage space for the CSS values of the parsed the imported CSS stylesheets.
	 * 
	 * @return a String containing one or more CSS values or null if no
	 * value has been set
	 */
	public String getCssValue();

}
