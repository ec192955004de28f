/*
 * Builds the nodes of a CSS stylesheet tree: style, font-face, page, media, import and charset
 * rules, selectors, declarations, values, comments and SGML comment markers. Most builders stamp
 * the stylesheet given at construction onto what they create, so every node from one factory
 * shares that owner. Overloads without arguments delegate to the full form with nulls. A
 * declaration is built from text: the property name is wrapped directly, and the value text goes
 * through createCssValue, which picks a primitive value or a value list by counting tokens.
 * getNewStyleSheetDocument ignores the owner and returns a fresh stylesheet wired to a new
 * serializer.
 */
package com.torberel.portal.css.stylesheet;

import com.torberel.portal.css.stylesheet.serializer.SerializerException;
import com.torberel.portal.css.stylesheet.serializer.StyleSheetSerializerFactory;

import java.util.StringTokenizer;

public class StyleSheetElementFactoryImpl 
	 implements 
	 	IStyleSheetElementFactory,
	 	IStyleSheetDocumentFactory {
   
	/**
	 * Owner handed to each stamped element; it stays null when the factory is built with the
	 * no-argument constructor.
	 */
	private ICSSStyleSheet ownerStyleSheet = null;
	

	/**
	 * Package-private, so factories are created only from within this package; elements built by
	 * this instance get no owner stylesheet.
	 */
	StyleSheetElementFactoryImpl() {
		this(null);		
	}

	/**
	 * Constructor for StyleSheetElementFactory.
	 */
	StyleSheetElementFactoryImpl(ICSSStyleSheet aStyleSheet) {
		super();
		ownerStyleSheet = aStyleSheet;
   }
	
	public ICSSStyleRule createStyleRule() {
		return createStyleRule(null,null);
	}

	public ICSSStyleRule createStyleRule(ICSSSelector[] selectors, ICSSSingleDeclaration[] declarations) {
		CSSStyleRuleImpl retObj = new CSSStyleRuleImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		// Runs before the declarations below are set through getStyleDeclaration.
		retObj.initializeDeclarationHandler();
		// A null selectors array leaves the rule without selectors, and a null declarations array
		// leaves it with an empty declaration.
		if(selectors != null){
		    // Selectors are appended in array order, so the first array entry becomes the rule's
		    // first selector.
		    for (int i = 0; i < selectors.length; i++)
		        retObj.appendSelector(selectors[i]);
		}
		if(declarations != null){
		    retObj.getStyleDeclaration().setDeclarations(declarations);	
		}
		return retObj;
	}

	public ICSSStyleDeclaration createDeclaration() {
		return null;
	}

	public ICSSStyleDeclaration createDeclaration(String property, String value) {
		return null;
	}

	public ICSSStyleDeclaration createDeclaration(ICSSProperty property, ICSSPrimitiveValue value) {
		return null;
	}

	public ICSSSingleDeclaration createSingleDeclaration() {
		return createSingleDeclaration(null, null);
	}

	public ICSSSingleDeclaration createSingleDeclaration(String cssProperty, String cssValue) {
		return createSingleDeclaration(cssProperty, cssValue, false);
	}

	/**
	 * The property object comes from createCssProperty, which sets no owner. Only the value is
	 * parsed: for example "1px solid red" becomes a value list and "red" becomes a primitive
	 * value.
	 */
	public ICSSSingleDeclaration createSingleDeclaration(String cssProperty, String cssValue, boolean isImportant) {
		CSSSingleDeclaration retObj = new CSSSingleDeclaration();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.setProperty(createCssProperty(cssProperty));
		retObj.setValue(createCssValue(cssValue));
		retObj.setIsImportant(isImportant);
		return retObj;
	}

	public ICSSSelector createSelector() {
		return createSelector(null);
	}

	/**
	 * The selector text is stored as given, including the null passed by createSelector().
	 */
	public ICSSSelector createSelector(String selectorText) {
		CSSSelectorImpl retObj = new CSSSelectorImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.setCssText(selectorText);
		return retObj;
	}

	public ICSSProperty createCssProperty(String propertyName) {
		return new CSSPropertyImpl(propertyName);
	}

	public ICSSComment createComment() {
		return createComment(null);
	}

	public ICSSComment createComment(String comment) {
		CSSCommentImpl retObj = new CSSCommentImpl(comment);
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		return retObj;
	}

	public ICSSMediaRule createMedia() {
		return null;
	}

	public ICSSFontFaceRule createCssFontFaceRule() {
		CSSFontFaceRuleImpl retObj = new CSSFontFaceRuleImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.initializeDeclarationHandler();
		return retObj;
	}

	public ICSSPageRule createCssPageRule() {
		CSSPageRuleImpl retObj = new CSSPageRuleImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.initializeDeclarationHandler();
		return retObj;
	}

	public ICSSImportRule createImportRule() {
		return null;
	}

	public ICSSImportRule createImportRule(String resouce, String[] media) {
		return null;
	}

	public ICSSImportRule createImportRule(String resource) {
		return null;
	}

	public ICSSCharsetRule createCharsetRule(String charset) {
		return null;
	}

	/**
	 * The new stylesheet is not linked to this factory's owner. A SerializerException from the
	 * serializer factory is rethrown as StyleSheetDocumentFactoryException with a fixed message.
	 */
	public ICSSStyleSheet getNewStyleSheetDocument() throws StyleSheetException, StyleSheetDocumentFactoryException {
		CSSStyleSheetImpl result = new CSSStyleSheetImpl();
		
		try {
			result.setSerializer((new StyleSheetSerializerFactory()).getNewStyleSheetSerializer());
		} catch (SerializerException ex) {
			throw new StyleSheetDocumentFactoryException("Unable to instanciate css serializer.");
		}
		return result;
	}

	public ISGMLStartComment createSGMLStartComment() {
		SGMLStartCommentImpl retObj = new SGMLStartCommentImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		return retObj;
	}

	/**
	 * Unlike the start marker, the end marker is created without an owner stylesheet.
	 */
	public ISGMLEndComment createSGMLEndComment() {
		return new SGMLEndCommentImpl();
	}

	public ICSSCharsetRule createCSSCharsetRule() {
		return createCSSCharsetRule(null);
	}

	public ICSSCharsetRule createCSSCharsetRule(String encoding) {
		CSSCharsetRuleImpl cr = new CSSCharsetRuleImpl(encoding);
		cr.setOwnerStyleSheet(ownerStyleSheet);
		return cr;
	}

	/**
	 * Creates a primitive value for a single token, otherwise a value list.
	 */
	public ICSSValue createCssValue(String cssValue){
	    // StringTokenizer splits on whitespace with its default delimiters. For example, "bold"
	    // has 1 token and becomes a primitive value, while "12px Arial" has 2 and becomes a list.
	    // Null short-circuits to a primitive value with null text. An empty or all-blank string
	    // has 0 tokens, so it becomes a value list.
	    if ((cssValue == null) || (new StringTokenizer(cssValue)).countTokens() == 1) {
	        return createCssPrimitiveValue(cssValue);    
	    }else{
	    	return createCssValueList(cssValue);
	    }
		
	}

	public ICSSPrimitiveValue createCssPrimitiveValue() {
		return createCssPrimitiveValue(null);
	}

	/**
	 * The text is stored unparsed through setCssText, with the owner set first.
	 */
	public ICSSPrimitiveValue createCssPrimitiveValue(String cssText) {
		CSSPrimitiveValueImpl retObj = new CSSPrimitiveValueImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.setCssText(cssText);
		return retObj;
	}

	public ICSSValueList createCssValueList() {
		return createCssValueList(null);
	}

	public ICSSValueList createCssValueList(String cssValue) {
		CSSValueListImpl retObj = new CSSValueListImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		retObj.setCssText(cssValue);
		return retObj;
	}

	public ICSSStyleDeclaration createCssStyleDeclaration() {
		CSSStyleDeclarationImpl retObj = new CSSStyleDeclarationImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		return retObj;
	}

	public ICSSMediaRule createCssMediaRule() {
		CSSMediaRuleImpl retObj = new CSSMediaRuleImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		return retObj;
	}

	public ICSSImportRule createCssImportRule() {
		CSSImportRuleImpl retObj = new CSSImportRuleImpl();
		
		retObj.setOwnerStyleSheet(ownerStyleSheet);
		return retObj;
	}

}
