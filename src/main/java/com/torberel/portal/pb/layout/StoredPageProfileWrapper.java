/*
 * Lists the iView IDs placed in a stored page's layout profile, container by container. A
 * container is a profile property named with a fixed prefix plus a 1-based index. Its iViews are
 * that property's attributes ivu1, ivu2 and so on, read in order until the first missing one.
 * getContIViews turns one container into a list and checks each ID against the main content
 * storage. getPageIViews joins these lists over m_contNum containers and caches the result, and
 * getContainerIViews first maps a caller's container ID through m_containersMap. When debug
 * tracing is on, the constructor logs the whole profile through DebugAnalyzeProfile.
 */
package com.torberel.portal.pb.layout;

import com.torberel.common.TracingConsts;
import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.LinkedList;
import java.util.List;

public class StoredPageProfileWrapper extends LayoutProfileWrapper
{
		// list of all iViews on the page
		private List mm_ivusList = null;

	/**
	 *
	 * @param layoutProfile of the stored page
	 * @param mainStorage
	 * @param req
	 */
	public StoredPageProfileWrapper(IPortalComponentProfile layoutProfile, IContentStorage mainStorage, IPortalComponentRequest req)
	{
		super(layoutProfile, mainStorage, req);
		if (m_logger.beTraced(TracingConsts.DEBUG))
		{
			DebugAnalyzeProfile();
		}
	}

	public List getContainerIViews(String containerId)
	{
		// The caller's container ID is translated to the profile property name before scanning.
		String contId = (String)m_containersMap.get(containerId);

		return getContIViews(contId);
	}

	/**
	 *
	 * @return List of the iView IDs of all containers on the page
	 */

	public List getPageIViews()
	{

		// The first call builds and stores the list, and later calls return that same list object,
		// so profile changes made after the first call are not seen.
		if (mm_ivusList != null)
		{
			return mm_ivusList;
		}
		mm_ivusList = new LinkedList();

		// Containers are 1-based and kept in order: with m_contNum 3 this reads Cont1, Cont2 and
		// Cont3.
		for (int i = 1; i <= m_contNum; i++)
		{
			mm_ivusList.addAll(getContIViews("com.sap.portal.reserved.layout.Cont" + i));
		}

		return mm_ivusList;
	}

	
	private List getContIViews(String contId)
	{
		IiViewStorage currIViewStorage = null;
		LinkedList ivusList = new LinkedList();

		// The post-increment builds the key ivu1 first and then advances, so a gap such as ivu1,
		// ivu3 ends the scan after ivu1.
		int i = 1;
		String ivuId = m_layoutProfile.getPropertyAttribute(contId, "ivu" + i++);
		while (ivuId != null)
		{
			// traverse all iViews

			currIViewStorage = m_mainStorage.getIViewStorage(ivuId);
			// An ID unknown to the main storage is traced and left out, so the list is still
			// built.
			if (currIViewStorage == null)
			{
					//Potential problem:  check that Layout and Builder use same iViews IDs
				m_logger.trace(TracingConsts.DEBUG, "getContIViews", "Potential Problem:  mm_mainStorage.getIViewStorage(ivuId) returned null. Potential inconsistency between Layout and Builder iViews ID.");
			}
			else
			if (currIViewStorage.getIiView().getAvailability() != IviewAvailabilityMode.AVAILABLE && currIViewStorage.getIiView().userAgentOK() && !currIViewStorage.getIiView().hideiView())
			{
				//if the iView's availability is not AVAILABLE, it fits the user agent and is not set as hidden
				// then add it to the list
				ivusList.add(ivuId);
			}
			// get the next iView
			ivuId = m_layoutProfile.getPropertyAttribute(contId, "ivu" + i++);
		}
		return ivusList;
	}



	public void DebugAnalyzeProfile()
	{
		String containerId = null;
		String ivuId = null;

		String contId = null;

		int contIndex = 1;

		m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", " Layout Profile Analyze for Page: {0} ***", m_req.getNode().getParentNode().getNodeName().toString());

		containerId = m_layoutProfile.getProperty("com.sap.portal.reserved.layout.Cont" + contIndex);
		contId = "com.sap.portal.reserved.layout.Cont" + contIndex;

		// This loop stops at the first missing container property and does not use m_contNum.
		while (containerId != null)
		{
			contId = "com.sap.portal.reserved.layout.Cont" + contIndex;
			m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", "{0} = {1} ", contId, containerId);

			int ivuIndex = 1;

			ivuId = m_layoutProfile.getPropertyAttribute(contId, "ivu" + ivuIndex);

			while (ivuId != null)
			{
				m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", "{0}:ivu {1} = {2}", contId, Integer.toString(ivuIndex), ivuId);
				ivuIndex++;
				ivuId = m_layoutProfile.getPropertyAttribute(contId, "ivu" + ivuIndex);
			}// while

			// ivuIndex is one past the last attribute found here: with ivu1 and ivu2 set it logs
			// ivu 3 = NULL and a total of 2.
			m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", "{0}:ivu {1} = NULL. Total - {2} iViews", contId, Integer.toString(ivuIndex), Integer.toString(ivuIndex - 1));

			// next container
			contIndex++;
			contId = "com.sap.portal.reserved.layout.Cont" + contIndex;

			containerId = m_layoutProfile.getProperty(contId);
		}

		// contIndex is likewise one past the last container, so contIndex - 1 is the container
		// count.
		m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", "{0} {1} = NULL. Total - {2} containers", "com.sap.portal.reserved.layout.Cont", Integer.toString(contIndex), Integer.toString(contIndex - 1));
		m_logger.trace(TracingConsts.DEBUG, "DebugAnalyzeProfile", "*** LayoutProfileWrapper:DebugAnalyzeProfile - END ***");
	}


}
