package com.torberel.portal.design;

/**
 * An exception thrown due to an error in creating an implementation of <code>IPortalDesignDataManager</code>
 * or <code>PortalDesignDataManagerFactory</code>, respectively, or not existing configuration information.
 * See <code>PortalDesignDataManagerFactory</code> for detailed information on the configuration at runtime.
 * @see PortalDesignDataManagerFactory
 */
public class PortalDesignDataManagerFactoryException extends PortalDesignException {

    /**
     * Constructs an <code>PortalDesignDataManagerFactoryException</code> without a detail message.
     */
	public PortalDesignDataManagerFactoryException() {
		// No message and no cause.
		super();
	}

    /**
     * Constructs an <code>PortalDesignDataManagerFactoryException</code> with the specified detail message.
     * @param  message the detail message.
     */
    public PortalDesignDataManagerFactoryException(String message) {
		// Used for configuration errors where there is no underlying exception.
		super(message);
	}
    /**
     * Constructs an <code>PortalDesignDataManagerFactoryException</code> with the specified detail message.
     * @param   message the detail message.
     * @param containedException an optional exception that shall be wrapped and containes within this
     *                           PortalDesignDataManagerFactoryException
     */
    public PortalDesignDataManagerFactoryException(String message, Exception containedException) {
        // Keeps the reflection or IO failure as the cause, so the original stack trace is
        // preserved.
        super(message,containedException);
    }
    
}
