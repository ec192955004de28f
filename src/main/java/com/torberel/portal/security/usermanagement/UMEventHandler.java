package com.torberel.portal.security.usermanagement;

import java.util.Vector;

/**
 * Tells the registered observers of the changes the persistence manager and the directory listener
 * raise ("didCreateUser", "didUpdateGroup", "didDeleteRole", ...), with the principal's ID.
 */
public class UMEventHandler implements IUMEventHandler {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "UMEventHandler");
    private static UMEventHandler _instance = null;

    /** Entries of namespace, event name and observer. */
    private final Vector _observers = new Vector();

    /**
     * One shared handler, created on first use.
     */
    public static synchronized IUMEventHandler getInstance() {
        if (_instance == null) {
            _instance = new UMEventHandler();
        }
        return _instance;
    }

    public synchronized void registerForEvent(String namespace, String eventName, IUMObserver observer) {
        // A null event name or observer is ignored. A repeat of the same namespace, event and
        // observer is not added twice.
        if (eventName != null && observer != null && find(namespace, eventName, observer) == -1) {
            _observers.add(new Object[] {namespace, eventName, observer});
        }
    }

    private int find(String namespace, String eventName, IUMObserver observer) {
        for (int i = 0; i < _observers.size(); i++) {
            Object[] entry = (Object[]) _observers.get(i);
            // A null namespace matches only an entry registered with a null namespace.
            if ((namespace == null ? entry[0] == null : namespace.equals(entry[0])) && eventName.equals(entry[1])
                && observer.equals(entry[2])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes all observers; later events reach nobody.
     */
    public synchronized void stop() {
        _observers.clear();
    }

    /**
     * Tells every observer registered for the event. An observer's failure is logged and does not
     * keep the event from the others.
     */
    public void raiseEvent(String eventName, String principalId) {
        Object[] entries;
        synchronized (this) {
            // Observers are called from a copy taken under the lock, so they may register or call
            // stop during delivery. Such changes take effect from the next event.
            entries = _observers.toArray();
        }
        for (int i = 0; i < entries.length; i++) {
            Object[] entry = (Object[]) entries[i];
            // Only the event name selects observers, case-sensitively. The namespace is just
            // passed on, so one observer registered under two namespaces is told twice.
            if (entry[1].equals(eventName)) {
                // Only RuntimeException is caught. An Error thrown by an observer stops delivery
                // to the rest.
                try {
                    ((IUMObserver) entry[2]).update((String) entry[0], eventName, principalId);
                } catch (RuntimeException e) {
                    logger.log("observer failed on " + eventName + " " + principalId + ": " + e, Logger.MSG_ERR, "raiseEvent");
                }
            }
        }
    }
}
