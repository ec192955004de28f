/*
 * Declares a three-part major, minor and micro version with a compatibility check against a
 * version string.
 */
package com.torberel.portal.prt.service.soap.webserviceconfig;

public interface IPortalSOAPConfigVersion {
    void setMajorVersion(int version);

    int getMajorVersion();

    void setMicroVersion(int version);

    int getMicroVersion();

    void setMinorVersion(int version);

    int getMinorVersion();

    boolean isCompatible(String version);

}
