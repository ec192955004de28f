/*
 * Stand-in for the application server's cluster: one server node of the cluster.
 */
package com.sap.engine.frame.cluster;

public class ClusterElement {

    private final int clusterId;
    private final int groupId;
    private final String name;

    public ClusterElement(int clusterId, int groupId, String name) {
        this.clusterId = clusterId;
        this.groupId = groupId;
        this.name = name;
    }

    public int getClusterId() {
        return clusterId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }
}
