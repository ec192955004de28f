/*
 * Base for layout structures: it reads a layout profile's numbered container properties into a map
 * from container id to property key. Subclasses supply the iView ids for each container and for
 * the whole page. toString concatenates what getPageIViews returns, and getContainerProperties
 * uses the map to find a container's attributes.
 */
package com.torberel.portal.pb.layout;

import com.torberel.common.PPLogger;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.util.LoggerProvider;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class LayoutProfileWrapper implements ILayoutStructure {

  protected IPortalComponentRequest m_req;
  protected IPortalComponentProfile m_layoutProfile;
  protected IContentStorage         m_mainStorage;
  protected static final PPLogger       m_logger = LoggerProvider.getLogger();
  
  protected Map m_containersMap;
  protected int m_contNum;
  
  protected String m_profileToString;
  
  public LayoutProfileWrapper( IPortalComponentProfile layoutProfile, IContentStorage mainStorage, IPortalComponentRequest request) {
    m_req = request;
    m_layoutProfile = layoutProfile;
    m_mainStorage = mainStorage;
    m_containersMap = new HashMap(10);
    
    int i=1;
    // Keys are probed in order from Cont1 and scanning stops at the first missing one. With
    // Cont1="left", Cont2="right" and no Cont3, the map holds two entries and m_contNum is 2. A
    // gap at Cont2 hides every later key.
    String containerId = m_layoutProfile.getProperty("com.sap.portal.reserved.layout.Cont"+i);
    while (containerId!=null) {
      m_containersMap.put(containerId, "com.sap.portal.reserved.layout.Cont"+i);
      containerId = m_layoutProfile.getProperty("com.sap.portal.reserved.layout.Cont"+(++i));
      m_contNum++;
    }
  }
  
  
		  
  public abstract List getContainerIViews(String contId);
  
  public abstract List getPageIViews();
  
  public String toString() {
		// The string is built once from the page iView ids, joined with no separator, and then
		// cached, so later changes to the lists are not reflected.
		if (m_profileToString == null ) {
			StringBuffer profileToString = new StringBuffer(2000);
			List pageIViews = getPageIViews();
			ListIterator iViewsIterator = pageIViews.listIterator();
			while (iViewsIterator.hasNext()) {
				profileToString.append((String) iViewsIterator.next());
			}	
			m_profileToString = profileToString.toString();			
		}
		return m_profileToString;
	}
  
  public ContainerProperties getContainerProperties(String containerId) {
    
    // An id that is not in the map passes a null key to ContainerProperties.
    String contId = (String) m_containersMap.get(containerId);
    ContainerProperties contProperties = new ContainerProperties(contId, m_layoutProfile);
    return contProperties;
  }
  
  
}
