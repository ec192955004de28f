package com.torberel.portal.design;

import com.torberel.portal.design.design.Design;
import com.torberel.portal.design.design.DesignParameter;
import com.torberel.portal.design.valuepool.CssValueParameterPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * This value parameter means type (= not implementation type) is a virtual parameter value, 
 * that is used to consolidate css treatment parameters. 
 */
public class CssValueParameter extends LinkableGenericDesignParameter implements IPortalCssValueParameter {
  /**
   * This member represents the optional default value for the Declaration parameters that are 
   * linked to this value parameter.
   */  
  private String defaultCssValue = new String();

  /**
   * This data member represents the internal id. 
   */
  private String internalId;
  
  /**
   * This data member represents the link to the declaration parameters that are linked to this 
   * value parameter.
   */
  private ArrayList cssDeclParamList = null;
  
  /**
   * This data member represents the data manager which owns this value parameter
   * as well as all corresponding declaration parameters with this reference.
   */
  private DataManager dataManager;
  
  /**
   * Creates an <code>CssValueParameter</code> object with the specified arguments.
   * 
   * @param browserDescriptor      The browser descriptor that specifies the browser a client has.
   * @param internalId             The id, which is used by the text manager. 
   * @param id                     The css declaration parameter id, identifying the parameter 
   *                               within a design part.
   * @param dataManager            The reference to the data manager
   * @exception IllegalArgumentException when the internalId is <code>null</code> or empty,
   *                          or the data manager is <code>null</code>.                          
   */
  public CssValueParameter(final IBrowserDescriptor browserDescriptor, final String internalId, 
                           final String id, final DataManager dataManager) {
    super(browserDescriptor, id);
    
    // The internal id keys the text manager's name and description, so it must be non-empty.
    if(internalId == null || internalId.length() == 0) {
        throw new IllegalArgumentException("Error ! No Internal id has been provided !");
    }
    this.internalId = internalId;
    
    if(dataManager == null) {
        throw new IllegalArgumentException("Error ! DataManager must not be null !");
    }
    this.dataManager = dataManager;
  }
  
  /**
   * Set the default css value (are the same for all dependant parameters).
   *  
   * @param cssDefaultValue             The default css value that should be set. In other words this
   *                                    value will be used as replacement of value of the css 
   *                                    property of parameter, so that this parameter will be 
   *                                    displayed correctly.<br>
   *                                    This value itself should be in a correct syntax and markup
   *                                    of the Css version of the client. Because this is not
   *                                    checked by the date manager or pool.<br>
   *                                    This parameter can be <code>null</code>, but this
   *                                    is currently identical to an empty String  ("").   
   */
  public void setDefaultCssValue(String cssDefaultValue) {
    if (cssDefaultValue == null) {
      cssDefaultValue = new String();            
    }
    // setModified only takes effect after the data manager reaches COMPLETED.
    setModified();
    defaultCssValue = cssDefaultValue;
  }
  
  /**
   * Returns the default css value of this value parameter.
   * This value should be in a correct syntax of the Css version of the client, but this is not
   * checked by the date manager or pool.<br>
   * If there is no default value, an empty String is returned.<br>
   * 
   * @return The default css value.
   */
  public String getDefaultCssValue() {
    return defaultCssValue;
  }
  
  /**
   *  Adds a parameter to the internal list of dependant parameters.
   * 
   * @param removedCssParam  The parameter that should be added to the list of dependant parameters.
   *  
   * @exception java.lang.NullPointerException if the Declaration parameter is 
   *                                           <i>null</i>.  
   */
  public void addToInternalList(final CssDeclarationParameter removedCssParam) {
    if(removedCssParam == null) {
      throw new NullPointerException("Error ! Declaration parameter can't be null !");
    }
    
    if (cssDeclParamList == null) {
      cssDeclParamList = new ArrayList();
    }
     // No duplicate check is made here. addDependantParameter prevents relinking the same
     // parameter to this object.
     cssDeclParamList.add(removedCssParam);         
  }
  
