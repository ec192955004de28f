package com.torberel.portal.design;

/**
 * This class is the implementation of the interface IPortalCssValueItem.
 * Objects of this type represent items of Css values and describe them.
 */
public class CssValueItem implements IPortalCssValueItem {
  /**
   * This empty <code>CssValueItem</code> is a valid <code>CssValueItem</code> without
   * a value. To return this instead of <code>null</code> in methods that need
   * a <code>CssValueItem</code> as return value is recommended.
   */
  public static final CssValueItem EMPTY_CSS_VALUE_ITEM = new CssValueItem(new String());
    
  /**
   * The css value per definition of the constructor.
   * Never returns <code>null</code>.
   */
  private final String cssValue;

  /**
   * This constructor sets the content of this value item by the given css value param
   * and uses the default interpretation of the given value.
   *  
   * @param cssValue                      The content (String representation) of the new value item.
   *                                      The specified css value is used as it is, no pre
   *                                      processing occurs !<br>
   *                                      If the given css value param is <code>null</code>
   *                                      <code>cssValue</code> will and
   *                                      all succeeding get methods return an empty String
   *                                      instead of <code>null</code>.
   */
  public CssValueItem(final String cssValue) {
    // A null value is stored as "", which makes getCssValue and toString never return null.
    this.cssValue = ((cssValue == null) ? new String() : cssValue);
  }
  

  /**
   * Returns the type of this value item. For the type possibilities see interface description.
   *  
   * @return This method <b>always</b> returns 0.
   */
  public short getType() {
    // Every instance reports the same type, 0.
    return PORTAL_CSS_VALUE_ITEM;
  }

  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssValueItem#getCssValue}.
   * Never returns <code>null</code>.
   *  
   * @return The string representation of the <code>CssValueItem</code>
   *         or an empty String ("").
   */
  public String getCssValue() {
    return cssValue;
  }

  /**
   * This method means the same as {@link #getCssValue()} (same return value).
   *  
   * @return A string representation of this value item.
   * @see #getCssValue()
   */
  public String toString() {
    return this.getCssValue();
  }
  
}
