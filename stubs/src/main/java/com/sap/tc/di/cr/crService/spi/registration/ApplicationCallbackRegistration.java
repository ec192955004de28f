/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The callbacks and event listeners registered per application type.
 */
package com.sap.tc.di.cr.crService.spi.registration;

import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.di.cr.crService.spi.callbacks.IApplicationCallback;
import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEvent;
import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEventListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps callbacks and listeners in static maps guarded by the class lock. register throws
 * IllegalStateException for a type that already has a callback, and getCallback gives null for a
 * type without one. fire calls a copy of the listener list outside the lock, so a listener may add
 * or remove listeners while an event is delivered.
 */
public final class ApplicationCallbackRegistration {

    private static final Map<ApplicationType, IApplicationCallback> CALLBACKS = new HashMap<ApplicationType, IApplicationCallback>();
    private static final Map<ApplicationType, List<IChangeRecordingEventListener>> LISTENERS = new HashMap<ApplicationType, List<IChangeRecordingEventListener>>();

    private ApplicationCallbackRegistration() {
    }

    public static synchronized void register(ApplicationType type, IApplicationCallback callback) {
        if (CALLBACKS.containsKey(type)) {
            throw new IllegalStateException("A callback is already registered for application type " + type.getId());
        }
        CALLBACKS.put(type, callback);
    }

    public static synchronized void deregister(ApplicationType type) {
        CALLBACKS.remove(type);
    }

    public static synchronized IApplicationCallback getCallback(ApplicationType type) {
        return CALLBACKS.get(type);
    }

    public static synchronized void addChangeRecordingListener(ApplicationType type, IChangeRecordingEventListener listener) {
        List<IChangeRecordingEventListener> listeners = LISTENERS.get(type);
        if (listeners == null) {
            listeners = new ArrayList<IChangeRecordingEventListener>();
            LISTENERS.put(type, listeners);
        }
        listeners.add(listener);
    }

    public static synchronized void removeChangeRecordingListener(ApplicationType type, IChangeRecordingEventListener listener) {
        List<IChangeRecordingEventListener> listeners = LISTENERS.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public static void fire(ApplicationType type, IChangeRecordingEvent event) {
        List<IChangeRecordingEventListener> listeners;
        synchronized (ApplicationCallbackRegistration.class) {
            listeners = LISTENERS.containsKey(type) ? new ArrayList<IChangeRecordingEventListener>(LISTENERS.get(type))
                    : new ArrayList<IChangeRecordingEventListener>();
        }
        for (IChangeRecordingEventListener listener : listeners) {
            listener.fireChangeRecordingEvent(event);
        }
    }
}
