package com.sap.tc.pcd.proxies.cr;

import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEvent;
import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEventListener;
import com.sap.tc.pcd.srv.PcdService;

/**
 * Base implementation of Change Recording callbacks API SPI. This implementation
 * just logs received events on debug level.
 * 
 */
public class ChangeRecordingEventListener implements IChangeRecordingEventListener {

    /**
     * Created eagerly when the class loads, and it holds no state, so it can be shared.
     */
    private static final ChangeRecordingEventListener INSTANCE = new ChangeRecordingEventListener();

    private ChangeRecordingEventListener() {
    }

    /**
     * @return EventListener singleton
     */
    public static ChangeRecordingEventListener getInstance() {
        return INSTANCE;
    }

    /**
     * @see com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEventListener#fireChangeRecordingEvent(com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEvent)
     */
    public void fireChangeRecordingEvent(IChangeRecordingEvent changeRecordingEvent) {
        // The guard avoids building the event string unless debug tracing is on.
        if (PcdService.LOCATION.beDebug()) {
            PcdService.LOCATION.debugT("Change Recording event fired: " + changeRecordingEvent); //$NON-NLS-1$
        }
    }
}
