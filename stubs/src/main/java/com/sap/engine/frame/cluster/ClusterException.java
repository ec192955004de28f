/*
 * Stand-in for the application server's cluster: a failed cluster operation.
 */
package com.sap.engine.frame.cluster;

public class ClusterException extends Exception {

    public ClusterException(String message) {
        super(message);
    }
}
