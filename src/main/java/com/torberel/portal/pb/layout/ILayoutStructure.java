package com.torberel.portal.pb.layout;

import java.util.List;

/**
 * This is the interface that allows wrappers for getting the information regarding the
 * iviewUniqueIds for each container according to the pageLayout type (all are containers but static pages
 * have fixed constant number of containers of a specific type and the dynamic values hold the iviews for each container in the layout profile.
 * on the other hand dynamic pages do not use the pageLayout for this. they get it externally)
 */


public interface ILayoutStructure {
	
	/**
	 * Returns the iView unique ids placed in the given container.
	 */
	List getContainerIViews(String contId);
	
	
	/**
	 * Returns the iView ids of every container on the page.
	 */
	List getPageIViews();
	
	String toString();
	
	/**
	 * Returns the layout attributes of the given container.
	 */
	ContainerProperties getContainerProperties(String contId);
	
	
	
	
}
