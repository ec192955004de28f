package com.torberel.portal.css.stylesheet;

import com.torberel.portal.css.stylesheet.serializer.ICSSSerializer;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * <P>DOM CSS StyleSheet implementation.</P>
 * 
 */
public class CSSStyleSheetImpl extends StyleSheetElementImpl implements
		ICSSStyleSheet {
	/**
	 * Constructor
	 */
	CSSStyleSheetImpl() {
	}

	// Private - Variables
    /**
     * Provides methods to instantiate rules.
	 */
	private IStyleSheetElementFactory factory =	new StyleSheetElementFactoryImpl(this);

    /**
     *  True if the style-sheet is read-only.
	 */
	private boolean readonly;

    /**
     * Provides methods to deliver the rules.
	 */
	private ICSSRuleHandler ruleHandler;
	
	{
		// The instance initializer runs before the constructor body, so the rule handler exists as
		// soon as the sheet is constructed.
		ruleHandler = new CSSRuleHandlerImpl(this);
	}

    /**
     * The serializer of CSS definitions.
 	 */
	private ICSSSerializer serializer;

	// StyleSheet -------------
	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * This specifies whether the style sheet is disabled or not.
     * Is always false, stylesheet can't be disabled.
     * 
     * @return Always false.
	 */
	public boolean getDisabled() {
		return false;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The location of a linked style sheet.
     * 
     * @return Always null.
	 */
	public String getHref() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The list of media specified for this style sheet.
     * 
     * @return Always null.
	 */
	public MediaList getMedia() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The node that associates this style sheet with the document.
     * 
     * @return Always null.
	 */
	public Node getOwnerNode() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The including style sheet, if one exists.
     * 
     * @return Always null.
	 */
	public StyleSheet getParentStyleSheet() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The advisory title of the style sheet.
     * 
     * @return Always null.
	 */
	public String getTitle() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The style sheet language of this style sheet.
     * 
     * @return Always null.
	 */
	public String getType() {
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * Does nothing, the style sheet can't be disabled.
     * 
     * @param disabled
     */
	public void setDisabled(boolean disabled) {
	}

	// CSSStyleSheet -------------
	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * Used to delete a rule from the style sheet.
     * 
     * @param index -
     *            The index of the rule to remove from the style sheet's rule
     *            list.
     *  
     * @exception DOMException
	 */
	public void deleteRule(int index) {
		// Range checks and errors for the index are left to the rule handler.
		ruleHandler.deleteRule(index);
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * Used to insert a new rule into the style sheet. The new rule now 
     * becomes part of the cascade.
     * 
     * @param rule -
     *            The parsable text representing the rule. For rule sets this
     *            contains both the selector and the style declaration. For
     *            at-rules, this specifies both the at-identifier and the rule
     *            content.
     * @param index -
     *            The index within the style sheet's rule list of the rule
     *            before which to insert the specified rule. If the specified
     *            index is equal to the length of the style sheet's rule
     *            collection, the rule will be added to the end of the style
     *            sheet.
     * 
     * @return The index within the style sheet's rule collection of the newly 
     * inserted rule.
     * 
     * @exception DOMException
	 */
	public int insertRule(String rule, int index)  {
		// Parsing the rule text and placing it at the index are both left to the rule handler.
		return ruleHandler.insertRule(rule, index);
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * Used to insert a new rule into the style sheet. The new rule now 
     * becomes part of the cascade.
     * 
     * @param rule -
     *            The ICSSRule to insert.
     * @param index -
     *            The index within the style sheet's rule list of the rule
     *            before which to insert the specified rule. If the specified
     *            index is equal to the length of the style sheet's rule
     *            collection, the rule will be added to the end of the style
     *            sheet.
     * 
     * @return The index within the style sheet's rule collection of the newly 
     * inserted rule.
     * 
     * @exception DOMException
	 */

	public int insertRule(ICSSRule rule, int index)  {
		return ruleHandler.insertRule(rule, index);
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The list of all CSS rules contained within the style sheet.
     * 
     * @return The list of rules
	 */
	public CSSRuleList getCssRules(){
		return ruleHandler.getCssRules();
	}

	/**
     * Always returns null.
     * 
     * @return null
	 */
	public ICSSRuleList getCssRuless(){
		// This name differs from getCssRules and always returns null. Use getCssRules to get the
		// rules.
		return null;
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * The rule this style sheet comes from, if any.
     * 
     * @return Always null.
     * 
     * @see ICSSImportRule
	 */
	public CSSRule getOwnerRule(){
		return null;
	}

	/**
     * Creates a comment.
     * @return An object that represents a comment
	 */
	public ICSSComment createComment()  {
		// With a null text, the factory decides what an empty comment holds.
		return createComment(null);
	}

	/**
     * Creates a comment.
     * @param text The comment text
     * @return An object that represents a comment
	 */
	public ICSSComment createComment(String text) {
		return factory.createComment(text);
	}

	/**
     * Creates an CSSCharsetRule.
     * @return An object that represents a CSSCharsetRule
     * @see ICSSCharsetRule
	 */
	public ICSSCharsetRule createCSSCharsetRule()  {
		return factory.createCSSCharsetRule();
	}

	/**
     * Creates an CSSCharsetRule.
     * @param encoding The changed encoding
     * @return An object that represents a CSSCharsetRule 
     * @see ICSSCharsetRule
	 */
	public ICSSCharsetRule createCSSCharsetRule(
			String encoding)  {
		return factory.createCSSCharsetRule(encoding);
	}

	/**
     * Creates a ICSSPrimitiveValue.
     * @return  An object that implements the ICSSPrimitiveValue
     * @see ICSSPrimitiveValue
	 */
	public ICSSPrimitiveValue createCssPrimitiveValue()  {
		// Passing null creates a value with no text set.
		return createCssPrimitiveValue(null);
	}

	public ICSSPrimitiveValue createCssPrimitiveValue(String cssText) {
		return factory.createCssPrimitiveValue(cssText);
	}

	/**
     * This creates an empty ICSSStyleDeclaration.
     * @return The created ICSSStyleDeclaration
	 */
	public ICSSStyleDeclaration createCssStyleDeclaration() {
		return factory.createCssStyleDeclaration();
	}

	/**
     * This creates a ICSSValue from a String
     * @param cssValue The parsable text for the CSSValue
     * @return The created CSSValue object
	 */
	public ICSSValue createCssValue(String cssValue)  {
		return factory.createCssValue(cssValue);
	}

	/**
     * Creates a ICSSValueList.
     * @return A CSSValueList object
	 */
	public ICSSValueList createCssValueList() {
		// Passing null creates a list with no values.
		return createCssValueList(null);
	}

	public ICSSValueList createCssValueList(String cssValue) {
		return factory.createCssValueList(cssValue);
	}

	/**
     * Creates a selector.
     * @return A CSSSelector which is empty
	 */
	public ICSSSelector createSelector()  {
		// Passing null creates an empty selector.
		return createSelector(null);
	}

	/**
     * Creates a selector.
     * @param selectorText a selectortext
     * @return An object that represents a CSSSelector
     * @see ICSSSelector
	 */
	public ICSSSelector createSelector(String selectorText){
		return factory.createSelector(selectorText);
	}

	/**
     * Creates an ISGMLStartComment.
     * @return An object that represents an ISGMLStartComment
     * @see ISGMLStartComment
	 */
	public ISGMLStartComment createSGMLStartComment() {
		return factory.createSGMLStartComment();
	}

	/**
     * Creates an ISGMLEndComment.
     * @return An object that represents an ISGMLEndComment
     * @see ISGMLEndComment
	 */
	public ISGMLEndComment createSGMLEndComment() {
		return factory.createSGMLEndComment();
	}

	/**
     * Creates an object representing the DOM CSS ICSSSingleDeclaration.
     * @return An object that represents an ICSSSIngleDeclaration
     * @see ICSSSingleDeclaration
	 */
	public ICSSSingleDeclaration createSingleDeclaration()  {
		// Property and value are both null, so the declaration needs setCssText or setters before
		// setDeclaration will accept it. That method rejects an empty property.
		return createSingleDeclaration(null, null);
	}

	/**
     * Creates an object representing the DOM CSS ICSSSingleDeclaration.
     * @param property The property name
     * @param value The propertys value
     * @return An object that represents an ICSSSIngleDeclaration
     * @see ICSSSingleDeclaration
	 */
	public ICSSSingleDeclaration createSingleDeclaration(
			String property, String value)  {
		return createSingleDeclaration(property, value, false);
	}

	/**
     * Creates an object representing the DOM CSS ICSSSingleDeclaration.
     * @param property The property name
     * @param value The propertys value
     * @param important Is the declaration important ?
     * @return An object that represents an ICSSSIngleDeclaration
     * @see ICSSSingleDeclaration
	 */
	public ICSSSingleDeclaration createSingleDeclaration(
			String property, String value, boolean important)  {
		return factory.createSingleDeclaration(property, value, important);
	}

	/**
     * Creates a CSSStyleRule and initializes it with a string.
     * @return An object that represents a CSSStyleRule
     * @see ICSSStyleRule
	 */
	public ICSSStyleRule createStyleRule(
			String ruleText){
		ICSSStyleRule rule = createStyleRule();
		// A null ruleText makes setCssText fail, because it looks up the braces before checking
		// the text.
		rule.setCssText(ruleText);
		return rule;
	}

	/**
     * Creates an empty CSSStyleRule.
     * @return An object that represents a CSSStyleRule
     * @see ICSSStyleRule
	 */
	public ICSSStyleRule createStyleRule() {
		// Null arrays are passed through to the factory and mean no selectors and no declarations.
		return createStyleRule(null, null);
	}

	/**
     * Creates a CSSStyleRule.
     * @param selectors A list of CSSSelector
     * @param declarations A list of ICSSSingleDeclaration
     * @return An object that represents a CSSStyleRule
     * @see ICSSStyleRule
	 */
	public ICSSStyleRule createStyleRule(
			ICSSSelector[] selectors, ICSSSingleDeclaration[] declarations){
		return factory.createStyleRule(selectors, declarations);
	}

	/**
     * Creates an empty CSSMediaRule.
     * @return An object representing an empty CSSMediaRule
     * @see ICSSMediaRule
	 */
	public ICSSMediaRule createMediaRule() {
		return factory.createCssMediaRule();
	}

	/**
     * This method creates a CSSImportRule with nothing in it.
     * @return An object representing an empty ICSSImportRule
     * @see ICSSImportRule
	 */
	public ICSSImportRule createCSSImportRule(){
		return factory.createCssImportRule();
	}

	/**
     * This method creates a FontFaceRule with nothing in it.
     * @return An object representing an empty FontFaceRule
     * @see ICSSFontFaceRule
	 */
	public ICSSFontFaceRule createCSSFontFaceRule(){
		return factory.createCssFontFaceRule();
	}

	/**
     * This method creates an empty ICSSPageRule.
     * @return An object representing a CSSPageRule
     * @see ICSSPageRule
	 */
	public ICSSPageRule createCSSPageRule(){
		return factory.createCssPageRule();
	}

	/**
     * Returns the encoding of the style sheet.
     * @return Always null.
	 */
	public String getEncoding() {
		return null;
	}

	/**
     * Does nothing.
     * @param encoding
     */
	public void setEncoding(String encoding) {
	}

	/**
     * Does nothing.
     * @param readonly
     */
	public void setReadonly(boolean readonly) {
	}

	/**
     * Returns whether the style sheet is readonly.
     * @return Always false.
     */
	public boolean getReadonly() {
		// Because this always returns false and setReadonly ignores its argument, the sheet itself
		// never reports read-only.
		return false;
	}

	/**
     * Returns the rule at the given index.
     * 
     * @param index -
     *            Index into the collection
     * 
     * @return The style rule at this ordinal position in the style rule list 
	 */
	public ICSSRule item(int index) {
		// Out-of-range behaviour is left to the rule handler.
		return ruleHandler.item(index);
	}

	/**
     * Returns the serializer for this DOM CSS stylesheet.
	 */
	public ICSSSerializer getSerializer() {
		// This is null until setSerializer is called. Every element's getCssText depends on it.
		return serializer;
	}

	public String toString() {
		// This throws NullPointerException if no serializer has been set.
		return serializer.accept((ICSSStyleSheet) this);
	}

	/**
     * Sets the serializer for this DOM CSS stylesheet.
     * @param serializer A DOM CSS serializer
	 */
	void setSerializer(ICSSSerializer serializer) {
		// Package-private, so only code in this package can install the serializer.
		this.serializer = serializer;
	}

}
