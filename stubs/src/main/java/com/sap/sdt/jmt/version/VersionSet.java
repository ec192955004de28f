/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. The versions of the products on the source system, by name.
 */
package com.sap.sdt.jmt.version;

import java.util.HashMap;
import java.util.Map;

public class VersionSet {

    private final Map<String, Version> versions = new HashMap<String, Version>();

    public void add(Version version) {
        versions.put(version.getName(), version);
    }

    public Version getVersion(String name) {
        return versions.get(name);
    }
}
