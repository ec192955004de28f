package com.torberel.portal.pcd.config;

import java.util.List;

/**
 * An object that is configured by an {@link IConfigurationService}: it receives each new
 * configuration and reports the parameters it currently uses.
 */
public interface IConfigurable {

    /**
     * One configuration parameter: its key and its value as text.
     */
    public static class Parameter {
        private final String key;
        private final String value;

        /**
         * Key and value are fixed at construction and stored as given, without null checks, so a
         * Parameter never changes.
         */
        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public String getName();

    public List<Parameter> getConfigurationParameters();

    public void updateConfiguration(IConfiguration configuration);
}
