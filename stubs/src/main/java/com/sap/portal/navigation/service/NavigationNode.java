/*
 * A node holds only its name, title, launch URL and attribute map, and asks its NavigationService
 * for everything else: children come from getChildren(name, withInvisible) and the hashed name
 * from getNavigationNodeHashedName. The environment and locale overloads ignore that argument and
 * delegate. getFirstChild falls back to invisible children when there is no visible one, and
 * contains matches the name itself or any name below it after a "/". Related-node, collection and
 * external iView lookups give empty results or throw.
 */
package com.sap.portal.navigation.service;

import com.torberel.portal.navigation.INavigationNode;
import com.torberel.portal.navigation.NavigationNodes;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;

/**
 * Stand-in for a node of the portal's navigation service (another portal application): one entry
 * of the node definition in the service's settings, with its title, launch URL and attributes;
 * its children are the nodes whose names continue its name after a "/".
 */
public class NavigationNode implements INavigationNode {
    private final NavigationService service;
    private final String name;
    private final String title;
    private final String launchURL;
    private final Map<String, Object> attributes;

    NavigationNode(NavigationService service, String name, String title, String launchURL, Map<String, Object> attributes) {
        this.service = service;
        this.name = name;
        this.title = title;
        this.launchURL = launchURL;
        this.attributes = attributes;
    }

    public Object getAttributeValue(String attr) throws NoSuchAttributeException {
        if (!attributes.containsKey(attr)) throw new NoSuchAttributeException(attr);
        return attributes.get(attr);
    }

    public Object getAttributeValue(String attr, Locale locale) throws NoSuchAttributeException {
        return getAttributeValue(attr);
    }

    public String getTitle(Locale locale) { return title; }
    public String getDescription(Locale locale) { return title; }
    public String getName() { return name; }
    public String getHashedName() { return service.getNavigationNodeHashedName(null, name); }

    public NamingEnumeration listBindings(String attr, String name) throws NamingException {
        throw new NamingException("no bindings below navigation node " + this.name);
    }

    public NavigationNodes getChildren() { return service.getChildren(name, false); }
    public NavigationNodes getChildren(Hashtable environment) { return getChildren(); }
    public NavigationNodes getChildrenWithInivisible() { return service.getChildren(name, true); }
    public NavigationNodes getChildrenWithInivisible(Hashtable environment) { return getChildrenWithInivisible(); }
    public NavigationNodes getChildrenBeforeMerge() { return getChildren(); }
    public NavigationNodes getChildrenBeforeMerge(Hashtable environment) { return getChildren(); }
    public boolean hasChildren() { return !getChildren().isEmpty(); }
    public boolean hasChildren(Hashtable environment) { return hasChildren(); }
    public boolean hasChildren(boolean returnInvisibleChild) { return !service.getChildren(name, returnInvisibleChild).isEmpty(); }
    public boolean hasChildren(Hashtable environment, boolean returnInvisibleChild) { return hasChildren(returnInvisibleChild); }

    public INavigationNode getFirstChild() {
        NavigationNodes children = getChildren();
        if (children.isEmpty()) children = getChildrenWithInivisible();
        return children.isEmpty() ? null : (INavigationNode) children.get(0);
    }

    public INavigationNode getFirstChild(Hashtable environment) { return getFirstChild(); }
    public INavigationNode getDefaultNode() { return getFirstChild(); }
    public INavigationNode getDefaultNode(Hashtable environment) { return getFirstChild(); }
    public NavigationNodes getRelatedSeeAlsoNodes() { return new NavigationNodes(); }
    public NavigationNodes getRelatedSeeAlsoNodes(Hashtable environment) { return new NavigationNodes(); }
    public NavigationNodes getRelatedTargetNodes() { return new NavigationNodes(); }
    public NavigationNodes getRelatedTargetNodes(Hashtable environment) { return new NavigationNodes(); }

    public NamingEnumeration getRelatedNavigationEntities() throws NamingException {
        throw new NamingException("no related navigation entities");
    }

    public NamingEnumeration getRelatedNavigationEntities(Hashtable environment) throws NamingException {
        return getRelatedNavigationEntities();
    }

    public NavigationNodes getRelatedNavigationEntitiesNodes() { return new NavigationNodes(); }
    public NavigationNodes getRelatedNavigationEntitiesNodes(Hashtable environment) { return new NavigationNodes(); }
    public double getPriority() { return 0; }
    public int getVisualizationType() { return 0; }
    public boolean isLaunchable() { return launchURL != null; }
    public boolean isLaunchable(Hashtable environment) { return isLaunchable(); }
    public String getLaunchURL() { return launchURL; }
    public int getDragRelate() { return 0; }
    public String getDropJScript() { throw new UnsupportedOperationException(); }
    public String getDropJScriptId() { throw new UnsupportedOperationException(); }
    public String getDropPRTEvent() { throw new UnsupportedOperationException(); }
    public int getShowType() { return 0; }
    public boolean isMergible() { return false; }
    public String getMergeID() { throw new UnsupportedOperationException(); }
    public String getWindowName() { throw new UnsupportedOperationException(); }
    public int getExtWindowHeight() { throw new UnsupportedOperationException(); }
    public int getExtWindowWidth() { throw new UnsupportedOperationException(); }

    public String getNavConnectorNamePrefix() {
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    public boolean contains(INavigationNode node) { return contains(node.getName()); }
    public boolean contains(String nodeName) { return nodeName.equals(name) || nodeName.startsWith(name + "/"); }

    public INavigationNode getCollection(String name) throws NamingException {
        throw new NamingException("no collection " + name);
    }

    public NavigationNodes getAllCollections(Hashtable env) { return new NavigationNodes(); }

    public INavigationNode getExternalIview(String iviewName) throws NamingException {
        throw new NamingException("no external iView " + iviewName);
    }

    public NavigationNodes getAllExternalIviews(Hashtable env) { return new NavigationNodes(); }
}
