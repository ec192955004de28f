/*
 * Service contract for a navigation history built from IHistoryNode objects. Most operations come
 * as two overloads, one taking a portal component request and one taking an IGenericRequest, so
 * both kinds of caller share the same set of history operations.
 */
package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;

import java.util.List;

/**
 *
 * IHistoryService supports browser like navigation by history, built on IHistoryNode objects.
 *
 **/
public interface IHistoryService extends IService {

	static final String KEY = "com.sap.portal.navigation.helperservice.history_service";

	public IHistoryNode getCurrentNavNode(IPortalComponentRequest request);
	public IHistoryNode getCurrentNavNode(IGenericRequest request);
	public IHistoryNode getPreviosNavNode(IPortalComponentRequest request);
	public IHistoryNode getPreviosNavNode(IGenericRequest request);
	public IHistoryNode getRealPreviosNavNode(IGenericRequest request);
	public IHistoryNode getNodeById(int i, IPortalComponentRequest request);
    public IHistoryNode getNodeById(int i, IGenericRequest request);

	public void addNavNode(IHistoryNode historyNode, IPortalComponentRequest request);
	public void addNavNode(IHistoryNode historyNode, IGenericRequest request);
    
	/**
	 * Unlike the other operations, this one takes no request; addNavNode is the method that
	 * accepts a node together with a request.
	 */
	public IHistoryNode createHistoryNode(String url, String params, String title, String navContext, String navTarget);
    public List getHistoryList(IPortalComponentRequest request);
    public List getHistoryList(IGenericRequest request);
    public void clearHistoryNextRequest(IPortalComponentRequest request);
}