  /**
   *  Adds a parameter to the list of dependant parameters.  
   * 
   * @param newCssParam    The parameter to add to the list of dependant parameters.
   *  
   * @exception java.lang.NullPointerException if the Declaration parameter is <i>null</i>.
   * @see com.torberel.portal.design.IPortalCssValueParameter#removeDependantParameter
   */
  public void addDependantParameter (final IPortalCssDeclarationParameter newCssParam) {
    
    if (newCssParam == null) {
        throw new NullPointerException("Error ! Declaration parameter can't be null !");
    }
    
    // A value parameter links only declaration parameters of the same browser, compared by browser
    // id.
    if (newCssParam.getBrowserDescriptor().getId().equals(this.getBrowserDescriptor().getId()) == false) {
        throw new IllegalStateException("Error ! The browsers of this value parameter and the specified "+ 
                            "declaration parameter are not identical !");
    }
    // A declaration that has its own default cannot depend on a value parameter.
    String declParamDefaultValue = newCssParam.getDefaultCssValue().toString();
    if(declParamDefaultValue != null && declParamDefaultValue.length() > 0) {
        throw new DefaultValueExistsException("Cannot register declaration parameter \""
                                              +newCssParam.getId()+"/"
                                              +newCssParam.getBrowserDescriptor().getId()
                                              +"\" as dependant parameter, because it has a default value.");
    }
    
    // The cast assumes every declaration parameter is a CssDeclarationParameter. Any other
    // implementation throws ClassCastException.
    CssDeclarationParameter addedCssParam = (CssDeclarationParameter) newCssParam;
    IPortalCssValueParameter addedParameterOldValueParameter 
                                  = addedCssParam.getReference();
    // Relinking to the same value parameter does nothing, which keeps the list free of duplicates.
    if(addedParameterOldValueParameter == this) {
        //the Css param is already linked to this value parameter
        return;
    }
    
    if(addedParameterOldValueParameter != null) {
        // The old value parameter is detached first, so a declaration belongs to at most one value
        // parameter.
        addedParameterOldValueParameter.removeDependantParameter(addedCssParam);
    }
    
    addToInternalList(addedCssParam);
    // The list and the back reference are updated together. They must stay in step with
    // removeDependantParameter.
    addedCssParam.setReference(this);

    setModified();
  }
        
  /**
   *  Removes the input parameter from the list of dependant parameters
   * 
   * @param newCssParam    The parameter to remove from the list of dependant parameters.
   * @return 0 if the parameter was removed, -1 if it is not in the list and -2 if the list is
   *         empty.
   *  
   * @exception java.lang.NullPointerException if the Declaration parameter is <i>null</i>.
   */
	public int removeDependantParameter(IPortalCssDeclarationParameter newCssParam)	{
    int returnCode = -1;
    
    if(newCssParam == null) {
        throw new NullPointerException("Error ! Declaration parameter can't be null !");
    }
    
    if (cssDeclParamList == null || cssDeclParamList.isEmpty()) {
        
         // this situation occurs if no dependant parameter have been added
         returnCode = OPERATION_FAILED_NO_PARAMETERS_REGISTERED;                
    } else {
        CssDeclarationParameter removedCssParam = (CssDeclarationParameter) newCssParam;
        
        // indexOf uses GenericDesignParameter.equals, which compares ids only and not browsers.
        int ii = cssDeclParamList.indexOf(removedCssParam);
        if(ii < 0) {
            returnCode = OPERATION_FAILED_NO_SUCH_PARAMETER;
        } else {
            cssDeclParamList.remove(ii);
            // The back reference is cleared only when a removal actually happened.
            removedCssParam.resetReference();
            setModified();
            returnCode = OPERATION_SUCCESSFUL;
        }
      }
      return returnCode;
	}

  /**
   * The return value of this method is the value for
   * {@link IPortalCssValueParameter#getAllDependantParameters()}.
   * The return value of this method is an array with all associated declarations:
   * 
   * @return                       Array with the parameter objects of the type
   *                               {@link IPortalCssDeclarationParameter}.
   */        
  public IPortalCssDeclarationParameter[] getAllDependantParameters() {
    CssDeclarationParameter[] result = null;
    if (cssDeclParamList == null || cssDeclParamList.isEmpty()) {
      result = new CssDeclarationParameter[0];
    }else {
      result =  (CssDeclarationParameter[])cssDeclParamList.toArray(
                new CssDeclarationParameter[cssDeclParamList.size()]);
    } 
    return result;     
  }
  
  /**
   * Returns the css value of this parameter for the given design.
   * This value should be in a correct syntax of the Css version of the client, but this is not
   * checked by the date manager or pool.<br> 
   * 
   * @param designInfo                      The design info of the design from which the css value of this parameter should be retrieved.
   *                                        If the parameter does not contain a design specific css
   *                                         value for the specified design, the css value inherits
   *                                         the value of the default css value, if available, otherwise 
   *                                         an empty String is returned.

   * @return The css value.
   * @see IPortalCssDeclarationParameter#getCssValue
   */
  public String getCssValue (final IPortalDesignInfo designInfo) {
    CssValueItem cssValueItem = null;
    
    String cssValue = null;
    // An empty design value falls back to the default. A design can therefore not override the
    // default with "".
    cssValue = getDesignSpecificCssValue(designInfo).toString();
    if(cssValue == null || cssValue.length() == 0) {
      cssValue = defaultCssValue;  
    }
    
    if(cssValue == null) {
      cssValue = new String();
    }
    return cssValue;
  }
  
