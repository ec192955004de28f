/*
 * Stand-in for the application server's cluster context. The cluster is in-process: the nodes that share one
 * list are its participants, and messages between them are delivered by method call.
 */
package com.sap.engine.frame.cluster;

import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;

import java.util.List;

public class ClusterContext {

    private final ClusterMonitor clusterMonitor;
    private final MessageContext messageContext;

    /** Joins the node to the cluster whose nodes are in the given shared list. */
    public ClusterContext(ClusterElement node, List<ClusterContext> cluster) {
        clusterMonitor = new ClusterMonitor(node, cluster);
        messageContext = new MessageContext(node, cluster);
        synchronized (cluster) {
            cluster.add(this);
        }
    }

    public ClusterMonitor getClusterMonitor() {
        return clusterMonitor;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }
}
