/*
 * Stores cached objects in two levels, first by parent name and then by the child's atomic name.
 * put creates each parent's inner map on first use, and get returns null when either the parent or
 * the child is absent.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.pl.PcdName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TransactionHandleCache {

    private Map<PcdName, Map<String, Object>> parents = new HashMap<PcdName, Map<String, Object>>();

    public void put(PcdName parent_p, String childAtomicName_p, Object obj_p) {
        Map<String, Object> parentMapObj = parents.get(parent_p);

        if (parentMapObj == null) {
            parentMapObj = new HashMap<String, Object>();
            parents.put(parent_p, parentMapObj);
        }

        // A second put for the same parent and child replaces the earlier value.
        parentMapObj.put(childAtomicName_p, obj_p);
    }

    public Object get(PcdName parent_p, String childAtomicName_p) {
        Map<String, Object> parentMap = parents.get(parent_p);

        if (parentMap == null) {
            return null;
        }

        return parentMap.get(childAtomicName_p);
    }

    public boolean isEmpty() {
        // No method here removes entries, so after any put this stays false.
        return parents.isEmpty();
    }

    public Set<PcdName> getAllParents() {
        return parents.keySet();
    }

    public Set<String> getChildren(PcdName parent_p) {
        Map<String, Object> children = parents.get(parent_p);
        // Only parents added through put have an inner map.
        return children.keySet();
    }

}
