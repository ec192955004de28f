/*
 * Bridges the cluster message service and local notification listeners: an instance registers
 * itself as the cluster message listener when built, keeps listeners in a table by ID, broadcasts
 * strings and dispatches what arrives. sendMessage wraps text and target ID in a
 * NotificationMessage, encodes it with toByteArray and sends it tagged with MSG_TYPE. Incoming
 * data passes receive or receiveWait, then getMessage for type filtering and decoding, then
 * distributeMessage, which picks one or all listeners and calls each through callListener. The
 * listener table is shared by these paths and locked on itself; destroy nulls it, so it must be
 * the last call.
 */
package com.sap.tc.pcd.proxies.clusternotification;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.srv.PcdService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class NotificationMessenger implements MessageListener {

    /**
     * Tag put on every sent notification; getMessage drops incoming messages of any other type, so
     * other traffic on this listener never reaches the local listeners.
     */
    private final static int MSG_TYPE = 10;

    private static Location LOCATION = Location.getLocation("com.sap.portal.pcd.SoftCache.CrossServer");

    private static Category CATEGORY = PcdService.CATEGORY;

    // Application Service Context
    private ApplicationServiceContext appServiceContext = null;

    // this server's cluster id
    private int clusterid = 0;

    // registry of local listener objects
    private Hashtable localListeners = new Hashtable();

    /**
     * The cluster ID is fetched first so log prefixes carry it. If the first registration throws,
     * whatever listener the context holds is unregistered and registration is retried once.
     * Failures are logged, not thrown, so the object exists even when it receives nothing, and
     * clusterid stays 0 if the ID lookup failed.
     */
    public NotificationMessenger(ApplicationServiceContext appServiceContext) {
        this.appServiceContext = appServiceContext;

        try {
            this.clusterid = appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId();
            MessageContext msgContext = appServiceContext.getClusterContext().getMessageContext();
            try {
                msgContext.registerListener(this);
            } catch (Exception e) {
                msgContext.unregisterListener();
                msgContext.registerListener(this);
            }
            trace("successfully registered message listener with server");
        } catch (Throwable t) {
            log("listener registration failed because ", "com.sap.ep.pcd.000003", t);
        }
    }

    /**
     * Unregistration errors are logged and swallowed so the context and listener table are still
     * released; the instance must not be used afterwards.
     */
    public synchronized void destroy() {
        try {
            this.appServiceContext.getClusterContext().getMessageContext().unregisterListener();
        } catch (Throwable t) {
            String prefix = "[PcdService.NotificationMessenger on " + clusterid + "]: ";
            CATEGORY.logThrowableT(Severity.ERROR, LOCATION, prefix + "listener unregistration failed because of ", t);
        }
        this.appServiceContext = null;
        this.localListeners.clear();
        this.localListeners = null;
    }

    /**
     * Register a NotificationListener. 
     * Will throw a NotificationRegistrationException if the registration already happened. 
     * Formally please unregister before
     * @param listenerId the ID the listener is known under
     * @param listener the handler for the notification
     * @throws NotificationRegistrationException if ID already in use
     */
    public void registerMessageListener(String listenerId, INotificationListener listener) throws NotificationRegistrationException {
        // Locking the table makes the duplicate check and the put one step, so two threads cannot
        // register the same ID. The duplicate check runs first, so a null listener under a taken
        // ID reports the duplicate; a null ID makes the Hashtable throw NullPointerException
        // instead.
        synchronized (localListeners) {
            if (localListeners.containsKey(listenerId)) {
                throw new NotificationRegistrationException("Listener [" + listenerId + "] is already registered."
                        + " Duplicate registrations are not supported.");
            }
            if (listener == null) {
                throw new NotificationRegistrationException("Cannot register null Listener.");
            } else {
                localListeners.put(listenerId, listener);
            }
        }
    }

    /**
     * Unregister a NotificationListener
     * @param listenerId the ID the listener is known under
     */
    public void unregisterMessageListener(String listenerId) {
        // Removing an unknown ID does nothing; it waits for a running broadcast dispatch, which
        // holds the same lock.
        synchronized (localListeners) {
            localListeners.remove(listenerId);
        }
    }

    /**
     * Do an ASYNCHRONOUS notification
     * @param msg the message to send
     * @param listenerId the ID of the listener to be notified within the destination server or NULL if all listeners
     *            are to be notified
     * @throws NotificationMessageSendException
     */
    public void sendMessage(String msg, String listenerId) throws NotificationMessageSendException {
        // A null listenerId is encoded as an empty string and decoded back to null on the
        // receiving node, so it reaches all listeners there; an explicit empty-string ID decodes
        // the same way and also becomes a broadcast.
        NotificationMessage notificationMsg = new NotificationMessage(msg, listenerId);
        MessageContext msgContext;
        try {
            msgContext = appServiceContext.getClusterContext().getMessageContext();

            byte[] bytes = notificationMsg.toByteArray();

            if (SimpleLogger.isWritable(Severity.INFO, LOCATION)) {
                trace("Sending broadcast message [" + msg + "] to listener [" + listenerId + "] - content length: "
                        + bytes.length);
            }
            // No answer is read here, so return values of remote handlers are lost. An encoding
            // IOException and a ClusterException are both rewrapped as
            // NotificationMessageSendException with the original as cause.
            msgContext.send(-1, // destination
                    (byte) 2, // order of broadcast
                    MSG_TYPE, // type of message
                    bytes, 0, bytes.length); // message itself

        } catch (ClusterException e) {
            throw new NotificationMessageSendException(e, "Message broadcast failed: " + e);
        } catch (IOException e) {
            throw new NotificationMessageSendException(e, "Message broadcast failed: " + e);
        }
    }

    /**
     * Answers returned by listeners are discarded here, and with isSynchronous false a broadcast
     * reaches every registered listener.
     */
    public void receive(int channelId, int type, byte[] data, int offset, int length) {
        NotificationMessage notificationMsg = getMessage(channelId, type, data, offset, length);
        if (notificationMsg != null) {
            distributeMessage(notificationMsg, false, channelId);
        }
        return;
    }

    public MessageAnswer receiveWait(int channelId, int type, byte[] data, int offset, int length) {

        NotificationMessage notificationMsg = getMessage(channelId, type, data, offset, length);

        // The warning is written before the type is checked, so it also fires for messages of
        // other types, printing null as the message.
        if (CATEGORY.beWarning()) {
            CATEGORY.warningT(LOCATION, "[PcdService.NotificationMessenger on "
                    + clusterid
                    + "]: synchronous message call (MessageListener.receiveWait()) received: "
                    + notificationMsg
                    + " - "
                    + "this does not impact funtionality but could impact stability. Please report this to SAP.");
        }

        if (notificationMsg != null) {
            // The first non-null answer goes back Java-serialized as a String, unlike the writeUTF
            // encoding of requests; no answer or a serialization failure yields null.
            String answer = distributeMessage(notificationMsg, true, channelId);
            // send back response if synchronous call (MessageListener.receiveWait)
            if (answer != null) {
                try {
                    byte[] array;
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
                    objOut.writeObject(answer);
                    array = byteOut.toByteArray();
                    return new MessageAnswer(array, 0, array.length);
                } catch (IOException e) {
                    trace("I/O exception during receiveWait", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for other message types or when decoding throws IOException, for example on
     * truncated data; callers treat null as nothing to dispatch.
     */
    private NotificationMessage getMessage(int channelId, int type, byte[] data, int offset, int length) {
        NotificationMessage notificationMsg = null;
        if (type == MSG_TYPE) {
            trace("incoming message from " + channelId);
            try {
                notificationMsg = NotificationMessage.fromBytes(data, offset, length);
                String target = notificationMsg.getListenerId();
                String msg = notificationMsg.getMessage();
                trace("got notification message [" + msg + "] from clusternode [" + channelId + "] for target ["
                        + target + "]");
                return notificationMsg;
            } catch (IOException ioe) {
                trace("Caught I/O exception during NotificationMessage", ioe);
            }
        }
        return null;
    }

    /**
     * For a null target the keys are walked while holding the table lock, so handlers run under it
     * and registrations on other threads wait. Synchronous calls stop at the first non-null
     * answer, leaving later listeners uncalled; asynchronous calls visit all. A named target is
     * looked up without the outer lock, and an unknown name yields null.
     */
    private String distributeMessage(NotificationMessage notificationMsg, boolean isSynchronous, int fromNode) {
        String target = notificationMsg.getListenerId();
        if (target == null) {
            synchronized (localListeners) {
                Enumeration listenerEnum = localListeners.keys();
                if (listenerEnum != null) {
                    while (listenerEnum.hasMoreElements()) {
                        String name = (String) listenerEnum.nextElement();
                        String answer = callListener(notificationMsg, name, fromNode);
                        if (isSynchronous && (answer != null)) {
                            return answer;
                        }
                    }
                    return null;
                }
            }
        } else {
            return callListener(notificationMsg, target, fromNode);
        }
        return null;
    }

    /**
     * Passes the message's own listener ID, not the table key, so in a broadcast each handler
     * receives null as its id. Catching Throwable keeps one failing handler from ending a
     * broadcast loop; the failure counts as no answer.
     */
    private String callListener(NotificationMessage notificationMsg, String target, int fromNode) {
        try {
            INotificationListener listener = (INotificationListener) localListeners.get(target);
            if (listener == null) {
                trace("No listener [" + target + "] known");
                return null;
            }
            return listener.handleMessage(notificationMsg.getMessage(), notificationMsg.getListenerId(), fromNode);
        } catch (Throwable t) {
            trace("Error when calling listener [" + target + "]", t);
            return null;
        }
    }

    private void trace(String message) {
        String prefix = "[PcdService.NotificationMessenger on " + clusterid + "]: ";
        LOCATION.infoT(prefix + message);
    }

    /**
     * The message ID entry goes to the category log, while the stack trace goes only to the trace
     * location.
     */
    private void log(String message, String logMessageId, Throwable t) {
        String prefix = "[PcdService.NotificationMessenger on " + clusterid + "]: ";
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, logMessageId, prefix + message);
        LOCATION.traceThrowableT(Severity.ERROR, prefix + message, t);
    }

    private void trace(String message, Throwable t) {
        String prefix = "[PcdService.NotificationMessenger on " + clusterid + "]: ";
        LOCATION.traceThrowableT(Severity.ERROR, prefix + message, t);
    }

}
