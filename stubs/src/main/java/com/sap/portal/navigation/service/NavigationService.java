/*
 * Answers navigation nodes only from the node definition in its own service profile, and no node
 * lookup ever reads the Hashtable context it receives, unlike the portal's navigation service,
 * which resolves nodes for the user in that context through its registered connectors.
 */
package com.sap.portal.navigation.service;

import com.torberel.portal.navigation.AbstractNavigationConnector;
import com.torberel.portal.navigation.AbstractNavigationRedirector;
import com.torberel.portal.navigation.DefaultNavigationNamingHandler;
import com.torberel.portal.navigation.HashingServices;
import com.torberel.portal.navigation.INavigationCacheManager;
import com.torberel.portal.navigation.INavigationConnector;
import com.torberel.portal.navigation.INavigationConnectorExt;
import com.torberel.portal.navigation.INavigationConnectorNamingHandler;
import com.torberel.portal.navigation.INavigationConnectorRegistration;
import com.torberel.portal.navigation.INavigationGenerator;
import com.torberel.portal.navigation.INavigationConnectorNode;
import com.torberel.portal.navigation.INavigationLink;
import com.torberel.portal.navigation.INavigationNamingHandler;
import com.torberel.portal.navigation.INavigationNode;
import com.torberel.portal.navigation.INavigationRedirector;
import com.torberel.portal.navigation.INavigationRedirectorResult;
import com.torberel.portal.navigation.INavigationService;
import com.torberel.portal.navigation.NavigationNodes;
import com.torberel.portal.navigation.NavigationParameters;
import com.torberel.portal.navigation.NavigationSettings;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the portal's navigation service (another portal application, key
 * "com.sap.portal.navigation.service.navigation"). It answers the nodes of a small node
 * definition in its settings: each service profile property "node.&lt;name&gt;" holds
 * "&lt;title&gt;|&lt;launch URL&gt;[|&lt;attribute&gt;=&lt;value&gt;;...]" (values true and false are Booleans); a node's parent is the defined node whose
 * name its own continues after a "/", nodes without one are the initial nodes. With
 * "use.hashed.urls" set to true, node names go out as "navurl://" keys of HashingServices. It
 * keeps the navigation connectors and redirectors registered with it (a URL "&lt;prefix&gt;://..." goes
 * to the redirector of its prefix); "connector.&lt;key&gt;" names the class of a connector it registers
 * at start, "cache.connector" the key under which it registers the caching connector it reads its
 * nodes through.
 */
