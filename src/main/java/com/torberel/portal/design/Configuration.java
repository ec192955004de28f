package com.torberel.portal.design;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration contains a method to check whether the API is executed from an
 * in-house developer.
 */
public class Configuration  {
	
	/**
	 * configuration file that switches between inhouse and external mode
	 */
    private static final String CONFIG_FILE = 
        "META-INF/services/configuration.properties";
	
	/**
	 * boolean mode in the properties files
	 */
    private static final String INHOUSE_MODE = "inhousemode";
    
    /**
     * private flag to be set
     */
    private final boolean inhouse;
    /**
     * Created lazily by getInstance; the configuration file is read at most once per successful
     * creation.
     */
    private static Configuration configuration = null;
	
	/**
	 * @return Configuration instance
	 */
	public static Configuration getInstance() {
        // The check and assignment are not synchronized, so concurrent first calls may each build
        // and load an instance.
        if (configuration == null)
            configuration = new Configuration();
        return configuration;
    }

	/**
	 * Loads configuration file and set values in the member variable
	 */
	private Configuration() {
		InputStream is = null;
        try {
            // The inner try closes the stream even when loading fails; the outer catch turns any
            // IOException, including one from close, into a PortalDesignException.
            try {
                is = getClass().getClassLoader().getResourceAsStream(CONFIG_FILE);
                // A missing file is a deployment error and fails construction with
                // IllegalStateException, not an IOException.
                if (is == null)
                    throw new IllegalStateException(
                        "ConfigFile \"" + CONFIG_FILE + "\" is not available.");

                is = new BufferedInputStream(is);

                Properties prop = new Properties();
                prop.load(is);

                // A missing key yields null, and Boolean.valueOf(null) is false, so anything but a
                // case-insensitive "true" means external mode.
                String s = prop.getProperty(INHOUSE_MODE);
                this.inhouse = Boolean.valueOf(s).booleanValue();
            }
            finally {
                if (is != null)
                    is.close();
            }
        }
        catch (IOException ex) {
            throw new PortalDesignException(ex.getMessage(), ex);
        }
	}

	/**
	 * Flag returned, if design API are executed from inhouse developers
	 * 
	 * @return flag for in-house 
	 */
	public boolean getInhouse() {
		return inhouse;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so that the single instance stays the only one.
        throw new CloneNotSupportedException();
    }
}
