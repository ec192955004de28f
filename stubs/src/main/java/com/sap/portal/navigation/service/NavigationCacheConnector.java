/*
 * node(name) is the only read path: with the cache enabled it returns the NODES entry, or loads it
 * from the service's definition and stores it, while a disabled cache passes every read straight
 * through. disableCache also empties both regions and sets lastClear. Synchronizing copies the key
 * set under the region's lock, then reloads or removes each entry, so changes to the definition
 * show up for cached nodes only after a sync or a clear. The cluster, configuration and statistics
 * methods do nothing or return null or fixed values.
 */
package com.sap.portal.navigation.service;

import com.torberel.portal.navigation.AbstractNavigationConnectorNode;
import com.torberel.portal.navigation.INavigationConnector;
import com.torberel.portal.navigation.INavigationConnectorNode;
import com.torberel.portal.navigation.cache.connector.CacheConnectorDataType;
import com.torberel.portal.navigation.cache.connector.ICacheNavigationInitialNode;
import com.torberel.portal.navigation.cache.connector.management.CacheEntryDecorator;
import com.torberel.portal.navigation.cache.connector.management.CacheNotifierEventResponse;
import com.torberel.portal.navigation.cache.connector.management.ConnectorCacheClusterEvents;
import com.torberel.portal.navigation.cache.connector.management.EnableOperationStatus;
import com.torberel.portal.navigation.cache.connector.management.ICacheConnectorManagement;
import com.torberel.portal.navigation.cache.connector.management.OperationStatus;
import com.torberel.portal.navigation.cache.util.CacheEntry;
import com.torberel.portal.navigation.cache.util.ICacheConfiguration;
import com.torberel.portal.navigation.cache.util.ICacheStatistics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;

/**
 * Stand-in for a caching navigation connector (of another portal application) for the node
 * definition of the navigation service stand-in: the service reads its nodes through it, and it
 * keeps the nodes read in its cache region NODES (by node name; INITIAL_NODES stays empty) while
 * its cache is enabled. Synchronizing reads the cached nodes again from the definition, dropping those that are
 * gone. The portal runs as one cluster node, so cluster notifications reach no other node.
 */
public class NavigationCacheConnector implements INavigationConnector, ICacheConnectorManagement {
    private final String key;
    private final NavigationService source;
    private final Map<String, Object> nodes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final Map<String, Object> initialNodes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private volatile boolean enabled = true;
    private volatile long lastClear;

    NavigationCacheConnector(String key, NavigationService source) {
        this.key = key;
        this.source = source;
    }

    private Map<String, Object> region(CacheConnectorDataType type) {
        return CacheConnectorDataType.INITIAL_NODES.equals(type) ? initialNodes : nodes;
    }

    /** A node of the definition, through the cache while it is enabled. */
    NavigationNode node(String name) {
        if (!enabled) return source.definedNode(name);
        NavigationNode node = (NavigationNode) nodes.get(name);
        if (node == null && (node = source.definedNode(name)) != null) nodes.put(name, node);
        return node;
    }

    // INavigationConnector: the service reads its nodes through node(name) and asks nothing else

    public NamingEnumeration getInitialNodes(Hashtable environment) { throw new UnsupportedOperationException(); }
    public INavigationConnectorNode getNode(Hashtable environment, String name) { throw new UnsupportedOperationException(); }
    public NamingEnumeration getNodes(Hashtable environment, Vector nodeIDs) { throw new UnsupportedOperationException(); }

    // ICacheConnectorManagement

    public String getConnectorName() { return key; }
    public ICacheConfiguration getCacheConfiguration(CacheConnectorDataType dataType) { return null; }
    public OperationStatus applyCacheConfigurationChanges(CacheConnectorDataType dataType) { return OperationStatus.FINISHED_SUCCESSFULLY; }

    public EnableOperationStatus enableCache(boolean register) {
        enabled = true;
        return EnableOperationStatus.FINISHED_SUCCESSFULLY;
    }

    public OperationStatus disableCache() {
        enabled = false;
        return clearCache();
    }

    public boolean isConnectorCacheEnabled() { return enabled; }
    public boolean isCachable() { return true; }
    public boolean isConnectorSynchronizeSupported() { return true; }

    public OperationStatus clearCacheRegion(CacheConnectorDataType dataType) {
        region(dataType).clear();
        lastClear = System.currentTimeMillis();
        return OperationStatus.FINISHED_SUCCESSFULLY;
    }

    public OperationStatus clearCache() {
        clearCacheRegion(CacheConnectorDataType.INITIAL_NODES);
        return clearCacheRegion(CacheConnectorDataType.NODES);
    }

    public OperationStatus clearCacheEntry(CacheConnectorDataType dataType, String entryKey) {
        return region(dataType).remove(entryKey) != null ? OperationStatus.FINISHED_SUCCESSFULLY : OperationStatus.FINISHED_WITH_FAILURE;
    }

    public Set getCacheRegionEntries(CacheConnectorDataType dataType) {
        Set<CacheEntry> entries = new HashSet<CacheEntry>();
        synchronized (region(dataType)) {
            for (Map.Entry<String, Object> e : region(dataType).entrySet()) entries.add(new CacheEntry(e.getKey(), e.getValue()));
        }
        return entries;
    }

    public CacheEntryDecorator createCacheEntryDecorator(CacheConnectorDataType dataType, CacheEntry entry) {
        return new NodeDecorator(entry);
    }

    /** A cached node as the administration shows it: its name, title and launch URL. */
    static class NodeDecorator extends CacheEntryDecorator {
        NodeDecorator(CacheEntry entry) {
            super(entry);
            NavigationNode node = (NavigationNode) entry.getValue();
            friendlyKey = node.getName();
            title = node.getTitle(null);
            addTextEntryDetail("Title", title);
            if (node.getLaunchURL() != null) addLinkEntryDetail(node.getLaunchURL());
        }
    }

    public void notifyConnectorEvent(ConnectorCacheClusterEvents event) {}
    public void notifyConnectorEvent(ConnectorCacheClusterEvents event, Map eventData) {}

    public CacheNotifierEventResponse notifyConnectorEventAndWait(String eventType, ConnectorCacheClusterEvents event, Map eventData) {
        return null;
    }

    public OperationStatus synchronizeCacheEntry(CacheConnectorDataType dataType, String entryKey) {
        NavigationNode node = source.definedNode(entryKey);
        if (node == null) region(dataType).remove(entryKey);
        else region(dataType).put(entryKey, node);
        return OperationStatus.FINISHED_SUCCESSFULLY;
    }

    public OperationStatus synchronizeCacheRegion(CacheConnectorDataType dataType) {
        String[] keys;
        synchronized (region(dataType)) {
            keys = region(dataType).keySet().toArray(new String[0]);
        }
        for (String k : keys) synchronizeCacheEntry(dataType, k);
        return OperationStatus.FINISHED_SUCCESSFULLY;
    }

    public int getMaxNumberOfCacheEntriesToDisplay() { return 100; }
    public ICacheStatistics getCacheStatistics(CacheConnectorDataType dataType) { return null; }
    public long getLastClearCacheTimestamp() { return lastClear; }

    public AbstractNavigationConnectorNode getNodeFromCache(Hashtable cache, String name, String connectorKey) {
        throw new UnsupportedOperationException();
    }

    public ICacheNavigationInitialNode getInitialNodeFromCache(String connectorId) { throw new UnsupportedOperationException(); }
}
