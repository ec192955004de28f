/*
 * Gives a client its own copy of a process's transport status. The constructor snapshots the
 * ProcessTransportStatusImpl through the copy constructor, refresh pulls its latest values, and
 * stopOperation is passed on to it. Reads on this object see only what the last refresh copied.
 */
package com.torberel.portal.transport.app;

public class ClientTransportStatusImpl
    extends AbstractTransportStatus
    implements ITransportStatus {

    /**
     * This object keeps a reference to the "real executing" object.
     */
    private ProcessTransportStatusImpl processTransportStatus = null;

    /**
     * Creates a ClientTransportStatusImpl instance that wraps the
     * executing ProcessTransportStatusImpl instance.
     */
    public ClientTransportStatusImpl (ProcessTransportStatusImpl aProcessTransportStatus) {
        super(aProcessTransportStatus);
        this.processTransportStatus = aProcessTransportStatus;
    }



    /**
     * After stopping, this copy still shows the old status until the next refresh.
     */
    @Override
    public void stopOperation() {
    	// delegate to the executing ProcessTransportStatus
    	processTransportStatus.stopOperation();
    	
    }

    /**
     * Locks this object and then the source, so both stay unchanged while copying.
     */
    public synchronized void refresh() {
        synchronized (processTransportStatus) {
            // clone core attributes

            this.endTime = processTransportStatus.endTime;
            this.startTime = processTransportStatus.startTime;
            this.errorMessage = processTransportStatus.errorMessage;
            this.errorDetails = processTransportStatus.errorDetails;
            this.errorReasonId = processTransportStatus.errorReasonId;
            this.totalObjectsCount = processTransportStatus.totalObjectsCount;
            this.processedObjectsCount = processTransportStatus.
                                         processedObjectsCount;
            this.errorObjectsCount = processTransportStatus.errorObjectsCount;
            this.warningObjectsCount = processTransportStatus.warningObjectsCount;
            // Copied directly, so the transition check in setStatusCode is not applied and nothing
            // is logged.
            this.status = processTransportStatus.status;
            this.fileName = processTransportStatus.fileName;
            this.packageUrl = processTransportStatus.packageUrl;
            // add new status details
            ITransportStatusItem item = null;
            // Only items past the local count are appended, e.g. 3 local and 5 source items add
            // items 3 and 4, which assumes the source list only grows.
            for (int i = detailsList.size();
                 i < processTransportStatus.detailsList.size(); i++) {
                item = (ITransportStatusItem)
                       processTransportStatus.detailsList.get(i);
                detailsList.add(item);
                detailsMap.put(item.getId(), item);
            }
        }
    }

}
