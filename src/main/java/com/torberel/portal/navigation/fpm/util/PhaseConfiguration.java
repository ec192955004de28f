/*
 * Copies selected framework page attributes into the navigation events helper's shared storage
 * once, guarded by a flag entry kept in that same storage. storeRelatedAttributesInSharedStorage
 * reads the flag, builds a name-to-value map through prepareAttributes and the lightning helper
 * service, writes the map, and only then sets the flag. The navigation helper service is looked up
 * lazily and cached per instance.
 */
package com.torberel.portal.navigation.fpm.util;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.ILightningHelperService;
import com.torberel.portal.navigation.NavigationEventsHelperService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.HashMap;
import java.util.Map;

public class PhaseConfiguration {
	
	protected static final PPLogger logger = new PPLogger( "/Server",
	"com.sap.portal.navigation" );
	
	public static final String FLAG_DONE_MODE = "true";
	public static final String FLAG_UNDONE_MODE ="false";	
	/**
	 * Cache for getNavHelperService; stays null until a lookup returns a service.
	 */
	protected NavigationEventsHelperService navHelperService = null;
	
	public  void storeRelatedAttributesInSharedStorage( IPortalComponentRequest prcrequest, String[] attributeNames  , String initialStoreFlag)
	{
		logger.trace(TracingConsts.PATH, "PhaseConfiguration.storeRelatedAttributesInSharedStorage", "Start storeRelatedAttributesInSharedStorage");
		

		// The flag key is also the lookup key, and the returned map is reused below to write the
		// flag back.
		Map intialStoreFlag = getNavHelperService().getDataFromSharedStorage( new String[] { initialStoreFlag } );
		String intialStoreFlagValue = (String) intialStoreFlag.get( initialStoreFlag );
		// Only a missing value or the text "false" counts as not yet stored; any other value, such
		// as "true", skips the copy.
		if ( intialStoreFlagValue == null || "false".equals( intialStoreFlagValue ) )
		{
			logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.storeRelatedAttributesInSharedStorage", "About to store once related attributes from framework to user session storage");
			Map attributesToStore = prepareAttributes( prcrequest, attributeNames );
			// When the map is empty the flag stays unset, so a later call tries again.
			if ( attributesToStore != null && !attributesToStore.isEmpty() )
			{
				getNavHelperService().storeDataToSharedStorage( attributesToStore );
				logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.storeRelatedAttributesInSharedStorage", "Finishing storing related attributes to shared storage");				
				// Attributes are written before the flag, so if the first store call throws, the
				// flag stays unset.
				intialStoreFlag.put( initialStoreFlag, FLAG_DONE_MODE );
				getNavHelperService().storeDataToSharedStorage( intialStoreFlag );
			}
			else
			{
				logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.storeRelatedAttributesInSharedStorage", "Recieved null or empty attributes map to store in shared storage");				
			}
		}
		else
		{
			if ( logger.beTraced(TracingConsts.DEBUG) )
			{
				logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.storeRelatedAttributesInSharedStorage", " Related attributes are already exist in shared storage flag from storage is {0}", intialStoreFlag.get( initialStoreFlag ).toString());
			}
		}
		
	}

	/**
	 * Pairs each name with the value at the same index, e.g. names {levels, help} and values {"3",
	 * null} give {levels=3, help=null}; the values array must be at least as long as the names
	 * array. Returns an empty map when the service is missing or returns null.
	 */
	private Map prepareAttributes( IPortalComponentRequest prcrequest, String[] attributeNames  )
	{		
		Map attributes = new HashMap();
		ILightningHelperService helperService = (ILightningHelperService) PortalRuntime.getRuntimeResources()
		.getService("com.sap.portal.navigation.helperservice.LightningHelperService");
		if (  helperService != null )
		{			
			String[] attributesValues = helperService.getFrameworkPageAttributesValues(attributeNames, prcrequest);
			if ( attributesValues != null )
			{				
				for ( int i = 0; i < attributeNames.length; i++ )
				{
					String attrName = attributeNames[i];
					String attributeValue = attributesValues[i];
					attributes.put( attrName, attributeValue );
				}
				if ( logger.beTraced(TracingConsts.DEBUG) )
				{
					logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.prepareAttributes", "These are the attributes for the related Pahse {0}", attributes.toString());
				}				
			}
			else
			{
				logger.trace(TracingConsts.DEBUG, "PhaseConfiguration.prepareAttributes", "Retrieved null attributeValues from  getFrameworkPageAttributesValues -> return empty map of  attributes ");
			}
		}
		else
		{
			logger.trace(TracingConsts.ERROR, "PhaseConfiguration.prepareAttributes", "Recieved null instance of lightning helper service ");
		}		
		return attributes;
	}
	
	protected NavigationEventsHelperService getNavHelperService()
	{
		NavigationEventsHelperService helperService = null;
		// A failed lookup leaves the field null, so the next call looks the service up again;
		// callers use the result without a null check.
		if ( this.navHelperService == null )
		{
			helperService = (NavigationEventsHelperService) PortalRuntime.getRuntimeResources()
			.getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
			this.navHelperService = helperService;
		}
		else
		{
			helperService = navHelperService;
		}
		
		return helperService;
	}
	
	

}
