/*
 * Holds the design parameters of one browser descriptor, both in an ordered list and in a table
 * keyed by id, and resolves lookups through a chain of fallback browsers. Every addition goes
 * through checkParameter. It rejects, by throwing, a null parameter, a null or empty id, the
 * reserved "$content" prefix, a parameter from another browser, and a duplicate id. The chain is
 * followed by asking the owning ParameterContainer for the fallback browser's section without
 * creating one, so a lookup stops where no section exists.
 */
package com.torberel.portal.design.parametercontainer;

import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.browser.BrowserDescriptor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BrowserSection
{
  private final IBrowserDescriptor browserDescriptor;

  private final ParameterContainer parameterContainer;

  /**
   * Keeps insertion order for getParameters and must hold the same entries as paramIndex.
   */
  private List params = new ArrayList(512);

  /**
   * Maps id to parameter for getParameterById and the duplicate check; checkParameter keeps null
   * ids out, which Hashtable requires.
   */
  private Hashtable paramIndex = new Hashtable(512);

  BrowserSection(ParameterContainer parameterContainer, IBrowserDescriptor browserDescriptor)
  {
    this.parameterContainer = parameterContainer;
    this.browserDescriptor = browserDescriptor;
  }

  public final IBrowserDescriptor getBrowserDescriptor()
  {
    return browserDescriptor;
  }

  public boolean addParameter(GenericDesignParameter parameter)
  {
    // All three mutators lock params first and then paramIndex, so they cannot deadlock each
    // other, and the duplicate check and the insert happen as one step.
    synchronized (params)
    {
      synchronized (paramIndex)
      {
        // checkParameter either returns true or throws, so this method returns true or propagates
        // one of its exceptions.
        if (!checkParameter(parameter))
        {
          return false;
        }

        params.add(parameter);
        paramIndex.put(parameter.getId(),parameter);
        return true;
      }
    }
  }

  /**
   * Inserts the parameter at the given position; an index outside the
   * current range appends it instead.
   */
  public boolean addParameter(GenericDesignParameter parameter, int index)
  {
    // An index equal to size also takes this path and appends; the -1 passed by
    // ParameterContainer.addParameter lands here too.
    if (index < 0 || index >= params.size())
    {
      return addParameter(parameter);
    }
    synchronized (params)
    {
      synchronized (paramIndex)
      {
        if (!checkParameter(parameter))
        {
          return false;
        }
        params.add(index,parameter);
        paramIndex.put(parameter.getId(),parameter);
        return true;
      }
    }
  }

  public GenericDesignParameter getParameterById(String id, boolean fallback)
  {
    if (id==null)
    {
      return null;
    }
    GenericDesignParameter result = (GenericDesignParameter)paramIndex.get(id);
    // On a miss with fallback set, the search recurses into the fallback section, which may
    // recurse again along the chain.
    if (result==null && fallback)
    {
      BrowserSection fallbackSection = getFallbackSection();
      if (fallbackSection!=null)
      {
        result = fallbackSection.getParameterById(id,fallback);
      }
    }
    return result;
  }
  
  public GenericDesignParameter[] getParameters(boolean fallback)
  {
    GenericDesignParameter[] result = null;
    if (fallback)
    {
      // The fallback chain's parameters come first, then each own parameter replaces an equal one
      // and moves to the end: fallback [a,b,c] and own [b,d] give [a,c,b,d].
      List parameters = new ArrayList(256);
      
      // fetch parameter from fallback browser section
	    BrowserSection fallbackSection = getFallbackSection();
	    if (fallbackSection!=null)
	    {
	      GenericDesignParameter[] fallbackParams = fallbackSection.getParameters(true);
	      for (int i=0;i<fallbackParams.length;i++)
	      {
	        parameters.add(fallbackParams[i]);
	      }
	    }
      
	    int size = params.size();
	    for (int i=0;i<size;i++)
	    {
        // remove parameter from fallback list if an equal parameter has
        // been found in the current browsersection (-> overwrites fallback parameter)
	      int index = parameters.indexOf(params.get(i));
	      if (index>=0)
	      {
	        parameters.remove(index);
        }
	      parameters.add(params.get(i));
	    }
	    
      result = new GenericDesignParameter[parameters.size()];
      parameters.toArray(result);
    }
    else
    {
      result = new GenericDesignParameter[params.size()];
      params.toArray(result);
    }
    return result;
  }

  boolean deleteParameter(GenericDesignParameter parameter)
  {
    synchronized (params)
    {
      synchronized (paramIndex)
      {
        // Removes by id from the index but by equality from the list; the returned flag reflects
        // only the list.
        paramIndex.remove(parameter.getId());
        return params.remove(parameter);
      }
    }
  }

  private BrowserSection getFallbackSection()
  {
    BrowserSection result = null;
    // Requires the fallback descriptor to be a BrowserDescriptor; passing false below means a
    // fallback browser without a section yields null instead of a new empty section.
    BrowserDescriptor fallbackBrowserDescriptor = (BrowserDescriptor)browserDescriptor.getFallbackBrowser();
    if (fallbackBrowserDescriptor!=null)
    {
      result = parameterContainer.getBrowserSection(fallbackBrowserDescriptor, false);
    }
    return result;
  }

  /**
   * Checks if the BrowserSection is allowed to contain
   * the Parameter p.
   * A Parameter is allowd to be contained in a BrowserSection
   * if its browserdescriptor matches with the browserdescriptor
   * of this BrowserSection and if its id does not start with $content
   * @param parameter The parameter which should be checked.
   * @return true if the Parameter is allowed to be stored in this BrowserSection.
   * @see com.torberel.portal.design.parametercontainer.BrowserSection#addParameter(com.torberel.portal.design.GenericDesignParameter)
   */
  private boolean checkParameter(GenericDesignParameter parameter)
  {
    if (parameter==null || parameter.getId()==null || parameter.getId().length()==0)
    {
      throw new InvalidParameterIdException("Parameter is null or has an invalid id (id == null or id.length == 0)."); 
    }
    if (parameter.getId().startsWith("$content"))
    {
      throw new InvalidParameterIdException("Parameter id starts with \"$content\". This incipit is used for internal usage.");
    }
    // Compares by identity, not equals, so the parameter must carry this exact descriptor
    // instance.
    if (parameter.getBrowserDescriptor()!=getBrowserDescriptor())
    {
      throw new ParameterDoesNotMatchBrowserSectionException(
        new StringBuffer("Parameter \"").append(parameter.getId()).append("\" should be attached to browser \"")
          .append(this.browserDescriptor.getId()).append("\" but does not belong to this browser. Parameter p belongs to browser \"")
          .append(parameter.getBrowserDescriptor().getId()).append("\"").toString());      
    }
    if (paramIndex.get(parameter.getId())!=null)
    {
      throw new ParameterIsAlreayContainedException("Parameter \""+parameter.getId()+"\" is already contained in browser section \""+getBrowserDescriptor().getId()+"\".");
    }
    
    return true;
  }
}
