package com.torberel.portal.prt.util.html;

/**
 * An HTML cascading style sheet rule. The value of the rule is set using
 * methods of the super class <code>HtmlStyleRule</code>.
 * <p />
 * The rule looks like this:
 * <pre><code>
 * .classname {
 *   attribute1:param1; attribute2:param2 param2b param2c ...;
 * }
 * </code></pre>
 */
public class HtmlClassStyleRule
    extends HtmlStyleRule {
  /**
   * Constructor.
   * @param  classIdentifier  The selector of the style rule.
   */
  public HtmlClassStyleRule(final String classIdentifier) {
    // The leading dot makes this a class selector, so "menu" yields the selector ".menu".
    super("."+classIdentifier);
  }
}
