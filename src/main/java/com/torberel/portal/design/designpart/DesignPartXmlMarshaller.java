/*
 * Reads and writes design parts as XML through a persistency manager obtained from the
 * XmlMarshaller base class, and loads their metadata from properties streams. Reading runs the
 * parse through one shared SAX handler, which builds a DesignPart from browser sections,
 * declaration sequences and their ancestor links and contents. Writing turns a DesignPart into a
 * DOM document using the same short tag names, serializes it to bytes and passes the persistency
 * manager an input stream over them. Update, insert and delete first check whether modification is
 * allowed. All public methods are synchronized because the handler and the current info field are
 * shared between calls.
 */
package com.torberel.portal.design.designpart;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationItem;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.LinkableGenericDesignParameter;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.PortalDesignVersionInfo;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.marshaller.XmlMarshaller;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterIsAlreayContainedException;
import com.torberel.portal.design.persistency.IDesignpartPersistencyManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/**
 * This class handles XML operations on the designpart files. 
 */
public class DesignPartXmlMarshaller extends XmlMarshaller implements
    IDesignpartMarshaller {
    private DesignpartManager designpartManager; // parent manager
    /**
     * One handler instance is reused for every parse and keeps the last built design part until
     * getDesignpart takes it, so parses must not overlap.
     */
    private ContentHandler designPartContentHandler; // used for parsing designpart documents
    /**
     * Set only for the length of a parse in getDesignpart; startDocument and getSubdesignparts
     * read it, so calling either outside a parse sees null.
     */
    private IPortalDesignPartInfo designpartInfo = null; // contains meta-information about current designpart
    private DesignPartSerializer serializer; // used for serialization of designparts
    private ILogger logger = LogManager.getLogger("designPartMarshallerLogger"); // used for logging

    private final static String CONFIG_FILE = "/META-INF/services/DesignPartXmlMarshallerConfiguration.properties"; //$NON-NLS-1$

    /** 
     * Constructor DesignPartXmlMarshaller
     * @param designpartManager parentManager
     * @param browserDescriptorHandler handler for browser descriptors
     * @throws MarshallerException
     */
    public DesignPartXmlMarshaller(
        DesignpartManager designpartManager,
        IBrowserDescriptorHandler browserDescriptorHandler) throws MarshallerException {

        // Passes a null persistency manager to the main constructor; what the base class does with
        // it is decided there.
        this(null, designpartManager, browserDescriptorHandler);
    }

    /** 
     * Constructor DesignPartXmlMarshaller
     * @param pManager persistency manager
     * @param designpartManager parent manager
     * @param browsers browser descriptor handler
     * @throws MarshallerException
     */
    public DesignPartXmlMarshaller(
        IDesignpartPersistencyManager pManager,
        DesignpartManager designpartManager,
        IBrowserDescriptorHandler browsers)
        throws MarshallerException {

        super(pManager, browsers, CONFIG_FILE);
        if (logger.doLog(LogLevel.INFO))
            logger.info(
                new StringBuffer(128).append("Setting up designpartXmlMarshaller with configFile \"")
                .append(CONFIG_FILE).append('"'));
        this.designpartManager = designpartManager;
        // The handler is registered with the base class here, so every later parse call feeds its
        // SAX events into this handler.
        designPartContentHandler = new DesignPartContentHandler();
        // A fresh LocatorImpl gives the handler a locator even before a parser supplies its own.
        designPartContentHandler.setDocumentLocator(new LocatorImpl());
        setContentHandler(designPartContentHandler);
        serializer = new DesignPartSerializer();
    }

    /**
     * Returns an array of available designpart ids
     */
    public synchronized String[] getAvailableDesignparts() {
        // The base class stores the manager under a general type, so each use casts it to the
        // design part manager interface.
        return ((IDesignpartPersistencyManager)getPersistencyManager()).getAvailableDesignParts();
    }

    /** 
     * Returns a DesignPartInfo object for designpart designPartId or <code>null</code>
     * if info object could not be retrieved.
     * @param designPartId designpart id
     */
    public synchronized IPortalDesignPartInfo  getDesignPartInfo(String designPartId){
        IPortalDesignPartInfo designpartInfo = null;
        try{
            Properties designPartMetaData = new Properties();
            // The metadata stream is read as standard Java properties; a missing stream or an I/O
            // failure lands in the generic catch below and leads to a null result.
            designPartMetaData.load(((IDesignpartPersistencyManager)getPersistencyManager()).getDesignPartInfo(designPartId));
            String[] versionStrings = null;
            // The "versions" property is a comma-separated list. For example "1.0,2.0,1.0" yields
            // the tokens "1.0" and "2.0" once each, because they pass through a HashSet, and the
            // resulting array order is not tied to the order in the file.
            String versionString = designPartMetaData.getProperty("versions");
            if (versionString != null){
                Set versionSet = new HashSet();
                // Only the whole string is trimmed; a value such as "a, b" yields the token " b"
                // with its leading space.
                StringTokenizer st = new StringTokenizer(versionString.trim(),",");
                while(st.hasMoreTokens()){
                    versionSet.add(st.nextToken());
                }
                versionStrings = (String[])versionSet.toArray(new String[versionSet.size()]);
            }
            else{
                // Without a "versions" property the info gets an empty version array, not null.
                versionStrings = new String[] {};
            }
            IPortalDesignVersionInfo[] versions = new IPortalDesignVersionInfo[versionStrings.length];
            int i=versions.length;
            // Counts down from the last index to zero, parsing each version string into the slot
            // with the same index.
            while(--i >= 0){
                if (versionStrings[i] != null)
                    versions[i] = PortalDesignVersionInfo.parse(versionStrings[i]);
            }
            // Boolean.valueOf gives true only for the text "true" in any case, so a missing or
            // misspelled flag reads as false. The "sdps" and "sdps_autoload" properties are handed
            // to Subdesignpart to build the subdesign part list.
            designpartInfo = new DesignPartInfo(
                  designPartId,
                  designPartMetaData.getProperty("name"),
                  designPartMetaData.getProperty("description"),
                  designPartMetaData.getProperty("version"),
                  Boolean.valueOf(designPartMetaData.getProperty("autoload")), // will return false if this property is not found
                  Boolean.valueOf(designPartMetaData.getProperty("hasBrowserDependancy")), // will return false if this property is not found
                  Boolean.valueOf(designPartMetaData.getProperty("isSAPDesignpart")),// will return false if this property is not found
                  Boolean.valueOf(designPartMetaData.getProperty("pns") ),
                  Subdesignpart.createSubdesignparts(designPartMetaData.getProperty("sdps"),designPartMetaData.getProperty("sdps_autoload"),null),
                  versions
                  );
        }
        catch (RuntimeException ex){
            // Unchecked exceptions pass straight through to the caller; only checked ones are
            // logged and turned into a null result.
            throw ex;
        }
        catch (Exception ex){
            if (logger.doLog(LogLevel.ERROR))
                logger.error(
                    new StringBuffer(128).append("Unable to get designpart info for designpart \"")
                    .append(designPartId).append("\" due to: ").append(ex.getMessage()),ex);
        }
        // Reached with null whenever loading failed, so callers must check the result for null.
        if (designpartInfo == null){
                if (logger.doLog(LogLevel.ERROR))
                    logger.error(
                        new StringBuffer(128).append("No designpartInfo available for designpartId \"")
                        .append(designPartId).append("\"."));
        }
        else{
            if (logger.doLog(LogLevel.DEBUG))
                logger.debug(
                    new StringBuffer(128).append("DesignpartInfo with id \"")
                    .append(designPartId).append("\" created: ").append(designpartInfo));
        }
        return designpartInfo;
    }

    /** 
     * @see com.torberel.portal.design.designpart.IDesignpartMarshaller#getDesignpart(com.torberel.portal.design.designpart.DesignPartInfo)
     */
    public synchronized DesignPart getDesignpart(DesignPartInfo designPartInfo)
    throws MarshallerException {
        // Both the info and a non-empty id are required before the persistency manager is asked
        // for the document.
        if (designPartInfo == null)
            throw new IllegalArgumentException("designPartInfo must not be null.");
        String designPartId = designPartInfo.getId();
        if (designPartId == null || designPartId.length() == 0)
            throw new IllegalArgumentException(
                new StringBuffer().append("InvalidDesignPartId: \"")
                .append(designPartId).append("\".").toString());        
        InputStream is = ((IDesignpartPersistencyManager)getPersistencyManager()).getDesignPart(designPartInfo);
        if (is == null){
            if (logger.doLog(LogLevel.ERROR))
                logger.error(
                    new StringBuffer(128).append("No InputStream available for designpart \"")
                    .append(designPartId).append("\"."));
            // A missing document is reported as null, not as an exception, so a null return means
            // "not found" and a MarshallerException means "found but unreadable".
            return null;
        }
        // The handler's startDocument builds the new DesignPart around this info, so it must be
        // set before parse and cleared afterwards, even when parsing fails.
        this.designpartInfo = designPartInfo;
        try {
            // A parse exception is logged and rethrown as a MarshallerException, so the caller
            // never gets a partly filled design part.
            parse(is);
        } catch (Exception ex) {
            logger.error("Exception caught while parsing designpart document: "+ex.getMessage(),ex);
            throw new MarshallerException("Exception caught while parsing designpart document: "+ex.getMessage());
        } finally {
            this.designpartInfo = null;
        }
        // Hands over the built design part and clears the handler's reference, so a second call
        // without a new parse returns null.
        return ((IDesignPartSource)designPartContentHandler).getDesignPart();
    }

    /**
     * Update the designpart info object 
     * @param designPartInfo
     * @param preview if true only a preview version can be saved. Otherwise a live version can be saved.
     * @throws CannotPersistItemException if an input/output or other exception occurrs
     */
    public synchronized void updateDesignPartInfo(IPortalDesignPartInfo designPartInfo, boolean preview)
    throws CannotPersistItemException {
        ((IDesignpartPersistencyManager)getPersistencyManager()).updateDesignPartInfo(designPartInfo, preview);
    }

    /** 
     * Saves the designpart, or only its info object if just the info has been modified.
     */
    public synchronized void updateDesignPart(DesignPart designPart, boolean preview)
        throws CannotPersistItemException {
       // A design part that may not be modified is skipped without an exception; the caller gets
       // no sign that nothing was saved apart from a warning in the log.
       if (!checkModificationAllowed(designPart.getDesignpartInfo()))
           return;
        try {
            // When the content is unchanged, only the info is saved, and only if its own modified
            // flag is set. Debug messages are written only for live saves.
            if (!(designPart.hasModified())){
                if (logger.doLog(LogLevel.DEBUG) && !preview)
                    logger.debug(
                        new StringBuffer(128).append("Designpart \"")
                        .append(designPart.getId()).append("\" has not been modified. Save is not required."));
                if (((DesignPartInfo)designPart.getDesignpartInfo()).hasModified()){
                    ((IDesignpartPersistencyManager)getPersistencyManager()).updateDesignPartInfo(designPart.getDesignpartInfo(), preview);
                    // The info's modified flag is cleared only after a live save; after a preview
                    // save it stays set, so a later live save still writes it.
                    if (!preview){
                        ((DesignPartInfo)designPart.getDesignpartInfo()).resetModified();
                        if (logger.doLog(LogLevel.DEBUG) && !preview)
                            logger.debug(
                                new StringBuffer(128).append("DesignpartInfo for designpart \"")
                                .append(designPart.getId()).append("\" has been saved."));
                    }
                }
                else{
                    if (logger.doLog(LogLevel.DEBUG) && !preview)
                        logger.debug(                   
                            new StringBuffer(128).append("DesignpartInfo for design \"")
                        .append(designPart.getId()).append("\" has not been modified. No save required."));
                }
                return;
            }
            ((IDesignpartPersistencyManager)getPersistencyManager()).updateDesignPart(designPart.getDesignpartInfo(),serializer.accept(designPart),preview);
            // As with the info-only path, both modified flags are reset only for live saves, so
            // preview saves never mark the part as saved.
            if (!preview){
                designPart.resetModified();
                ((DesignPartInfo)designPart.getDesignpartInfo()).resetModified();
            }
            if (logger.doLog(LogLevel.DEBUG) && !preview)
                logger.debug(new StringBuffer(128).append("Designpart \"")
                    .append(designPart.getId()).append("\" has been saved"));
        } catch (MarshallerException ex) {
            // A serialization failure is logged and reported to the caller as a persistence
            // failure. The modified flags stay set.
            logger.error("MarshallerException caught during updating designpart: "+ex.getMessage());
            throw new CannotPersistItemException("Unable to serialize designpart \"" + designPart.getId() + "\".", preview);
        }
        return;
    }

    /**
     * Deletes the designpart from the persistence layer if modification is allowed.
     */
    public synchronized void deleteDesignpart(IPortalDesignPartInfo designPartInfo, boolean preview)
        throws CannotDeleteItemException {
        // Deletion silently does nothing when modification is not allowed.
        if (checkModificationAllowed(designPartInfo))
            ((IDesignpartPersistencyManager)getPersistencyManager()).deleteDesignPart(designPartInfo, preview);
    }

    /** 
     * Creates a new designpart for the persistence layer.
     * @param designPart designpart
     * @throws CannotPersistItemException if an input/output or other exception occurrs
     */
    public synchronized void insertDesignpart(DesignPart designPart, boolean preview)
    throws CannotPersistItemException {
        // Insertion is skipped without an exception when modification is not allowed; a
        // serialization failure is logged and reported as a persistence failure.
        if (checkModificationAllowed(designPart.getDesignpartInfo()))
            try {
                ((IDesignpartPersistencyManager)getPersistencyManager()).insertDesignPart(designPart.getDesignpartInfo(),serializer.accept(designPart), preview);
            } catch (MarshallerException ex) {
                logger.error("MarshallerException caught during inserting designpart: "+ex.getMessage());
                throw new CannotPersistItemException("Unable to serialize designpart \"" + designPart.getId() + "\".", preview);
            }
    }

    /**
     * Returns true when Configuration reports an in-house setup or when the info is not flagged as
     * a protected design part; otherwise it logs a warning and returns false. A null info causes a
     * NullPointerException in the flag check unless the setup is in-house.
     */
    private boolean checkModificationAllowed(IPortalDesignPartInfo designPartInfo){
        if (Configuration.getInstance().getInhouse() || !designPartInfo.isSapDesignPart())
            return true;
        if (logger.doLog(LogLevel.WARNING)) 
            logger.warning(new StringBuffer(128).append("Unable to process designpart \"")
                    .append(designPartInfo.getId())
                    .append("\". This designpart is owned by SAP and can not be modified."));
        return false;
    }

    /**
     * Element names shared by the parser and the serializer; changing one breaks reading of
     * documents already stored with the old name.
     */
    interface IDesignPartTagNames{
        String DESIGN_PART = "themepart";
        String BROWSER = "b";
        String SEQUENCE = "p";
        String LINK = "l";
        String CONTENT = "c";
        String DESIGN_PART_LINK = "ldp";
        String DESIGN_LINK = "ld";
    }

    /**
     * Lets getDesignpart fetch the result from the handler, which is held under the general
     * ContentHandler type.
     */
    interface IDesignPartSource {
        DesignPart getDesignPart();
    }

    /**
     * Handles SAX events generated during parsing an XML DesignPart content for 
     * the designpart object model.
     */
    private class DesignPartContentHandler implements ContentHandler, IDesignPartSource {
        /**
         * Kept from setDocumentLocator; no other handler method here reads it.
         */
        private Locator locator = null;
        /**
         * The browser of the current "b" element, or null outside one or when its id was unknown;
         * every nested element is ignored while it is null.
         */
        private IBrowserDescriptor browserDescriptor = null;
        private DesignPart designPart = null;
        /**
         * The sequence of the current "p" element; link and content elements attach to it and fail
         * with IllegalStateException when it is null.
         */
        private CssDeclarationSequence seq = null;

        /**
         * Method setDocumentLocator
         * @param locator
         */
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        /**
         * Method startDocument
         */
        public void startDocument() {
            // Builds a new DesignPart for each document from the info set in getDesignpart, so a
            // parse started any other way finds that info null.
            designPart = new DesignPart(
                (DesignPartInfo)designpartInfo,
                designpartManager,
                getBrowsers());
            // The ready state is raised once at the start and once at the end of a document, so a
            // part whose parse stopped early has been raised only once.
            designPart.incrementReadyState();
        }
        
        /**
         * endDocument
         */
        public void endDocument() {
            // The second raise of the ready state, reached only when the parser gets through the
            // whole document.
            designPart.incrementReadyState();
        }

        /**
         * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
         */
        public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes atts) {
            // Matches on the qualified name only, ignoring namespace and local name; unknown
            // elements are skipped without error.
            if (qName.equals(IDesignPartTagNames.DESIGN_PART)) 
                processDesignpart(atts);
            else if (qName.equals(IDesignPartTagNames.BROWSER)) 
                processBrowserSection(atts);
            else if (qName.equals(IDesignPartTagNames.SEQUENCE)) 
                processParameter(atts);
            else if (qName.equals(IDesignPartTagNames.LINK)) 
                processLink(atts);
            else if (qName.equals(IDesignPartTagNames.DESIGN_LINK))
                processDesignLink(atts);
            else if (qName.equals(IDesignPartTagNames.DESIGN_PART_LINK))
                processDesignPartLink(atts);
            else if (qName.equals(IDesignPartTagNames.CONTENT)) 
                processContent(atts);
         }

        /**
         * @see org.xml.sax.ContentHandler#endElement(String, String, String)
         */
        public void endElement(
            String uri,
            String localName,
            String qName) {
            // Closing a browser section or sequence clears it, so elements after the close tag
            // cannot attach to the closed section or sequence.
            if (qName.equals(IDesignPartTagNames.BROWSER)) {
                browserDescriptor = null;
            }
            else if (qName.equals(IDesignPartTagNames.SEQUENCE)) {
                seq = null;
            }
        }

        /**
         * Method characters
         * @param ch
         * @param start
         * @param length
         */
        public void characters(char[] ch, int start, int length) {}

        /**
         * Method skippedEntity
         * @param name
         */
        public void skippedEntity(String name) {}

        /**
         * Method ignorableWhitespace
         * @param ch
         * @param start
         * @param length
         */
        public void ignorableWhitespace(char[] ch, int start, int length) {}

        /**
         * Method processingInstruction
         * @param target
         * @param data
         */
        public void processingInstruction(String target, String data) {}

        /**
         * Method startPrefixMapping
         * @param prefix
         * @param uri
         */
        public void startPrefixMapping(String prefix, String uri) {}

        /**
         * Method endPrefixMapping
         * @param prefix
         */
        public void endPrefixMapping(String prefix) {}

        /**
         * Method getDesignPart
         * @return Returns the designPart.
         */
        public DesignPart getDesignPart() {
            DesignPart designPart = this.designPart;
            this.designPart = null;
            return designPart;
        }

        private void processDesignpart(Attributes atts) {
        }

        /**
         * Looks up the browser by the "id" attribute; an unknown id is logged and leaves
         * browserDescriptor null, which makes the handler skip the whole section up to its closing
         * tag.
         */
        private void processBrowserSection(Attributes atts) {
            browserDescriptor =
                getBrowsers().getBrowserDescriptor(atts.getValue("id"));
            if (browserDescriptor == null) {
                logger.error(
                    new StringBuffer()
                        .append("BrowserDescriptor for browserId \"")
                        .append(atts.getValue("id"))
                        .append("\" not found in designpart \"")
                        .append(designPart.getName())
                        .append("\". ")
                        .toString());
                return;
            }
            this.designPart.addBrowserSection(browserDescriptor);
        }

        /**
         * Creates a sequence from the "id" attribute and the subdesign parts named in "sdps",
         * takes its selector from "c", and sets from and to versions only when "f" and "t" are
         * present.
         */
        private void processParameter(Attributes atts) {
            if (browserDescriptor == null) {
                return;
            }
            try {
                seq =
                    new CssDeclarationSequence(
                        browserDescriptor,

                        this.designPart,
                        atts.getValue("id"),
                        getSubdesignparts(atts));
                seq.setSelector(atts.getValue("c"));
                if (atts.getValue("f") !=null) seq.setFromVersion(PortalDesignVersionInfo.parse(atts.getValue("f")));
                if (atts.getValue("t") !=null) seq.setToVersion(PortalDesignVersionInfo.parse(atts.getValue("t")));
                designPart.addCssDeclarationSequence(seq);
            }
            catch(PortalDesignException ex) {
                // The error message reads the id from the outer designpartInfo field, which is set
                // during a parse.
                logger.error(
                    new StringBuffer()
                    .append("Exception caught during initializing designpart \"")
                    .append(designpartInfo.getId())
                    .append("\" on sequence \"")
                    .append(atts.getValue("id"))
                    .append("\": ")
                    .append(ex.getMessage())
                    .toString(),
                    ex);
                // The exception is rethrown after logging, so it ends the whole parse;
                // getDesignpart then reports it as a MarshallerException.
                throw ex;
            }
        }

        /**
         * An "l" element appends an ancestor link of the unspecified kind, naming the target by
         * its trimmed "p" attribute; a missing "p" attribute causes a NullPointerException on
         * trim.
         */
        private void processLink(Attributes atts) {
            if (browserDescriptor == null) {
                return;
            }
            try {
                getSequence().appendAncestor(ParameterReference.UNSPECIFIED,atts.getValue("p").trim());
            } catch (ParameterIsAlreayContainedException ex) {
                // A duplicate link is only logged; parsing goes on and the rest of the sequence is
                // still read.
                logger.error(
                    new StringBuffer()
                        .append("ParameterIsAlreadyContainedException caught during initialization of Designpart \"")
                        .append(designPart.getName())
                        .append("\" and browserSection \"")
                        .append(browserDescriptor.getId())
                        .append("\" :")
                        .append(ex.getMessage())
                        .toString());
            }
        }

        /**
         * An "ld" element appends a link of the DESIGN kind; the serializer writes this element
         * for CssDeclarationParameter ancestors.
         */
        private void processDesignLink(Attributes atts) {
            if (browserDescriptor == null) {
                return;
            }
            try {
                getSequence().appendAncestor(ParameterReference.DESIGN,atts.getValue("p").trim());
            } catch (ParameterIsAlreayContainedException ex) {
                logger.error(
                    new StringBuffer()
                        .append("ParameterIsAlreadyContainedException caught during initialization of Designpart \"")
                        .append(designPart.getName())
                        .append("\" and browserSection \"")
                        .append(browserDescriptor.getId())
                        .append("\" :")
                        .append(ex.getMessage())
                        .toString());
            }
        }

        /**
         * An "ldp" element appends a link of the DESIGN_PART kind; the serializer writes this
         * element for ancestors that are other declaration sequences.
         */
        private void processDesignPartLink(Attributes atts) {
            if (browserDescriptor == null) {
                return;
            }
            try {
                getSequence().appendAncestor(ParameterReference.DESIGN_PART,atts.getValue("p").trim());
            } catch (ParameterIsAlreayContainedException ex) {
                logger.error(
                    new StringBuffer()
                        .append("ParameterIsAlreadyContainedException caught during initialization of Designpart \"")
                        .append(designPart.getName())
                        .append(" and browserSection \"")
                        .append(browserDescriptor.getId())
                        .append("\" :")
                        .append(ex.getMessage())
                        .toString());
            }
        }

        /**
         * Each "c" element becomes a declaration item with a fresh id from the design part
         * manager, property "p" and value "v"; "imp" is true only for the text "true", and a
         * missing "imp" means false.
         */
        private void processContent(Attributes atts) {
            if (browserDescriptor == null) {
                return;
            }
            CssDeclarationItem declItem = new CssDeclarationItem(designpartManager.getNextContentId(),this.designPart,atts.getValue("p"),atts.getValue("v"));
            declItem.setImportant(Boolean.valueOf(atts.getValue("imp")));
            getSequence().appendAncestor(declItem, -1);
        }

        private CssDeclarationSequence getSequence() {
            if (seq == null) throw new IllegalStateException("sequence is null.");
            return seq;
        }
    }

    /**
     * Resolves the "sdps" attribute against the subdesign parts of the current info, so it needs
     * designpartInfo set; without the attribute it returns an empty array.
     */
    private IPortalSubdesignpart[] getSubdesignparts(Attributes atts){
        IPortalSubdesignpart[] subdesignparts;
        String subdesignpartsString = atts.getValue("sdps");
        if (subdesignpartsString != null)    
            subdesignparts = Subdesignpart.getSubdesignparts(subdesignpartsString, ((DesignPartInfo)designpartInfo).getSubdesignparts());
        else{
            subdesignparts = new IPortalSubdesignpart[0];
        }
        return subdesignparts;
    }

    /**
     * Transforms a DesignPart object to XML text.
     */
    private class DesignPartSerializer {
        /**
         * Rebuilt for each call of accept, so the helper methods below always add to the document
         * of the design part being written.
         */
        private Document doc = null;

        public InputStream accept(DesignPart designPart)
            throws MarshallerException {
            doc = getNewDocument();
            Element designPartElement =
                doc.createElement(IDesignPartTagNames.DESIGN_PART);

            // Browser sections go into a TreeSet keyed by browser id, so the output order is the
            // same whatever order the design part returns them in.
            BrowserSection[] browserSections = designPart.getBrowserSections();
            // browser sections are written sorted by browser id
            SortedSet ss = new TreeSet(new Comparator(){
                public int compare(Object o1, Object o2){
                    int result = ((BrowserSection)o1).getBrowserDescriptor().getId().compareTo(((BrowserSection)o2).getBrowserDescriptor().getId());
                    // A TreeSet treats a comparison of zero as equal, so a second section with the
                    // same browser id is not added and only the first one found is written; the
                    // error is logged only when they are different objects.
                    if (result == 0 && o1 != o2){
                        if (logger.doLog(LogLevel.ERROR))
                            logger.error(
                                new StringBuffer(128).append("BrowserDesciptor \"")
                                .append(((BrowserSection)o1).getBrowserDescriptor().getId())
                                .append("\" is contained twice in the same designpart"));
                    }
                    return result;
                }});
            for (int i = 0; i < browserSections.length; i++) 
                ss.add(browserSections[i]);
            Iterator iter = ss.iterator();
            while (iter.hasNext()) 
                accept(designPartElement, (BrowserSection)iter.next());
            
            doc.appendChild(designPartElement);

            BufferedOutputStream os = null;
            ByteArrayOutputStream bos= null;
            BufferedInputStream is = null;
            ByteArrayInputStream bis = null;
            try {
                // The document is serialized into memory, and the returned stream reads those
                // bytes, so the caller gets a complete document that no longer depends on the DOM.
                bos = new ByteArrayOutputStream(); 
                os = new BufferedOutputStream(bos);
                if (logger.doLog(LogLevel.DEBUG))
                    logger.debug(new StringBuffer(128).append("Serializing designpart \"")
                        .append(designPart.getId()).append(" \"."));
                XMLSerializerWrapper.serialize(doc, os);
                os.flush();
                bos.flush();
                // The byte array is taken before the finally block closes the output streams, so
                // closing them does not affect the returned stream.
                bis = new ByteArrayInputStream(bos.toByteArray());
                is = new BufferedInputStream(bis);    
            }
            catch (IOException ex) {
                throw new MarshallerException(new StringBuffer()
                    .append("IOException caught during serialization of DesignPart \"")
                    .append(designPart.getId())
                    .append("\": ")
                    .append(ex.getMessage())
                    .toString());
            }
            finally {
                try {
                    if (bos != null) bos.close();
                    if (os != null) os.close();
                }
                catch (IOException ex) {
                    throw new MarshallerException(new StringBuffer()
                        .append("IOException caught during serialization of the DesignPart \"")
                        .append(designPart.getId())
                        .append("\". Unable to close output stream: ")
                        .append(ex.getMessage())
                        .toString());
                }
            }
            // Returns null only if an exception was thrown before the stream was built, and that
            // case has already left through the exception.
            return is;
        }
        
        /**
         * Writes a "b" element with the browser id and one "p" child for each parameter; every
         * parameter must be a CssDeclarationSequence, or the cast fails.
         */
        private void accept(Element parentElement, BrowserSection browserSection) {
            Element browserSectionElement = doc.createElement(IDesignPartTagNames.BROWSER);
            browserSectionElement.setAttribute("id", browserSection.getBrowserDescriptor().getId());
            GenericDesignParameter[] parameters = (browserSection).getParameters(false);
            for (int i = 0; i < parameters.length; i++) 
                accept(browserSectionElement, (CssDeclarationSequence)parameters[i]);
            
            parentElement.appendChild(browserSectionElement); 
        }

        /**
         * "id" and "sdps" are always written, while "c", "f" and "t" only when set, so reading the
         * result back leaves the missing selector and versions unset.
         */
        private void accept(Element parentElement, CssDeclarationSequence sequence) {
            Element designPartParameterElement = doc.createElement(IDesignPartTagNames.SEQUENCE);
            designPartParameterElement.setAttribute("id", sequence.getId());
            designPartParameterElement.setAttribute("sdps",Subdesignpart.getSubdesignpartString(sequence.getSubdesignparts()));
            if (sequence.getSelector() != null && sequence.getSelector().length() > 0)
                designPartParameterElement.setAttribute("c", sequence.getSelector()); 
            if (sequence.getFromVersion() != null) designPartParameterElement.setAttribute("f", sequence.getFromVersion().toVersionString());
            if (sequence.getToVersion() != null) designPartParameterElement.setAttribute("t", sequence.getToVersion().toVersionString());
            LinkableGenericDesignParameter[] ancestors = sequence.getAncestors();
            if (ancestors != null){
                for (int i = 0; i < ancestors.length; i++) {
                    Element ancElement;
                // Each ancestor is written as the element that processContent or one of the link
                // handlers reads back: items become "c" with property, value and importance; the
                // others become "ld", "ldp" or "l" carrying the target id in "p".
                if (ancestors[i] instanceof IPortalCssDeclarationItem){
                        IPortalCssDeclarationItem contentParameter = (IPortalCssDeclarationItem)ancestors[i];
                        ancElement = doc.createElement(IDesignPartTagNames.CONTENT);
                        ancElement.setAttribute("p", contentParameter.getCssProperty());
                        ancElement.setAttribute("v", contentParameter.getCssValue());
                        ancElement.setAttribute("imp",String.valueOf(contentParameter.isImportant()).toString());
                    }
                    else{
                        // The instanceof checks run in this order, so an ancestor that is both a
                        // CssDeclarationParameter and a declaration sequence is written as "ld".
                        if (ancestors[i] instanceof CssDeclarationParameter)
                            ancElement = doc.createElement(IDesignPartTagNames.DESIGN_LINK);
                        else if (ancestors[i] instanceof IPortalCssDeclarationSequence)
                            ancElement = doc.createElement(IDesignPartTagNames.DESIGN_PART_LINK);
                        else
                            ancElement = doc.createElement(IDesignPartTagNames.LINK);
                        ancElement.setAttribute("p", ancestors[i].getId());
                    }
                    designPartParameterElement.appendChild(ancElement);
                }
            }
            parentElement.appendChild(designPartParameterElement);
        }

    }
}
