/*
 * Stand-in for the connector to the business back-end system (com.sap.mw.jco), which no registry
 * serves: only the members the project calls. No back-end system can be reached: connecting fails
 * with a communication error.
 */
package com.sap.mw.jco;

import java.util.Properties;

public class JCO {
    /** The error group of a failed connection. */
    public static final int JCO_ERROR_COMMUNICATION = 102;

    public static Client createClient(Properties properties) {
        return new Client(properties);
    }

    public static class Client {
        private final Properties properties;

        Client(Properties properties) {
            this.properties = properties;
        }

        public void connect() {
            throw new Exception(JCO_ERROR_COMMUNICATION, "No back-end system reachable for " + properties.getProperty("ashost",
                properties.getProperty("jco.client.ashost", "(no host)")));
        }

        /**
         * Empty: connect never succeeds here, so there is no connection to close.
         */
        public void disconnect() {
        }
    }

    public static class Exception extends RuntimeException {
        private final int group;

        public Exception(int group, String message) {
            super(message);
            this.group = group;
        }

        public int getGroup() {
            return group;
        }
    }
}
