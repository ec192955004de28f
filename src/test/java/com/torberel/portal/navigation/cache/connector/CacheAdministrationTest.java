/*
 * Fetches portal pages so that the navigation fills the cache of connector pcd, then lists the
 * cached nodes after clearing, disabling, re-enabling and synchronizing that cache. A second case
 * parses a decorator string in the form used between nodes.
 */
package com.torberel.portal.navigation.cache.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.navigation.cache.connector.management.CacheEntryDecorator;
import com.torberel.portal.navigation.cache.connector.management.OperationStatus;
import com.torberel.portal.prt.core.PortalServer;

import java.util.Vector;

import org.junit.Test;

/**
 * The navigation cache administration on the running portal: the nodes the navigation read through
 * the caching connector "pcd" are listed, cleared, synchronized, and not cached while the cache is
 * disabled.
 */
public class CacheAdministrationTest {

    private static void navigateTo(String target) throws Exception {
        // Fetching the navigation framework page for a target makes the navigation read that node
        // through the caching connector, which is what puts it in the cache.
        PortalServer.fetch(PortalServer.portal() + "/prtroot/com.sap.portal.pagebuilder.utils.NavigationFrameworkPage?NavigationTarget=" + target, null);
    }

    private static Vector cachedNodes(String filter) throws Exception {
        // Returns this node's cached entries whose key matches the wildcard filter; for example,
        // *sales* matches pcd:portal_content/places/sales.
        return CacheAdministratorController.getLocalFilteredCacheContent("pcd", CacheConnectorDataType.NODES, filter, new Vector());
    }

    @Test
    public void cacheIsListedClearedDisabledEnabledAndSynchronized() throws Exception {
        navigateTo("pcd:portal_content/places/sales");
        assertTrue(CacheAdministratorController.getAllCachableConnectorNames().contains("pcd"));
        Vector listed = cachedNodes("*sales*");
        assertEquals(1, listed.size());
        assertEquals("pcd:portal_content/places/sales", ((CacheEntryDecorator) listed.get(0)).getHashedKey());

        assertEquals(OperationStatus.FINISHED_SUCCESSFULLY, CacheAdministratorController.clearCache("pcd"));
        assertTrue(cachedNodes("*").isEmpty());

        // The clear just before leaves the cache empty, so any entry seen after the next
        // navigation would have been added while caching was off.
        assertTrue(CacheAdministratorController.setCacheConnectorEnable("pcd", false));
        assertFalse(CacheAdministratorController.isConnectorCacheEnabled("pcd"));
        navigateTo("pcd:portal_content/home/welcome");
        assertTrue(cachedNodes("*").isEmpty());

        assertTrue(CacheAdministratorController.setCacheConnectorEnable("pcd", true));
        navigateTo("pcd:portal_content/home/welcome");
        // The order matters: caching is enabled again, welcome is navigated to so that it is
        // cached, and the welcome entry is expected to be present after synchronizing.
        assertEquals(OperationStatus.FINISHED_SUCCESSFULLY, CacheAdministratorController.synchronizeCache("pcd"));
        assertEquals(1, cachedNodes("*welcome*").size());
    }

    @Test
    public void decoratorSentToOtherNodesKeepsHyphensAndEqualsSigns() {
        // Fields are separated by --- and each key is separated from its value by ==, so single
        // hyphens and single = signs inside a value such as Sales 2024-Q1=Plan must come through
        // parsing unchanged.
        CacheEntryDecorator decorator = CacheEntryDecorator.parseDecorator(
            "hashedKey==pcd:portal_content/sales-2024---title==Sales 2024-Q1=Plan---isEntryValid==true---");
        assertEquals("pcd:portal_content/sales-2024", decorator.getHashedKey());
        assertEquals("Sales 2024-Q1=Plan", decorator.getTitle());
        assertTrue(decorator.isEntryValid());
    }
}
