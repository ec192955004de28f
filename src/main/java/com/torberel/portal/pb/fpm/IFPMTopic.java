package com.torberel.portal.pb.fpm;

/**
 * One topic of a framework page phase, with its value.
 */
public interface IFPMTopic {
    /**
     * The value this topic carries in the current phase.
     */
    int getTopicValue();
}
