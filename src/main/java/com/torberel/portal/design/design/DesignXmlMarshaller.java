package com.torberel.portal.design.design;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.DesignInfoNotFoundException;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.ItemDoesNotExistException;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.marshaller.XmlMarshaller;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.persistency.IDesignPersistencyManager;
import com.torberel.portal.design.persistency.PersistencyManagerException;
import com.torberel.portal.design.util.CriticalStringEliminator;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * This is the Marshaller implementation for the design domain. <br>
 * It is responsible to parse a design document read from
 * <code>InputStream</code> and then deliver a corresponding
 * designtree composed of
 * <code>BrowserSection</code>s and
 * <code>DesignParameter</code>s.
 * <p>
 * The design document has the following structure:
 * 
 * <PRE>
 * &lt;!ELEMENT designParameters (b+)&gt;
 * &lt;!ELEMENT b (p*)&gt;
 * &lt;!ATTLIST b
 * <p> id CDATA #REQUIRED&gt;
 * &lt;!ELEMENT p EMPTY&gt;
 * &lt;!ATTLIST p
 * <p> id CDATA #REQUIRED
 * <br> v CDATA #IMPLIED
 * <br> d CDATA #IMPLIED&gt;
 * </PRE>
 * <p>
 * <br> The attributes have the following semantics:
 * <p>
 * <br> p.id Contains the ID of this <code>DesignParameter</code>.
 * <br> p.v Contains the value of this <code>DesignParameter</code>.
 * <br> p.d Contains an optional description for this
 * <code>DesignParameter</code>.
 * <p>
 * 
 * <br> b.id Contains the unique ID of this <code>BrowserSection</code>.
 * 
 * <br> <br>
 * 
 * <br>
 * @see BrowserSection
 * 
 * @see DesignParameter
 */
public class DesignXmlMarshaller extends XmlMarshaller implements IDesignMarshaller {

	/**
	 * Relative to the classpath root; handed to the superclass constructor, which loads the
	 * marshaller configuration from it.
	 */
	private static final String CONFIG_FILE = "/META-INF/services/DesignXmlMarshallerConfiguration.properties";
	/**
	 * One handler instance per marshaller; its state lives between parse and getDesign, so callers
	 * of parse must hold this object's lock.
	 */
	private ContentHandler designContentHandler;
	private DesignSerializer serializer;
	private IBrowserDescriptorHandler browserDescriptorHandler;
	private ILogger logger = LogManager.getLogger("designMarshallerLogger");

	/**
	 * Contructor of
	 * <code>DesignXmlMarshaller</code> without a persistency manager.
	 * <br>
	 * @param browserDescriptorHandler  reference to the
	 * <code>IBrowserDescriptorHandler</code>.
	 * @throws MarshallerException
	 */
	public DesignXmlMarshaller(IBrowserDescriptorHandler browserDescriptorHandler) throws MarshallerException {
		// With a null persistency manager, every method that calls getPersistencyManager() depends
		// on how the superclass handles the missing manager.
		this(null, browserDescriptorHandler);
	}

	/**
	 * Contructor of DesignXmlMarshaller.<p>
	 * @param persistencyManager  reference to the
	 * <code>IDesignPersistencyManager</code>.
	 *
	 * @param browsers  reference to the
	 * <code>IBrowserDescriptorHandler</code>.
	 */
	public DesignXmlMarshaller(IDesignPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers) throws MarshallerException {
		super(persistencyManager, browsers, CONFIG_FILE);
		browserDescriptorHandler = browsers;
		// Created before setContentHandler so the parser never sees a null handler.
		designContentHandler = new DesignContentHandler();
		//set the content handler
		setContentHandler(designContentHandler);
		//create the design serializer.
		serializer = new DesignSerializer();
	}

	public void clearCache(String designId) {
		getPersistencyManager().clearCache(designId);
		if (logger.doLog(LogLevel.INFO))
			logger.info("Cache cleared for design \"" + designId + "\".");
	}

