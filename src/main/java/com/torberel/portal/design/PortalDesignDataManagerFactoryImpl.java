package com.torberel.portal.design;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Returns an instance of the default implementation <code>DataManager</code>
 * of the class <code>IPortalDesignDataManager</code>. 
 */
public class PortalDesignDataManagerFactoryImpl 
	extends PortalDesignDataManagerFactory {
    
    /**
     * Name of the implementation class corresponding to the interface <code>IPortalDesignDataManager</code>.
     */
    private static final String DATA_MANAGER_CLASS_NAME = "com.torberel.portal.design.DataManager";

    /**
     * Returns an instance of the default implementation class of the design manager,
     * a <code>DataManager</code> object, created with empty properties.<br>
     * See <code>PortalDesignDataManagerFactory</code> for
     * different possibilities to point to a different implementation.
     * @see com.torberel.portal.design.PortalDesignDataManagerFactory#getPortalDesignDataManager()
     */
    public IPortalDesignDataManager getPortalDesignDataManager() {
        // Default manager built from an empty configuration; each call creates a new instance.
        return getPortalDesignDataManager(new Properties());
    }
        
    /**
     * Returns an instance of the default implementation class of the design manager,
     * a <code>DataManager</code> object, created with the passed properties.<br>
     * See <code>PortalDesignDataManagerFactory</code> for different possibilities to point to a different implementation.
     * @see com.torberel.portal.design.PortalDesignDataManagerFactory#getPortalDesignDataManager(Properties config)
     */	
	public IPortalDesignDataManager getPortalDesignDataManager(Properties config) {
		try {

			// The class is loaded with this class's own loader and must have a public constructor
			// that takes Properties. Exceptions thrown by that constructor arrive wrapped in
			// InvocationTargetException.
			return (IPortalDesignDataManager) Class.forName(DATA_MANAGER_CLASS_NAME).getConstructor(
				new Class[] { Properties.class }).newInstance(
				new Object[] { config });

		} catch (java.lang.NoSuchMethodException ex) {
			// Every reflection failure is rethrown as the factory exception with the original kept
			// as its cause.
			throw new PortalDesignDataManagerFactoryException(ex.getMessage(), ex);
		} catch (InvocationTargetException ex) {
			throw new PortalDesignDataManagerFactoryException(ex.getMessage(), ex);
		} catch (java.lang.ClassNotFoundException ex) {
			throw new PortalDesignDataManagerFactoryException(ex.getMessage(), ex);
		} catch (java.lang.InstantiationException ex) {
			throw new PortalDesignDataManagerFactoryException(ex.getMessage(), ex);
		} catch (java.lang.IllegalAccessException ex) {
			throw new PortalDesignDataManagerFactoryException(ex.getMessage(), ex);
		}
		
	}
}
