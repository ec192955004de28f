/*
 * Keeps the CSS value parameters of a portal design, grouped by browser section, in a kernel
 * object, and uses the data manager to reach the id manager and the design manager. Adding a
 * parameter puts it in the kernel's parameter container and gives every available design a
 * matching design parameter. Deleting one removes those design parameters first and then the pool
 * entry. Both run while holding the container's lock and call setModified, which throws unless the
 * configuration is in-house. Lookups and browser-section calls pass straight to the kernel, and
 * getCascade walks the chain of fallback browsers.
 */
package com.torberel.portal.design.valuepool;

import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.CssValueParameter;
import com.torberel.portal.design.CssValueParameterPoolKernel;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.DesignDocument;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalCssValueParameterPool;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IdManager;
import com.torberel.portal.design.browser.BrowserDescriptor;
import com.torberel.portal.design.design.Design;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.design.DesignParameter;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterContainer;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @exclude (This class should not appear in the javadoc documentation)
 */
public class CssValueParameterPool extends DesignDocument implements IPortalCssValueParameterPool
{
	protected final ILogger initializationLogger = LogManager.getLogger ("initializationLogger");
	/**
	 * Receives the warning when a delete is refused and the debug traces written while deleting.
	 */
	protected final ILogger parameterpoolLogger =  LogManager.getLogger ("parameterPoolLogger");
	
	/**
	 * Owns the parameter container, the version and the browser sections; this class reads and
	 * changes them only through the kernel.
	 */
	private final CssValueParameterPoolKernel cssValueParameterPoolKernel;
	private final DataManager dataManager;

	public CssValueParameterPool (
		CssValueParameterPoolKernel cssValueParameterPoolKernel,
		DataManager dataManager
		)
	{
		if ( cssValueParameterPoolKernel == null )
		{
			throw new IllegalArgumentException ("cssValueParameterPoolKernel must not be null.");
		}
		if ( dataManager == null )
		{
			throw new IllegalArgumentException ("dataManager must not be null.");
		}
		// The ready state is raised once after both null checks pass and again after both fields
		// are set.
		super.incrementReadyState();

		this.cssValueParameterPoolKernel = cssValueParameterPoolKernel;
		this.dataManager = dataManager;

		super.incrementReadyState();
	}

	/**
	 * The browser must be a BrowserDescriptor, because it is cast to one when each design
	 * parameter is created; the internal id comes from the id manager.
	 */
	public IPortalCssValueParameter addParameter
	(
		IBrowserDescriptor browser,
		String parameterId
	)
	{
		CssValueParameter newParam = null;
		synchronized ( getParameterContainer() )
		{
			IdManager lIdManager = dataManager.getIdManager();
			String internalId = lIdManager.determineInternalId( parameterId );
			newParam = new CssValueParameter( browser, internalId, parameterId, dataManager );
			String[] designIds = getDesignManager().getAvailableDesigns();
			Design[] designs = new Design[designIds.length];
			int ii = designIds.length;
			// Counts down from designIds.length - 1 to 0; with no designs the array is empty and
			// only the pool entry is added.
			while ( --ii >= 0 )
			{
				designs[ii] = (Design)getDesignManager().getDesign( getDesignManager().getDesignInfo( designIds[ii] ) );
			}
			// All designs are looked up before this point, so a failed lookup leaves the pool
			// unmarked and unchanged; setModified itself throws outside in-house mode, before the
			// container is touched.
			setModified();
			getParameterContainer().addParameter( newParam );
			for ( ii=0; ii<designs.length; ii++ )
			{
				designs[ii].addParameter( DesignManager.createDesignParameter((BrowserDescriptor)browser,parameterId,designs[ii]) );
			}
		}
		return newParam;
	}


