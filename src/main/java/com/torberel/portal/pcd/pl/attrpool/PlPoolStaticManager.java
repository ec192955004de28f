/*
 * Supplies the static manager base with a PlPoolStaticPolicy and a PlAttributePool, each
 * configured as it is created. Configuring the pool is what builds its map, so it can serve
 * lookups as soon as it is returned.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfiguration;

public class PlPoolStaticManager extends PlAbsPoolStaticManager {
    @Override
    protected IPlAttributePoolPolicy createPolicy(IConfiguration config) {
        IPlAttributePoolPolicy pPolicy = new PlPoolStaticPolicy();
        pPolicy.updateConfiguration(config);
        return pPolicy;
    }

    @Override
    protected IPlAttributePool createPool(IConfiguration config) {
        IPlAttributePool pool = new PlAttributePool();
        pool.updateConfiguration(config);
        return pool;
    }
}
