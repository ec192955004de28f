package com.torberel.portal.transport;

/**
 * This interface must be implemented by any class in order to be able to intercept
 * the different events happening in the transport, particularly to follow up
 * at what point in the import and export  process things are.
 */
public interface ITransportProcessListener {
    /** The id specifying the transport process listener.*/
    public static final String TRANSPORTHANDLER_ID = ITransportProcessListener.class.getName();

    /** Method getting the id of the transport listener.
     * @return The transport listener id.*/
    public String getTransportProcessListenerId();

    /** Method called when transport process event is raised. A transport
     * process event describes the state of the transport process at that
     * moment.
     * @param theEvent The event descripting the state of the process.
     * @throws TransportException if an error occurs.
     */
    public void transportProcessEventRaised( ITransportProcessEvent theEvent ) throws TransportException;
}
