/*
 * Groups standard parameters under a design version; addStandardParameter takes an id, a browser
 * id and an int type.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.IPortalDesignVersionInfo;

interface IUpgradeSection {
    IPortalDesignVersionInfo getVersion();

    IStandardParameter[] getStandardParameters();

    void addStandardParameter(String id, String browserId, int type);
}
