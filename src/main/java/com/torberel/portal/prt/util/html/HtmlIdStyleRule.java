package com.torberel.portal.prt.util.html;

/**
 * A CSS style rule for an element with an id.
 * 
 * <p>
 * The selector of the rule is the id of the element prefixed with '#'.
 * </p>
 * <p>
 * <b><i>Example.</i></b><br>
 * <code>new HtmlIdStyleRule("mystyle")</code> creates a rule whose output looks like:<br>
 * <code><pre>
 *          #mystyle {border-style:solid; border-width:1; }
 * </pre></code>
 * 
 * This rule applies to the element with the id 'mystyle'.
 *  
 *  @see HtmlStyleRule
 * 
 */
public class HtmlIdStyleRule extends HtmlStyleRule {  

	
	/**
	 * Create a new CSS rule for an HTML element with an id.
	 * 
	 * @param uniqueIdentifier the id of the HTML element this style applies to
	 * 
	 */
	public HtmlIdStyleRule (String uniqueIdentifier) {
		// The selector is the id prefixed with '#'; for example "mystyle" gives "#mystyle".
		super("#"+uniqueIdentifier);
	}

}
