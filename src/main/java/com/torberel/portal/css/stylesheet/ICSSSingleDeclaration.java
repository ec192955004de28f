package com.torberel.portal.css.stylesheet;

/**
 * One declaration, property and value, of a declaration block.
 */
public interface ICSSSingleDeclaration extends ICommentableStyleSheetElement {

	void setProperty(String cssProperty);

	void setValue(ICSSValue cssValue);

	void setIsImportant(boolean isImportant);

	/**
	 * The value as text. removeProperty returns this, while getPropertyCSSValue uses
	 * getValueObject.
	 */
	String getValue();

	ICSSValue getValueObject();

	String getProperty();

	boolean isImportant();

	String getCssText();

	void setCssText(String cssText);
}
