/*
 * Holds the CSS value and description for one parameter id and browser, bound for life to the
 * design that owns it. The setters turn null into an empty string and mark the owning design
 * modified before storing, so a change to any parameter counts as a change to its design.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;

public class DesignParameter extends GenericDesignParameter  {

  private final Design design;

  private String cssValue = new String();
  private String description = new String();

  DesignParameter (final IBrowserDescriptor browser, final String id, final Design design)  {
    super(browser, id);

    // A parameter cannot exist without its owning design.
    if ( design == null ) {
      throw new IllegalStateException("design must not be null.");
    }

    this.design     = design;
  }

  public Design getDesign() {
    return design;
  }

  public void setCssValue (String cssValue) {
    // Marks the design modified even when the value is unchanged.
    setModified();
    if (cssValue == null) cssValue = new String();
    this.cssValue = cssValue;
  }

  public String getCssValue() {
    return cssValue;
  }

  public void setDescription (String description)
  {
    setModified();
    if (description == null) description = new String();
    this.description = description;

  }

  public String getDescription ()
  {
    return description;
  }
  
  private void setModified() {
    Design design = getDesign();
    if ( design!= null )  design.setModified();
  }
}
