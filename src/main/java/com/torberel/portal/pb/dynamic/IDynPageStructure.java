package com.torberel.portal.pb.dynamic;

import java.util.List;

/**
 * The structure of a dynamic page, stored on the page node under
 * "com.sap.portal.pb.dynamic.pageStructure": the iView ids of each container.
 */
public interface IDynPageStructure {
    /**
     * Returns a raw List that callers cast, and PageLayout passes this structure to the dynamic
     * page profile wrapper.
     */
    List getContainerIViews(String containerId);
}
