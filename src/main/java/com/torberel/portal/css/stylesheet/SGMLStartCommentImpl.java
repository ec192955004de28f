package com.torberel.portal.css.stylesheet;

/**
 * <p>This class represents a SGML start comment (&lt;!--).</p>
 * <p>This is useful when you're parsing CSS-files which include
 * SGML comment markers.</p>
 * 
 */
public class SGMLStartCommentImpl extends CSSUnknownRuleImpl implements ISGMLStartComment {

	/**
	 * Constructor
	 */
	SGMLStartCommentImpl() {
	}

	/**
    * <b>Methode from the W3C / DOM CSS package.
     * </b><br>
     * 
     * @return The formatted SGML code. This is == "<!--"
	 */		
	public String getCssText() {
		// This is a fixed marker, since setCssText ignores its input.
		return "<!--";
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
		return getCssText();
	}

}