  /**
   * Returns the design specific css value of this parameter.
   * 
   * @param design                The design for which the  css value of this parameter should be 
   *                              retrieved.                          
   * @return The design specific css value or an empty String if there is none.
   * @exception java.lang.IllegalArgumentException if the design is <code>null</code>.
   * @see IPortalCssDeclarationParameter#getDesignSpecificCssValue
   */
  public String getDesignSpecificCssValue (final IPortalDesignInfo design) {

    if (design == null){
      throw new IllegalArgumentException ("design was null.");
    }

    // An unknown design or a failed cast throws here and is not converted.
    Design design_ = ( Design )dataManager.getDesign( design );
    DesignParameter desPar = design_.getParameter(this, false);
    if ( desPar != null ) {
      String cssValue = desPar.getCssValue();
      if (cssValue == null){
        cssValue = new String();
      }
      return cssValue;
    }
    return new String();
  }

  /**
   * Returns the css value of this parameter for the design info of the given design.
   * 
   * @see #getCssValue(IPortalDesignInfo)
   */
  public String getCssValue (final IPortalDesign design) {
        return getCssValue(((Design)design).getDesignInfo());
  }
        
  /**
   * Sets the css value of this parameter in the given design. 
   * 
   * @param designInfo              The design info of the design, in which this parameter
   *                                should be changed to
   * @param cssValue                The new css text that is set to this parameter 
   *                                inside of the design.
   * @exception com.torberel.portal.design.DefaultValueExistsException if this parameter has a
   *                                                                  default value.
   * @exception com.torberel.portal.design.PortalDesignException    if the parameter is
   *                                                                  not contained in the
   *                                                                  specified design.
   * @exception java.lang.NullPointerException                        when the given design info
   *                                                                  or css value is  <i>null</i>.
   */
  public void setCssValue (final IPortalDesignInfo designInfo, final String cssValue) {
    if (designInfo == null ) {
      throw new NullPointerException("Error ! Design info should not be null !");
    }
    
    if(cssValue == null ) {
      throw new NullPointerException("Error ! Css value should not be null !");
    }
    // Design values are forbidden while a non-empty default exists, which mirrors the rule in
    // addDependantParameter.
    if(defaultCssValue != null && defaultCssValue.length() > 0) {
        throw new DefaultValueExistsException("Cannot set designspecific css value " +
        "when default value is available (default value: "+defaultCssValue+
        "/ value that should be set"+cssValue+"/" +
        this.getId()+"."+getBrowserDescriptor().getId()+").");
    }
    
    try {
        Design  design_ = ( Design )dataManager.getDesign( designInfo );
        // A missing DesignParameter comes back as null. The NullPointerException from setCssValue
        // is mapped to PortalDesignException below.
        DesignParameter desPar = design_.getParameter(this, false); 
        desPar.setCssValue(cssValue);
    } catch(final NullPointerException nullPointerException) {
      throw new PortalDesignException("Value parameter \""
                                      +this.getId()+"\" for browser \""
                                      +this.getBrowserDescriptor().getId()
                                      +"\" is not contained in design \""
                                      +designInfo.getId()+"\".");
    }
    
  }
  
  /**
   * Sets the css value of this parameter for the design info of the given design.
   *  
   * @param design                The design for which the  css value of this parameter should be 
   *                              set.                          
   * @see #setCssValue(IPortalDesignInfo, String)
   */
    public void setCssValue(final IPortalDesign design, final String cssValue) {
      setCssValue(((Design )design).getDesignInfo(), cssValue);
    }

    /**
     * A convenient method for {@link #setCssValue} that sets an empty css value.
     *  
     * @param designInfo           The design info of the design in which your parameter
     *                             should be deleted. 
     *  
     * @exception com.torberel.portal.design.PortalDesignException               if the
     *    parameter is not contained in the specified design.
     * @exception java.lang.NullPointerException when the given designInfo is <i>null</i>.
     * @see #setCssValue
     * @see #getCssValue
     */
    public void deleteCssValue (final IPortalDesignInfo designInfo) {
      // Deleting writes "" and still goes through the default-value check, so it throws while a
      // default exists.
      setCssValue(designInfo, new String());
    }
    
    /**
     * A convenient method for {@link #deleteCssValue(IPortalDesignInfo)}.
     *  
     * @param design                The design for which the  css value of this parameter should be 
     *                              deleted.                          
     */
    public void deleteCssValue(final IPortalDesign design) {
      deleteCssValue(((Design)design).getDesignInfo());
    }
    
  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssValueParameter#getInternalId}.
   * Returns the internal id of this object as it is used for the text manager.
   * Never returns <code>null</code>.
   *  
   * @return The internal id of this object.
   */
  public final String getInternalId() {         
    return internalId;
  }
  
