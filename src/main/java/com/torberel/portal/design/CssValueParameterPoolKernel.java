package com.torberel.portal.design;

import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is the kernel for the value parameter pools.
 */
public class CssValueParameterPoolKernel
{
    /* Parameter container for the value parameters */
    private ParameterContainer parameterContainer = new ParameterContainer();
    /* Id manager for internal ids */
    private IdManager idManager = null;
    /* version of the pool */
    private IPortalDesignVersionInfo version = null;

    /**
    * Returns the version of the pool.
    *
    * @return version of the pool.
    **/
    public IPortalDesignVersionInfo getVersion() {
        return version;
    }

    /**
    * Sets the version information of this pool by using a formatted string (see PortalDesignVersionInfo).
    *
    * @param versionInfo Version information in the formatted string
    * @see PortalDesignVersionInfo
    */
    public void setVersion(String versionInfo){
        version = new PortalDesignVersionInfo(versionInfo);
    }

    /**
     * Sets the version information of this pool
     *
     * @param portalMajorVersion
     * @param portalMinorVersion
     * @param servicePack  service pack
     * @param patchLevel patch level
     * @param version Version of the pool
     * @see PortalDesignVersionInfo
     */
    public void setVersion(final int portalMajorVersion, final int portalMinorVersion, final int servicePack, 
                           final int patchLevel, final int version) {
        this.version = new PortalDesignVersionInfo(portalMajorVersion,portalMinorVersion,servicePack,patchLevel,
                                                   version);
    }

    public CssValueParameter getParameter(final IBrowserDescriptor browserDescriptor,
                                          final String valueParameterId, 
                                          final boolean includeFallbackSections) {
      // The cast assumes the container holds only CssValueParameter objects for this pool.
      return (CssValueParameter)getParameterContainer().getParameter(browserDescriptor,valueParameterId , includeFallbackSections);
    }
    
    public void addParameter(final GenericDesignParameter newParameter) {
      getParameterContainer().addParameter(newParameter);
    }

    public CssValueParameter[] getParameters(IBrowserDescriptor browserDescriptor, boolean includeFallbackSections) {
      // The array is copied into a CssValueParameter array, because the container returns a
      // generic type and a direct array cast would fail.
      return
        Arrays.asList(getParameterContainer().getParameters(browserDescriptor,includeFallbackSections))
        .toArray(new CssValueParameter[0]);
    }

    public CssValueParameter[] getAllParameters() {
        // The initial capacity of 2048 is only a sizing hint.
        List params = new ArrayList(2048);

        IBrowserDescriptor[] browsers = getParameterContainer().getBrowserDescriptors();

        for (int i = 0, bLength = browsers.length; i < bLength; i++) {
            // Fallback sections are excluded so that each parameter is collected once, under its
            // own browser.
            GenericDesignParameter[] p = getParameters(browsers[i],false);
            for (int j = 0, pLength = p.length; j < pLength; j++) {
                params.add(p[j]);
            }
        }

        return (CssValueParameter[]) params.toArray(new CssValueParameter[0]);
    }

    public BrowserSection[] getBrowserSections() {
      return getParameterContainer().getBrowserSections();
    }
    
    public BrowserSection getBrowserSection(IBrowserDescriptor forBrowser) {
      // The lookup passes true for the container's second argument.
      return getParameterContainer().getBrowserSection(forBrowser , true);
    }
    
    public void deleteBrowserSection(IBrowserDescriptor browserDescriptor) {
      getParameterContainer().deleteBrowserSection(browserDescriptor);
    }

    public ParameterContainer getParameterContainer() {
      return parameterContainer;
    }
    
}
