package com.torberel.portal.css.stylesheet;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.css.sac.CSSException;

/**
 * Holds a style rule's selectors in order and creates new ones through the rule's style sheet.
 */
public class SelectorHandler implements ISelectorHandler {
	// Private - Variables
	private ICSSStyleSheet ownerDocument = null;
	private ICSSStyleRule ownerRule;
	/**
	 * Ownership stays with this handler. Selectors are never removed, only appended.
	 */
	private Vector selectors = new Vector(50);

	// Public - Methods
	/**
	 * Constructor
	 * @param ownerRule The owner stylerule
	 */
	SelectorHandler(ICSSStyleRule ownerRule) {
		this.ownerRule = ownerRule;
	}

	// SelectorHandler -------------
	/**
	 * Returns the CSS-text of all selectors, separated by ", "
	 * @return the CSS-text of all selectors
	 */
	public String getSelectorText() {

		// Save memory
		selectors.trimToSize();

		// The initial capacity is only a sizing hint; longer selector text still grows the buffer.
		StringBuffer sb = new StringBuffer(4096);
		int size = selectors.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(", ");
			// Each element is read through item, so it must be a selector. Null entries from
			// appendSelector would fail here.
			sb.append(item(i).getCssText());
		}

		return sb.toString();
	}

	/**
	 * Appends the comma separated selectortexts given.
	 * @param selectorText The string to interpret as a selectortexts CSS-text
	 */
	public void setSelectorText(String selectorText)
			throws CSSException, DOMException {
		// The text is split on every comma, including commas inside parentheses or attribute
		// values. A null selectorText throws.
		StringTokenizer st = new StringTokenizer(selectorText,
				",");
		while (st.hasMoreTokens())
			appendSelector(st.nextToken().trim());
	}

	/**
	 * Adds the specified selectortext to the selectorlist.
	 * @param selectorText New selectortext
	 */
	public void appendSelector(String selectorText) {
		appendSelector( getOwnerStyleSheet().createSelector(
				selectorText));
	}

	/**
	 * Adds the specified selectortexts to the selectorlist.
	 * @param selectorTexts New selectorlist
	 */
	public void appendSelectors(String[] selectorTexts) {
		// A null array throws here, unlike the ICSSSelector[] overload, which ignores null.
		int length = selectorTexts.length;
		for (int i = 0; i < length; i++)
			appendSelector(selectorTexts[i]);
	}

	/**
	 * Adds the specified selector to the selectorlist.
	 * @param selector New selector
	 */
	public void appendSelector(ICSSSelector selector) {
		// Null and duplicates are not checked, so the same selector can appear twice.
		selectors.add(selector);
	}

	/**
	 * Adds the specified selectors to the selectorlist.
	 * @param selectors New selectorlist
	 */
	public void appendSelectors(ICSSSelector[] selectors) {
		if (selectors == null)
			return;
		int length = selectors.length;
		for (int i = 0; i < length; i++)
			appendSelector(selectors[i]);
	}

	/**
	 * Returns the selector at the specified index.
	 * @param index Index of the selector to return
	 * @return The selector at the given index, or null if there is none
	 */
	public ICSSSelector item(int index) {
		ICSSSelector selector = null;

		// Save memory
		selectors.trimToSize();

		try {
			// An index outside the range returns null instead of throwing.
			selector = (ICSSSelector) selectors.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}

		return selector;
	}

	/**
	 * Returns the number of selectors.
	 * @return Number of selectors in the selectorlist
	 */
	public int getLength() {
		// Save memory
		selectors.trimToSize();
		return selectors.size();
	}

	// Private - Methods
	/**
	 * Returns the owners stylesheet.
	 * @return the owners stylesheet
	 */
	private ICSSStyleSheet getOwnerStyleSheet() {
		// The sheet is cached on first use, so a rule moved to another sheet afterwards still
		// creates selectors from the first one.
		if (ownerDocument == null)
			ownerDocument = getOwnerRule().getOwnerStyleSheet();
		return ownerDocument;
	}

	/**
	 * Returns this selector's owner-styleRule.
	 * @return this selector's owner-styleRule
	 */
	private ICSSStyleRule getOwnerRule() {
		return ownerRule;
	}
}