	/**
	 * Reads the stored properties of the given design and builds its design info.
	 * @param designId
	 * @return the design info, or null if the properties could not be read.
	 */
	synchronized public IPortalDesignInfo getDesignInfo(final String designId) {
		// Unlike the other debug calls, this one is not guarded by doLog, so the message is built
		// on every call.
		logger.debug(new StringBuffer(128).append("Request for designInfo for design \"").append(designId).append("\" received."));
		InputStream is = null;
		is = new BufferedInputStream(((IDesignPersistencyManager) getPersistencyManager()).getDesignInfo(designId));
		try {
			Properties designInfoData = new Properties();
			designInfoData.load(is);
			// A missing or non-"true" property yields false, since Boolean.valueOf only accepts
			// "true", ignoring case.
			boolean isTemplateDesign = Boolean.valueOf(designInfoData.getProperty(IDesignAttributes.SAP_DESIGN)).booleanValue();
			// A template design is its own source; any other design without the property falls
			// back to "sap_standard".
			String sourceTemplateDesignId = isTemplateDesign ? designId : designInfoData.getProperty(IDesignAttributes.SOURCE_TEMPLATE_DESIGN, "sap_standard");
			return DesignInfo.createDesignInfo(designId,
				designInfoData.getProperty(IDesignAttributes.NAME),
				sourceTemplateDesignId,
				designInfoData.getProperty(IDesignAttributes.VERSION),
				isTemplateDesign,
				Boolean.valueOf(designInfoData.getProperty(IDesignAttributes.VISIBILITY)).booleanValue(),
				Boolean.valueOf(designInfoData.getProperty(IDesignAttributes.DEFAULT)).booleanValue());
		} catch (DesignInfoNotFoundException ex) {
			// Rethrown unlogged ahead of the RuntimeException clause so a missing design does not
			// produce an error log entry.
			throw ex;
		} catch (IOException ex) {
			logger.error(new StringBuffer(128).append("Unable to get designInfo for design \"").append(designId).append("\" due to: ").append(ex), ex);
			// Only IO failures map to null; any other runtime failure is logged and propagates.
			return null;
		} catch (RuntimeException ex) {
			logger.error(new StringBuffer(128).append("Unable to get designInfo for design \"").append(designId).append("\" due to: ").append(ex), ex);
			throw ex;
		} finally {
			// Always true here, since is is assigned before the try; closing also releases the
			// persistency stream.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					logger.warning("Excetpion caught while closing input stream: " + ex);
				}
			}
		}
	}

	/**
	 * Delivers the design that is stored with the given
	 * <code>designInfo</code> parameter. The method invokes the
	 * <code>IDesignPersistencyManager</code> to get an inputstream pointing to the
	 * design, parses the stream to get the designtree. <br>
	 * Note that this method only reads the stream and may only be closed after
	 * parsing is finished.
	 * <p>
	 * @param designInfo  This
	 * <code>DesignInfo</code> is used to identify the
	 * design.
	 *
	 * @return The
	 * <code>Design</code> as designtree composed from
	 * <code>BrowserSection</code>s and
	 * <code>DesignParameter</code>s.
	 * 
	 * @throws MarshallerException
	 */
	synchronized public Design getDesign(final IPortalDesignInfo designInfo) throws MarshallerException {
		if (designInfo == null)
			throw new IllegalArgumentException("designInfo must not be null.");
		logger.debug(new StringBuffer(128).append("Request for design \"").append(designInfo.getId()).append("\" received."));
		InputStream is = ((IDesignPersistencyManager) getPersistencyManager()).getDesign(designInfo);
		if (is == null) {
			logger.error(new StringBuffer(128).append("InputStream for design \"").append(designInfo.getId()).append("\" is not available."));
			return null;
		} else {
			// When the persistency manager enables it, the raw stream is filtered before parsing;
			// otherwise it is parsed unchanged.
			InputStream newIs = ((IDesignPersistencyManager) getPersistencyManager()).isCrazyStringHandlingEnabled() ? CriticalStringEliminator.process(is) : is;
			// Fills designContentHandler; the method is synchronized so no other parse can replace
			// the handler's design before it is fetched.
			parse(newIs);
			// getDesign hands over the design and clears the handler's reference, so each parse
			// result can be fetched only once.
			Design design = ((IDesignSource) designContentHandler).getDesign();
			// Dereferenced before the null check below, so a null design fails here instead of
			// being logged.
			design.setDesignInfo(designInfo);
			if (design == null)
				logger.error("Unable to deliver design \"" + designInfo.getId() + "\".");
			return design;
		}
	}

	synchronized public void updateDesignInfo(IPortalDesignInfo designInfo, final boolean preview) throws CannotPersistItemException {
		((IDesignPersistencyManager) getPersistencyManager()).updateDesignInfo(designInfo, preview);
		// A preview save keeps the modified flag set so that a later non-preview save still
		// persists the info.
		if (!preview)
			((DesignInfo) designInfo).resetModified();
	}

	/**
	 * Updates the design with the given
	 * <code>Design</code>. <br> This is done in several steps:
	 * <ul>
	 * <li>serialize the design with the
	 * <code>DesignSerializer</code>. The
	 * returned <code>InputStream</code> is the input for the
	 * <code>IDesignPersistencyManager</code>.
	 * <li>invoke the
	 * <code>IDesignPersistencyManager.updateDesign(IPortalDesignInfo, InputStream, boolean)</code> on
	 * the serialized design.
	 * </ul>
	 * <p>
	 * @param design  the
	 * <code>Design</code> that has to be updated.
	 *
	 * @param preview  if set to true, the design is only updated in the preview
	 * section of the storage.
	 * 
	 * @throws CannotPersistItemException
	 */
	synchronized public void updateDesign(final Design design, final boolean preview) throws CannotPersistItemException {
		if (logger.doLog(LogLevel.DEBUG))
			logger.debug(new StringBuffer(128).append("Request for updating design \"").append(design.getId()).append("\" received."));
		if (checkModificationAllowed(design.getDesignInfo())) {
			try {
				// Serialization runs even when the design is unmodified; it also rejects a null
				// result before the modified check.
				InputStream is = serializer.accept(design);
				if (is == null)
					throw new CannotPersistItemException("Unable to serialize design \"" + design.getId() + "\".", preview);
				// An unmodified design skips the content write but may still persist changed
				// design info.
				if (!design.hasModified()) {
					if (logger.doLog(LogLevel.DEBUG))
						logger.debug(new StringBuffer(128).append("Design \"").append(design.getId()).append("\" has not been modified. No save required."));
					if (design.getDesignInfo().hasModified()) {
						updateDesignInfo(design.getDesignInfo(), preview);
						if (logger.doLog(LogLevel.DEBUG))
							logger.debug(new StringBuffer(128).append("DesignInfo for design \"").append(design.getId()).append("\" has been saved."));
					} else {
						if (logger.doLog(LogLevel.DEBUG))
							logger.debug(new StringBuffer(128).append("DesignInfo for design \"").append(design.getId()).append("\" has not been modified. No save required."));
					}
				} else {
					// Update first; if the storage reports the design missing, it is inserted
					// instead with itself as the template info.
					try {
						((IDesignPersistencyManager) getPersistencyManager()).updateDesign(design.getDesignInfo(), is, preview);
					} catch (ItemDoesNotExistException ex) {
						((IDesignPersistencyManager) getPersistencyManager()).insertDesign(design.getDesignInfo(), design.getDesignInfo(), is, preview);
					}

					// Modified flags are reset only after a real, non-preview save, matching
					// updateDesignInfo.
					if (!preview) {
						design.resetModified();
						((DesignInfo) design.getDesignInfo()).resetModified();
					}

					if (logger.doLog(LogLevel.DEBUG))
						logger.debug(new StringBuffer(128).append("Design \"").append(design.getId()).append("\" has been saved."));
				}
				//istream musn't be closed!!! 
			} catch (MarshallerException ex) {
				// Serialization failures are logged and reported to the caller as a persistence
				// failure.
				logger.error("MarshallerException caught during updating design \"" + design.getId() + "\" :" + ex.getMessage());
				throw new CannotPersistItemException("Unable to serialize design \"" + design.getId() + "\".", preview);
			}

		}
	}

	/**
	 * Inserts the given design into the design storage. Again the
	 * <code>DesignSerializer</code> is invoked to get the serialized
	 * representation of the design that is to be inserted. Then the
	 * <code>insertDesign</code> method of
	 * <code>IDesignPersistencyManager</code> is invoked with the serialize
	 * design and the designInfo for the new design. <br>
	 * It is assumed that a design with the same designId doesn't exist in the
	 * storage already.
	 * <p>
	 * @param design
	 * @param templateDesignInfo
	 * @param preview
	 */
	synchronized public void insertDesign(final Design design, final IPortalDesignInfo templateDesignInfo, final boolean preview) throws CannotPersistItemException {
		// Not guarded by doLog, so the message is built on every call.
		logger.debug(new StringBuffer(128).append("Request for inserting design \"").append(design.getDesignInfo().getId()).append("\" received."));
		// Silently does nothing, apart from a warning, when modification is not allowed.
		if (checkModificationAllowed(design.getDesignInfo())) {
			try {
				((IDesignPersistencyManager) getPersistencyManager()).insertDesign(design.getDesignInfo(), templateDesignInfo, serializer.accept(design), preview);
				//istream musn't be closed!!! 
			} catch (MarshallerException ex) {
				// Reported like in updateDesign: the caller gets a persistence failure.
				logger.error("MarshallerException caught during inserting design: " + ex.getMessage());
				throw new CannotPersistItemException("Unable to serialize design \"" + design.getDesignInfo().getId() + "\".", preview);
			}

		}
	}

	/**
	 * Not synchronized, unlike the other storage-changing methods.
	 */
	public void deleteDesign(IPortalDesignInfo designInfo) throws CannotDeleteItemException {
		logger.debug(new StringBuffer(128).append("Request for deleting design \"").append(designInfo.getId()).append("\" received."));
		if (checkModificationAllowed(designInfo)) {
			((IDesignPersistencyManager) getPersistencyManager()).deleteDesign(designInfo, false);
			logger.info(new StringBuffer(128).append("Design \"").append(designInfo.getId()).append("\" deleted."));
		}
	}

	synchronized public String[] getAvailableDesigns() throws MarshallerException {
		logger.info("Request for available designs received.");
		String[] result = null;
		try {
			result = ((IDesignPersistencyManager) getPersistencyManager()).getAvailableDesigns();
		} catch (PersistencyManagerException ex) {
			// Wraps the persistency exception, keeping it as the cause.
			throw new MarshallerException("PersistencyManagerException caught during getting designData: " + ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Private inner class to handle the xml events thrown by the sax parser.
	 * This is responsible to build the design tree out of the data passed by
	 * the xml data stream.
	 */
	private class DesignContentHandler implements ContentHandler, IDesignSource {

		/**
		 * Created fresh in startDocument, so each parse starts with an empty design.
		 */
		private Design design = null; // <designParameters>
		/**
		 * Last resolved browser; stays null after an unknown browser id, whose following
		 * parameters are then skipped.
		 */
		private IBrowserDescriptor browser = null; // <b>
		private boolean skipBrowserSection = false;
		private DesignParameter designParameter = null; // <p>

		//-- required empty implemenations
		public void characters(char ch[], int start, int length) {
		}
		public void skippedEntity(String name) {
		}
		public void ignorableWhitespace(char ch[], int start, int length) {
		}
		public void processingInstruction(String target, String data) {
		}

		//--- relevant implementations
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		public void startDocument() {
			skipBrowserSection = false;
			design = new Design(null);
			// Ready state is raised once at document start and once at end; a parse that aborts
			// midway leaves it raised only once.
			design.incrementReadyState();
		}

		public void endDocument() {
			design.incrementReadyState();
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// The p check is a separate if, but the tag names are distinct, so at most one branch
			// runs.
			if (qName.equals(IDesignTagNames.DESIGN)) {
				processDesign(atts);
			} else if (qName.equals(IDesignTagNames.BROWSER_SECTION)) {
				processBrowserSection(atts);
			}
			if (qName.equals(IDesignTagNames.DESIGN_PARAMETER)) {
				processDesignParameter(atts);
			}
		}

		public void endElement(String uri, String localName, String qName) {
			if (qName.equals(IDesignTagNames.DESIGN_PARAMETER))
				designParameter = null;
		}

		public void startPrefixMapping(String prefix, String uri) {
		}

		public void endPrefixMapping(String prefix) {
		}

		//------------ additional implementations
		public Design getDesign() {
			// Clears the handler reference so a later call returns null until the next parse.
			Design design = this.design;
			this.design = null;
			return design;
		}

		private void processDesign(final Attributes atts) {
		}

		private void processBrowserSection(final Attributes atts) {
			//lookup the browser descriptor
			browser = browserDescriptorHandler.getBrowserDescriptor(atts.getValue(IDesignAttNames.BROWSER_ID));
			skipBrowserSection = (browser == null);
			// An unknown browser id is only logged; browser stays null, so any p element inside
			// is skipped.
			if (browser == null) {
				logger.error(new StringBuffer().append("Error during parsing Design file. No browserDescriptor found for browser section \"").append(atts.getValue(IDesignAttNames.BROWSER_ID)).append("\".").toString());
				return;
			}
			//create the browser section and add it to the design
			design.addBrowserSection(browser);
		}

		private void processDesignParameter(final Attributes atts) {
			if (skipBrowserSection)
				return;
			if (browser == null)
				throw new IllegalStateException("browser must not be null.");
			if (design == null)
				throw new IllegalStateException("design must not be null.");
			// The parameter is tied to both the browser and the design being built.
			designParameter = DesignManager.createDesignParameter(browser, atts.getValue(IDesignAttNames.DESIGN_PARAMETER_ID), design);
			String description = atts.getValue(IDesignAttNames.DESCRIPTION);
			// An empty description attribute is treated as absent.
			if ((description != null) && (description.length() > 0))
				designParameter.setDescription(description);
			designParameter.setCssValue(atts.getValue(IDesignAttNames.DESIGN_PARAMETER_VALUE));
			design.addParameter(designParameter);
		}

		private Locator locator = null;
	}

	private boolean checkModificationAllowed(final IPortalDesignInfo designInfo) {
		// Outside inhouse configuration, designs marked as SAP templates are read-only.
		if (!Configuration.getInstance().getInhouse() && designInfo.isSapTemplate()) {
			logger.warning(new StringBuffer(128).append("Unable to update design \"").append(designInfo.getId()).append("\". Design is owned by SAP. No modification allowed."));
			return false;
		}
		return true;
	}
	/**
	 * The inner class to handle all serialization tasks of
	 * <code>Design</code> io.
	 */
	private class DesignSerializer {

		private ILogger logger = LogManager.getLogger("designMarshallerLogger");
		private Document doc;

		InputStream accept(final Design v) throws MarshallerException {
			// A new document per call; the field is shared with the helper accept methods, so
			// calls must not overlap.
			doc = getNewDocument();
			//construct the design node
			Element designNode = doc.createElement(IDesignTagNames.DESIGN);
			doc.appendChild(designNode);
			//construct the browser section element
			BrowserSection[] browserSections = v.getBrowserSections();
			// Sorting by browser id gives a stable output order; a duplicate id compares equal, is
			// logged, and the later section is dropped by the set.
			SortedSet ss = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = ((BrowserSection) o1).getBrowserDescriptor().getId().compareTo(((BrowserSection) o2).getBrowserDescriptor().getId());
					if (result == 0 && o1 != o2)
						logger.error(new StringBuffer().append("Browsersection \"").append(((BrowserSection) o1).getBrowserDescriptor().getId()).append("\" is contained twice within a design.").toString());
					return result;
				}
			});
			for (int i = 0; i < browserSections.length; i++)
				ss.add(browserSections[i]);
			Iterator iter = ss.iterator();
			while (iter.hasNext())
				accept(designNode, (BrowserSection) iter.next());
			//again do not forget to handle the streams
			BufferedOutputStream os = null;
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = null;
			try {
				bos = new ByteArrayOutputStream();
				os = new BufferedOutputStream(bos);
				logger.info(new StringBuffer().append("Serializing design \"").append(v.getId()).append(" \".").toString());
				XMLSerializerWrapper.serialize(doc, os);
				// Flushes the buffer into bos before its bytes are copied; without it the tail of
				// the XML could be lost.
				os.flush();
				// The whole document is held in memory; the returned stream needs no closing,
				// which is why callers leave it open.
				bis = new ByteArrayInputStream(bos.toByteArray());
			} catch (IOException ex) {
				throw new MarshallerException("IOException caught during serialization of the DesignParameterPool: " + ex.getMessage());
			} finally {
				try {
					if (os != null)
						os.close();
				} catch (IOException ex) {
					throw new MarshallerException("IOException caught during serialization of the DesignParameterPool. Unable to close output stream: " + ex.getMessage());
				}
			}
			// Stays null only if an exception was thrown, so a normal return is never null.
			return bis;
		}

		private void accept(Element e, final BrowserSection v) {
			//first attach the BrowserElement to the element
			Element browserSectionElement = doc.createElement(IDesignTagNames.BROWSER_SECTION);
			browserSectionElement.setAttribute(IDesignAttNames.BROWSER_ID, v.getBrowserDescriptor().getId());
			e.appendChild(browserSectionElement);
			// The false argument selects which parameters are written; its meaning is defined in
			// BrowserSection.
			GenericDesignParameter[] parameters = v.getParameters(false);
			// Same ordering rule as the sections: parameters sorted by id, duplicates logged and
			// only the first kept.
			SortedSet ss = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = ((DesignParameter) o1).getId().compareTo(((DesignParameter) o2).getId());
					if (result == 0 && o1 != o2)
						logger.error(new StringBuffer().append("Designparameter \"").append(((DesignParameter) o1).getId()).append("\" is contained twice in a design in the same browser section.").toString());
					return result;
				}
			});
			for (int i = 0; i < parameters.length; i++)
				ss.add(parameters[i]);
			Iterator iter = ss.iterator();
			while (iter.hasNext())
				accept(browserSectionElement, (DesignParameter) iter.next());
		}

		private void accept(Element e, final DesignParameter v) {
			// A parameter with neither a value nor a description is left out; one with only a
			// description is written with its value.
			if (((v.getCssValue() == null) || (v.getCssValue().length() == 0))
				&& ((v.getDescription() == null) || (v.getDescription().length() == 0)))
				//no value available, so forget this one
				return;
			Element designParameterElement = doc.createElement(IDesignTagNames.DESIGN_PARAMETER);
			designParameterElement.setAttribute(IDesignAttNames.DESIGN_PARAMETER_ID, v.getId());
			// May set a null value when only a description exists; how the DOM handles that is
			// left to the implementation.
			designParameterElement.setAttribute(IDesignAttNames.DESIGN_PARAMETER_VALUE, v.getCssValue());
			String description = v.getDescription();
			if ((description != null) && (description.length() > 0))
				designParameterElement.setAttribute(IDesignAttNames.DESCRIPTION, description);
			e.appendChild(designParameterElement);
		}
	}

	public void setLock(String designId, String userId, String sessionId) throws CannotLockDesignException {
		((IDesignPersistencyManager) getPersistencyManager()).setLock(designId, userId, sessionId);
	}

	public boolean releaseLock(String designId, String userId, String sessionId) {
		return ((IDesignPersistencyManager) getPersistencyManager()).releaseLock(designId, userId, sessionId);
	}

	public boolean isPersistentForPreferredServerType(String designId) {
		return ((IDesignPersistencyManager) getPersistencyManager()).isPersistentForPreferredServerType(designId);
	}

	/**
	 * The interface decribing all attribute names that occur within the xml
	 * files.
	 */
	interface IDesignAttNames {
		/**
		 * Browser id and parameter id share the attribute name "id"; they are told apart only by
		 * their enclosing element.
		 */
		public static final String BROWSER_ID = "id";
		public static final String BROWSER_NAME = "name";
		/**
		 * Neither this nor BROWSER_NAME is read or written by this marshaller.
		 */
		public static final String DESIGN_PARAMETER_NAME = "n";
		public static final String DESIGN_PARAMETER_ID = "id";
		public static final String DESIGN_PARAMETER_VALUE = "v";
		public static final String DESCRIPTION = "d";
	}

	/**
	 * The interface decribing all tag names that occur within the xml files.
	 */
	interface IDesignTagNames {
		public static final String DESIGN = "designParameters";
		public static final String BROWSER_SECTION = "b";
		public static final String DESIGN_PARAMETER = "p";
	}

	/**
	 * Lets getDesign fetch the parse result without exposing the handler's concrete type.
	 */
	interface IDesignSource {
		public Design getDesign();
	}

}
