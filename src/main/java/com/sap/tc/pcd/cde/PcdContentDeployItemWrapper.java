package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.deployment.IDeployItem;

import java.io.File;
import java.util.Properties;

/**
 * Wrapper class for a {@link ContentDeployItem}, providing different kind of
 * services and information mainly relevant for Portal content deployment.
 * 
 */
public class PcdContentDeployItemWrapper implements IDeployItem {
    /**
     * Reference to the self-initialized and cached {@link Location} instance for
     * logging purposes. It's currently equivalent to the
     * {@link PcdContentHandler#LOCATION} instance; it's defined here for
     * convenience and shorter constant access path.
     */
    final static Location LOCATION = PcdContentHandler.LOCATION;

    /**
     * Reference to the self-initialized and cached {@link Category} instance
     * for logging purposes. It's currently equivalent to the
     * {@link PcdContentHandler#CATEGORY} instance; it's defined here for
     * convenience and shorter constant access path.
     */
    final static Category CATEGORY = PcdContentHandler.CATEGORY;

    /**
     * Held for the lifetime of the wrapper; every getter except the DC name and vendor reads
     * through to it on each call.
     */
    private ContentDeployItem contentDeployItem;

    /**
     * Both are read once in the constructor and stay null when the matching property is absent.
     */
    private String dcVendor, dcName;

    /**
     * @param aContentDeployItem
     *            The {@link ContentDeployItem} to wrap. Must not be null.
     * @throws IllegalArgumentException
     *             If the passed parameter aContentDeployItem is null.
     */
    public PcdContentDeployItemWrapper(ContentDeployItem aContentDeployItem) {
        // Checked first because the property lookups below dereference the wrapped item.
        if (aContentDeployItem == null) {
            throw new IllegalArgumentException(
                    "Parameter ContentDeployItem must not be null.");
        }
        this.contentDeployItem = aContentDeployItem;
        // Relies on the wrapped item returning non-null properties; a null would end construction
        // with a NullPointerException.
        String dcNameProp = this.getProperties().getProperty(
                "application_name");
        // The tilde separator is turned into a slash, so a value like "a~b" becomes "a/b"; a
        // missing property leaves dcName null.
        if (dcNameProp != null)
            this.dcName = dcNameProp.replace('~', '/');
        this.dcVendor = this.getProperties().getProperty("provider_name");
    }

    /**
     * @see com.sap.tc.pcd.deployment.IDeployItem#getComponentName()
     */
    public String getComponentName() {
        return this.contentDeployItem.getComponentName();
    }

    /**
     * @see com.sap.tc.pcd.deployment.IDeployItem#getProperties()
     */
    public Properties getProperties() {
        return this.contentDeployItem.getProperties();
    }

    /**
     * @see com.sap.tc.pcd.deployment.IDeployItem#getDcName()
     */
    public String getDcName() {
        return this.dcName;
    }

    /**
     * @see com.sap.tc.pcd.deployment.IDeployItem#getDcVendor()
     */
    public String getDcVendor() {
        return this.dcVendor;
    }

    /**
     * Returns the string representation of this {@link PcdContentDeployItemWrapper}. It's
     * always composed as: <br>
     * Component: "$vendor/$name"Archive: "$archive"
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Each part below is guarded separately so a failure in one still lets the other appear,
        // and "Unavailable" stands in for the failed part.
        final StringBuffer sb = new StringBuffer(100);
        sb.append("Component: \"");
        try {
            // A null vendor or name is appended as the text "null" rather than failing.
            sb.append(getDcVendor()).append('/').append(getDcName());
        } catch (RuntimeException e) {
            SimpleLogger
                    .log(
                            Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "PTL.log.00.0546",
                            "Couldn't get component vendor/name for PCD content deployment item: {0}",
                            new Object[] { e });
            LOCATION.traceThrowableT(Severity.WARNING,
                    "Couldn't get component vendor/name for PCD content deployment item: {0}",
                    new Object[] { e }, e);
            sb.append("Unavailable");
        }
        sb.append("\"Archive: \"");
        try {
            // getArchive throws unless there is exactly one archive, so toString on a malformed
            // item logs a warning here instead of propagating.
            sb.append(getArchive());
        } catch (RuntimeException e) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                    "PTL.log.00.0548",
                    "Couldn't get archive for PCD content deployment item: {0}",
                    new Object[] { e });
            LOCATION
                    .traceThrowableT(
                            Severity.WARNING,
                            "Couldn't get archive for PCD content deployment item: {0}",
                            new Object[] { e }, e);
            sb.append("Unavailable");
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * As the ContentDeploymentHandler framework supports multiple archive files
     * and portal bundle only one, this method performs some validation on the
     * deployment item and returns the only archive file to deploy.
     * 
     * @return The archive file included in this deploy item. Never
     *         <code>null</code>.
     * @throws PcdContentHandlerRuntimeException
     *             If there is not exactly one archive file included in the
     *             deploy item.
     */
    public File getArchive() {
        File[] archiveFiles = this.contentDeployItem.getArchiveFiles();
        // Zero archives, several archives and a null array are all rejected alike.
        if (archiveFiles == null || archiveFiles.length != 1) {
            throw new PcdContentHandlerRuntimeException(
                    "Illegal content deploy item: there must be exactly 1 archive file for deployment: "
                            + archiveFiles);
        }
        return archiveFiles[0];
    }
}
