package com.torberel.portal.pb.layout;

import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.dynamic.IDynPageStructure;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Layout structure for pages whose iViews come from an external dynamic page structure instead of
 * the layout profile.
 */
public class DynamicPageProfileWrapper extends LayoutProfileWrapper {
	private IDynPageStructure mm_pageStructure = null;

	private List mm_ivusList = null;

	public DynamicPageProfileWrapper(IPortalComponentProfile layoutProfile, IContentStorage mainStorage,
	      IPortalComponentRequest request, IDynPageStructure pageStructure) {

		super(layoutProfile, mainStorage, request);
		mm_pageStructure = pageStructure;
	}

	

	/**
	 * Removes iViews that fail the user-agent check or are hidden. Ids without stored content are
	 * kept. This mutates the list returned by the page structure.
	 */
	public List getContainerIViews(String containerId) {
		List dynamicIviewsList;
		dynamicIviewsList = mm_pageStructure.getContainerIViews(containerId);
		IiViewStorage currIViewStorage = null;
		// filter iViewsList by userAgent

		Iterator it = dynamicIviewsList.iterator();
		// Uses Iterator.remove so entries can be dropped while iterating without a
		// ConcurrentModificationException.
		while (it.hasNext()) {
			String iviewId = (String) it.next();
			currIViewStorage = m_mainStorage.getIViewStorage(iviewId);
			if (currIViewStorage != null) {
				if (!(currIViewStorage.getIiView().userAgentOK()) || currIViewStorage.getIiView().hideiView()) {
					it.remove();
				}
			}
		}
		return dynamicIviewsList;
	}

	/**
	 * save the accumulated logic for pageIviews for next calls to this method.
	 * 
	 * @return List pageIviews
	 */
	public List getPageIViews() {
		// action values:
		// 1. get the containers from the pageLayout
		// 2. foreach cont - get the iviews in the cont by calling getContainerIViews method
		// 3. add these iviews into the pageIviews list
		// 4. return the pageIviews list
		// -----------------------------------------------------------------------------------------
		if (mm_ivusList != null) {
			return mm_ivusList;
		}

		// Built once and then cached. Container order follows HashMap key order, so it is not the
		// container numbering.
		mm_ivusList = new LinkedList();
		Iterator containersIdsIterator = m_containersMap.keySet().iterator();
		while (containersIdsIterator.hasNext()) {
			mm_ivusList.addAll(getContainerIViews((String) containersIdsIterator.next()));
		}

		return mm_ivusList;
	}
}
