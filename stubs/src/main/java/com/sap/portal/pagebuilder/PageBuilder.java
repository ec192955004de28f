package com.sap.portal.pagebuilder;

import com.torberel.portal.pb.IContentStorage;
import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.iviewdef.IviewIsolationMode;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the page builder (another portal application): a page is a component whose profile
 * names its iViews ("iview.&lt;id&gt;" = key of the iView's component, see {@link IView}) and its
 * layout ("com.sap.portal.page.layout" = key of the layout component); "ShowPagePersonalize" true
 * offers the page's personalization. The page puts on its node
 * what the layout reads (its profile, the content storage of its iViews, its id), adds the layout
 * as child node "layout" and a child node for each embedded iView; it renders each embedded iView
 * into the storage and then the layout.
 */
public class PageBuilder extends AbstractPortalComponent {

    public void doOnNodeReady(IPortalComponentRequest request, IEvent event) {
        INode node = request.getNode();
        IPortalComponentProfile profile = request.getComponentContext().getProfile();
        final Map<String, IiViewStorage> storages = new LinkedHashMap<String, IiViewStorage>();
        for (Enumeration names = profile.getProperties(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (!name.startsWith("iview.")) continue;
            String id = name.substring("iview.".length());
            String component = profile.getProperty(name);
            IView iView = new IView(id, profile);
            storages.put(id, new IViewStorage(iView, request.getServletRequest().getContextPath()
                + "/servlet/prt/portal/prtroot/" + component));
            if (iView.getIsolationMode() == IviewIsolationMode.EMBEDDED) {
                node.addChildNode(node.getPortalNode().createComponentNode(id, request.getComponentContext(component)));
            }
        }
        node.putValue("pageProfile", profile);
        node.putValue("com.sap.portal.page.value.iViewID", request.getComponentContext().getComponentName());
        node.putValue("MainContentStorage", new IContentStorage() {
            public IiViewStorage getIViewStorage(String id) { return storages.get(id); }
            public IiViewStorage getPumpediViewStorages() { return null; }
            public int getPumpediViewsNumber() { return 0; }
            public Enumeration getAlliViewStorages() { return java.util.Collections.enumeration(storages.values()); }
        });
        INode layout = node.getPortalNode().createComponentNode("layout",
            request.getComponentContext(profile.getProperty("com.sap.portal.page.layout")));
        layout.putValue("isFirstLayout", Boolean.valueOf(request.getServletRequest().getAttribute("pageDepth") == null));
        layout.putValue("com.sap.portal.page.value.showPagePersonalize", Boolean.valueOf(profile.getProperty("ShowPagePersonalize")));
        node.addChildNode(layout);
    }

    public void doContent(IPortalComponentRequest request, IPortalComponentResponse response) {
        IContentStorage storage = (IContentStorage) request.getNode().getValue("MainContentStorage");
        for (Enumeration all = storage.getAlliViewStorages(); all.hasMoreElements();) {
            IViewStorage iView = (IViewStorage) all.nextElement();
            if (iView.getIiView().getIsolationMode() == IviewIsolationMode.EMBEDDED) {
                BufferResponse buffer = new BufferResponse(response);
                request.dispatchRequest(request.getNode().getChildNodesByName(iView.getIiView().getIviewID()).item(0), buffer);
                iView.setContent(buffer.getContent());
            }
        }
        response.include(request, request.getNode().getChildNodesByName("layout").item(0));
    }
}
