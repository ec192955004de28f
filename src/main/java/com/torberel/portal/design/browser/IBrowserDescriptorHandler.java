/*
 * Contract for the browser descriptor set that the marshaller loads, edits and saves. The
 * package-private setModified that descriptors call exists only on BrowserDescriptorHandler.
 */
package com.torberel.portal.design.browser;

import com.torberel.portal.design.IBrowserDescriptor;

public  interface IBrowserDescriptorHandler {
    public BrowserDescriptor[] getBrowserDescriptors();
    public IBrowserDescriptor createBrowserDescriptor();
    public BrowserDescriptor createBrowserDescriptor(String id);
    public IBrowserDescriptor getBrowserDescriptor(String browserDescriptorId);
    public void setupFallbackStructure();
    public boolean deleteBrowserDescriptor(IBrowserDescriptor browserDescriptor);
    public boolean getModified();
    public void resetModified();
    public void setInitialized();
    
}
