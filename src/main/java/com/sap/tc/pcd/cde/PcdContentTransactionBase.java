package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;
import com.sap.tc.pcd.deployment.util.EPADescriptorParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstract base class for general transactions related to PCD content operations.
 * <p>
 * 
 */
public abstract class PcdContentTransactionBase {

    /**
     * Reference to the self-initialized and cached {@link Location} instance
     * for logging purposes. It's currently equivalent to the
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

    /** Passed from the content handler instance in its constructor. */
    protected IDeploymentProcessor deploymentProcessor;

    /** Set in the subclasses' <code>begin(ContentDeployItem)</code>. */
    protected PcdContentDeployItemWrapper contentDeployItem;

    /**
     * Constructor.
     * <p>
     * 
     * @param aDeploymentProcessor
     *            The instance of {@link IDeploymentProcessor} to be used for
     *            later content deployment.
     * @param aTransactionContext
     */
    public PcdContentTransactionBase(
            IDeploymentProcessor aDeploymentProcessor,
            TransactionContext aTransactionContext) {
        // The processor is kept for deployOrUpdate; a null one fails only later, on the deploy
        // call.
        deploymentProcessor = aDeploymentProcessor;

        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            // At construction time contentDeployItem is still null, so this trace shows the object
            // followed by ": null".
            LOCATION.debugT("{0}<init>({1},{2})", new Object[] { this,
                    aDeploymentProcessor, aTransactionContext });
        }
    }

    /**
     * Hands the set {@link #contentDeployItem} over to the
     * {@link IDeploymentProcessor}.
     * <p>
     * Checks if the {@link #contentDeployItem} property is set and eventually
     * throws an {@link IllegalStateException} if it's <code>null</code>.
     * There is nothing to do on commit or rollback.
     * <p>
     * 
     * @return The ContentOperationInfo containing the
     *         {@link PcdContentHandler#NAME} constant as
     *         the subject of the operation performed. Never <code>null</code>.
     * @throws ContentHandlerException
     *             If the deployment was erroneous.
     * @throws ContentHandlerWarning
     *             In case of any non-fatal deployment event.
     * @throws IllegalStateException
     *             If the property {@link #contentDeployItem} is currently not
     *             prepared and its value equals to <code>null</code>.
     * @see com.sap.engine.services.content.handler.api.ContentTransaction#commit()
     * @see com.sap.engine.services.content.handler.api.ContentTransaction#rollback()
     */
    protected ContentOperationInfo deployOrUpdate()
            throws ContentHandlerException, ContentHandlerWarning {

        // Guards against calling this before begin has stored the wrapper.
        if (contentDeployItem == null) {
            throw new IllegalStateException(
                    "No content deploy item set in transaction.");
        }

        try {

            // Only IOException is translated below; runtime exceptions, such as the archive-count
            // check, propagate unchanged.
            deploymentProcessor.deploy(this.contentDeployItem);
            if (SimpleLogger.isWritable(Severity.INFO, LOCATION)) {
                SimpleLogger.log(Severity.INFO, PcdContentHandler.CATEGORY,
                        PcdContentHandler.LOCATION, "PTL.log.00.0613",
                        "Successfully deployed PCD content deployment item "
                                + contentDeployItem);
            }

        } catch (IOException ioEx) {
            // The wrapper's toString runs here and may itself log warnings when vendor, name or
            // archive cannot be read.
            throw new PcdContentHandlerException("Deployment of item  \""
                    + contentDeployItem + "\" failed: " + ioEx.getMessage(),
                    ioEx);
        }
        // The same single-element subject is returned for both deploy and update.
        return new ContentOperationInfo(
                new String[] { PcdContentHandler.NAME });
    }

    
    /**
     * Does nothing but debug tracing.
     * 
     * @throws ContentHandlerWarning
     *             In case of any non-fatal commit event.
     * @see com.sap.engine.services.content.handler.api.ContentTransaction#commit()
     */
    public void commit() throws ContentHandlerWarning {

        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            LOCATION.debugT("Commit of PCD content transaction: " + this);
        }
    }

    /**
     * Does nothing but debug tracing.
     * 
     * @throws ContentHandlerWarning
     *             In case of any non-fatal rollback event.
     * @see com.sap.engine.services.content.handler.api.ContentTransaction#rollback()
     */
    public void rollback() throws ContentHandlerWarning {

        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            LOCATION.debugT("Roll-back of PCD content transaction: " + this);
        }
    }

    /**
     * Checks whether all portal service applications bundled by PCD and
     * required for deployment purposes are deployed and started so that the individual
     * {@link ContentTransaction}s methods can be called safely.<br>
     * 
     * @throws PcdContentHandlerException
     *             If listener manager not reachable.
     * @return Currently always true.
     */
    boolean checkSemanticListenersAvailability() throws PcdContentHandlerException {
        // Because this always returns true, the semantic-type refusal in begin cannot currently be
        // reached.
        return true;
    }

    /**
     * @return The string representation of this instance followed by the
     *         string representation of the referred {@link #contentDeployItem}.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString() + ": " + this.contentDeployItem;
    }

    /**
     * Parse the package.xml within EPA and return whether the content needs the
     * portal to check if the listeners are ready.
     * 
     * @param epaFile
     *            The location of the EPA file to check
     * @return true if the listener is needed for the EPA file
     */
    boolean checkPortalObjectsExistance(File epaFile) {
        // The descriptor is written next to the archive, in its parent directory; an archive given
        // without a parent path passes null, making the File constructor below throw.
        File packageFile = extractPackageFileFromEPA(epaFile,
                epaFile.getParent());
        // An unreadable archive or one without a package.xml is treated as needing no listeners.
        if (packageFile == null) {
            return false;
        }
        // A freshly constructed object is never null, so only the semantic-type result decides the
        // outcome.
        EPADescriptorParser epaDescriptorFile = new EPADescriptorParser(packageFile.getPath());
        if (epaDescriptorFile != null) {
            if (epaDescriptorFile.containsPortalSemanticTypes())
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * An helper method which extracts the package.xml file from the given
     * EPA file to the given destination.
     * 
     * @param epaFile
     *            The EPA file.
     * @param aFileDest
     *            The directory of the file destination.
     * @return package.xml file extracted from the given EPA, null if the EPA
     *         can't be opened or contains no package.xml.
     */
    private File extractPackageFileFromEPA(File epaFile, String aFileDest) {
        ZipFile epaZipFile = null;
        try {
            // The zip file opened here is closed before returning, including when no descriptor
            // is found.
            epaZipFile = new ZipFile(epaFile);
        } catch (IOException e) {
            return null;
        }
        Enumeration entries = epaZipFile.entries();
        ZipEntry FileToExtract;
        while (entries.hasMoreElements()) {
            FileToExtract = (ZipEntry) entries.nextElement();
            // Matches by suffix, so the first entry in any folder whose name ends with package.xml
            // is taken and the rest are ignored.
            if (FileToExtract.getName().endsWith("package.xml")) {
                File dir = new File(aFileDest);
                dir.mkdirs();
                // Only the final path segment is kept, so the file is written flat into the
                // destination directory whatever its folder inside the archive.
                String filename[] = FileToExtract.getName().split("/");
                File packageFile = new File(aFileDest + File.separator
                        + filename[filename.length - 1]);
                ZipEntry ze = epaZipFile.getEntry(FileToExtract.getName());
                try {
                    InputStream is = epaZipFile.getInputStream(ze);
                    FileOutputStream fos = new FileOutputStream(packageFile);
                    // available() is used as the end-of-data test, and bytes are copied one at a
                    // time.
                    while (is.available() > 0) {
                        fos.write(is.read());
                    }
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    // An extraction failure is only printed; the possibly partial file is still
                    // returned and parsed.
                    System.err.println("An error occurred while extracting "
                            + epaZipFile.getName() + " file");
                }
                closeZipFile(epaZipFile);
                return packageFile;
            }
        }
        closeZipFile(epaZipFile);
        return null;
    }

    private void closeZipFile(ZipFile aZipFile) {
        try {
            aZipFile.close();
        } catch (IOException e) {
            // Nothing more can be done with the archive here.
        }
    }
}