public class NavigationService implements IService, INavigationService, INavigationGenerator, INavigationConnectorRegistration,
        INavigationRedirector, INavigationNamingHandler {
    private IServiceContext context;
    private final Map<String, NavigationNode> nodes = new TreeMap<String, NavigationNode>();
    private final Map<String, Object> connectors = new HashMap<String, Object>();
    private final Map<String, Object> redirectors = new HashMap<String, Object>();
    private HashingServices hashing;
    private NavigationCacheConnector cache;

    public void init(IServiceContext context) {
        this.context = context;
        Enumeration names = context.getServiceProfile().getProperties();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            String value = context.getServiceProfile().getProperty(key);
            if (key.startsWith("node.")) {
                String[] fields = value.split("\\|", -1);
                Map<String, Object> attributes = new HashMap<String, Object>();
                if (fields.length > 2) {
                    for (String pair : fields[2].split(";")) {
                        int eq = pair.indexOf('=');
                        String v = pair.substring(eq + 1);
                        if (eq > 0) attributes.put(pair.substring(0, eq),
                            "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
                    }
                }
                String name = key.substring("node.".length());
                nodes.put(name, new NavigationNode(this, name, fields[0],
                    fields.length > 1 && fields[1].length() > 0 ? fields[1] : null, attributes));
            } else if (key.startsWith("connector.")) {
                try {
                    registerConnector(key.substring("connector.".length()),
                        (INavigationConnector) Class.forName(value).newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("navigation connector " + value + " cannot be created", e);
                }
            }
        }
        String cacheKey = context.getServiceProfile().getProperty("cache.connector");
        if (cacheKey != null) {
            cache = new NavigationCacheConnector(cacheKey, this);
            registerConnector(cacheKey, cache);
        }
        if ("true".equalsIgnoreCase(context.getServiceProfile().getProperty(HashingServices.USE_HASH_PROPERTY))) {
            hashing = new HashingServices();
        }
    }

    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    // INavigationService

    NavigationNodes getChildren(String parentName, boolean withInvisible) {
        NavigationNodes children = new NavigationNodes();
        for (NavigationNode node : nodes.values()) {
            if (parentName.equals(parentOf(node.getName())) && (withInvisible || !isInvisible(node))) children.add(node);
        }
        return children;
    }

    private String parentOf(String name) {
        for (int slash = name.lastIndexOf('/'); slash > 0; slash = name.lastIndexOf('/', slash - 1)) {
            if (nodes.containsKey(name.substring(0, slash))) return name.substring(0, slash);
        }
        return null;
    }

    private static boolean isInvisible(NavigationNode node) {
        try {
            return Boolean.TRUE.equals(node.getAttributeValue("navigation.attributes.invisible"));
        } catch (javax.naming.directory.NoSuchAttributeException e) {
            return false;
        }
    }

    private NavigationNodes initialNodes(boolean withInvisible) {
        NavigationNodes initial = new NavigationNodes();
        for (NavigationNode node : nodes.values()) {
            if (parentOf(node.getName()) == null && (withInvisible || !isInvisible(node))) initial.add(node);
        }
        return initial;
    }

    public NavigationNodes getInitialNodes(Hashtable plainContext) { return initialNodes(false); }
    public NavigationNodes getInitialNodesWithInivisible(Hashtable plainContext) { return initialNodes(true); }

    public INavigationNode getNode(Hashtable plainContext, String locator) {
        if (locator == null) return null;
        String name = getNavigationNodeOriginalName(plainContext, locator);
        return cache != null ? cache.node(name) : nodes.get(name);
    }

    /** A node of the definition in the settings. */
    NavigationNode definedNode(String name) {
        return nodes.get(name);
    }

    public INavigationNode getFirstNode(Hashtable plainContext) {
        NavigationNodes initial = initialNodes(false);
        return initial.isEmpty() ? null : (INavigationNode) initial.get(0);
    }

    public NavigationNodes getNodes(Hashtable plainContext, Vector paths, boolean withInvisible) {
        NavigationNodes result = new NavigationNodes();
        for (int i = 0; i < paths.size(); i++) {
            INavigationNode node = getNode(plainContext, (String) paths.get(i));
            if (node != null && (withInvisible || !isInvisible((NavigationNode) node))) result.add(node);
        }
        return result;
    }

    public INavigationNode getNodeByQuickLink(Hashtable plainContext, String quickLink) {
        for (NavigationNode node : nodes.values()) {
            try {
                if (quickLink.equals(node.getAttributeValue("com.sap.portal.navigation.QuickLink"))) return node;
            } catch (javax.naming.directory.NoSuchAttributeException e) {
                // a node without a quick link
            }
        }
        return null;
    }

    public String getNavigationNodeHashedName(Hashtable plainContext, String originalName) {
        return hashing == null ? originalName : hashing.getHashedValue(originalName, true);
    }

    public String getNavigationNodeOriginalName(Hashtable plainContext, String hashedName) {
        return hashing == null ? hashedName : hashing.getOriginalValue(hashedName, true);
    }

    /**
     * Always null in this stub, unlike the portal's navigation service, which hands out its
     * navigation cache manager, so a caller here gets no cache to clear.
     */
    public INavigationCacheManager getNavigationCacheManager() { return null; }

    public String getNavNodeParentName(Hashtable plainContext, String name) {
        return parentOf(getNavigationNodeOriginalName(plainContext, name));
    }

    // INavigationGenerator: the portal's URL, with the given query

    public String getPortalURL(IPortalComponentRequest request, String params) {
        HttpServletRequest http = request.getServletRequest();
        return http.getScheme() + "://" + http.getServerName() + ":" + http.getServerPort() + getRelativePortalURL(request, params);
    }

    public String getRelativePortalURL(IPortalComponentRequest request, String params) {
        String url = request.getServletRequest().getContextPath() + "/servlet/prt/portal";
        return params == null || params.length() == 0 ? url : url + "?" + params;
    }

    /**
     * Each client-call builder of this stub throws UnsupportedOperationException, where the
     * portal's navigation generator returns the client-side navigation call or link.
     */
    public String createAbsoluteNavigateClientCall(String iviewURL, int showIn, String windowName, String name) {
        throw new UnsupportedOperationException();
    }

    public INavigationLink createAbsoluteNavigateClientCall(String specification, NavigationParameters parameters, NavigationSettings settings) {
        throw new UnsupportedOperationException();
    }

    public String createRelativeNavigateClientCall(String iviewURL, int showIn, String[] children, int levelsUp, String windowName, String name) {
        throw new UnsupportedOperationException();
    }

    public INavigationLink createRelativeNavigateClientCall(String specification, int levelsUp, String[] children, NavigationParameters parameters, NavigationSettings settings) {
        throw new UnsupportedOperationException();
    }

    public String createObjectNavigateClientCall(String objectName, String objectType, String displayFrame, String qualifiedName) {
        throw new UnsupportedOperationException();
    }

    // INavigationConnectorRegistration

    public void registerConnector(String key, INavigationConnector connector) { connectors.put(key, connector); }
    public void registerConnector(String key, INavigationConnectorExt connector) { connectors.put(key, connector); }
    public void registerConnector(String key, AbstractNavigationConnector connector) { connectors.put(key, connector); }
    /**
     * This overload and the ones after it ignore the naming handler, and in the last two the
     * properties map as well, storing only the connector, unlike the portal's registration, which
     * uses the handler to name that connector's nodes.
     */
    public void registerConnector(String key, INavigationConnector connector, INavigationConnectorNamingHandler handler) { connectors.put(key, connector); }
    public void registerConnector(String key, INavigationConnectorExt connector, INavigationConnectorNamingHandler handler) { connectors.put(key, connector); }
    public void registerConnector(String key, AbstractNavigationConnector connector, INavigationConnectorNamingHandler handler) { connectors.put(key, connector); }
    public void registerConnector(String key, INavigationConnector connector, INavigationConnectorNamingHandler handler, Map properties) { connectors.put(key, connector); }
    public void registerConnector(String key, INavigationConnectorExt connector, INavigationConnectorNamingHandler handler, Map properties) { connectors.put(key, connector); }
    public void unregisterConnector(String key) { connectors.remove(key); }
    public void registerRedirectors(Map activeConnectors) { redirectors.putAll(activeConnectors); }
    public void registerRedirector(String key, INavigationRedirector redirector) { redirectors.put(key, redirector); }
    public void registerRedirector(String key, AbstractNavigationRedirector redirector) { redirectors.put(key, redirector); }
    public void unregisterRedirector(String key) { redirectors.remove(key); }
    public Set getAllConnectorKeys() { return connectors.keySet(); }
    public INavigationConnector getConnector(String key) { return (INavigationConnector) connectors.get(key); }

    // INavigationRedirector: the redirector registered for the URL's prefix, if any, redirects it

    public INavigationRedirectorResult redirect(String url, Hashtable environment) throws NamingException {
        int end = url.indexOf("://");
        Object redirector = end < 0 ? null : redirectors.get(url.substring(0, end));
        return redirector instanceof INavigationRedirector ? ((INavigationRedirector) redirector).redirect(url, environment) : null;
    }

    // INavigationNamingHandler: names are paths below a node; relative names go up and down them

    public String getNavNodeChildName(Hashtable envelope, String name, String relName) {
        return getNavigationNodeOriginalName(envelope, name) + "/" + relName;
    }

    public String composeName(Hashtable envelope, String activeNodeURL, int levelsUp, String[] components) throws NamingException {
        return DefaultNavigationNamingHandler.getInstance().composeName(envelope, activeNodeURL, levelsUp, components);
    }

    public String composeName(Hashtable envelope, String connectorName, String dn, int levelsUp, String[] components) throws NamingException {
        return composeName(envelope, dn, levelsUp, components);
    }

    public INavigationNode createNavigationNode(INavigationConnectorNode connectorNode, String navigationUrl, String name, Hashtable environment) {
        Locale locale = environment == null ? null : (Locale) environment.get("UserLocale");
        if (locale == null) locale = Locale.getDefault();
        return new NavigationNode(this, name, connectorNode.getTitle(locale), connectorNode.getLaunchURL(locale.getLanguage()),
            new HashMap<String, Object>());
    }
}
