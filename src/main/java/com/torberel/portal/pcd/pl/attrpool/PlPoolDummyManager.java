/*
 * Supplies the no-op pool and policy to the static manager base, which in effect disables pooling;
 * neither object is given the configuration.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfiguration;

public class PlPoolDummyManager extends PlAbsPoolStaticManager {
    @Override
    protected IPlAttributePoolPolicy createPolicy(IConfiguration config) {
        return new PlPoolDummyPolicy();
    }

    @Override
    protected IPlAttributePool createPool(IConfiguration config) {
        return new PlDummyPool();
    }
}
