package com.torberel.portal.css.stylesheet;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSValue;

/**
 * <p>DOM CSS ValueList implementation.</p>
 * 
 */
public class CSSValueListImpl extends StyleSheetElementImpl implements ICSSValueList {

	// Private - Variables

    /**
     * The values of this list.
     */
	private Vector cssValues = new Vector(4);

	// Public - Methods
	/**
	 * Constructor
	 */
	CSSValueListImpl() {
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * A code indicating what the concrete type of the value is.
     * @see ICSSValue
     */			
	public short getValueType() {
		return CSS_VALUE_LIST;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * A code indicating what the concrete type of the value is.
     * Same method as getValueType()
     * @see #getValueType()
     * @see ICSSValue
     */			
	public short getCssValueType() {
		return getValueType();
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The parsable textual representation of the value list.
     * @return The formatted ValueList.
     */	
	public String getCssText() {
		return getOwnerStyleSheet().getSerializer().accept(this);
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The parsable textual representation of the value list.
     * @param cssText The whitespace separated values to interpret as the value list
     */	
	public void setCssText(String cssText) {
		checkModificationAllowed();
		// Null leaves the current values unchanged, while an empty string clears them all.
		if (cssText == null)
			return;

		// Remove all values (clear)
		cssValues.clear();

		// Values are split on whitespace only, so a quoted value containing spaces becomes several
		// values and commas stay attached to their tokens.
		StringTokenizer st = new StringTokenizer(cssText);
		while (st.hasMoreTokens()) {
			ICSSValue cssValue = getOwnerStyleSheet().createCssPrimitiveValue(st
					.nextToken().trim());
			// Each value gets this list as its parent, so it can find its way to the owner style
			// sheet.
			cssValue.setParentElement(this);
			cssValues.add(cssValue);
		}		
	}
	
	// CSSValueList -------------
	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * Returns the CSSValue at the specified index into the list.
     * @param index Index into the list-value
     * @return The value at this position in the list, or null if there is none
     * @see ICSSValue
     */		
	public CSSValue item(int index) {
	
		// Save memory
		cssValues.trimToSize();

		CSSValue result = null;
		try {
			// An index outside the range returns null instead of throwing.
			result = (CSSValue) cssValues.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}
		return result;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The number of <code>ICSSValue</code> objects in this list.
     * @return Number of values in the list
     */			
	public int getLength() {
		// Save memory
		cssValues.trimToSize();
		return cssValues.size();
	}	
}
