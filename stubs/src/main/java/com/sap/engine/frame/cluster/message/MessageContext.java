/*
 * Stand-in for the application server's cluster messages. A node has one listener; send delivers the message
 * to the listener of the addressed node (-1: every other node of the in-process cluster) on the
 * sender's thread.
 */
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.ClusterException;

import java.util.ArrayList;
import java.util.List;

public class MessageContext {

    private final ClusterElement node;
    private final List<ClusterContext> cluster;
    private MessageListener listener;

    public MessageContext(ClusterElement node, List<ClusterContext> cluster) {
        this.node = node;
        this.cluster = cluster;
    }

    public synchronized void registerListener(MessageListener aListener) throws ClusterException {
        if (listener != null) {
            throw new ClusterException("A message listener is already registered on node " + node.getClusterId());
        }
        listener = aListener;
    }

    public synchronized void unregisterListener() {
        listener = null;
    }

    private synchronized MessageListener getListener() {
        return listener;
    }

    /** The order byte is kept for the caller's sake; in-process delivery is always in order. */
    public void send(int destination, byte order, int messageType, byte[] body, int offset, int length) throws ClusterException {
        List<MessageContext> targets = new ArrayList<MessageContext>();
        synchronized (cluster) {
            for (ClusterContext other : cluster) {
                int id = other.getClusterMonitor().getCurrentParticipant().getClusterId();
                if (destination == -1 ? id != node.getClusterId() : id == destination) {
                    targets.add(other.getMessageContext());
                }
            }
        }
        if (destination != -1 && targets.isEmpty()) {
            throw new ClusterException("No cluster node " + destination);
        }
        for (MessageContext target : targets) {
            MessageListener receiver = target.getListener();
            if (receiver != null) {
                receiver.receive(node.getClusterId(), messageType, body, offset, length);
            }
        }
    }
}
