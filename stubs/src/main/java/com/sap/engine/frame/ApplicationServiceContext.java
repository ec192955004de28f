/*
 * Stand-in for the application server's service context (com.sap.engine.frame), which no registry serves.
 * The server hands one to each service it starts; it joins the service's registry, state
 * (properties), cluster node and core (threads).
 */
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.state.ServiceState;

public class ApplicationServiceContext {

    private final ContainerContext containerContext;
    private final ServiceState serviceState;
    private final ClusterContext clusterContext;
    private final CoreContext coreContext;

    public ApplicationServiceContext(ContainerContext containerContext, ServiceState serviceState, ClusterContext clusterContext, CoreContext coreContext) {
        this.containerContext = containerContext;
        this.serviceState = serviceState;
        this.clusterContext = clusterContext;
        this.coreContext = coreContext;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public ClusterContext getClusterContext() {
        return clusterContext;
    }

    public CoreContext getCoreContext() {
        return coreContext;
    }
}
