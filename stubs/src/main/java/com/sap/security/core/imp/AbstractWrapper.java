/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * A principal of the in-memory store: its unique ID, attributes and transient attributes.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.UMException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractWrapper implements IPrincipalMaint {
    public static final String NAMESPACE = "com.sap.security.core.usermanagement";

    final PrincipalFactory store;
    final String uniqueId;
    final Map<String, Map<String, String[]>> attributes = new LinkedHashMap<String, Map<String, String[]>>();
    private final Map<String, Map<String, Object>> transientAttributes = new HashMap<String, Map<String, Object>>();
    private boolean modified;

    AbstractWrapper(PrincipalFactory store, String type, String uniqueName) {
        this(store, type, PrincipalFactory.DATASOURCE, uniqueName);
    }

    AbstractWrapper(PrincipalFactory store, String type, String dataSource, String uniqueName) {
        this.store = store;
        this.uniqueId = type + "." + dataSource + "." + uniqueName;
        put("uniquename", uniqueName);
    }

    void put(String name, String value) {
        setAttribute(NAMESPACE, name, value == null ? null : new String[] {value});
    }

    String value(String name) {
        String[] values = getAttribute(NAMESPACE, name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String getUniqueID() {
        return uniqueId;
    }

    public String getUniqueName() {
        return value("uniquename");
    }

    public String getName() {
        return getUniqueName();
    }

    public String getDisplayName() {
        String displayName = value("displayname");
        return displayName == null ? getUniqueName() : displayName;
    }

    public boolean setDisplayName(String displayName) {
        put("displayname", displayName);
        return true;
    }

    public String getDescription() {
        return value("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public synchronized String[] getAttribute(String namespace, String name) {
        Map<String, String[]> names = attributes.get(namespace);
        return names == null ? null : names.get(name);
    }

    public synchronized String[] getAttributeNames(String namespace) {
        Map<String, String[]> names = attributes.get(namespace);
        return names == null ? null : names.keySet().toArray(new String[names.size()]);
    }

    public synchronized String[] getAttributeNamespaces() {
        return attributes.keySet().toArray(new String[attributes.size()]);
    }

    /**
     * Every attribute that is present is reported as a string type here, and getBinaryAttribute
     * below always gives null; UME also stores binary attributes and returns their type and bytes.
     */
    public String getAttributeType(String namespace, String name) {
        return getAttribute(namespace, name) == null ? null : "STRING";
    }

    public byte[] getBinaryAttribute(String namespace, String name) {
        return null;
    }

    public synchronized boolean setAttribute(String namespace, String name, String[] values) {
        Map<String, String[]> names = attributes.get(namespace);
        if (names == null) {
            names = new LinkedHashMap<String, String[]>();
            attributes.put(namespace, names);
        }
        if (values == null) {
            names.remove(name);
        } else {
            names.put(name, values);
        }
        modified = true;
        return true;
    }

    public synchronized Object getTransientAttribute(String namespace, String name) {
        Map<String, Object> names = transientAttributes.get(namespace);
        return names == null ? null : names.get(name);
    }

    public synchronized boolean setTransientAttribute(String namespace, String name, Object value) {
        Map<String, Object> names = transientAttributes.get(namespace);
        if (names == null) {
            names = new HashMap<String, Object>();
            transientAttributes.put(namespace, names);
        }
        names.put(name, value);
        return true;
    }

    public synchronized Iterator getTransientAttributes(String namespace) {
        Map<String, Object> names = transientAttributes.get(namespace);
        return names == null ? new HashMap().keySet().iterator() : new HashMap<String, Object>(names).keySet().iterator();
    }

    public boolean refresh() {
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Does nothing in this stub, unlike UME, where save writes the changes; here only commit hands
     * the principal to the store.
     */
    public void save() throws UMException {
    }

    public void commit() throws UMException {
        modified = false;
        store.commit(this);
    }

    /**
     * Only clears the modified flag, so values set since the last commit stay, unlike UME's
     * rollback, which discards the uncommitted changes.
     */
    public void rollback() {
        modified = false;
    }

    /** Equal to any principal with the same unique ID (e.g. the portal's user context of this user). */
    public boolean equals(Object other) {
        return other instanceof IPrincipal && uniqueId.equals(((IPrincipal) other).getUniqueID());
    }

    public int hashCode() {
        return uniqueId.hashCode();
    }
}
