package com.sap.tc.pcd.nzdm;

import com.sap.tc.lm.nzdm.crr.api.INZDMEnabledApplication;
import com.sap.tc.logging.Location;

import java.util.Collection;
import java.util.HashSet;

/**
 * Abstract class which represents the application behavior.
 * 
 */
public abstract class PcdNzdmEnabledApplication implements
		INZDMEnabledApplication {

	/**
	 * Shared logging location for the NZDM classes; the read only classes log through it with
	 * their own sublocation strings.
	 */
	public static final Location LOCATION = Location.getLocation("com.sap.tc.pcd.nzdm");

	
	/** 
	 * Lists all PCD table that have to be whitelisted for the Nzdm process.
	 * 
	 * @return list of PCD tables.
	 */
	public Collection<String> getWhiteListedTables() {
		// A new set is built on every call, so callers may modify the result without affecting
		// later calls.
		HashSet<String> tableList = new HashSet<String>();
		tableList.add("EP_ATTR_HEADERS3");
		tableList.add("EP_ATTR_NAMES3");
		tableList.add("EP_ATTR_VALUES3");
		tableList.add("EP_HORIZ_ATTRS1");
		tableList.add("EP_LOCK_APPLS");
		tableList.add("EP_LOCK_ENTRIES");
		tableList.add("EP_OBJECTS3");
		tableList.add("EP_OBJECT_TYPES");
		tableList.add("EP_SHORT_STRS");
		tableList.add("EP_UNIT_ATTRS3");
		tableList.add("EP_VERSION_INFO");
		return tableList;
	}


}
