/*
 * Groups design parameters into one BrowserSection per browser descriptor and routes adds, deletes
 * and lookups to the matching section. Adding creates a section on demand; deleting and reading
 * never create one, and reads for a browser without a section yield an empty array or null.
 * Sections call back into getBrowserSection to reach their fallback browser's section, so the map
 * of sections is shared between the container and its sections.
 */
package com.torberel.portal.design.parametercontainer;

import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ParameterContainer
{
  /**
   * Keyed through the descriptor's equals and hashCode; HashMap iteration order, and so the order
   * of the arrays built below, is unspecified.
   */
  private Map browserSections = new HashMap(8);
  
  private ILogger logger  = LogManager.getLogger("parameterContainerLogger");
  
  private String label;
  
  public ParameterContainer()
  {
  }

  public ParameterContainer(String label)
  {
    setLabel(label);
  }

  /**
   * @param label The label to set.
   */
  public final void setLabel(String label)
  {
    if (label==null)
    {
      // A null label is stored as an empty string.
      label = new String();
    }
    this.label = label;
  }
  
  /**
   * Synchronized so that looking up and inserting a section happen as one step per container; a
   * null descriptor throws IllegalArgumentException, which the getters below do not catch.
   */
  public final synchronized BrowserSection getBrowserSection(IBrowserDescriptor browserDescriptor, boolean insertIfNotExists)
  {
    if (browserDescriptor==null)
    {
      throw new IllegalArgumentException("BrowserDescriptor was null.");
    }
    BrowserSection section = (BrowserSection)browserSections.get(browserDescriptor);
    if (section==null && insertIfNotExists)
    {
      browserSections.put(browserDescriptor,new BrowserSection(this,browserDescriptor));
      // Re-reads the map so that the returned section is the one just stored.
      section = getBrowserSection(browserDescriptor,false);
    }
    return section;
  }

  /**
   * Deletes the BrowserSection dedicated to the browser which equals the parameterized browser.
   * @param browser The descriptor of the browser which should be deleted.
   */
  public void deleteBrowserSection(IBrowserDescriptor browser)
  {
    browserSections.remove(browser);
  }
  
  public boolean addParameter(GenericDesignParameter parameter)
  {
    // -1 is out of range, so the section appends the parameter.
    return addParameter(parameter,-1);
  }

  public boolean addParameter(GenericDesignParameter parameter, int index)
  {
    // The section is created before the parameter is validated, so a rejected parameter can still
    // leave an empty section for its browser.
    return getBrowserSection(parameter.getBrowserDescriptor(),true).addParameter(parameter,index);
  }
  
  public boolean deleteParameter(GenericDesignParameter parameter)
  {
    BrowserSection section = getBrowserSection(parameter.getBrowserDescriptor(),false);
    if (section!=null)
    {
      return section.deleteParameter(parameter);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Removes all parameters for all contained browser sections.
   */
  public void clear()
  {
    // Drops whole sections rather than emptying them, so getBrowserDescriptors returns an empty
    // array afterwards.
    browserSections.clear();
    // Builds the message only when debug logging is enabled.
    if (logger.doLog(LogLevel.DEBUG))
    {
      logger.debug(new StringBuffer(128).append("All parameters has been removed for ParameterContainer \"").append(label));
    }
  }
  
  /**
   * Gets all parameters attached to the brwoserDescriptor.
   */
  public GenericDesignParameter[] getParameters(IBrowserDescriptor browserDescriptor, boolean includeFallbackBrowsers)
  {
    GenericDesignParameter[] result = null;
    try
    {
      // When no section exists, getBrowserSection returns null; the resulting NullPointerException
      // is caught and becomes an empty array.
      result = getBrowserSection(browserDescriptor, false).getParameters(includeFallbackBrowsers);
    }
    catch (NullPointerException npe)
    {
      result = new GenericDesignParameter[0];
    }
    return result;
  }
  
  public GenericDesignParameter getParameter(IBrowserDescriptor browserDescriptor, String parameterId, boolean includeFallbackBrowsers)
  {
    try
    {
      // The same null handling yields null for a browser without a section; a null id also yields
      // null from the section.
      return getBrowserSection(browserDescriptor, false).getParameterById(parameterId, includeFallbackBrowsers);
    }
    catch (NullPointerException npe)
    {
      return null;
    }
  }
  
  /**
   * Retrieves all browserdescrtiptors for which
   * a BrowserSection exists.
   */
  public IBrowserDescriptor[] getBrowserDescriptors()
  {
    int index = 0;
    IBrowserDescriptor[] result = new IBrowserDescriptor[browserSections.size()];
    for (Iterator iter = browserSections.values().iterator(); iter.hasNext();)
    {
      result[index++] = ((BrowserSection)iter.next()).getBrowserDescriptor();
    }
    return result;
  }
  
  /**
   * Retrieves all browsersections.
   * @return a BrowserSection[] if the ParameterContainer contains at least one Section, otherwise a BrowserSection[0].
   */
  public BrowserSection[] getBrowserSections()
  {
    int index = 0;
    BrowserSection[] result = new BrowserSection[browserSections.size()];
    for (Iterator iter = browserSections.values().iterator(); iter.hasNext();)
    {
      result[index++] = (BrowserSection)iter.next();
    }
    return result;
  }
  
  /**
   * Retrieves all contained parameters for all contained browsersections.
   * @return a GenericDesignParameter[] containing all parameters for every contained browsersection.
   */
  public GenericDesignParameter[] getAllParameters()
  {
	// Collects only each section's own parameters, without fallbacks, in section iteration order.
	Vector allParameters = new Vector(32);
	BrowserSection[] browserSections = this.getBrowserSections();
	for (int i = 0; i < browserSections.length; i++) 
	{
	  GenericDesignParameter[] params = browserSections[i].getParameters(false);
	  for (int j = 0; j < params.length; j++) {
	  	allParameters.add(params[j]);
	  }
	}
	allParameters.trimToSize();
	GenericDesignParameter[] result = new GenericDesignParameter[allParameters.size()];
	allParameters.toArray(result);
    return result;
  }
}
