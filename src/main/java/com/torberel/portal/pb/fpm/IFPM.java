package com.torberel.portal.pb.fpm;

/**
 * The framework page's phase manager: listeners registered here are called for each phase of
 * the framework page, or only in the given state.
 */
public interface IFPM {
    /**
     * A listener added here is called for every phase, whatever its state.
     */
    void addFPMListener(IFPMListener listener);

    /**
     * The listener is called only for phases whose event reports this state.
     */
    void addFPMListener(IFPMListener listener, int state);

    void removeFPMListener(IFPMListener listener);
}
