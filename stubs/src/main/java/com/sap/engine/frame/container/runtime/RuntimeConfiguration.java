/*
 * Stand-in for the application server's runtime configuration: a service's hook for property changes at run time.
 */
package com.sap.engine.frame.container.runtime;

import com.sap.engine.frame.ServiceException;

import java.util.Properties;

public abstract class RuntimeConfiguration {

    public abstract void updateProperties(Properties properties) throws ServiceException;

    public abstract Properties getProperties();
}
