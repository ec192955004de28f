/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. A product's version; equal when name and number are.
 */
package com.sap.sdt.jmt.version;

public class Version {

    private final String name;
    private final String versionNumber;

    public Version(String name, String versionNumber) {
        this.name = name;
        this.versionNumber = versionNumber;
    }

    public String getName() {
        return name;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public boolean equals(Object other) {
        return other instanceof Version && ((Version) other).name.equals(name) && ((Version) other).versionNumber.equals(versionNumber);
    }

    public int hashCode() {
        return name.hashCode() * 31 + versionNumber.hashCode();
    }
}
