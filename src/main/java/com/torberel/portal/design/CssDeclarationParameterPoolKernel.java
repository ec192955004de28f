package com.torberel.portal.design;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Holds the parameter container, the id manager and the version for one parameter pool; the pool
 * class adds synchronization and the mode checks.
 */
public class CssDeclarationParameterPoolKernel {
  private final ParameterContainer parameterContainer =
	    new ParameterContainer("PARAMETERCONTAINER");

/**
 * It must not be null; the constructor rejects null before doing anything else.
 */
private IdManager idManager = null;
  private IPortalDesignVersionInfo version;
 /**
  * Constructs a new kernel of a <code>ParameterPool</code>, which is part of a portal
  * design.
  *
  */
 public CssDeclarationParameterPoolKernel(IdManager idManager) throws IOException
 {
  super();
  // mandatory parameters
  this.idManager = idManager;
  if (this.idManager == null)
   throw new NullPointerException("Specified id manager is equal to null !");
  
  //graphicscv: index import batch
  String jSysProp = System.getProperty("cvtmode");

  // Only when the system property cvtmode is exactly "yes" is the index resource read and each key
  // registered as an external id mapped to its value.
  if(jSysProp != null && jSysProp.equals("yes")) {

    Properties textIndex = new Properties();
    InputStream iStream = getClass().getResourceAsStream("/parameterIndex.properties");	
	// A missing index resource is only logged, and the kernel is still built without any
	// relations.
	if (iStream == null) {
	  ILogger logger = LogManager.getLogger();
	  logger.info("No parameter index could be found.");
	  return;
	}
	// An IOException from reading the index leaves the constructor unfinished. The stream is never
	// closed here.
	textIndex.load(new BufferedInputStream(iStream));
	Enumeration keyList = textIndex.propertyNames();
	while (keyList.hasMoreElements()) {
	  String externalId = (String)keyList.nextElement();
	  this.idManager.registerRelation(externalId, (String)textIndex.get(externalId));
	}
  } //else ... it is in normal import mode

 }
 protected ParameterContainer getParameterContainer() {
	return parameterContainer;
 }



    /**
     * Returns the <code>Version</code> of the corresponding portal design.
     *
     * @return	<code>Version</code> of the corresponding portal design.
     */
    public IPortalDesignVersionInfo getVersion() {
	return version;
    }


    /**
     * Returns the <code>IdManager</code> of this
     * <code>ParameterPool</code>.
     *
     * @return	The <code>IdManager</code> of this
     *		<code>ParameterPool</code>.
     */
    public IdManager getIdManager() {
	return idManager;
    }

  /**
     * Convenience method which takes a <code>String</code> as parameter
     * representing a correctly formatted <code>Version</code> of the
     * corresponding portal - basically in order to read design information
     * from an externalized format. You can use this method to set the
     * <code>Version</code> using a format like <i>major.minor.sp.patch
     * </i><code>build</code>.
     *
     * <p><b>Note:</b> this method creates a new instance of <code>Version /
     * PortalDesignVersionInfo</code>.</p>
     *
     * @param	versionInfo	Version information as string.
     * @see #getVersion
     */
    public void setVersion(String versionInfo) {
	// The previous version object is replaced, never changed in place, so callers holding the old
	// object keep the old value.
	version = new PortalDesignVersionInfo(versionInfo);
    }

    /**
     * Convenience method which takes different <code>int</code> parameters in order
     * to initialize the <code>Version</code> representing the specified
     * portal version in the
     * format <i>major.<i>minor.sp.patch</i><code>build</code>.
     *
     * <p><b>Note:</b> this method creates a new instance of <code>Version /
     * PortalDesignVersionInfo</code>.</p>
     *
     * @param	portalMajorVersion
     * @param	portalMinorVersion
     * @param	servicePack
     * @param	patchLevel
     * @param	version
     * @see #getVersion
     */
    public void setVersion(int portalMajorVersion, int portalMinorVersion,
	int servicePack, int patchLevel, int version)
    {
	this.version = new PortalDesignVersionInfo(portalMajorVersion,
	    portalMinorVersion, servicePack, patchLevel, version);
    }


