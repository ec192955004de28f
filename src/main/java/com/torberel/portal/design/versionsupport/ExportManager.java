/*
 * Builds a design export as an in-memory zip archive. exportDesign writes these parts in order: a
 * metaData.properties entry, upgrade.xml, a nested portal.zip, a nested its.zip and log.html.
 * portal.zip holds one properties file per browser plus image resources. its.zip is copied from
 * the data manager's ITS resources, and log.html is rendered from the logger's entries. Each part
 * catches and logs its own failures, so a failed part is left out while the others are still
 * written. The per-browser counters are instance fields: processParameter and processImage
 * increment them, and processBrowser reports and resets them. Browsers must therefore be processed
 * one at a time.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.ILogEntry;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesign;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.UserSpecificLogger;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *  This class exports Portal Design elements into a Zip file.
 */
public class ExportManager {
    private static final boolean DEBUG               = true;
    /**
     * These are entry names in the master zip. portal.zip and its.zip are themselves complete zip
     * archives stored as single entries.
     */
    private static final String  PORTAL_DATA_FILE    = "portal.zip";
    private static final String  ITS_DATA_FILE       = "its.zip";
    private static final String  META_DATA_FILE      = "metaData.properties";
    private static final String  UPGRADE_FILE        = "upgrade.xml";
    
    /**
     * These keys are written to metaData.properties by processMetaData. The source template key is
     * present only when the design has a source template id.
     */
    private static final String  META_DATA_DESIGN_NAME           = "designName";
    private static final String  META_DATA_DESIGN_ID             = "designId";
    private static final String  META_DATA_VERSION               = "version";
    private static final String META_DATA_SOURCE_TEMPLATE_DESIGN_ID = "sourceTemplateDesignId";

    private final TextManager textManager        = new TextManager();
    private final UserSpecificLogger logger      = new UserSpecificLogger();

    private final IPortalDesignDataManager dataManager;

    /**
     * Success counts for the browser being processed: declaration parameters stored, image entries
     * written and value parameters stored. Images are counted once per text direction found, so
     * that count can exceed the parameter count. processBrowser resets all three to 0 after each
     * browser.
     */
    private int parameterCounter   = 0;
    private int imageParameterCounter = 0;
    private int valueParameterCounter = 0;

