/*
 * A design keeps its descriptive data in a design info object and its CSS parameter values in a
 * parameter container split into browser sections. Name, visibility, template flag, default flag
 * and version are read and written through the design info. Adding or deleting parameters and
 * browser sections marks the design modified, and setModified and resetModified copy that flag
 * into the DesignInfo so its hasModified reflects parameter changes. Lookups with fallback
 * disabled create missing parameters on demand, and equality and hashing go by the design id.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.DesignDocument;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesign;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

public  class Design extends DesignDocument implements IPortalDesign
{
  public static final String DEFAULT_DESIGN_ID = "sap_standard";

  private IPortalDesignInfo designInfo = null;
  private final ParameterContainer parameterContainer = new ParameterContainer();


  Design (final IPortalDesignInfo designInfo)
  {
    setDesignInfo(designInfo);

  }

  final void setDesignInfo (final IPortalDesignInfo designInfo)
  {
    // A call after a non-null info has been stored throws; a call after a null info (for example
    // from the constructor) is still accepted.
    if (this.designInfo != null)
      throw new PortalDesignException("designInfo has already been set.");

    this.designInfo = designInfo;
    // Labels the container with the design id, so id "x" gives the label "DESIGN:x".
    if (designInfo != null) parameterContainer.setLabel("DESIGN:" + designInfo.getId());
  }

  public IPortalDesignInfo getDesignInfo ()
  {
    return designInfo;
  }

  public String getId ()
  {
    return getDesignInfo().getId();
  }

  public void setName (final String name)
  {
    getDesignInfo().setName(name);

  }

  public String getName ()
  {
    return getDesignInfo().getName();
  }

  public void setVisibility (boolean v)
  {
    getDesignInfo().setVisibility(v);
  }

  public boolean getVisibility() {
    return getDesignInfo().isVisible();
  }

  public boolean isSAPDesign()  {
    return getDesignInfo().isSapTemplate();
  }

  public boolean isDefaultDesign() {
    return getDesignInfo().isDefault();
  }

  public IPortalDesignVersionInfo getVersion ()
  {
    return getDesignInfo().getVersion();
  }

  void setIsSapDesign (boolean v)
  {
    getDesignInfo().setIsSapTemplate(v);
  }

  public synchronized void addParameter(final DesignParameter p)
  {
    // The design and its info are marked modified before the container receives the parameter.
    setModified();
    this.parameterContainer.addParameter(p);
  }

  //Implementation of IPortalDesign


  public synchronized DesignParameter getParameter (final IBrowserDescriptor browserDescriptor, final String parameterId, final boolean includeFallbackSection)
  {
    // With includeFallbackSection true this may return null when no section holds the parameter.
    DesignParameter result = (DesignParameter) this.parameterContainer.getParameter(browserDescriptor, parameterId,
      includeFallbackSection);

    // Parameters missing from the design's own section are created on demand.
    if (result == null && !includeFallbackSection) {
      // A missing parameter is added straight to the container rather than through addParameter,
      // so this lookup does not mark the design modified; the method then calls itself to return
      // the instance the container now holds.
      this.parameterContainer.addParameter(DesignManager.createDesignParameter(browserDescriptor, parameterId,
          this));
      result = getParameter(browserDescriptor, parameterId, false);
    }

    return result;
  }

  public DesignParameter getParameter (final IPortalCssValueParameter parameter, final boolean includeFallbackSection) {
    return getParameter(parameter.getBrowserDescriptor(), parameter.getId(), includeFallbackSection);
  }

  public DesignParameter getParameter (final IPortalCssDeclarationParameter parameter, final boolean includeFallbackSection) {
    return getParameter(parameter.getBrowserDescriptor(), parameter.getId(), includeFallbackSection);
  }

  public String getValue(final IBrowserDescriptor browser, String parameterId, boolean includeFallbackSection) {
    try
    {
      // With fallback disabled getParameter creates missing parameters, so a null parameter, and
      // the NullPointerException mapped to null here, can only come from a fallback lookup.
      return getParameter(browser, parameterId, includeFallbackSection).getCssValue();
    } catch (final NullPointerException ex) {
      return null;
    }

  }

  public synchronized boolean deleteParameter (final DesignParameter p)
  {
    setModified();
    return this.parameterContainer.deleteParameter(p);
  }

  public boolean equals (Object o)
  {
    try
    {
      // Ids are compared case-sensitively; an object of another class fails the cast and yields
      // false.
      return ((Design) o).getId().equals(getId());
    } catch (final ClassCastException ex)
    {
      return false;
    }
  }

  public int hashCode ()
  {
    // Uses the same id as equals, so equal designs hash alike.
    return getId().hashCode();
  }

  public void setModified() {
    super.setModified();
    // Requires the info to be a DesignInfo; the flag set here is what DesignInfo.hasModified adds
    // to its own modified state.
    if (designInfo != null) ((DesignInfo) designInfo).setDesignModified(true);
  }

  public void resetModified() {
    super.resetModified();
    if (designInfo != null) ((DesignInfo) designInfo).setDesignModified(false);
  }

  void addBrowserSection (final IBrowserDescriptor browserDescriptor)
  {
    // Called only for its side effect; the returned section is discarded.
    parameterContainer.getBrowserSection(browserDescriptor, true);
    setModified();
  }


  BrowserSection[] getBrowserSections()
  {
    return parameterContainer.getBrowserSections();
  }

  void deleteBrowserSection (final IBrowserDescriptor browser)
  {
    parameterContainer.deleteBrowserSection(browser);
    setModified();
  }

}
