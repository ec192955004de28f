package com.torberel.portal.pcd.config;

/**
 * Signals that the configuration could not be read.
 */
public class ConfigurationException extends Exception {

    /**
     * Only a message is kept; no cause exception is attached.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