	/**
	 * A null parameter throws, but a parameter that still has dependants is only logged as a
	 * warning and left in place.
	 */
	public void deleteParameter 
	(
		IBrowserDescriptor browser,
		IPortalCssValueParameter parameter
	)
	{
		if ( parameter == null )
		{
			throw new IllegalArgumentException
				( "Error ! No value parameter specified !" );
		}

		if ( parameter.getAllDependantParameters().length > 0 )
		{
			StringBuffer msg = new StringBuffer();
			msg.append( "Specified value parameter cannot be deleted, " )
				.append( "because there are declaration parameters " )
				.append( "being dependant on it !" );
			parameterpoolLogger.warning( msg );
			return;
		}

		synchronized ( getParameterContainer() )
		{
			setModified();
			// Each design that holds a matching design parameter loses it before the pool entry
			// itself is removed.
			String[] designIds = getDesignManager().getAvailableDesigns();
			for ( int ii=0; ii<designIds.length; ii++ )
			{
				Design d = (Design)getDesignManager().getDesign( getDesignManager().getDesignInfo( designIds[ii] ) );
				DesignParameter dParam = d.getParameter( parameter, false );
				if ( dParam != null )
				{
					if ( parameterpoolLogger.doLog( LogLevel.DEBUG ) )
					{
						parameterpoolLogger.debug( new StringBuffer(128)
							.append( "Deleting corresponding designparameter \"" )
							.append( dParam.getId() ).append( "/" )
							.append( dParam.getBrowserDescriptor().getId() ).append( "/" )
							.append( dParam.getDesign().getDesignInfo().getId() ).append( "\"." )
						);
					}
					d.deleteParameter( dParam );
				}
			}

			getParameterContainer().deleteParameter( (CssValueParameter)parameter ); 
			if ( parameterpoolLogger.doLog( LogLevel.DEBUG ) )
			{
				parameterpoolLogger.debug( new StringBuffer(128)
				.append( "Value parameter \"" ).append( parameter.getId() )
				.append( "/" ).append( parameter.getBrowserDescriptor().getId() )
				.append( "\" deleted from parameterPool." )
				);
			}

			// Checks whether the same parameter id still exists under another browser; for
			// example, with id x under browsers A and B, deleting x/A finds x/B, so the shared
			// name and description are kept, while deleting the last copy removes them.
			CssValueParameter[] allParams = cssValueParameterPoolKernel.getAllParameters();
			int cntAllParams = allParams.length;
			int ii = 0;
			boolean fParamFound = false;
			for (ii = 0; ii < cntAllParams; ii++)
			{
				// The id test uses equals, so it also matches ids held in distinct String
				// instances; a second match must sit under a different browser descriptor to count.
				if (allParams [ii].getId().equals (((CssValueParameter)parameter).getId()) &&
				    allParams [ii].getBrowserDescriptor().getId().equals (((CssValueParameter)parameter).getBrowserDescriptor().getId()) == false)
				{
					fParamFound = true;
					break;
				}
			}
			if (fParamFound == false)
			{
				((CssValueParameter)parameter).deleteDescription();
				((CssValueParameter)parameter).deleteName();
			}		
		}
	} 


	/**
	 * Returns p first, then the parameter with the same id under each fallback browser in turn;
	 * for a browser C that falls back to B, which falls back to A, the result is [p@C, p@B, p@A].
	 */
	public IPortalCssValueParameter[] getCascade
		( final IPortalCssValueParameter p )
	{
		List dpds = getCascade( (CssValueParameter)p, new ArrayList(8) );
		IPortalCssValueParameter[] result =
			new IPortalCssValueParameter[dpds.size()];
		for ( int ii = 0; ii < dpds.size(); ii++ )
		{
			result[ii] = (CssValueParameter)dpds.get( ii );
		}
		return ( result );
	}

	/**
	 * The recursion stops at a browser with no fallback. If the kernel finds nothing for a
	 * fallback browser, the next call receives null and throws.
	 */
	private List getCascade
		( final CssValueParameter dpd, List result )
	{
		if ( dpd == null )
			throw new IllegalArgumentException( "dpd must not be null" );
		result.add( dpd );

		IBrowserDescriptor browser =
			dpd.getBrowserDescriptor().getFallbackBrowser();
		if ( browser != null )
		{
			getCascade( 
				cssValueParameterPoolKernel.getParameter( 
					(BrowserDescriptor)browser, 
					dpd.getId(), 
					true ),
				result
			);
		}

		return ( result );
	}



