/*
 * Creates a DesignGenerator by reflection from a class name found at call time. getNewInstance
 * first calls findClassName, which uses the system property named by
 * NAME_OF_PROPERTY_OR_RESOURCE_FILE if it is set, and otherwise the first line of the resource
 * with that name under META-INF/services/. It then loads that class, picks the public constructor
 * whose parameter types equal the given array and calls it with the given arguments. Nothing is
 * cached, so each call looks the name up again and returns a new object.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DesignGeneratorFactory {

	private static ILogger logger = LogManager.getLogger("generatorLogger");
	
	private static final String SERVICE_DIR = "META-INF/services/";

	/**
	 * Serves both as the system property key and, after SERVICE_DIR, as the resource name, so a
	 * property set at startup overrides the service file.
	 */
	private static final String NAME_OF_PROPERTY_OR_RESOURCE_FILE = "com.torberel.portal.design.generator.DesignGenerator";

	/**
	 * Private constructor, because the class offers only static methods.
	 */
	private DesignGeneratorFactory() {
	}

	public static DesignGenerator getNewInstance() {
		// Empty arrays select the public no-argument constructor.
		return getNewInstance(new Class[0], new Object[0]);
	}

	/**
	 * The arrays are positional: c[i] is the declared type of the i-th constructor parameter and
	 * o[i] is the value passed for it.
	 */
	public static DesignGenerator getNewInstance(Class[] c, Object[] o) {
		if (c == null) {
			throw new IllegalArgumentException("The classes array must not be null.");
		}
		if (o == null) {
			throw new IllegalArgumentException("The object array must not be null");
		}

		DesignGenerator designGenerator = null;

		String className = findClassName();

		// The debug text is built only when debug logging is on; for a non-default constructor it
		// lists the parameter type names separated by ", ".
		if (logger.doLog(LogLevel.DEBUG)) {
			if (c.length == 0) {
				logger.debug(new StringBuffer(128).append("Trying to get new instance of class \"").append(className).append("\" using the default contructor."));
			} else {
				StringBuffer sb = new StringBuffer(128).append("Trying to get new instance of class \"").append(className).append("\" using constructor with signature: ");
				for (int i = 0; i < c.length; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append(c[i].getName());
				}
				logger.debug(sb);
			}
		}
		try {
			DesignGeneratorFactory.class.getClassLoader().getClass();
			Class clazz = Class.forName(className);
			// getConstructor finds only public constructors whose parameter types match c exactly,
			// and otherwise throws NoSuchMethodException.
			Constructor constructor = clazz.getConstructor(c);
			// If the loaded class is not a DesignGenerator, this cast throws ClassCastException,
			// which is handled below like the other reflection failures.
			designGenerator =(DesignGenerator) constructor.newInstance(o);
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("Returning new instance of \"").append(designGenerator.getClass().getName()).append("\". Hashcode is \"").append(designGenerator.hashCode()).append("\"."));
			}
		} catch (ClassNotFoundException ex) {
			// Each failure is logged at debug level with its own number, from 1 to 6, so the cases
			// can be told apart, and is then rethrown as PortalDesignException with the original
			// as cause.
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (1): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		} catch (NoSuchMethodException ex) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (2): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		} catch (InvocationTargetException ex) {
			// InvocationTargetException means the constructor itself threw, and its cause holds
			// that error.
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (3): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		} catch (IllegalAccessException ex) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (4): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		} catch (InstantiationException ex) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (5): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		} catch (ClassCastException ex) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("Unable to get DesignGenerator (6): " + ex.getMessage());
			}
			throw new PortalDesignException("Unable to get DesignGenerator: " + ex, ex);
		}

		return designGenerator;
	}

	private static String findClassName() {
		String fullQualifiedClassNameDesignGenerator;

		// A non-null property is used even when the service file also exists.
		fullQualifiedClassNameDesignGenerator = System.getProperty(NAME_OF_PROPERTY_OR_RESOURCE_FILE);
		if (fullQualifiedClassNameDesignGenerator != null) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("Name of DesignGenerator class delivered from system property: \"").append(fullQualifiedClassNameDesignGenerator).append("\"."));
			}
		} else {
			try {
				// The resource is looked up through the loader of this class, so the service file
				// must be visible to that loader.
				InputStream is = DesignGeneratorFactory.class.getClassLoader().getResourceAsStream(SERVICE_DIR + NAME_OF_PROPERTY_OR_RESOURCE_FILE);
				if (is == null) {
	                if (logger.doLog(LogLevel.ERROR)) {
	                    logger.error(new StringBuffer(128).append("Unable to get name of DesignGenerator class from file \"").append(SERVICE_DIR + NAME_OF_PROPERTY_OR_RESOURCE_FILE).append("\"."));
	                }
					// This is thrown inside the try, so the catch below wraps it in a second
					// PortalDesignException.
					throw new PortalDesignException("Unable to get input stream. May be file \"" + SERVICE_DIR + NAME_OF_PROPERTY_OR_RESOURCE_FILE + "\" doesn't exist within the classpath.");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
				// Only the first line is read, and it is used as given, without trimming.
				fullQualifiedClassNameDesignGenerator = br.readLine();
				if (logger.doLog(LogLevel.DEBUG)) {
					logger.debug(new StringBuffer(128).append("DesignGenerator class name delivered from file \"").append(SERVICE_DIR + NAME_OF_PROPERTY_OR_RESOURCE_FILE).append("\" is: ").append(fullQualifiedClassNameDesignGenerator));
				}
				br.close();
				is.close();
			} catch (Exception ex) {
				// Any failure in this branch, including a read error, ends as
				// PortalDesignException carrying the original exception.
				throw new PortalDesignException("Unable to detect implementing class for DesignGenerator. " + "(Exception caught: " + ex.getMessage() + ").", ex);
			}
		}
		return fullQualifiedClassNameDesignGenerator;
	}
}
