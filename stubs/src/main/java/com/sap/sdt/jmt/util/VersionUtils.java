/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. Makes the version of a named product.
 */
package com.sap.sdt.jmt.util;

import com.sap.sdt.jmt.version.Version;

public class VersionUtils {

    public Version getVersion(String name, String versionNumber) {
        return new Version(name, versionNumber);
    }
}
