package com.torberel.portal.css.stylesheet;

import org.w3c.dom.DOMException;
import org.w3c.css.sac.CSSException;

/**
 * <p>DOM CSS StyleRule implementation.</p>
 */

public class CSSStyleRuleImpl extends CSSRuleDeclarationHandler implements ICSSStyleRule {

	// Private - Variables
    /**
     * The selector host.
     */
    private ISelectorHandler selectorHandler;

	// Public - Methods
	/**
	 * Constructor
	 */
	CSSStyleRuleImpl() {
		// The selector handler is created in the constructor, so getSelectorHandler never returns
		// null for a rule built this way.
		super();
		setSelectorHandler();
	}

	// CSSRule -------------
	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The type of the rule, as defined above. The expectation is that binding-specific casting methods can be used to cast down from an 
     * instance of the CSSRule interface to the specific derived interface implied by the type.
     * 
     * @return The type of the rule, as defined in the interface documentation.
	 */
	public short getType(){
		return STYLE_RULE;
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * Get the CSS text of the style rule CSS text.
	 */
	public String getCssText() {
		return getOwnerStyleSheet().getSerializer().accept(
				(ICSSStyleRule) this);
	}

	// CSSStyleRule -------------
	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The textual representation of the selector for the rule set.
     */
	public String getSelectorText() {
		return getSelectorHandler().getSelectorText();
	}

	/**
	 * @exception DOMException
	 *                Raised if this rule is readonly.
	 */
	public void setSelectorText(String selectorText)
			throws CSSException, DOMException {
		// The check happens before anything changes, so a read-only rule keeps its selectors.
		checkModificationAllowed();
		getSelectorHandler().setSelectorText(selectorText);
	}

	/**
	 * Adds the specified selector text to the style rule.
	 * @param selectorText New selector
	 */
	public void appendSelector(String selectorText) {
		checkModificationAllowed();
		// The field is used directly. It is never null once the constructor has run.
		selectorHandler.appendSelector(selectorText);
	}

	/**
	 * Adds the specified selector to the style rule.
	 * @param selector New selector
	 */
	public void appendSelector(ICSSSelector selector) {
		checkModificationAllowed();
		selectorHandler.appendSelector(selector);
	}

	/**
     * Adds the declaration to the declaration-block of this rule set.
     * @param declaration The declaration to add
     */
	public void appendDeclaration(ICSSSingleDeclaration declaration) {
		checkModificationAllowed();
		// Adding a declaration for a property that is already set replaces the old one in place,
		// as setDeclaration does.
		getStyleDeclaration().setDeclaration(declaration);
	}

	/**
	 * Returns the selector host.
	 * @return The stylerule's selector host
	 */
	public ISelectorHandler getSelectorHandler() {
		return selectorHandler;
	}

	/**
	 * Initialize this object with the string given.
	 * @param cssText The string to interpret as a stylerule CSS-text
	 */
	public void setCssText(String cssText) {
		checkModificationAllowed();
		// The first "{" and the first "}" bound the block, so a brace inside a string or comment
		// in the selector cuts the text early.
		int startOfDeclaration = getIndex("{", cssText);
		int endOfDeclaration = getIndex("}", cssText);
		
		// setSelectorText appends, so any selectors already on the rule are kept and the parsed
		// ones are added after them.
		String selectorText = cssText.substring(0, startOfDeclaration).trim();
		String declarationText = cssText.substring(startOfDeclaration + 1, endOfDeclaration).trim();

		getSelectorHandler().setSelectorText(selectorText);
		// Declarations are merged into the existing block, and properties that are already set are
		// replaced.
		getStyleDeclaration().setCssText(declarationText);
	}

	/**
	 * Returns the CSS-text of this StyleRule.
	 */
	public String toString() {
		return getCssText();
	}
	
	// Private - Methods
    /**
     * Initializes the selector host.
     */
	private final void setSelectorHandler() {
		// The handler keeps a back reference to this rule so it can reach the owner style sheet
		// and create selectors.
		setSelectorHandler(new SelectorHandler(this));
	}
	
	/**
     * Sets the selector host.
     * @param selectorHandler The host
     */

	private final void setSelectorHandler(ISelectorHandler selectorHandler) {
		// Null is ignored, so the existing handler stays in place.
		if (selectorHandler == null)
			return;

		this.selectorHandler = selectorHandler;
	}
}
