/*
 * Represents one browser entry: an id fixed at construction, plus name, CSS file extension,
 * family, abstract flag and a fallback browser. Every setter first calls setModified on the owning
 * BrowserDescriptorHandler, so edits made after that handler is initialized mark it for saving.
 * The fallback is kept by an inner holder. It first stores the fallback id read from XML and later
 * swaps it for the matching descriptor once all entries exist. Equality and hash code use only the
 * id, which matches the handler keying its map by id.
 */
package com.torberel.portal.design.browser;

import com.torberel.portal.design.IBrowserDescriptor;

public class BrowserDescriptor implements IBrowserDescriptor {
  private boolean                   isAbstract;
  private String                    browserDescriptorId;
  private String                    browserName;
  private String                    cssFileExtention;
  private String                    browserFamily;           
  /**
   * Owning handler; each setter notifies it through setModified so it knows the set has changed
   * and must be persisted.
   */
  private final BrowserDescriptorHandler browserDescriptorHandler;
  private FallbackBrowserDescriptorHandler fallbackBrowser = new FallbackBrowserDescriptorHandler();

  public BrowserDescriptor(String browserDescriptorId, BrowserDescriptorHandler browserDescriptorHandler) {
    this.browserDescriptorId = browserDescriptorId;
    this.browserDescriptorHandler = browserDescriptorHandler;
  }
  public String getId() {
    return browserDescriptorId;
  }
  /**
   * Stores only an id. The holder keeps it only if no fallback is set yet, so a second id, or an
   * id after a resolved descriptor, is ignored.
   */
  public void setFallbackBrowser(String fallbackBrowserId) {
    browserDescriptorHandler.setModified();
    fallbackBrowser.setFallbackBrowserDescriptor(fallbackBrowserId);
  }
  public String getFallbackBrowserDescriptorId() {
    return fallbackBrowser.getFallbackBrowserDescriptorId();
  }
  public String getBrowserName() {
    return browserName;
  }
  public void setBrowserName(String browserName) {
    browserDescriptorHandler.setModified();
    this.browserName = browserName;
  }
  public String getBrowserCssFileExtension() {
    return cssFileExtention;
  }
  public void setBrowserCssFileExtension(String cssFileExtention) {
    browserDescriptorHandler.setModified();
    this.cssFileExtention = cssFileExtention;
  }
  public void setAbstract(boolean isAbstract) {
    browserDescriptorHandler.setModified();
    this.isAbstract = isAbstract;
  }
  public boolean isAbstract() {
    return isAbstract;
  }
  public void setFallbackBrowser(IBrowserDescriptor fallbackBrowser){
      browserDescriptorHandler.setModified();
      this.fallbackBrowser.setFallbackBrowserDescriptor(fallbackBrowser);
  }
  public IBrowserDescriptor getFallbackBrowser(){
      return this.fallbackBrowser.getFallbackBrowserDescriptor();
  }
  public void setBrowserFamily(String browserFamily){
      browserDescriptorHandler.setModified();
      this.browserFamily = browserFamily;
  }
  public String getBrowserFamily(){
      return this.browserFamily;
  }
  /**
   * Any object that is not an IBrowserDescriptor compares unequal through the caught
   * ClassCastException; otherwise two descriptors are equal when their ids are equal.
   */
  public boolean equals(Object o) {
    boolean result;
    try {
      result = ((IBrowserDescriptor) o).getId().equals(this.getId());
    }
    catch (ClassCastException ex) {
      result = false;
    }
    return result;
  }

  public int hashCode() {
    return this.getId().hashCode();
  }

  // Holds either the fallback id (while loading) or the resolved fallback descriptor.
  private class FallbackBrowserDescriptorHandler{
      /**
       * Null until a fallback is set, and stays null when the XML entry had no fallback attribute.
       */
      private Object fallbackBrowserDescriptor;
      void setFallbackBrowserDescriptor(String fallbackBrowserDescriptorId){
            if(fallbackBrowserDescriptor==null){
                fallbackBrowserDescriptor = fallbackBrowserDescriptorId;
            }
      }
      /**
       * Replaces a pending id only with a BrowserDescriptor whose id matches it. For example,
       * pending "ie5" accepts the descriptor with id "ie5" and ignores one with id "ie6". Any
       * other IBrowserDescriptor type replaces the id without the check. Once a descriptor is
       * held, later calls leave it unchanged.
       */
      void setFallbackBrowserDescriptor(IBrowserDescriptor fallbackBrowserDescriptor){
            if(this.fallbackBrowserDescriptor == null){
                this.fallbackBrowserDescriptor = fallbackBrowserDescriptor;
                return;
            }
            if(this.fallbackBrowserDescriptor instanceof String){
                if(fallbackBrowserDescriptor instanceof BrowserDescriptor){
                    if(((BrowserDescriptor)fallbackBrowserDescriptor).getId().equals((String) this.fallbackBrowserDescriptor)){
                        this.fallbackBrowserDescriptor = fallbackBrowserDescriptor;
                    }
                }
                else{
                    this.fallbackBrowserDescriptor = fallbackBrowserDescriptor;
                }
            }
      }
      /**
       * Returns null while only an id is stored, because the failed cast is swallowed;
       * setupFallbackStructure therefore has to run before callers see a resolved fallback.
       */
      BrowserDescriptor getFallbackBrowserDescriptor(){
          BrowserDescriptor result = null;
          
          try{
              result = (BrowserDescriptor) fallbackBrowserDescriptor;
          }
          catch(ClassCastException ex){
              // Do nothing
          }
          return result;
      }
      /**
       * Yields the id in both states, so the marshaller writes the same fallback attribute whether
       * or not it was resolved.
       */
      String getFallbackBrowserDescriptorId(){
          String result = null;
          if(fallbackBrowserDescriptor instanceof BrowserDescriptor){
              result = ((BrowserDescriptor)fallbackBrowserDescriptor).getId();
          }
          else if(fallbackBrowserDescriptor instanceof String){
              result = (String)fallbackBrowserDescriptor;
          }
          return result;
      }
  }

}
