package com.torberel.portal.css.stylesheet;

/**
 * A rule of unknown type. It is neither parsed nor serialized.
 */
public class CSSUnknownRuleImpl extends CSSRuleImpl implements ICSSUnknownRule {

	public CSSUnknownRuleImpl() {
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * 
	 */
	public final short getType() {
		return UNKNOWN_RULE;
	}

	/**
	 * Overwrite to handle the parse action.
	 */
	public void parse(String cssRule) {
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * 
	 */
	public void setCssText(String cssText) {
	}

	/**
	 * <b>Methode from the W3C / DOM CSS package.
	 * </b><br>
	 * 
	 */
	public String getCssText() {
		// A null return, not an empty string, is what callers and serializers receive for an
		// unknown rule.
		return null;
	}

}