    /**
     * The class constructor. Creates a new instance of this class for exporting a Portal Design.
     *
     * @param designDataManager IPortalDesignDataManager instance for retrieving design data.
     * @throws IllegalArgumentException if the argument is <code>null</code>.
     */
    public ExportManager(final IPortalDesignDataManager designDataManager) {
        if (designDataManager == null) {
            throw new IllegalArgumentException("dataManager must not be null.");
        }
        dataManager = designDataManager;
    }
    /**
     * This method is the entry point into the ExportManager.
     *
     *@param sourceDesignInfo The design to export.
     *@return Returns byte array of the design Zip File.
     */
    public byte[] exportDesign(final IPortalDesignInfo sourceDesignInfo) {
        // There are three separate in-memory zip streams. The portal and ITS parts are built in
        // their own archives and are copied into the master as plain bytes only once they are
        // finished.
        final ByteArrayOutputStream       masterBos = new ByteArrayOutputStream();
        final ZipOutputStream             masterZos = new ZipOutputStream(new BufferedOutputStream(masterBos));
        final ByteArrayOutputStream       portalBos = new ByteArrayOutputStream();
        final ZipOutputStream             portalZos = new ZipOutputStream(new BufferedOutputStream(portalBos));
        final ByteArrayOutputStream       itsBos       = new ByteArrayOutputStream();
        final ZipOutputStream             itsZos       = new ZipOutputStream(new BufferedOutputStream(itsBos));
        final IPortalDesign               design       = dataManager.getDesign(sourceDesignInfo.getId());

        // The version string comes from the design parameter pool, not from the design being
        // exported.
        processMetaData(design, dataManager.getDesignParameterPool().getVersion().toString(), masterZos);
        getUpgradeDoc(dataManager, masterZos);
        getDesignPortalPart(design, masterZos, portalZos, portalBos);
        getDesignItsPart(design, masterZos, itsZos, itsBos);
        // This runs last, after the other parts, so the entries logged while building them are
        // available to render into log.html.
        processLogFile(logger.getLogEntries(), masterZos);
        try {
            // Closing the master zip writes its central directory and flushes the
            // BufferedOutputStream into masterBos. Calling toByteArray before the close would
            // return an incomplete archive.
            masterZos.flush();
            masterZos.close();
            return masterBos.toByteArray();
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Unable to deliver zip file. Exception caught: {0}", 
                                              new String[]{ex.getMessage()}), ex);
        }

        // This is reached only when finishing the master zip throws. The caller then gets null
        // instead of an exception.
        return null;
    }
    
    /**
     * Serializes the data manager's upgrade document as upgrade.xml. The argument is cast to
     * DataManager, so any other implementation raises ClassCastException. That exception is caught
     * and logged, and upgrade.xml is left out of the archive.
     */
    private void getUpgradeDoc(final IPortalDesignDataManager allDesignsDataManager, final ZipOutputStream masterZos) {
        
        try {
            final ByteArrayOutputStream bos          = new ByteArrayOutputStream();
            final BufferedOutputStream  buffOs          = new BufferedOutputStream(bos);
            XMLSerializerWrapper.serialize(((DataManager)allDesignsDataManager).getUpgradeDocument60Manager().getUpgradeDocument(),
                                               buffOs);
            // The buffer must be flushed before bos is read, otherwise bytes still held in the
            // BufferedOutputStream would be missing from the entry.
            buffOs.flush();
            buffOs.close();
            putZipEntry(masterZos, UPGRADE_FILE, bos.toByteArray());
            logger.info("Upgrade Document transfered into zip file.");
        } catch (final Exception ex) {
            logger.error("Exception caught while getting upgrade doc: " + ex.getMessage());
        }
    }


    /**
     * Properties.setProperty throws on a null value, so the source template id is stored only
     * when the design has one.
     */
    private void processMetaData(final IPortalDesign design, final String version, final ZipOutputStream masterZos) {
        final Properties metaData = new Properties();

        // These setProperty calls run outside the try block. A null id, name or version makes
        // Properties throw a NullPointerException that propagates out of exportDesign.
        metaData.setProperty(META_DATA_DESIGN_ID,                 design.getDesignInfo().getId());
        metaData.setProperty(META_DATA_DESIGN_NAME,               design.getDesignInfo().getName());
        metaData.setProperty(META_DATA_VERSION,                   version);
        final String sourceTemplateDesignId = design.getDesignInfo().getSourceTemplateDesignId();
        if (sourceTemplateDesignId != null) {
            metaData.setProperty(META_DATA_SOURCE_TEMPLATE_DESIGN_ID, sourceTemplateDesignId);
        }

        try {
            // A null comment becomes an empty one in putZipEntry. Properties.store also writes a
            // timestamp comment line.
            putZipEntry(masterZos, META_DATA_FILE, metaData, null);
            logger.debug("Meta data processed.");
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Exception caught during storing design meta data: {0}", 
                                              new Object[]{ex.getMessage()}), ex);
        }
    }

    /**
     * Fills the nested portal zip with one properties entry per browser returned by
     * dataManager.getBrowsers(), plus any image entries. It then stores the finished archive as
     * portal.zip in the master zip.
     */
    private void getDesignPortalPart(final IPortalDesign design, final ZipOutputStream masterZos, 
                                     final ZipOutputStream portalZos,
                                     final ByteArrayOutputStream portalBos) {
        final IBrowserDescriptor[] browsers = dataManager.getBrowsers();

        logger.debug("Processing " + browsers.length + " browser sections.");

        // Browsers are handled strictly one after another, because processBrowser reads and resets
        // the shared counters at its end.
        for (int i=0; i<browsers.length; i++) {
            processBrowser(browsers[i], design, portalZos);
        }

        try {
            portalZos.flush();
            // Closing portalZos completes the nested archive and flushes it into portalBos before
            // the bytes are copied. The stream cannot be written to after this.
            portalZos.close();
            putZipEntry(masterZos, PORTAL_DATA_FILE, portalBos.toByteArray());
            logger.importantInfo(MessageFormat.format("Portal part for design \"{0}\" transfered into zip file.", 
                                                      new Object[]{design.getId()}));
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Exception caught during transfering portal data into master zip stream: {0}", 
                                              new Object[]{ex.getMessage()}), ex);
        }
    }
    
    /**
     * Repacks the ITS resources, which arrive as a ZipInputStream, into itsZos entry by entry. The
     * finished archive is stored as its.zip in the master zip.
     */
    private void getDesignItsPart(final IPortalDesign design, final ZipOutputStream masterZos, 
                                  final ZipOutputStream itsZos,
                                   final ByteArrayOutputStream itsBos) {
        ZipInputStream zis = null;
            try {
            zis = dataManager.getAllItsMimeResources(design.getDesignInfo());
            } catch (Exception ex) {
            logger.error(MessageFormat.format("Unable to get ITS part for design \"{0}\". Exception caught: {1}", 
                                              new Object[]{design.getId(), ex.getMessage()}), ex);
            }

            // Both a thrown lookup exception and a null result end up here. The error is logged,
            // and its.zip is omitted from the master archive.
            if (zis == null) {
                logger.error(MessageFormat.format("No ITS part available for design \"{0}\".", 
                                                  new Object[]{(design.getId())}));
                return;
            }
            try{
            ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Only the entry name is carried over, and the new ZipEntry gets default
                    // settings. putNextEntry also closes the entry written in the previous
                    // iteration.
                    itsZos.putNextEntry(new ZipEntry(ze.getName()));
                    int c;
                    // On a ZipInputStream, read() returns -1 at the end of the current entry
                    // rather than the whole stream. Each pass of this loop therefore copies
                    // exactly one entry's bytes.
                    while ((c = zis.read()) != -1) {
                        itsZos.write(c);
                    }
                }

                itsZos.flush();
                itsZos.close();
                putZipEntry(masterZos, ITS_DATA_FILE, itsBos.toByteArray());
                logger.importantInfo(MessageFormat.format("ITS part for design \"{0}\" transfered into zip file.", 
                                                          new Object[]{design.getId()}));
            } catch (final Exception ex) {
                logger.error(MessageFormat.format("Exception caught during transfering ITS part for design \"{0}\": {1}", 
                                                  new Object[]{design.getId(), ex.getMessage()}), ex);
            }
        }    
    
    /**
     * Renders the given log entries as an HTML table and stores the result as log.html in the
     * master zip.
     */
    private void processLogFile(final ILogEntry[] logEntries, final ZipOutputStream masterZos) {
        try {
            final ByteArrayOutputStream bos       = new ByteArrayOutputStream();
            final OutputStream os       = new BufferedOutputStream(bos);
                // Local helper that builds markup from the string constants below. Each entry
                // becomes one table row: a colored level cell followed by a message cell.
                class LogRenderer {
                final String LT            = "<";
                final String GT            = ">";
                final String SLASH         = "/";
                final String BLANK         = " ";
                final String ROW           = "tr";
                final String CELL          = "td";
                final String TABLE         = "table";
                final String STYLE         = "style=";
                final String QUOT          = "\"";
                final String COLOR_SUCCESS = "color:#009900";
                final String COLOR_DEBUG   = "color:#000099";
                final String COLOR_INFO    = "color:#009900";
                final String COLOR_WARNING = "color:#999900";
                final String COLOR_ERROR   = "color:#990000";
     
                String renderLogTable(final ILogEntry[] logEntries) {
                    // 4096 is only an initial capacity; the buffer grows as needed for longer
                    // logs.
                    final StringBuffer sb = new StringBuffer(4096);

                    sb.append(LT).append(TABLE).append(GT);
                    // An empty entry array produces just <table></table>.
                    for (int i=0; i<logEntries.length; i++) {
                        renderLogEntry(logEntries[i], sb); 
                    }

                    sb.append(LT)
                    .append(SLASH)
                    .append(TABLE)
                    .append(GT);
                    return sb.toString();
                }

                private void renderLogEntry(final ILogEntry logEntry, final StringBuffer sb) {
                    sb.append(LT)
                       .append(ROW)
                       .append(GT);
                    // This opens the level cell with an unfinished style attribute. Each switch
                    // branch then appends its color, closes the quote and the tag, writes the
                    // level label and ends the cell.
                    sb.append(LT)
                       .append(CELL)
                       .append(BLANK)
                       .append(STYLE)
                       .append(QUOT);
                    // levels: 1 = debug, 2 = info, 3 = warning, anything else = error
                    switch (logEntry.getLevel()) {
                        case 1:
                            sb.append(COLOR_DEBUG)
                               .append(QUOT)
                               .append(BLANK)
                               .append(GT)
                               .append("Debug") 
                               .append(LT)
                               .append(SLASH)
                               .append(CELL)
                               .append(GT);
                            break;
                        case 2:
                            sb.append(COLOR_INFO)
                               .append(QUOT)
                               .append(BLANK)
                               .append(GT)
                               .append("Info") 
                               .append(LT)
                               .append(SLASH)
                               .append(CELL)
                               .append(GT);
                            break;
                         case 3:
                            sb.append(COLOR_WARNING)
                               .append(QUOT)
                               .append(BLANK)
                               .append(GT)
                               .append("Warning") 
                               .append(LT)
                               .append(SLASH)
                               .append(CELL)
                               .append(GT);
                            break;
                        // Any level other than 1, 2 or 3, including 0 or a negative value, is
                        // labelled Error in red.
                        default:
                            sb.append(COLOR_ERROR)
                               .append(QUOT)
                               .append(BLANK)
                               .append(GT)
                               .append("Error") 
                               .append(LT)
                               .append(SLASH)
                               .append(CELL)
                               .append(GT);
                            break;
                    }
                    // For example, a level 3 entry with message x renders as <tr><td
                    // style="color:#999900" >Warning</td><td>x</td></tr>.
                    sb.append(LT)
                       .append(CELL)
                       .append(GT)
                       .append(logEntry.getMessage())
                       .append(LT)
                       .append(SLASH)
                       .append(CELL)
                       .append(GT)
                       .append(LT)
                       .append(SLASH)
                       .append(ROW)
                       .append(GT);
                }
            }

            // getBytes encodes the HTML with the platform default charset.
            os.write((new LogRenderer().renderLogTable(logEntries)).getBytes());
            os.flush();
            os.close();
            putZipEntry(masterZos, "log.html", bos.toByteArray());
        } catch (final Exception ex) {
            logger.error("Log file could not be zipped : " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes one browser's ruling declaration parameters and value parameters into a single
     * Properties object, stored as <browserId>.properties in the portal zip. It then compares the
     * success counters with the number of parameters fetched and resets the counters.
     */
    private void processBrowser(final IBrowserDescriptor browser, final IPortalDesign design,
                                final ZipOutputStream portalZos) {
        logger.info(MessageFormat.format("Processing browser \"{0}\".", 
                                         new Object[]{browser.getId()}));
        // Both parameter kinds share this Properties object. An id that appears in both keeps the
        // value parameter's value, because those are set later.
        final Properties prop = new Properties();
        final IPortalCssDeclarationParameter[] params = 
            dataManager.getDesignParameterPool().getRulingParameters(browser, false);
        final IPortalCssValueParameter[] valParams    = 
            dataManager.getDesignValueParameterPool().getRulingParameters(browser, false);

        // Declaration parameters can also write image entries to portalZos. Those entries
        // therefore come before this browser's properties entry in the portal archive.
        for (int i=0; i<params.length; i++) {
            processParameter(params[i], design, prop, portalZos);
         }

        for (int ii=0; ii<valParams.length; ii++) {
            processParameter(valParams[ii], design, prop, portalZos);
         }

        try {
            // The DesignData comment becomes the first comment line of the stored file.
            putZipEntry(portalZos, browser.getId() + ".properties", prop, "DesignData");
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Exception caught during storing css data for browser \"{0}\": {1}", 
                                              new Object[]{browser.getId(), ex.getMessage()}), ex);
        }

        // Example: with 12 ruling parameters, 2 of which have no css value, parameterCounter ends
        // at 10. A warning then reports 10 processed against 12 expected.
        if (parameterCounter != params.length) {
            logger.warning(MessageFormat.format("The number of parameters that has been successfully processed for browser \"{0}\" differs from the number of parameters that are available for this browser section. Number of processed parameters is: {1}. Numbers of parameters expected is: {2}.", 
                                                new Object[]{browser.getId(), new Integer(parameterCounter).toString(),
                                                             new Integer(params.length).toString()}));
        } else {
            logger.importantInfo(MessageFormat.format("{0} parameter(s) processed for browser \"{1}\"", 
                                                      new Object[]{new Integer(parameterCounter).toString(),
                                                                   browser.getId()}));
        }

        if (valueParameterCounter != valParams.length) {
            logger.warning(MessageFormat.format("The number of value parameters that has been successfully processed for browser \"{0}\" differs from the number of value parameters that are available for this browser section. Number of processed parameters is: {1}. Numbers of value parameters expected is: {2}.", 
                                                new Object[]{browser.getId(), 
                                                             new Integer(valueParameterCounter).toString(),
                                                             new Integer(valParams.length).toString()}));
        } else {
            logger.importantInfo(MessageFormat.format("{0} value parameter(s) processed for browser \"{1}\"", 
                                                      new Object[]{new Integer(valueParameterCounter).toString(), 
                                                                   browser.getId()}));
        }

        // Images have no expected total, so only the number actually written is reported.
        logger.importantInfo(MessageFormat.format("{0} image(s) transfered for browser \"{1}\"", 
                                                  new Object[]{new Integer(imageParameterCounter).toString(),
                                                               browser.getId()}));

        // Resetting here keeps the counts per browser. Without the reset, the next browser's
        // comparison would include this browser's successes and always mismatch.
        parameterCounter      = 0;
        imageParameterCounter = 0;
        valueParameterCounter = 0;
    }

    /**
     * Stores one value parameter's design-specific css value under the parameter id and counts it
     * as processed.
     */
    private void processParameter(final IPortalCssValueParameter param, final IPortalDesign design, 
                                   final Properties prop, final ZipOutputStream portalZos) {
        try {
            final String valParamId = param.getId();
            String valParamValue = null;
            // A NullPointerException from this lookup is treated as no value being defined. It is
            // logged, and the parameter is skipped without being counted.
            try {
            valParamValue = param.getDesignSpecificCssValue(design.getDesignInfo());
            } catch (final NullPointerException ex) {
                    logger.error(MessageFormat.format("No css value defined for value parameter \"{0}\" for browser \"{1}\" in design \"{2}\". Unable to process this parameter.", 
                                                      new Object[]{param.getId(), param.getBrowserDescriptor().getId(),
                                                                   design.getId()}));
                    return;
            }

            // If the lookup returned null, setProperty throws. The outer catch logs that exception
            // and the counter stays unchanged.
            prop.setProperty(valParamId, valParamValue);
            // The counter is incremented only after the property is stored, so it counts stored
            // values only.
            ++valueParameterCounter;
            logger.debug(MessageFormat.format("Parameter \"{0}\" transfered with value \"{1}\" for browser \"{2}\".", 
                                              new Object[]{param.getId(), valParamValue, 
                                                           param.getBrowserDescriptor().getId()}));
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Exception caught during processing parameter \"{0}\": {1}", 
                                              new Object[]{param.getId(), ex.getMessage()}), ex);
        }
    }

    /**
     * Stores one declaration parameter's css value as a string under its id. For image parameters
     * it also copies the image files into the portal zip.
     */
    private void processParameter(final IPortalCssDeclarationParameter param, final IPortalDesign design, 
                                   final Properties prop, final ZipOutputStream portalZos) {
        try {
            final String parameterId = param.getId();
            String parameterValue = null;
            try {
                // The cast requires the concrete CssDeclarationParameter class. Any other
                // implementation throws ClassCastException, which the outer catch logs without
                // counting the parameter.
                final CssDeclarationParameter declParam = (CssDeclarationParameter) param;
                // A null css value makes toString throw. That exception, like a
                // NullPointerException raised inside the lookup, is handled by the catch below.
                parameterValue = declParam.getCssValueOfProperty(design.getDesignInfo(), false).toString();
            } catch (final NullPointerException ex) {
                    logger.error(MessageFormat.format("No css value defined for parameter \"{0}\" for browser \"{1}\" in design \"{2}\". Unable to process this parameter.",
                                                      new Object[]{param.getId(), param.getBrowserDescriptor().getId(), 
                                                                   design.getId()}));
                return;
                }

            prop.setProperty(parameterId, parameterValue);
            ++parameterCounter;
            logger.debug(MessageFormat.format("Parameter \"{0}\" transfered with value \"{1}\" for browser \"{2}\".", 
                                              new Object[]{parameterId, parameterValue, param.getBrowserDescriptor().getId()}));

            // Images are processed only after the value has been stored and counted. An image that
            // cannot be written is logged in processImage and does not lower parameterCounter.
            if (param instanceof IPortalCssDeclarationPortalImageParameter) {
                processImage((IPortalCssDeclarationPortalImageParameter)param, design, portalZos);
            }

        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Exception caught during processing parameter \"{0}\": {1}", 
                                              new Object[]{param.getId(), ex.getMessage()}), ex);
        }
    }

    /**
     * Copies an image parameter's resource for every text direction except UNKNOWN into the portal
     * zip. Each image goes to the relative path the data manager gives for that direction.
     */
    private void processImage(final IPortalCssDeclarationPortalImageParameter iParam, final IPortalDesign design, 
                              final ZipOutputStream portalZos) {
        InputStream is        = null;
        String imagePath = null;
        final TextDirection[] textDirections = TextDirection.getAllTextDirections();
        for (int ii=0; ii<textDirections.length; ii++) {
            if (textDirections[ii] != TextDirection.UNKNOWN) {
                is = dataManager.getImageResource(design.getDesignInfo(), textDirections[ii], iParam);
                // A null stream means there is no image for this direction. It is logged as an
                // error and the loop continues with the next direction.
                if (is != null) {
                    imagePath = dataManager.getRelativeImagePath(textDirections[ii], iParam);
                    try {
                        // The counter grows per written image, so a parameter with images for two
                        // text directions adds 2.
                        putZipEntry(portalZos, imagePath, is);
                        ++imageParameterCounter;
                        logger.info(MessageFormat.format("Image resource for image parameter \"{0}\" and text direction \"{1}\" transfered.", 
                                                         new Object[]{iParam.getId(), textDirections[ii].toString()}));
        }
        catch(final Exception ex) {
                        // Any failure while writing the entry is logged with the same message as a
                        // missing image.
                        logger.error(MessageFormat.format("No Image found for image parameter \"{0}\" in design \"{1}\" and in browser \"{2}\" for text direction \"{3}\".", 
                                                          new Object[]{iParam.getId(), design.getId(), 
                                                                       iParam.getBrowserDescriptor().getId(), 
                                                                       textDirections[ii].toString()}));
                    }
                } else {
                    logger.error(MessageFormat.format("No Image found for image parameter \"{0}\" in design \"{1}\" and in browser \"{2}\" for text direction \"{3}\".", 
                                                      new Object[]{iParam.getId(), design.getId(), 
                                                                   iParam.getBrowserDescriptor().getId(), 
                                                                   textDirections[ii].toString()}));
                }
            }
        }
    }

     /**
      * Writes a complete entry from a byte array; the zip stream itself stays open for further
      * entries. If the name is already used in the archive, putNextEntry throws ZipException,
      * which propagates to the caller.
      */
     private void putZipEntry(final ZipOutputStream zos, final String filePath, final byte[] bytes) throws Exception {
        zos.putNextEntry(new ZipEntry(filePath));
        zos.write(bytes);
        zos.closeEntry();
    }
    
    /**
     * Writes a Properties object as one entry, replacing a null comment with an empty string.
     * Properties.store flushes the zip stream but leaves it open, so closeEntry can still follow.
     */
    private void putZipEntry(final ZipOutputStream zos, final String filePath, final Properties prop, String comment) throws Exception {
        if (comment == null){
            comment = new String();
        }
        zos.putNextEntry(new ZipEntry(filePath));
        prop.store(zos, comment);
        zos.closeEntry();
    }

    /**
     * Copies the input stream into the entry byte by byte until read returns -1. Closing the input
     * stream is left to the caller.
     */
    private void putZipEntry(final ZipOutputStream zos, final String filePath, final InputStream is) throws Exception {
        zos.putNextEntry(new ZipEntry(filePath));
        int c;
        while ((c=is.read()) != -1) {
            zos.write(c);
        }
        zos.closeEntry();
     }
}