  /**
   * This method sets the name of this parameter.
   *  
   * @param name                       The new name of this parameter.
   * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
   * @see #getName() 
   */
  public final void setName(final String name) {
    try {
        dataManager.getTextManager().setName(getInternalId(), name);
      } catch(final IOException ioException) {
      throw new PortalDesignException("An exception was caught while initializing an internal" +
                                      " representation of name text resources", ioException);
    }
  }

  /**
   * This method returns the name of this parameter.
   *  
   * @return name                      The name of this parameter.
   *  
   * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
   * @see #setName(String)
   */  
  public final String getName() {
    String nameText = null;
    try {
      nameText = dataManager.getTextManager().getName(getInternalId());
    } catch(final IOException ioException) {
      throw new PortalDesignException("An exception was caught while initializing an internal " +
                                      "representation of name text resources", ioException);
    }
    return nameText;
  }
  
  /**
   * This method returns the name of this parameter.
   *  
   * @param locale                     The locale for which the name should be returned.
   * @return name                      The name of this parameter.
   *
   * @exception com.torberel.portal.design.PortalDesignException        when the resource
   *           bundle is missing.
   * @see #setName(String)
   */  
  public final String getName(final Locale locale) {
    String nameText = null;
    try {
      nameText = dataManager.getTextManager().getName(getInternalId(), locale);
    } catch(final MissingResourceException resourceBundleException) {
      throw new PortalDesignException("An exception was caught while looking up the write name" +
          " text resource bundle", resourceBundleException);
    }
    return nameText;
  }

  /**
   * Deletes the name of this parameter.
   * 
   * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
   * @see #getName() 
   */
  public final void deleteName() {
    try {
      dataManager.getTextManager().deleteName(getInternalId());
    } catch(final IOException ioException) {
      throw new PortalDesignException("An exception was caught while initializing an internal" +
                                      " representation of name text resources", ioException);
    }
  }
  
    /**
     * This method sets the description of this parameter.
     *
     * @param description                   The new description of this parameter.
     * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
     * @see #getDescription()
     */
    public final void setDescription(final String description) {
        try {
            dataManager.getTextManager().setDescription(getInternalId(), description);
        } catch(final IOException ioException) {
            throw new PortalDesignException("An exception was caught while initializing an internal" +
                    " representation of description text resources", ioException);
        }
    }

    /**
     * This method returns the description of this parameter.
     *
     * @return description                      The description of this parameter.
     *
     * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
     * @see #setDescription(String)
     */
    public final String getDescription() {
        String descText = null;
        try {
            descText = dataManager.getTextManager().getDescription(getInternalId());
        } catch(final IOException ioException) {
            throw new PortalDesignException("An exception was caught while initializing an internal " +
                    "representation of description text resources", ioException);
        }
        return descText;
    }

    /**
     * This method returns the description of this parameter translated in the specified
     * locale.
     *
     * @param locale                     The locale which should be used for the translation of the
     * description.
     * @return description               The description of this parameter.
     *
     * @exception com.torberel.portal.design.PortalDesignException        when the resource
     *           bundle is missing.
     * @see #setDescription(String)
     */
    public final String getDescription(final Locale locale) {
        String descText = null;
        try {
            descText = dataManager.getTextManager().getDescription(getInternalId(), locale);
        } catch(final MissingResourceException resourceBundleException) {
            throw new PortalDesignException("An exception was caught while looking up the write " +
                    "description text resource bundle", resourceBundleException);
        }
        return descText;
    }

    /**
     * Deletes the description of this parameter.
     *
     * @exception com.torberel.portal.design.PortalDesignException        if an IOException occurs.
     * @see #setDescription(String)
     */
    public final void deleteDescription() {
        try {
            dataManager.getTextManager().deleteDescription(getInternalId());
        } catch(final IOException ioException) {
            throw new PortalDesignException("An exception was caught while initializing an internal" +
                    " representation of description text resources", ioException);
        }
    }

  /** 
   *  The return value of this method is the value for
   *  {@link com.torberel.portal.design.IPortalCssValueParameter#getType}.
   * 
   * @return The type of the value parameter, always 1.
   */
  public short getType() {
    return PORTAL_CSS_VALUE_PARAMETER;
  }
  
  /**
   * Set the modified indicator of the value parameter pool, if the data manager is completely
   * loaded.
   */
  protected void setModified() {
    // Changes made during loading are not recorded as modifications of the pool.
    if(dataManager.getReadyState() == ReadyState.COMPLETED) {
      ((CssValueParameterPool)dataManager.getCssValueParameterPool()).setModified();
    }
  }  
}
