package com.torberel.portal.pb.fpm;

/**
 * A phase of the framework page: its state and the topics (e.g. "navigation") it carries.
 */
public interface IFPMEvent {
    /**
     * This is the state compared with the one given to IFPM.addFPMListener.
     */
    int getState();

    IFPMTopic getTopic(String name);
}