	/**
	 * Outside in-house mode setModified throws first, so the kernel's version is left as it was.
	 */
	public void setVersion(String versionString)
	{
		// Mark this pool as modified before the version is changed.
		setModified();
		cssValueParameterPoolKernel.setVersion( versionString );
	}


	public IPortalDesignVersionInfo getVersion()
	{
		return cssValueParameterPoolKernel.getVersion();
	}

	/**
	 * Returns the kernel's match, or null when none is found.
	 */
	public IPortalCssValueParameter getRulingParameter
	(
		IBrowserDescriptor browser,
		String parameterId,
		boolean includeFallbackSection
	)
	{
		CssValueParameter parameter = cssValueParameterPoolKernel.getParameter(
			(BrowserDescriptor)browser, parameterId, includeFallbackSection );
		if ( parameter != null )
		{
			return ( parameter );
		}
		else
		{
			return ( null );
		}
	}
	
	/**
	 * Copies the kernel's array into a new CssValueParameter array; each element must be a
	 * CssValueParameter, or the cast throws ClassCastException.
	 */
	public IPortalCssValueParameter[] getRulingParameters
	(
		IBrowserDescriptor browser,
		boolean includeFallbackSection
	)
	{
		GenericDesignParameter[] parameters = cssValueParameterPoolKernel.getParameters(
			(BrowserDescriptor)browser, includeFallbackSection );
		CssValueParameter[] result = new CssValueParameter[parameters.length];
		for ( int ii=0; ii<parameters.length; ii++ )
		{
			result[ii] = (CssValueParameter)parameters[ii];
		}
		return ( result );
	}

	public BrowserSection getBrowserSection(IBrowserDescriptor browser)
	{
		return cssValueParameterPoolKernel.getBrowserSection(browser);
	}


	public BrowserSection[] getBrowserSections()
	{
		return cssValueParameterPoolKernel.getBrowserSections();
	}


	public void deleteBrowserSection(IBrowserDescriptor browser)
	{
		cssValueParameterPoolKernel.deleteBrowserSection(browser);
	}




	public CssValueParameter[] getAllParameters()
	{
		return cssValueParameterPoolKernel.getAllParameters();
	}


	public CssValueParameter[] getParameters
		(IBrowserDescriptor browserDescriptor, boolean includeFallbackSection) 
	{
		return cssValueParameterPoolKernel.getParameters(
			browserDescriptor, includeFallbackSection );
	}

	public CssValueParameter getParameter
		(IBrowserDescriptor browserDescriptor, String parameterId, boolean includeFallbackSection)
	{
		return cssValueParameterPoolKernel.getParameter( 
			browserDescriptor, parameterId, includeFallbackSection );
	}

	/**
	 * Writes a header line and then one line per parameter in the container, each ending with the
	 * platform line separator.
	 */
	public String toString() {
		
		StringBuffer sb = new StringBuffer(10000);
		String lineSeparator = System.getProperty("line.separator");
		Object[] params = getParameterContainer().getAllParameters();
		sb.append("CssValueParameterPool (").append(super.toString()).append(")").append(lineSeparator);
		for (int i = 0; i < params.length; i++) {
			sb.append(params[i].toString());
			sb.append(lineSeparator);
		}
		return sb.toString();
	}
	
	private ParameterContainer getParameterContainer()
	{
		return cssValueParameterPoolKernel.getParameterContainer();
	}

	private DesignManager getDesignManager()
	{
		return dataManager.getDesignManager();
	}

	/**
	 * Every change in this class goes through this gate, so on a non-in-house configuration it
	 * throws IllegalStateException and the document's modified state is never set.
	 */
	public void setModified()
	{
		if ( !Configuration.getInstance().getInhouse() )
			throw new IllegalStateException
				( "Value parameter pool cannot be modified on customer side." );
		super.setModified();
	}
}
