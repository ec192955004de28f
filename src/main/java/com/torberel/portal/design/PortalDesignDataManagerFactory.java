package com.torberel.portal.design;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A factory class for creating an instance of an implementation of <code>IPortalDesignDataManager</code>.
 * An instance of this class can be retrieved using the static method <code>newInstance(ClassLoader)</code>.
 * The default implementation uses the resource <code>META-INF/services/com.torberel.portal.design.dataManagerFactory</code>
 * from the classpath in order to find the correct implementation to use of 
 * this class as well as the correct implementation class for <code>IPortalDesignDataManager</code>.
 * In case of this resource isn't accessible or there is no system property with the name
 * <code>com.torberel.portal.design.dataManagerFactory</code>, which value is equal to the name of the
 * desired implementation of <code>PortalDesignDataManagerFactory</code>,
 * a <code>PortalDesignDataManagerFactoryException</code> is thrown.
 * Any custom implementation must guarantee that the constructor is accessible using Java reflections.
 * This is typically done by assigning <code>public</code> rights to that default constructor.
 */
public abstract class PortalDesignDataManagerFactory {
	/**
	 * Constant false; no shown code reads it.
	 */
	private static final boolean DEBUG = false;
	private static final String FULL_QUALIFIED_CLASS_NAME_DESIGN_DATA_MANAGER_FACTORY = "com.torberel.portal.design.dataManagerFactory";
	private static final String SERVICE_DIR = "META-INF/services/";

	/**
	 * Protected so that only subclasses can be created; newInstance calls the subclass's public
	 * no-argument constructor through reflection.
	 */
	protected PortalDesignDataManagerFactory() {}

	/**
	 * Creates a new instance of a <code>PortalDesignDataManagerFactory</code>.
     * @param cl the class loader used to find and load the factory implementation.
	 * @return the new instance.
	 */
	public static PortalDesignDataManagerFactory newInstance(ClassLoader cl) {

		// Loads and initialises the named class with the given loader. A class that is not a
		// subclass of this type fails the cast with ClassCastException, which is not wrapped.
		try {
			return (PortalDesignDataManagerFactory) (
					Class.forName(findFactory(cl),true,cl).newInstance());

		} catch (ClassNotFoundException ex) {
			// The cause is not attached here, unlike in findFactory, so only the exception type is
			// reported.
			throw new PortalDesignDataManagerFactoryException("ClassNotFoundException caught during instantiating new PortalDesignDatamanagerFactory.");
		} catch (IllegalAccessException ex) {
			throw new PortalDesignDataManagerFactoryException("IllegalAccessException caught during instantiating new PortalDesignDatamanagerFactory.");
		} catch (InstantiationException ex) {
			throw new PortalDesignDataManagerFactoryException("InstantiationException caught during instantiating new PortalDesignDatamanagerFactory.");
		}
	}

	/**
	 * Returns the default design manager. Hence there is only one design data manager (RDM).
	 * @return the default design data manager.
	 */
	public abstract IPortalDesignDataManager getPortalDesignDataManager();

    /**
     * Returns a design manager established using the passed configuration.
     * Hence several RDMs can exist.
     * @param config the configuration data.
     * @return the selected design data manager.
     */
	public abstract IPortalDesignDataManager getPortalDesignDataManager(Properties config);

	/**
	 * Evaluates the class name of the <code>PortalDesignDataManagerFactory</code> implementation.
	 * It does the following:<br>
	 * <ol><li>Tries to get the class name from the system property
	 * <code>com.torberel.portal.design.dataManagerFactory</code>.</li>
	 * <li>If no value was found in step 1,
	 * the class name is read from the first line of the resource file
	 * <code>META-INF/services/com.torberel.portal.design.dataManagerFactory</code> in the classpath.</li>
	 * <li>If the resource file is missing, cannot be read or is empty,
	 * following exception is thrown:
	 * <code>PortalDesignDataManagerFactoryException</code>.</li></ol>
     *
	 * @return the class name.
	 */
	private static String findFactory(ClassLoader cl) {

			
		// The system property is checked first and wins over the service file.
		String fullQualifiedClassNameDataManagerFactory =
			System.getProperty(FULL_QUALIFIED_CLASS_NAME_DESIGN_DATA_MANAGER_FACTORY);
			
		if (fullQualifiedClassNameDataManagerFactory != null) {
			return fullQualifiedClassNameDataManagerFactory;
		} else {
			try {
			    BufferedReader br = null;
				// Resource name example:
				// "META-INF/services/com.torberel.portal.design.dataManagerFactory". A null
				// class loader throws NullPointerException here, which the generic catch below
				// wraps.
				InputStream is = cl.getResourceAsStream(SERVICE_DIR + FULL_QUALIFIED_CLASS_NAME_DESIGN_DATA_MANAGER_FACTORY);
				if (is != null) {
					br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
					// Only the first line is read and it is not trimmed, so stray spaces or a
					// comment line would end up in the class name.
					fullQualifiedClassNameDataManagerFactory = br.readLine();
					// The streams are closed only on success; if readLine throws, they stay open.
					br.close();
				    is.close();
				} else {
					throw new PortalDesignDataManagerFactoryException("Unable to get input stream. May be file \""+SERVICE_DIR + FULL_QUALIFIED_CLASS_NAME_DESIGN_DATA_MANAGER_FACTORY+"\" doesn't exist within the classpath.");
				}

	        } catch (PortalDesignDataManagerFactoryException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new PortalDesignDataManagerFactoryException(
					"Unable to detect implementing class for IPortalDesignDataManager. (Exception caught: " +
					ex.getMessage() +
					").",
					ex);
			}
			// readLine returns null for an empty file. An empty first line returns "" instead,
			// which gets past this check and fails later in Class.forName.
			if (fullQualifiedClassNameDataManagerFactory == null) {
				throw new PortalDesignDataManagerFactoryException(
					"Unable to detect implementing class for IPortalDesignDataManager.");
			}

		}
		return fullQualifiedClassNameDataManagerFactory;
	}
}
