package com.torberel.portal.css.stylesheet;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSValue;

/**
 * <P>
 * DOM CSS StyleDeclaration implementation.
 * </p>
 * 
 */
public class CSSStyleDeclarationImpl extends StyleSheetElementImpl implements
		ICSSStyleDeclaration {

	// Public - Methods
	CSSStyleDeclarationImpl() {
	}

	// CSSStyleDeclaration -------------
	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * The parsable textual representation of the declaration block (excluding
	 * the surrounding curly braces).
	 * 
	 * @return The formated text of the rule
	 */
	public String getCssText() {
		// Text comes from the owner style sheet's serializer, so a declaration with no owner sheet
		// or no serializer cannot produce its text.
		return getOwnerStyleSheet().getSerializer().accept(
				(ICSSStyleDeclaration) this);
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * The number of properties that have been explicitly set in this
	 * declaration block. The range of valid indices is 0 to length-1
	 * inclusive.
	 * 
	 * @return The number of properties that have been explicitly set
	 */
	public int getLength() {
		// Save memory
		declarations.trimToSize();
		// Trimming only shrinks the vector's capacity; the count returned is the same either way.
		return declarations.size();
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * The CSS rule that contains this declaration block.
	 * 
	 * @return The CSS rule that contains this declaration block, or null if
	 *         the parent element is not a rule
	 */
	public CSSRule getParentRule() {
		CSSRule parentRule = null;
		try {
			// A parent that is not a rule, such as a sheet or a value, makes the cast fail, and
			// the method then returns null instead of throwing.
			parentRule = (CSSRule) getParentElement();
		} catch (ClassCastException cce) {
		}

		return parentRule;
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * Used to retrieve the object representation of the value of a CSS
	 * property if it has been explicitly set within this declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @return The value of the property if it has been explicitly set for this
	 *         declaration block. Returns null if the property has not been set.
	 * @see #getPropertyValue(String)
	 */
	public CSSValue getPropertyCSSValue(String property) {
		ICSSSingleDeclaration declaration;
		// Lookup goes through the property index, so the name must match exactly as it was stored;
		// "Color" and "color" are different keys.
		declaration = getDeclaration(property);
		if (declaration != null)
			return declaration.getValueObject();
		else
			return null;
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * Used to retrieve the priority of a CSS property (e.g. the
	 * "important" qualifier) if the property has been explicitly
	 * set in this declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @return A string representing the priority (e.g. "important")
	 *         if one exists. The empty string if none exists.
	 */
	public String getPropertyPriority(String property) {
		ICSSSingleDeclaration declaration;
		declaration = getDeclaration(property);
		// The priority is only ever "important" or empty; no other priority text is kept.
		if (declaration != null && declaration.isImportant())
			return "important";
		else
			return ICssConstants.EMPTY_STRING;
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Used to retrieve the value of a CSS property if it has been explicitly
	 * set within this declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @return Returns the value of the property if it has been explicitly set
	 *         for this declaration block. Returns the empty string if the
	 *         property has not been set.
	 */
	public String getPropertyValue(String property) {
		CSSValue value = getPropertyCSSValue(property);
		if (value == null)
			return ICssConstants.EMPTY_STRING;
		// An unset property and one whose value prints as empty both yield the empty string, so
		// callers cannot tell them apart here.
		return value.getCssText();
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Used to retrieve the declarations that have been explicitly set in this
	 * declaration block. This method can be used to iterate over all
	 * declarations in this declaration block.
	 * 
	 * @param index -
	 *            Index of the declaration to retrieve.
	 * @return The CSS text of the declaration at this ordinal position. The
	 *         empty string if no declaration exists at this position.
	 * @see #getLength()
	 */
	public String item(int index) {

		// Save memory
		declarations.trimToSize();

		CSSSingleDeclaration result = null;
		try {
			// An index outside 0 to length-1 is swallowed and the method returns the empty string
			// instead of throwing.
			result = (CSSSingleDeclaration) declarations.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}

		if (result != null)
			return result.getCssText();
		else
			return ICssConstants.EMPTY_STRING;
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Used to remove a CSS property if it has been explicitly set within this
	 * declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @return Returns the value of the property if it has been explicitly set
	 *         for this declaration block. Returns the empty string if the
	 *         property has not been set.
	 * @exception NO_MODIFICATION_ALLOWED_ERR
	 *                Raised if this declaration is readonly.
	 */
	public String removeProperty(String property) {

		// The read-only check runs before any lookup, so removing a property that is not set can
		// still throw on a read-only block.
		checkModificationAllowed();

		ICSSSingleDeclaration declaration = getDeclaration(property);
		if (declaration != null) {
			// The index and the vector are both updated so that they keep holding the same set of
			// declarations.
			declarationIndex.remove(property);
			declarations.remove(declaration);
			// The removed declaration's value is returned, not its full CSS text.
			return declaration.getValue();
		}

		return ICssConstants.EMPTY_STRING;
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package.</B> <br>
	 * The parsable textual representation of the declaration block (excluding
	 * the surrounding curly braces). Each ';'-separated part is parsed into a
	 * declaration and set in this declaration block.
	 */
	public void setCssText(String cssText) {
		ICSSStyleSheet styleSheet = getOwnerStyleSheet();
        // Splitting on every ';' also splits inside quoted strings or url(...) values that contain
        // a semicolon. Empty tokens between ";;" are skipped by the tokenizer.
        StringTokenizer st = new StringTokenizer(cssText, ";");
        while (st.hasMoreTokens()){
        	// A token that is only whitespace, such as the text after a trailing "; ", is
        	// skipped.
        	String token = st.nextToken();
        	if (token.trim().length() == 0)
        		continue;
		    // Each part gets a fresh declaration, and setDeclaration replaces any earlier one with
		    // the same property. So "color:red;color:blue" leaves only blue.
		    ICSSSingleDeclaration declaration = styleSheet.createSingleDeclaration();
        	declaration.setCssText(token);
        	setDeclaration(declaration);
        }	
	}

	/**
	 * Adds a ICSSSingleDeclaration to the end of the list. If the declaration
	 * already exists within the list the old declaration is replaced.
	 * 
	 * @param declaration
	 *            The declaration to set
	 */
	public void setDeclaration(ICSSSingleDeclaration declaration) {
		checkModificationAllowed();

		String property = declaration.getProperty();

		// The property name is the key of the index, so a null or empty name is refused before
		// anything is changed.
		if (property == null || property.length() == 0) {
			throw new StyleSheetException(
					(short) 0,
					"The property of the declaration is null or empty.");
		}

		// The search uses the declaration's equals method. Only when that finds a match is the
		// existing position kept; otherwise the declaration goes to the end.
		int index = declarations.indexOf(declaration);
		if (index == -1) // Declaration not contained
			declarations.add(declaration);
		else {
			// Removing by property clears the old index entry and the vector element, which shifts
			// later elements left. The new declaration is then inserted back at the same index.
			removeProperty(property);
			declarations.add(index, declaration);
		}
		// The index always points to the declaration most recently set for a property.
		declarationIndex.put(property, declaration);
	}

	/**
	 * Sets a list of ICSSSingleDeclaration to the stylesheet overwriting the
	 * existing values if necessary
	 * 
	 * @param declarations
	 *            The ICSSSingleDeclaration list to set
	 */
	public void setDeclarations(ICSSSingleDeclaration[] declarations) {
		if (declarations == null)
			return;
		int length = declarations.length;
		// Declarations are applied in array order, so a later entry with the same property wins. A
		// null element fails when its property is read.
		for (int i = 0; i < length; i++)
			setDeclaration(declarations[i]);
		return;
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Used to set a property value within this declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @param value -
	 *            The new value of the property.
	 */
	public void setProperty(String property, String value) {
		setProperty(property, value, false);
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Used to set a property value and priority within this declaration block.
	 * 
	 * @param property -
	 *            The name of the CSS property. See the CSS property index.
	 * @param value -
	 *            The new value of the property.
	 * @param priority -
	 *            The new priority of the property (e.g. "important").
	 */
	public void setProperty(String property, String value, String priority) {
		// A null priority throws here. Any text other than "important", in any letter case, counts
		// as not important.
		setProperty(property, value, priority
				.equalsIgnoreCase("important"));
	}

	/**
	 * Convenience method for the other setProperty() method.
	 * 
	 * @param property
	 *            The name of the CSS property. See the CSS property index.
	 * @param value
	 *            The new value of the property.
	 * @param important
	 *            True if the property is "important".
	 */
	public void setProperty(String property, String value, boolean important) {
		// The declaration is built by the owner style sheet's factory, so this block must already
		// belong to a sheet.
		ICSSSingleDeclaration declaration = getOwnerStyleSheet()
				.createSingleDeclaration(property, value, important);
		setDeclaration(declaration);
	}

	/**
	 * The specified property but as ICSSSingleDeclaration object.
	 * 
	 * @param property
	 *            The name of the CSS property
	 * @return The specified property as ICSSSingleDeclaration
	 */
	public ICSSSingleDeclaration getDeclaration(String property) {
		if (property == null)
			return null;
		// A null name is answered with null before it reaches the Hashtable, which would throw on
		// a null key.
		return (ICSSSingleDeclaration) declarationIndex.get(property);
	}

	// Private - Variables
    /**
     * Holds the declarations of this block in their order.
     */
	private Vector declarations = new Vector(10);

    /**
     * Maps property names to their declarations for fast lookup.
     */
    private Hashtable declarationIndex = new Hashtable(10);
}
