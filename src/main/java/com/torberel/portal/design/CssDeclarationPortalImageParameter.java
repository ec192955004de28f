package com.torberel.portal.design;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the implementation of the interface {@link com.torberel.portal.design.
 * IPortalCssDeclarationPortalImageParameter}. A object of this type represents all information
 * mentioned in the interface as such as all information available as default css declaration image
 * parameter. For further information about this parameter type and the default image parameter type
 * please see {@link com.torberel.portal.design.CssDeclarationImageParameter} (for the cascading
 * engine and the default css value)
 * And for further information about the parameter types please take a look at
 * package.html<br>
 */
public class CssDeclarationPortalImageParameter
    extends CssDeclarationImageParameter
    implements IPortalCssDeclarationPortalImageParameter {

  /**
   * This member represents the id of the designpart, if the css declaration image parameter is
   * designpart specific.
   */
  private String designpartId = null;

  /**
   * Creates an image parameter with the given designpart reference and image css property.
   *
   * @param designpartId     The id of the designpart this parameter is referenced to or
   *                         <code>null</code> (an empty id is treated as <code>null</code>).
   * @param cssProperty      The image css property of this parameter.
   */
  protected CssDeclarationPortalImageParameter(String id, String internalId, IBrowserDescriptor browser,
      String designpartId, DataManager dataManager, ImageCssProperty cssProperty) {
    // The super constructor receives the property text, and the typed property is applied again
    // afterwards through the final overload.
    super(id, internalId, browser, dataManager, cssProperty.getCssPropertyText());
    // The designpart id is set before anything else reads it, because getDesignpartInfo and the
    // url prefix depend on it.
    setDesignpartId(designpartId);
    setCssProperty(cssProperty);
  }

  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssDeclarationParameter#getServerType}.
   * @return Always 2.
   */
  public final short getServerType() {
    return SERVER_TYPE_PORTAL;
  }

  /**
   * The given parameter is ignored and the default css value is returned.
   * @see #getDefaultCssValue
   */
  public IPortalCssValue getCssValue(final IPortalDesign design) {
    // we have no css values ........
    return getDefaultCssValue();
  }

  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssDeclarationParameter#getDefaultCssValue}.
   * This method returns the css value item that defines the url specified in the default css
   * property.
   * The return value of this method does not contain any versioning query string.
   * @return A css value item object that contains the url as value.
   * @see #getDefaultCssValue(String)
   */
  public IPortalCssValue getDefaultCssValue() {
    return getDefaultCssValue(null);
  }

  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssDeclarationParameter#getDesignpartId}. If the
   * referenced designpart is known to the data manager, its id is returned, otherwise the stored
   * designpart id (which is <code>null</code> for a design specific parameter).
   * @return The designpart id this parameter is assigned to or <code>null</code>.
   * @see #getDesignpart
   * @see #getDesignpartInfo
   */
  public String getDesignpartId() {
    // A stored id that the data manager cannot resolve makes getDesignpartInfo return null, so the
    // raw stored id is returned unchanged.
    if (getDesignpartInfo() != null) {
      return getDesignpartInfo().getId();
    } else {
      return this.designpartId;
    }
  }

  /**
   * With this method the designpart reference of this parameter is set.
   *
   * @param designpartId                      The id of the designpart this parameter should be
   *                                          referenced to or <code>null</code> if this parameter
   *                                          is a design specific parameter. An empty id is
   *                                          treated as <code>null</code>.
   */
  public final void setDesignpartId(final String designpartId) {
    // setModified is called even when the id does not change.
    setModified();

    // An empty id becomes null, so "" and null both mean a design specific parameter.
    this.designpartId =
      ((designpartId != null) && (designpartId.length() == 0)) ? null : designpartId;
  }

  /**
   * The return value of this method is the value for
   * {@link com.torberel.portal.design.IPortalCssDeclarationParameter#getDesignpart}. The return
   * value is a designpart object which is referenced from here. If the data manager does not know
   * the referenced designpart, then this method returns <code>null</code>.
   * @return The designpart object or <code>null</code>.
   * @see #getDesignpartId
   * @see #getDesignpartInfo
   * @see com.torberel.portal.design.IPortalDesignDataManager#getDesignpart
   */
  public IPortalDesignpart getDesignpart() {
    // The info is fetched once and reused so that the lookup in the data manager runs only one
    // time.
    IPortalDesignPartInfo dpInfo = getDesignpartInfo();

    if (dpInfo == null) {
      return null;
    } else {
      return getDataManager().getDesignpart(dpInfo);
    }
  }

  /**
   * Returns the url of the image as css value item. Images that are not designpart specific are
   * located in "../common/". If a query string is given, it is appended to the url after a "?".
   * @param queryString which contains the version condition or <code>null</code>.
   * @return A css value item object that contains the url as value including versioning query
   * string.
   * @see #getDefaultCssValue()
   */
  public IPortalCssValue getDefaultCssValue(final String queryString) {
    StringBuffer sb = new StringBuffer();
      sb.append("url(");
      // Only parameters without a resolvable designpart get the "../common/" prefix. A stored id
      // that is unknown counts as no designpart here.
      if (getDesignpartInfo() == null) {
        sb.append("../common/");
      }
      sb.append(super.getImageLocation());
      // Example: location "a.gif" with query "v=3" and no designpart gives
      // "url(../common/a.gif?v=3)".
      if (queryString != null) {
        sb.append("?").append(queryString);
      }
      sb.append(")");
    return new CssValueItem( sb.toString() );
  }

  /**
   * Sets the image location of this parameter. If the parameter pool is available, the image
   * location is checked for uniqueness first.
   *
   * @param imageLocation    The location "path" of the image file this parameter defaultly points
   *                         on.
   * @exception com.torberel.portal.design.DuplicatePathException    When the image location
   *                                                                   is not unique.
   */
  public void setDefaultCssValue(final String imageLocation) {
    // The uniqueness check is skipped while no pool exists, so values set before the pool is
    // available are not checked.
    if (getDataManager().getCssDeclarationParameterPool() != null) {
      // The check runs against the current designpart, and the match that is this parameter itself
      // is tolerated.
      imagePathCheckWithoutCheckingThisParameter(getDataManager(), getDesignpartInfo(),
          imageLocation);
    }
    super.setDefaultCssValue(imageLocation);
  }

  /**
   * The return value of this method is the designpart info for the referenced designpart.
   * If the data manager does not know the referenced designpart, then this method returns
   * <code>null</code>.
   * @return The designpart info object or <code>null</code>.
   * @see #getDesignpart
   * @see #getDesignpartId
   * @see com.torberel.portal.design.IPortalDesignDataManager#getDesignpartInfo(java.lang.String)
   */
  public final IPortalDesignPartInfo getDesignpartInfo() {
    try {
      // An unknown designpart raises PortalDesignpartException, which is turned into null. Callers
      // therefore cannot tell an unknown id from a design specific parameter.
      return (designpartId == null) ? null : getDataManager().getDesignpartInfo(designpartId);
    } catch (PortalDesignpartException pdpEx) {
      return null;
    }
  }

  /**
   * Marks this parameter as modified and removes the css value for the given design.
   * @param design The design whose css value should be removed.
   */
  public void removeCssValue(final IPortalDesign design) {
    setModified();
    super.removeCssValue(design);
  }

  /**
   * Sets the designpart info designpart reference of this parameter. If the parameter pool is
   * available, the image location is checked for uniqueness within the new designpart first.
   *
   * @param designpartInfo                      The object of the id of the designpart this
   *                                            parameter should be referenced to, or
   *                                            <code>null</code> if this parameter
   *                                            is a design specific parameter.
   * @see #setDesignpartId
   */
  public final void setDesignpartInfo(final IPortalDesignPartInfo designpartInfo) {
    // The path is checked against the new designpart before the reference changes. A
    // DuplicatePathException leaves the old reference in place.
    if (getDataManager().getDesignParameterPool() != null) {
      imagePathCheckWithoutCheckingThisParameter(getDataManager(), designpartInfo,
          getImageLocation());
    }

    // The id is stored directly and not through setDesignpartId, so no empty-id normalisation
    // happens here.
    setModified();
    if (designpartInfo == null) {
      this.designpartId = null;
    } else {
      this.designpartId = designpartInfo.getId();
    }

  }

  /**
   * Sets the css property of this parameter. This parameter is used by the portal runtime.
   *
   * @param cssPropertyText                  The css property text of the parameter. It is
   *                                         parsed with CssProperty.parse and has to result in
   *                                         an image css property.
   * @exception java.lang.IllegalStateException                 if the Css property is no image
   *                                                           css property.
   * @see com.torberel.portal.design.ImageCssProperty
   */
  public void setCssProperty(final String cssPropertyText) {
    CssProperty cssProperty = CssProperty.parse(cssPropertyText);
    // Parsing can yield a non-image property, which is rejected before any state changes.
    if (ImageCssProperty.isImageCssProperty(cssProperty) == false) {
      throw new IllegalStateException("\"" + cssPropertyText +
          "\" is no image css property.");
    }
    setCssProperty((ImageCssProperty)cssProperty);
  }

  /**
   * Sets the given image css property as css property of this parameter.
   * @param imageCssProperty   The image css property of the parameter.
   */
  public final void setCssProperty(final ImageCssProperty imageCssProperty) {
    // Only the text form is handed up, and the typed object is not kept.
    super.setCssProperty(imageCssProperty.getCssPropertyText());
  }

  /**
   * This method does whats {@link #imagePathCheck} does except that one image parameter
   * that defines an image location that is identical to the image location that is scanned for, is
   * allowed, if it is this parameter.
   *
   * @param datamanager         The datamanager in whose parameter pool the comparision shall take
   *                            place.
   * @param designpartInfo      The designpart info object the parameters have to be defined in
   *                            to be compared, or <code>null</code>.
   * @param imageLocation       The location of the image location that should be checked.
   *                            This parameter is compared case insensitive (with
   *                            <code> java.lang.String.equalsIgnoreCase(String comparestring)
   *                            </code>).
   * @see #imagePathCheck
   */
  private void imagePathCheckWithoutCheckingThisParameter(
      IPortalDesignDataManager datamanager, IPortalDesignPartInfo designpartInfo,
      String imageLocation) {
    try {
      imagePathCheck(datamanager, designpartInfo, imageLocation);
    } catch (DuplicatePathException dEx) {
      IPortalCssDeclarationPortalImageParameter[] cssDeclParam
          = dEx.getImageParametersWithIdenticalPath();

      // The duplicate is tolerated only when it is exactly one parameter and that parameter is
      // this instance, compared by identity. Any other case rethrows the original exception.
      if ((cssDeclParam.length != 1) ||  //there are more than one image parameters
          // that have the same image location
          (cssDeclParam[0] != this)) {    //the only image parameter with that location is not this one
        throw dEx;
      }
    }
  }

  /**
   * The specified datamanager is used for determining the ruling parameters for all browsers.
   * Then these parameters are filtered so that only image parameters with the given
   * image location remain, further filtered so that only the ones that have the same
   * designpartInfo parameter, as provided for the method, remain.
   * If the method does not find remaining parameters, the image location is unique.
   *
   * @param datamanager         The datamanager that should be looked at.
   * @param designpartInfo      The local designpart parameter executables so parameters defined for
   *                            a different designpart are ignored.
   * @param imageLocation       The imageLocation path that has to be unique in the datamanager.
   * @exception com.torberel.portal.design.DuplicatePathException    When the image location
   *                                                                   is not unique.
   * @see #getImageParametersByPath
   * @see #imagePathCheckWithoutCheckingThisParameter
   */
  public static void imagePathCheck(IPortalDesignDataManager datamanager,
                                     IPortalDesignPartInfo designpartInfo, String imageLocation) {

    // Matching is case insensitive and restricted to the same designpart info, where a null info
    // only matches null.
    IPortalCssDeclarationPortalImageParameter[] cssDeclPortalImageParameters
        = getImageParametersByPath(datamanager, designpartInfo, imageLocation);

    if (cssDeclPortalImageParameters.length > 0) {
      // Example message: "dp1/img/a.gif", or "<no designpart>/img/a.gif" when the parameter is
      // design specific.
      throw new DuplicatePathException(
          new StringBuffer(64)
              .append(((designpartInfo == null) ?
                  ("<no designpart>") : (designpartInfo.getId())))
              .append("/").append(imageLocation).toString()
          , cssDeclPortalImageParameters);
    }
  }

  /**
   * This method determines the ruling parameters for all browsers. Then these parameters are
   * filtered so that only image parameters with the given image location remain. Then it is
   * filtered further so that only the ones that have the same designpartInfo parameter, as provided
   * for the method, remain. If no parameter remain, then a zero length array is returned.
   *
   * @param datamanager         The datamanager that should be looked at.
   * @param designpartInfo      The local designpart parameter executables so parameters defined for
   *                            a different designpart are ignored.
   * @param imageLocation       The imageLocation path that has to be unique in the datamanager.
   * @exception java.lang.IllegalStateException   if the parameter pool is not available.
   * @see com.torberel.portal.design.CssDeclarationParameterPool#getRulingParameters
   * @return An array with elements that responds to the filter properties (image location equals
   *          and designpart)
   */
  public static IPortalCssDeclarationPortalImageParameter[] getImageParametersByPath(
    IPortalDesignDataManager datamanager, IPortalDesignPartInfo designpartInfo,
    String imageLocation) {

    //collects the matching parameters (equal path and designpart)
    List cssDeclParameters = new ArrayList(8); //8 elements that most seldom should be exceeded
                                               // anyway in this case

    // Check that the parameter pool is accessible.
    if(datamanager.getDesignParameterPool() == null) {
      // The loop below needs the pool, so a missing pool fails fast with IllegalStateException.
      throw new IllegalStateException("ParameterPool is not available.");
    }
    final IBrowserDescriptor[] browsers = datamanager.getBrowsers();

    // Browsers and parameters are walked from the end. The order of the result is therefore
    // reversed relative to the pool arrays.
    int i = browsers.length;
    while (--i >= 0) {
      // Ruling parameters are gathered per browser. A parameter that rules for several browsers
      // is added only once.
      IPortalCssDeclarationParameter[] rulPm = (datamanager
          .getDesignParameterPool()).getRulingParameters(browsers[i], false);

      //filter this array so that only "images", only ones that have the same path and only the ones
      // with the same designparts remain
      int j = rulPm.length;
      while (--j >= 0) {
        // Non-image parameters are skipped without any check.
        if (rulPm[j] instanceof IPortalCssDeclarationPortalImageParameter) {
          IPortalCssDeclarationPortalImageParameter currentIpalImgParam
              = ((IPortalCssDeclarationPortalImageParameter)rulPm[j]);

          IPortalDesignPartInfo compDpInfo = currentIpalImgParam.getDesignpartInfo();

          //this is true, if compDpInfo == null && designpartInfo != null or the infos differ
          if (((compDpInfo == null) ?
                (designpartInfo != null) : (!compDpInfo.equals(designpartInfo)))) { //this object
            // doesn't fit
            continue;
          }

          // An image location of null on a candidate would throw a NullPointerException here.
          if (!(currentIpalImgParam.getImageLocation()).equalsIgnoreCase(imageLocation)) {
            continue;
          }
          // compared by identity: parameters of other browsers with the same id are equal, but
          // still distinct parameters
          boolean collected = false;
          for (int k = cssDeclParameters.size(); --k >= 0; ) {
            collected |= (cssDeclParameters.get(k) == currentIpalImgParam);
          }
          if (!collected) {
            cssDeclParameters.add(currentIpalImgParam);
          }
        }
      }
    }
    return (IPortalCssDeclarationPortalImageParameter[])cssDeclParameters.toArray(
        new IPortalCssDeclarationPortalImageParameter[cssDeclParameters.size()]);
  }
}
