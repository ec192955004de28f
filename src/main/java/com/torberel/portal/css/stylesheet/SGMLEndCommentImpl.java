package com.torberel.portal.css.stylesheet;

/**
 * This class represents a SGML end comment (-->).
 * This is useful when you're parsing CSS-files which include
 * SGML comment markers.
 * 
 */
public class SGMLEndCommentImpl extends CSSUnknownRuleImpl implements ISGMLEndComment {
	/**
	 * Constructor
	 */
	SGMLEndCommentImpl() {
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * 
	 */	
	public String getCssText() {
		// SGML Comment format
		return "-->";
	}

	/**
     * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * 
     * @param cssText The string to interpret as a CSS-text
	 */		
	public void setCssText(String cssText) {
		// Comment isn't initializable
	}

	/**
     * Returns the CSS text.
     * @return The CSS text.
	 */		
	public String toString() {
		// The text is the fixed marker, whatever was passed to setCssText.
		return getCssText();
	}
}
