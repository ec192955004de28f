/*
 * Creates the persistency manager for the design system: each call to getPersistencyManager builds
 * a new FileSystemPersistencyManager from the given properties. A RuntimeException thrown during
 * construction is logged at ERROR level, if that level is enabled, and then rethrown unchanged.
 */
package com.torberel.portal.design;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.FileSystemPersistencyManager;
import com.torberel.portal.design.persistency.IPersistencyManager;

import java.util.Properties;

class PersistencyManagerFactory {

    private static final String CONFIGURATION_FILE = "";
    private static final String SERVICE_DIR = "META-INF/services/";
    private static ILogger      logger             = LogManager.getLogger();

    /**
     * The constructor is private, so instances come only from newInstance.
     */
    private PersistencyManagerFactory() {}

    static PersistencyManagerFactory newInstance()
    {
        return new PersistencyManagerFactory();
    }

    IPersistencyManager getPersistencyManager(Properties config)
    {
        try {

            return new FileSystemPersistencyManager(config);
        } catch (RuntimeException ex) {
            // Checking doLog first avoids building the message when ERROR logging is switched off.
            if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128)
                             .append(ex.getClass().getName())
                             .append(" caught: ")
                             .append(ex.getMessage()), ex);
            }
            throw ex;
        }
    }

}
