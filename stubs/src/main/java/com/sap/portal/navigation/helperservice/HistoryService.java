/*
 * Every lookup goes through getHistoryList, which stores an empty list in the session on first
 * use. The current node is the last index and the previous one the second to last, and an index
 * out of range gives null instead of failing. addNavNode first consumes a pending clear flag,
 * emptying the list, before it appends. The IPortalComponentRequest overloads only wrap the
 * request in a PortalGenericRequest and delegate.
 */
package com.sap.portal.navigation.helperservice;

import com.torberel.portal.navigation.IGenericRequest;
import com.torberel.portal.navigation.IHistoryNode;
import com.torberel.portal.navigation.IHistoryService;
import com.torberel.portal.navigation.PortalGenericRequest;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the navigation's history service (another portal application, key
 * "com.sap.portal.navigation.helperservice.history_service"): the navigation steps of a session,
 * newest last, in the session value "com.sap.portal.navigation.history". Clearing "next request"
 * empties the history when the next step is added.
 */
public class HistoryService implements IHistoryService {
    private static final String HISTORY = "com.sap.portal.navigation.history";
    private static final String CLEAR = "com.sap.portal.navigation.history.clear";
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    public List getHistoryList(IGenericRequest request) {
        List history = (List) request.getSessionValue(HISTORY);
        if (history == null) {
            history = new ArrayList();
            request.putSessionValue(HISTORY, history);
        }
        return history;
    }

    public List getHistoryList(IPortalComponentRequest request) { return getHistoryList(new PortalGenericRequest(request)); }

    public IHistoryNode getNodeById(int i, IGenericRequest request) {
        List history = getHistoryList(request);
        return i >= 0 && i < history.size() ? (IHistoryNode) history.get(i) : null;
    }

    public IHistoryNode getNodeById(int i, IPortalComponentRequest request) { return getNodeById(i, new PortalGenericRequest(request)); }
    public IHistoryNode getCurrentNavNode(IGenericRequest request) { return getNodeById(getHistoryList(request).size() - 1, request); }
    public IHistoryNode getCurrentNavNode(IPortalComponentRequest request) { return getCurrentNavNode(new PortalGenericRequest(request)); }
    public IHistoryNode getPreviosNavNode(IGenericRequest request) { return getNodeById(getHistoryList(request).size() - 2, request); }
    public IHistoryNode getPreviosNavNode(IPortalComponentRequest request) { return getPreviosNavNode(new PortalGenericRequest(request)); }
    public IHistoryNode getRealPreviosNavNode(IGenericRequest request) { return getPreviosNavNode(request); }

    public void addNavNode(IHistoryNode node, IGenericRequest request) {
        if (request.getSessionValue(CLEAR) != null) {
            request.removeSessionValue(CLEAR);
            getHistoryList(request).clear();
        }
        getHistoryList(request).add(node);
    }

    public void addNavNode(IHistoryNode node, IPortalComponentRequest request) { addNavNode(node, new PortalGenericRequest(request)); }

    public void clearHistoryNextRequest(IPortalComponentRequest request) {
        new PortalGenericRequest(request).putSessionValue(CLEAR, Boolean.TRUE);
    }

    public IHistoryNode createHistoryNode(String url, String params, String title, String navContext, String navTarget) {
        return new HistoryNode(url, params, title, navContext, navTarget);
    }

    private static class HistoryNode implements IHistoryNode {
        private String url, params, title, navContext, navTarget;

        HistoryNode(String url, String params, String title, String navContext, String navTarget) {
            this.url = url;
            this.params = params;
            this.title = title;
            this.navContext = navContext;
            this.navTarget = navTarget;
        }

        public String getNodeUrl() { return url; }
        public String getNodeParams() { return params; }
        public String getNodeTitle() { return title; }
        public String getNodeNavContext() { return navContext; }
        public String getNodeNavTarget() { return navTarget; }
        public void setNodeParams(String params) { this.params = params; }
        public void setNodeTitle(String title) { this.title = title; }
        public void setNodeNavContext(String navContext) { this.navContext = navContext; }
        public void setNodeNavTarget(String navTarget) { this.navTarget = navTarget; }
        public void setNodeUrl(String url) { this.url = url; }

        public String getFullNodeUrl() {
            return params == null || params.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
    }
}
