/*
 * Stand-in for the application server's cluster monitor: this node and all nodes of the in-process cluster.
 */
package com.sap.engine.frame.cluster.monitor;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;

import java.util.List;

public class ClusterMonitor {

    private final ClusterElement node;
    private final List<ClusterContext> cluster;

    public ClusterMonitor(ClusterElement node, List<ClusterContext> cluster) {
        this.node = node;
        this.cluster = cluster;
    }

    public ClusterElement getCurrentParticipant() {
        return node;
    }

    public ClusterElement[] getParticipants() {
        synchronized (cluster) {
            ClusterElement[] result = new ClusterElement[cluster.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = cluster.get(i).getClusterMonitor().getCurrentParticipant();
            }
            return result;
        }
    }
}
