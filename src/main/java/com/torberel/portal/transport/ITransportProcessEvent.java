package com.torberel.portal.transport;

/**
 * This interface describes events raised
 * at the beginning and at the end of transport processes (i.e. calls to import
 * or export methods in the transport). Objects implementing this interface are
 * received in the <code>transportProcessEventRaised</code> method call in the
 * <code>ITransportProcessListener</code> interface.
 * @see ITransportProcessListener
 */
public interface ITransportProcessEvent {

    /**
     * This constant denotes a start event, which is sent to the listener when the transport
     * process to which the listener is connected is started.
     */
    public static final int START = 1;
    /**
     * This constant denotes a end event, which is sent to the listener when the transport
     * process to which the listener is connected is finished.
     */
    public static final int END = 2;
    /**
     * This constant denotes a cancel event, which is sent to the listener when the transport
     * process to which the listener is connected is cancelled.
     */
    public static final int CANCEL = 3;

    /**
     * @return The type of the event, i.e. with value of one of the three constants in this interface.
     */
    public int getType();

    /**
     * @return The id of the process from which the event is send. This is the value supplied by
     * the transport process initiator as a unique ID for the process.
     */
    public String getProcessId();
}