  //---
 /**
  * Returns the <code>DesignParameter</code> that matches the combination of
  * &quot;id&quot; and <code>BrowserDescriptor</code> specified by the
  * calling component (at the corresponding <code>BrowserSection</code>
  * or at the corresponding <code>declaration</code>).
  *
  * @param	browserDescriptor			The <code>BrowserDescriptor</code>.
  * @param parameterId The id of the <code>DesignParameter</code>.
  * @param	includeFallbackSections		This flag indicates whether the
  *						&quot;closest&quot;
  *						<code>DesignParameter</code> (regarding
  *						the <code>Browser &amp; Cascading
  *						Layer</code> hiearchy) will be
  *						returned (<code>true</code>), or the
  *						result is only based an the
  *						<code>BrowserDescriptor</code>
  *						specified by the caller.
  * @return The corresponding <code>DesignParameter</code> for
  *	<code>browserDescriptor</code>.
  * @see IPortalCssDeclarationParameter
  * @see com.torberel.portal.design.browser.BrowserDescriptor
  */
  public CssDeclarationParameter getParameter(IBrowserDescriptor browserDescriptor, String parameterId, boolean includeFallbackSections) {
    return (CssDeclarationParameter)getParameterContainer().getParameter(browserDescriptor, parameterId, includeFallbackSections);
  }

  public CssDeclarationParameter[] getParameters(IBrowserDescriptor browserDescriptor, boolean includeFallbackSections)
  {
    // The container's array is copied into a fresh typed array; an element that is not a
    // CssDeclarationParameter throws ArrayStoreException here.
    return
    Arrays.asList(getParameterContainer().getParameters(browserDescriptor, includeFallbackSections))
    .toArray(new CssDeclarationParameter[0]);
  }
 
    //----------------------------------------------------------------------

 /**
  * Returns all <code>BrowserSection</code>s for the corresponding
  * <code>ParameterPool</code>.
  */
 public BrowserSection[] getBrowserSections() {
	return getParameterContainer().getBrowserSections();
 }

 /**
  * Returns the corresponding specific <code>BrowserSection</code> for
  * the specified <code>BrowserDescriptor</code>, all
  * <code>BrowserDescriptor</code>s with the same parent as
  * <code>browserDescriptor</code> or
  * <code>BrowserDescriptor.PARENTIDPOOL_BROWSER</code> will be created
  * if they do not exist already.
  *
  * @param	browserDescriptor
  * @return	The corresponding <code>BrowserSection</code>.
  */
 public BrowserSection getBrowserSection(IBrowserDescriptor browserDescriptor) {
  // The true flag means the section, together with its related sections, is created when it does
  // not exist yet, so this getter can change the container.
  return getParameterContainer().getBrowserSection(browserDescriptor, true);
 }

 /**
  * Deletes the corresponding specific <code>BrowserSection</code> for
  * the specified <code>BrowserDescriptor</code>.
  *
  * @param	browserDescriptor
  */
 public void deleteBrowserSection(IBrowserDescriptor browserDescriptor) {
	getParameterContainer().deleteBrowserSection(browserDescriptor);
 }

 /**
  * Adds a <code>GenericDesignParameter</code> to the parameter container.
  * The <code>BrowserDescriptor</code> of the parameter
  * determines the exact <code>BrowserSection</code> where the
  * <code>GenericDesignParameter</code> will be added (obviously
  * <b>internal use only</b>).
  *
  * @param	p		<code>GenericDesignParameter</code>
  *					which will be added to the corresponding
  *					<code>BrowserSection</code>.
  */
 public void addParameter(GenericDesignParameter p) {
	getParameterContainer().addParameter(p);
 }

 /**
  * Convenience method which returns a new <code>CssDeclarationParameter</code>-array
  * every time it is called, containing the parameters of all
  * <code>BrowserSection</code>s of this <code>ParameterPool</code>.
  *
  * @see	#getParameters
  */
 public CssDeclarationParameter[] getAllParameters() {
	// Each section contributes only its own parameters, so one id defined in three sections
	// appears three times. The 2048 is only a starting capacity.
	final List params = new ArrayList(2048);

	final IBrowserDescriptor[] browsers =
	    getParameterContainer().getBrowserDescriptors();
	for (int i = 0, bLength = browsers.length; i < bLength; i++) {
        final GenericDesignParameter[] p = getParameters(browsers[i], false);
	    for (int j = 0, pLength = p.length; j < pLength; j++)
		params.add(p[j]);
	}

	return (CssDeclarationParameter[]) params.toArray(new CssDeclarationParameter[0]);
 }
}
