package com.torberel.portal.design;

/**
 * This class represents a css declaration parameter with a text value. A object of this type
 * represents all information available as default css declaration parameter.
 * 
 * For further information about the parameter types please take a look at package.html<br>
 */
public class CssDeclarationTextParameter extends CssDeclarationParameter {

  /**
   * This constructor is equivalent to the {@link com.torberel.portal.design.CssDeclarationParameter}
   * constructor.
   * 
   * @see com.torberel.portal.design.CssDeclarationParameter
   */
  protected CssDeclarationTextParameter(String id, String internalId, IBrowserDescriptor browserDescriptor,
      String cssProperty, DataManager dataManager) {
    super(id, internalId, browserDescriptor, cssProperty, dataManager);
  }

  /**
   * Sets the default Css value for this parameter.
   * 
   * @param cssDefaultValue
   *          The default value that should be set. In other words this value will be used as
   *          replacement of ValueType value of the css property of the parameter when the
   *          ValueType value is not available. This value itself should be in a correct syntax of the
   *          Css version of the client. <code>null</code> is treated as an empty String.
   */
  public void setDefaultCssValue(String cssDefaultValue) {
    // null is treated like the empty string, so the branch below also handles it.
    if (cssDefaultValue == null) {
      cssDefaultValue = new String();
    }

    setModified();

    // The design list is read once and used by both branches.
    IPortalDesignInfo[] designs = getDataManager().getDesignInfos();

    if (cssDefaultValue.length() == 0) {

      // This is an interessting situation. The user wants to undo a default declaration
      //parameter, therefore we should set the default value in every custom desgin.
      //That's no problem, but what, if there is already a self defined design value ?
      //In that case, we also must set the value, but what value should be set ???
      //This class takes that assumption, that this will be the default css value that is
      // available up to the moment, were this method operation is done !
      String defaultValue = super.getCssValue();

      // The default is cleared first. Design values set afterwards would otherwise be masked by a
      // non-empty default.
      super.setCssValue(cssDefaultValue);

      int i = designs.length;
      while (--i >= 0) {
        // Every design receives the old default, which overwrites any value that design already
        // had.
        setCssValue(designs[i], defaultValue);
      }

    } else {
      // this value will be set, so in no design design specific value is allowed ! 
      // remove all design specific values !

      int i = designs.length;
      while (--i >= 0) {
        IPortalCssValue existingDeclaration = getDesignSpecificCssValue(designs[i]);

        // Only non-empty design values are removed, so that a default and design specific values
        // never coexist.
        if ((existingDeclaration != null)
            && (existingDeclaration.toString().length() > 0)) {
          removeCssValue(designs[i]);
        }
      }

      // The new default is set last, after the design values have been removed.
      super.setCssValue(cssDefaultValue);
    }
  }

  /**
   * Sets the css property of this parameter and marks this parameter as modified.
   * 
   * @param property
   *          The css property of the parameter that should be set.
   * @see com.torberel.portal.design.ICssProperty
   */
  public void setCssProperty(String property) {
    // The flag is set before delegating, so it is marked even if the super call throws.
    setModified();

    super.setCssProperty(property);
  }

}
