package com.torberel.portal.design;

/**
 * A subdesignpart offers additional optional functionality 
 * which is shared by several designelements.
 * @see IPortalDesignpart
 * @see IBrowserDescriptor
 */
public interface IPortalSubdesignpart {

    /**
	 * @return the id of this subdesignpart.
	 */
	String getId();

	/**
	 * Sets whether this subdesignpart shall be loaded automatically 
	 * in the ITS for the designpart this subdesignpart has been added to.
	 * @param autoload
	 */
	void setAutoload(boolean autoload);
	
	/**
	 * @return whether this subdesignpart shall be loaded automatically 
	 * in the ITS for the designpart this subdesignpart has been added to.
	 * If there is no entry in the <code>its.xml</code> or an invalid <code>autoload</code> value is given,
	 * the default value is OFF=false.
	 */
	boolean getAutoload();

}
