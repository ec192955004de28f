/*
 * Migrates stored portal attribute values to a new form. The object-based navigation operations
 * attribute has a slash-separated value, which is rewritten as ampersand-joined key=value pairs.
 * The other handled attributes hold flags stored as strings, which become Booleans. Callers take
 * the ids from getAttributeIds, ask for the old and new value types, test each value with
 * isToBeConverted and then call convertValue. The version and isImport parameters are accepted but
 * never read. All state is the two static sets filled once by the static initializer.
 */
package com.torberel.portal.pcd.pl.migration;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public final class AttributeValueMigration
{
	public static final String VERSION_700_OR_640 = "7.00";
	public static final String VERSION_710 = "7.10";
	private static final String OBN_DOMAIN_ATTRIBUTE_NAME = "com.sap.portal.objectbasednavigation.ImplementedOperations";
	private static final String OBN_DOMAIN_SEPARATOR_OF_TOKEN_VALUE = "=";
	private static final String OBN_DOMAIN_BO_TECH_NAME_TOKEN = "BOTechnicalName";
	private static final String OBN_DOMAIN_OPERATION_TOKEN = "Operation";
	private static final String OBN_DOMAIN_SYSTEM_ALIAS_TOKEN = "BOSystemAlias";
	private static final String OBN_DOMAIN_SEPARATOR_OF_TOKENS = "&";
	private static final String ATTR_USE_DEFAULT_CAPABILITIES = "com.sap.portal.pcm.admin.UseDefaultCapabilities";
	private static final String ATTR_DRAG_AND_RELATE = "com.sap.portal.iview.DragAndRelate";
	private static final String ATTR_FOLDER_ENTRY = "com.torberel.portal.navigation.FolderEntry";
	private static final String ATTR_HAS_CONTENT_PADDING = "com.sap.portal.iview.HasContentPadding";
	private static final String ATTR_SHOW_REFRESH = "com.sap.portal.iview.ShowRefresh";
	private static final String ATTR_SHOW_DETAILS = "com.sap.portal.iview.ShowDetails";
	private static final String ATTR_SHOW_ADD_TO_FAVORITES = "com.sap.portal.navigation.ShowAddToFavorites";
	private static final String ATTR_SHOW_EXPAND = "com.sap.portal.iview.ShowExpand";
	private static final String ATTR_SHOW_PERSONALIZE = "com.sap.portal.iview.ShowPersonalize";
	private static final String ATTR_SHOW_REMOVE = "com.sap.portal.iview.ShowRemove";
	private static final String ATTR_SHOW_HELP = "com.sap.portal.iview.ShowHelp";
	private static final String ATTR_SHOW_TRAY = "com.sap.portal.iview.ShowTray";
	private static final String ATTR_SHOW_TITLE = "com.sap.portal.iview.ShowTitle";
	/**
	 * mm_set holds every handled id; mm_defaultAttrSet holds only the flag attributes whose type
	 * changes to BOOLEAN.
	 */
	private static final Set<String> mm_set;
	private static final Set<String> mm_defaultAttrSet;	
	
	static
	{
		mm_set = new HashSet<String>();
		mm_set.add(OBN_DOMAIN_ATTRIBUTE_NAME);
		
        mm_defaultAttrSet = new HashSet<String>();
		mm_defaultAttrSet.add(ATTR_USE_DEFAULT_CAPABILITIES);
		mm_defaultAttrSet.add(ATTR_DRAG_AND_RELATE);
		mm_defaultAttrSet.add(ATTR_FOLDER_ENTRY);
		mm_defaultAttrSet.add(ATTR_HAS_CONTENT_PADDING);
		mm_defaultAttrSet.add(ATTR_SHOW_REFRESH);
		mm_defaultAttrSet.add(ATTR_SHOW_DETAILS);
		mm_defaultAttrSet.add(ATTR_SHOW_ADD_TO_FAVORITES);
		mm_defaultAttrSet.add(ATTR_SHOW_EXPAND);
		mm_defaultAttrSet.add(ATTR_SHOW_PERSONALIZE);
		mm_defaultAttrSet.add(ATTR_SHOW_REMOVE);
		mm_defaultAttrSet.add(ATTR_SHOW_HELP);
		mm_defaultAttrSet.add(ATTR_SHOW_TRAY);
		mm_defaultAttrSet.add(ATTR_SHOW_TITLE);
		
		// Adding the flag ids to the set that already holds the navigation id makes mm_set the
		// union of both conversion kinds.
		mm_set.addAll(mm_defaultAttrSet);
	} 
		
	public static Set<String> getAttributeIds(String version, boolean isImport)
	{
		// The shared static set itself is returned, so a caller that modifies it changes what
		// every later call sees.
		return mm_set;
	}
	
	/**
	 * Gets the value type that is stored in the DB right now
	 * @param version
	 * @param isImport
	 * @param id the attribute id
	 * @return the old value type of the attribute
	 */
	public static PcdAttributeValueType getOldValueType(String version, boolean isImport, String id)
	{
		if (OBN_DOMAIN_ATTRIBUTE_NAME.equals(id))
			return PcdAttributeValueType.STRING;
		if (mm_defaultAttrSet.contains(id))
			return PcdAttributeValueType.STRING;
		// Any id outside the two groups throws, so callers must pass only ids taken from
		// getAttributeIds.
		throw new UnsupportedOperationException("Unsupported attribute id: " + id);
	}
	
	/**
	 * Gets the value type that for the InputStream or for the Properties
	 * @param version
	 * @param isImport
	 * @param id the attribute id
	 * @return the new value type of the attribute
	 */
	public static PcdAttributeValueType getNewValueType(String version, boolean isImport, String id)
	{
		if (OBN_DOMAIN_ATTRIBUTE_NAME.equals(id))
			return PcdAttributeValueType.STRING;
		// Flag attributes change from STRING to BOOLEAN, while the navigation attribute stays
		// STRING and changes only its format.
		if (mm_defaultAttrSet.contains(id))
			return PcdAttributeValueType.BOOLEAN;
		throw new UnsupportedOperationException("Unsupported attribute id: " + id);
	}
	
	public static boolean isToBeConverted(String version, boolean isImport, String id, Object oldValue)
	{
		if (OBN_DOMAIN_ATTRIBUTE_NAME.equals(id))
		{
			// Only values with two or more non-empty slash tokens are converted. "SYS/Order" gives
			// 2 tokens and returns true, while an already migrated "BOTechnicalName=Order" gives 1
			// and is left alone.
			StringTokenizer st = new StringTokenizer((String)oldValue, "/");
			if (st.countTokens()>1)
			{
				return true;
			}			
		}
        else
            if (mm_defaultAttrSet.contains(id)) {
                // A flag already stored as a non-String value, such as a Boolean, is not converted
                // again.
                return (oldValue instanceof String);
            }
		
		return false;
	}
	
	public static Object convertValue(String version, boolean isImport, String id, Object oldValue)
	{
		String newValue = null;
		if (OBN_DOMAIN_ATTRIBUTE_NAME.equals(id))
		{
			StringTokenizer st = null;
			String systemAlias = null;
			String businessObject = null;
			String operation = null;
			// Counts the tokens read before nextToken throws, so the catch block can tell whether
			// both the alias and the business object were found.
			int elementsNumber = 0;
			try {

			    st = new StringTokenizer((String)oldValue, "/");
			    systemAlias = st.nextToken();
			    elementsNumber++;
			    businessObject = st.nextToken();
			    elementsNumber++;
			    operation = st.nextToken();
			    elementsNumber++;

            } catch (NoSuchElementException e) {
                //at least the system alias and the BO are needed, the operation is optional
                if (elementsNumber < 2) {
                    // With fewer than two tokens there is nothing to rebuild, so the value is
                    // returned unchanged.
                    return oldValue;
                }
            } 
			// "SYS/Order/display" becomes
			// "BOTechnicalName=Order&Operation=display&BOSystemAlias=SYS", and "SYS/Order" becomes
			// "BOTechnicalName=Order&BOSystemAlias=SYS". Any tokens after the third are dropped.
			StringBuffer domainValue = new StringBuffer();
			domainValue.append(OBN_DOMAIN_BO_TECH_NAME_TOKEN);
			domainValue.append(OBN_DOMAIN_SEPARATOR_OF_TOKEN_VALUE);
			domainValue.append(businessObject);		
			if (operation!=null && operation.length()>0)
			{
				domainValue.append(OBN_DOMAIN_SEPARATOR_OF_TOKENS);
				domainValue.append(OBN_DOMAIN_OPERATION_TOKEN);
				domainValue.append(OBN_DOMAIN_SEPARATOR_OF_TOKEN_VALUE);
				domainValue.append(operation);
			}
			if (systemAlias!=null && systemAlias.length()>0)
			{
				domainValue.append(OBN_DOMAIN_SEPARATOR_OF_TOKENS);
				domainValue.append(OBN_DOMAIN_SYSTEM_ALIAS_TOKEN);
				domainValue.append(OBN_DOMAIN_SEPARATOR_OF_TOKEN_VALUE);
				domainValue.append(systemAlias);
			}
			newValue = domainValue.toString();
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" become
		// false.
		if (mm_defaultAttrSet.contains(id))
        {
            if (oldValue instanceof String)
            {
                String oldValueString = (String) oldValue;
                return Boolean.valueOf(oldValueString);
            }
            else
                return oldValue;
        }
            
		
		// Holds the rebuilt string for the navigation id and stays null for any other id that
		// reaches this point.
		return newValue;
	}
	
}
