/*
 * Base class for persistency managers that builds its configuration by filling gaps in the
 * caller's properties from a classpath defaults file, then derives a read-only flag and two path
 * identifiers from it. The constructor does all loading once. Afterwards the identifiers are
 * fixed, while the read-only flag can still be changed through its setter. Subclasses use the
 * argument check and getPathIdentifier to validate requests and pick the identifier for a text
 * direction. getRelativePortalMimePath joins that identifier with a design part id and a resource
 * location into a slash-separated relative path.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public abstract class PersistencyManager implements IPersistencyManager {

    // -------------------- constants --------------------

    private interface IConfigEntries {
        static final String readOnly = "readonly";
        static final String leftToRightPathIdentifier = "pathIdentifierLeftToRight";
        static final String rightToLeftPathIdentifier = "pathIdentifierRightToLeft";
    }

    /**
     * Resolved through the class loader of the concrete runtime class, so the file must sit at
     * this path on that loader's classpath.
     */
    private static final String DEFAULT_CONFIG_FILE = "META-INF/services/PersistencyManagerConfig.properties";

    // -------------------- members --------------------

    protected ILogger logger = LogManager.getLogger("persistencyLogger");

    /**
     * Set from the merged configuration in the constructor; Boolean.valueOf ignores case and maps
     * null to false, so a missing or non-"true" value yields false.
     */
    private boolean readonly = false;
    private final String pathIdentifierLeftToRight;
    private final String pathIdentifierRightToLeft;

    /**
     * The same Properties object the caller passed in; the constructor adds default entries to it,
     * so the caller also sees the merged keys.
     */
    protected final Properties configuration;

    // -------------------- construction and intialization --------------------

    public PersistencyManager(Properties configuration) {
        this.configuration = configuration;

        InputStream is = null;
        try {
            // I) load default configuration
            try {
                Properties defaultConfiguration = new Properties();
                is = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_CONFIG_FILE);
                // A missing defaults resource is fatal, and the manager cannot be built without
                // it.
                if (is == null) {
                    throw new PersistencyManagerException("No configuration for persistency manager available. Config file should be present here: \"" + DEFAULT_CONFIG_FILE + "\".");
                }
                defaultConfiguration.load(is);

                // II) Merge the default configuration with the real configuration.
                Iterator it = defaultConfiguration.keySet().iterator();
                // Only keys absent from the caller's configuration are copied, so explicit values
                // win over defaults.
                while (it.hasNext()) {
                    String key = (String)it.next();
                    if (!configuration.containsKey(key))
                        configuration.setProperty(key, defaultConfiguration.getProperty(key));
                }

                // III) Apply configuration changes.
                setReadonly(Boolean.valueOf(configuration.getProperty(IConfigEntries.readOnly))
                    .booleanValue());
				// Either identifier may be null when neither configuration defines it;
				// getRelativePortalMimePath then leaves the prefix out.
				pathIdentifierLeftToRight = configuration.getProperty(IConfigEntries.leftToRightPathIdentifier);
				pathIdentifierRightToLeft = configuration.getProperty(IConfigEntries.rightToLeftPathIdentifier);

            } catch (IOException ex) {
                if (logger.doLog(LogLevel.ERROR)) {
                    logger.error("Cannot load default configuration.", ex);
                }

                // Rethrown so the finally block still closes the stream before the outer catch
                // wraps the error.
                throw ex;
            } finally {
                // The stream is null when the resource lookup failed, so only an opened stream is
                // closed.
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException ex) {
            // Failures from loading or closing end up here as an unchecked
            // PersistencyManagerException carrying the cause.
            throw new PersistencyManagerException("Cannot load default configuration.", ex);
        }
    }

    // -------------------- properties --------------------

    public final void setReadonly(boolean readonly) {
        this.readonly = readonly;

        if (logger.doLog(LogLevel.INFO)) {
            logger.info("Readonly set to: " + readonly);
        }
    }

    public final boolean getReadonly() {
        return readonly;
    }

    // -------------------- common checks --------------------

    /**
     * Checks whether the given parameters are OK for the rest of the functions of a manager. 
     * All parameters must have non-null values.<p>
     * By now this functions only returns <code>true</code> or throws exceptions when any check fails.
     * @param serverType
     * @param textDirection
     * @param designId
     * @param resourceLocation
     * @return <code>true</code> if all checks pass
     * @throws IllegalArgumentException if serverType is null, or textDirection is null and serverType is not the image (ITS) server type, or designId or resourceLocation is null or empty.
     */
    protected boolean mimeResourceDataCheck(
            ServerType serverType, TextDirection textDirection, String designId, String resourceLocation) {
        // Checks run in this order and the first failure wins; the server type is compared by
        // reference.
        if (serverType == null) {
            throw new IllegalArgumentException("ServerType must not be null.");
        } else if (serverType != IImagePersistencyManager.ITS_SERVER_TYPE && textDirection == null) {
            throw new IllegalArgumentException("TextDirection must not be null for server type \"portal\"");
        } else if (designId == null || designId.length() == 0) {
            throw new IllegalArgumentException("DesignId must not be null.");
        } else if (resourceLocation == null || resourceLocation.length() == 0) {
            throw new IllegalArgumentException("ResourceLocation must not be null.");
        }
		return true;
    }

	/**
	 * Maps a text direction to the identifier read at construction. A null direction raises
	 * IllegalArgumentException, and any direction other than the two known constants raises
	 * IllegalStateException.
	 */
	protected final String getPathIdentifier(TextDirection textDirection) {
		if (textDirection == null) {
			throw new IllegalArgumentException("TextDirection was null.");
		} else if (textDirection == TextDirection.LEFT_TO_RIGHT){
			return pathIdentifierLeftToRight;
		} else if (textDirection == TextDirection.RIGHT_TO_LEFT) {
			return pathIdentifierRightToLeft;
		} else {
			throw new IllegalStateException("Invalid text direction received: \"" + textDirection + "\".");
		}
	}
	
	public String getRelativePortalMimePath(TextDirection textDirection, String designPartId, String mimeLocation) {
		final String pathIdentifierTextDirection = getPathIdentifier(textDirection);
		final StringBuffer sb = new StringBuffer(256);
		// Example: identifier "p", designPartId "d1" and mimeLocation "img/a.gif" give
		// "p/d1/img/a.gif"; with a null or empty identifier the result is "d1/img/a.gif".
		if (pathIdentifierTextDirection != null && pathIdentifierTextDirection.length() > 0) 
		{
			sb.append(pathIdentifierTextDirection).append('/');
		}
		// designPartId and mimeLocation are appended without checks, so a null value becomes the
		// text "null".
		sb.append(designPartId).append('/').append(mimeLocation);
		return sb.toString();
	}
}
