/*
 * Reads and writes a design parameter pool as XML. Reading goes through a SAX handler: a new
 * kernel is created at document start, each browser-section element picks the browser descriptor
 * for the parameter elements that follow, and each parameter element becomes an image or text
 * parameter added to that kernel. The kernel is handed out once, and the handler drops its
 * reference. Writing goes through an inner serializer that builds a DOM tree, with sections sorted
 * by browser id and parameters sorted by id, then turns it into an in-memory stream for the
 * persistency manager.
 */
package com.torberel.portal.design.parameterpool;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.CssDeclarationParameterPool;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.CssDeclarationPortalImageParameter;
import com.torberel.portal.design.CssProperty;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.EditabilityLevel;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IdManager;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.marshaller.XmlMarshaller;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.persistency.IParameterpoolPersistencyManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * Marshaller/Unmarshaller for the parameterpool
 * 
 */
@SuppressWarnings("deprecation")
public class DesignParameterPoolXmlMarshaller extends XmlMarshaller implements IDesignParameterPoolMarshaller {

	private static final boolean DEBUG = false;

	private static final String BACKGROUND_IMAGE = "background-image";

	private static final String LIST_STYLE_IMAGE = "list-style-image";

	/**
	 * Classpath resource path handed to the XmlMarshaller superclass constructor.
	 */
	private static final String CONFIG_FILE = "/META-INF/services/DesignParameterPoolXmlMarshallerConfiguration.properties";

	/**
	 * One handler instance serves every parse and keeps parse state in its fields, which is why
	 * the public read and write methods are synchronized.
	 */
	private ContentHandler designParameterPoolContentHandler;

	private DesignParameterPoolSerializer serializer;

	private final DataManager dataManager;

	private ILogger logger = LogManager.getLogger("designParameterPoolMarshallerLogger");

	public DesignParameterPoolXmlMarshaller(IBrowserDescriptorHandler browsers, DataManager dataManager) throws MarshallerException {

		// Delegates with a null persistency manager, so the kernel can still be read from a
		// caller-supplied stream.
		this(null, browsers, dataManager);
	}

	public DesignParameterPoolXmlMarshaller(IParameterpoolPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers,
			DataManager dataManager) throws MarshallerException {

		// Uses the data manager's own id manager when none is given.
		this(persistencyManager, browsers, dataManager, dataManager.getIdManager());
	}

	public DesignParameterPoolXmlMarshaller(IParameterpoolPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers,
			DataManager dataManager, IdManager idManager) throws MarshallerException {
		super(persistencyManager, browsers, CONFIG_FILE);
		this.dataManager = dataManager;

		// The content handler throws NullPointerException when idManager is null; the
		// constructors that take no IdManager pass the data manager's one.
		designParameterPoolContentHandler = new DesignParameterPoolContentHandler(idManager);
		// Registers the handler with the superclass so that parse() reports its SAX events to it.
		setContentHandler(designParameterPoolContentHandler);

		serializer = new DesignParameterPoolSerializer();
	}

	public synchronized CssDeclarationParameterPoolKernel getDesignParameterPoolKernel() throws MarshallerException {
		// Reads the stored pool stream and parses it through the overload below; the persistency
		// manager given at construction must be an IParameterpoolPersistencyManager or this cast
		// fails.
		return getDesignParameterPoolKernel(((IParameterpoolPersistencyManager) getPersistencyManager()).getParameterPool());
	}

	public synchronized CssDeclarationParameterPoolKernel getDesignParameterPoolKernel(InputStream is) throws MarshallerException {
		
		// startDocument in the handler creates a fresh kernel, so the kernel fetched next is the
		// one built from this stream alone.
		parse(is);
		// Fetching clears the handler's reference, so the caller becomes the only holder of the
		// kernel.
		return ((IDesignParameterPoolSource) designParameterPoolContentHandler).getDesignParameterPool();
	}

	public synchronized void putDesignParameterPool(CssDeclarationParameterPool cssDeclParamPool, boolean preview)
			throws MarshallerException, CannotPersistItemException {
		
		/* check if the paramterpool has been modified */
		if (!cssDeclParamPool.hasModified()) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("ParameterPool has not been modified. No save required.");
			}
		} else {

			// Only an in-house configuration may write; otherwise a warning is logged and the call
			// returns without writing or throwing.
			if (checkModificationAllowed()) {
				try {
					((IParameterpoolPersistencyManager) getPersistencyManager()).updateParameterPool (serializer.accept(cssDeclParamPool), preview);
					// The modified flag is reset only after a successful non-preview update, so
					// after a preview save or a failure a later real save still writes.
					if (!preview) {
						cssDeclParamPool.resetModified();
					}
				} catch (RuntimeException ex) {
					// Runtime failures are logged and rethrown unchanged; checked exceptions pass
					// through without logging.
					logger.error("Exception caught during persisting parameterpool: " + ex.getMessage(), ex);
					throw ex;
				}
			} else {
				logger.warning("Unable to update parameterpool. Parameterpool is owned by Examplesoft. No modification allowed.");
			}

		}
	}

	private boolean checkModificationAllowed() {
		return (Configuration.getInstance().getInhouse());
	}

	private class DesignParameterPoolContentHandler implements ContentHandler, IDesignParameterPoolSource {

		private CssDeclarationParameterPoolKernel cssDeclParamPoolKernel = null;

		/**
		 * Set by each browser-section start and not cleared at section end. An unknown browser id
		 * sets it to null, so any parameter inside that section throws IllegalStateException.
		 */
		private IBrowserDescriptor browserDescriptor = null;

		private CssDeclarationParameter cssDeclarationParameter = null;

		private IdManager idManager = null;

		public DesignParameterPoolContentHandler(IdManager idManager) {
			this.idManager = idManager;
			if (this.idManager == null) {
				// Fails at construction rather than later, when the kernel or id relations are
				// first needed.
				throw new NullPointerException("Error ! Id manager is equal to null !");
			}
		}

		public void characters(char[] ch, int start, int length) {
		}

		public void endDocument() {
		}

		public void endElement(String uri, String localName, String qName) {

			if (qName.equals(IDesignParameterPoolTagNames.DESIGN_PARAMETER_DESCRIPTOR)) {
				// Clears the current parameter at the end of each parameter element.
				cssDeclarationParameter = null;
			}

		}

		public void endPrefixMapping(String prefix) {
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		public void processingInstruction(String target, String data) {
		}

		public void setDocumentLocator(Locator locator) {

			this.locator = locator;
		}

		public void skippedEntity(String name) {
		}

		public void startDocument() {

			try {
				// A new kernel per document keeps repeated parses from mixing parameters; the
				// IOException is wrapped because this SAX callback cannot declare it.
				cssDeclParamPoolKernel = new CssDeclarationParameterPoolKernel(idManager);
			} catch (IOException e) {
				throw new PortalDesignException("The following Exception was thrown: ", e);
			}

		}

		/**
		 * Elements are matched by qName; any other element name is ignored.
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) {

			if (qName.equals(IDesignParameterPoolTagNames.DESIGN_PARAMETER_POOL)) {
				processParameterPool(atts);
			}

			if (qName.equals(IDesignParameterPoolTagNames.BROWSER_SECTION)) {
				processBrowserSection(atts);
			}

			if (qName.equals(IDesignParameterPoolTagNames.DESIGN_PARAMETER_DESCRIPTOR)) {
				processCssDeclarationParameter(atts);
			}

		}

		public void startPrefixMapping(String prefix, String uri) {
		}

		private Locator locator = null;

		public CssDeclarationParameterPoolKernel getDesignParameterPool() {
			// Hands the kernel out once; a second call returns null until the next parse.
			CssDeclarationParameterPoolKernel cssDeclParamPoolKernel = this.cssDeclParamPoolKernel;
			this.cssDeclParamPoolKernel = null;
			return cssDeclParamPoolKernel;
		}

		private void processParameterPool(Attributes atts) {

			cssDeclParamPoolKernel.setVersion(atts.getValue(IDesignParameterPoolAttNames.VERSION));
		}

		private void processBrowserSection(Attributes atts) {

			// Looks up the descriptor by the section's id attribute.
			browserDescriptor = getBrowsers().getBrowserDescriptor(atts.getValue(IDesignParameterPoolAttNames.BROWSER_ID));
			if (browserDescriptor == null) {
				LogManager.getLogger("initializationLogger").error(
						"Error during parsing parameterPool file. No browser descriptor found for id \""
								+ atts.getValue(IDesignParameterPoolAttNames.BROWSER_ID) + "\".");
				return;
			}

			cssDeclParamPoolKernel.getBrowserSection(browserDescriptor);

		}

		private void processCssDeclarationParameter(Attributes atts) {

			// A parameter element must sit inside a browser section whose id resolved to a
			// descriptor.
			if (browserDescriptor == null) {
				throw new IllegalStateException("browser descriptor must not be null.");
			}

			String internalId = null;

			// A failure reading the attribute is logged and treated like a missing internal id.
			try {
				internalId = atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_INTERNAL_ID);
			} catch (Exception e) {
				LogManager.getLogger("designParameterPoolMarshallerLogger").error(e.getMessage(), e);
			}

			/* without an internal id, one is determined in conversion mode, otherwise id handling is disabled */
			if (internalId == null) {

				// With -Dcvtmode set to anything but "no", an internal id is derived from the
				// public id; when it is unset or "no", the id becomes "-1" and the kernel's id
				// manager is disabled.
				String jSysProp = System.getProperty("cvtmode");

				if (jSysProp != null && (!jSysProp.equals("no"))) {
					internalId = idManager.determineInternalId(atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID));
				} else {
					internalId = "-1";
					cssDeclParamPoolKernel.getIdManager().disable();
				}
			} else {
				IdManager idManager = this.idManager;
				// "-1" marks a parameter with no internal id, so no relation is registered for it;
				// any other value links the public id to the internal id.
				if (!internalId.equals("-1")) {
					this.idManager.registerRelation(atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID), internalId);
				}
			}

			// Trimmed and lowercased, so " Background-Image " becomes "background-image" and takes
			// the image branch; a missing v attribute throws NullPointerException here.
			String cssProperty = atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_CSS_PROPERTY).trim().toLowerCase();
			if (cssProperty.equals(BACKGROUND_IMAGE) || cssProperty.equals(LIST_STYLE_IMAGE)) {

				// Only these two properties produce image parameters, which also carry the dp
				// design-part attribute.
				cssDeclarationParameter = CssDeclarationParameter.createCssDeclarationImageParameter(atts
						.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID), internalId, browserDescriptor, atts
						.getValue(IDesignParameterPoolAttNames.IMAGE_PARAMETER_DESIGN_PART), dataManager, CssProperty.parse(cssProperty));
			} else {
				// An empty property is logged and replaced by an error text, so the parameter
				// still loads and the problem shows in its property value.
				if (cssProperty.trim().length() < 1) {
					if (LogManager.getLogger("parameterPoolLogger").doLog(LogLevel.ERROR))
						LogManager.getLogger("parameterPoolLogger").error(
								"Invalid cssProperty received for parameter \""
										+ atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID) + "\" in browser section \""
										+ browserDescriptor.getId() + "\".");
					cssProperty = "ERROR: no css property specified. Please set css property for parameter \""
							+ atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID) + "\" in browser section \""
							+ browserDescriptor.getId() + "\".";
				}
				cssDeclarationParameter = CssDeclarationParameter.createCssDeclarationTextParameter(atts
						.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID), internalId, browserDescriptor, dataManager,
						cssProperty);
			}

			cssDeclarationParameter.setContext(atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_CONTEXT));
			cssDeclarationParameter.setOwner(atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_OWNER));
			cssDeclarationParameter.setCssValue(atts.getValue(IDesignParameterPoolAttNames.DESIGN_PARAMETER_DEFAULT_VALUE));
			// new Boolean(String) is true only for "true" in any letter case, so a missing imp
			// attribute yields false.
			cssDeclarationParameter.setImportant(new Boolean(atts.getValue(IDesignParameterPoolAttNames.IMPORTANT_FLAG)).booleanValue());
			// The e attribute is applied only when present and non-empty; a non-numeric value
			// throws NumberFormatException.
			if (atts.getValue(IDesignParameterPoolAttNames.EDITABLE_FLAG) != null
					&& atts.getValue(IDesignParameterPoolAttNames.EDITABLE_FLAG).length() > 0)
				cssDeclarationParameter.setEditabilityLevel(EditabilityLevel.parse(Integer.parseInt(atts
						.getValue(IDesignParameterPoolAttNames.EDITABLE_FLAG))));

			cssDeclParamPoolKernel.addParameter(cssDeclarationParameter);
		}
	}

	/**
	 * Builds the XML for one pool per accept call, reusing the doc field that prepare() replaces.
	 */
	private class DesignParameterPoolSerializer {

		private Document doc;

		DesignParameterPoolSerializer() throws MarshallerException {
		}

		/* sorts the browser sections by id and serializes the pool into an InputStream */
		InputStream accept(CssDeclarationParameterPool pool) throws MarshallerException {

			// A fresh document per call keeps earlier output out of this one.
			prepare();

			Element cssDeclParamPoolNode = doc.createElement(IDesignParameterPoolTagNames.DESIGN_PARAMETER_POOL);
			cssDeclParamPoolNode.setAttribute(IDesignParameterPoolAttNames.VERSION, pool.getVersion().toString());
			doc.appendChild(cssDeclParamPoolNode);

			BrowserSection[] browserSections = pool.getBrowserSections();
			// Sorting by browser id gives a stable section order; two sections with the same id
			// compare equal, so the TreeSet keeps only the first.
			SortedSet sortedBrowserSections = new TreeSet(new Comparator() {

				public int compare(Object arg0, Object arg1) {
					return ((BrowserSection) arg0).getBrowserDescriptor().getId().compareTo(
							((BrowserSection) arg1).getBrowserDescriptor().getId());
				}
			});
			for (int i = 0; i < browserSections.length; i++) {
				sortedBrowserSections.add(browserSections[i]);

			}
			for (Iterator iter = sortedBrowserSections.iterator(); iter.hasNext();) {
				accept(cssDeclParamPoolNode, (BrowserSection) iter.next());
			}

			BufferedOutputStream os = null;
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = null;
			try {

				bos = new ByteArrayOutputStream();
				os = new BufferedOutputStream(bos);

				logger.debug("Serializing parameterpool.");

				XMLSerializerWrapper.serialize(doc, os);
				// Flushing pushes the buffered bytes into bos before toByteArray copies them.
				os.flush();
				// The whole document is held in memory, and the returned stream reads that byte
				// copy.
				bis = new ByteArrayInputStream(bos.toByteArray());

			} catch (IOException ex) {
				throw new MarshallerException("IOException caught during serialization of the DesignParameterPool: " + ex.getMessage());
			} finally {
				try {
					if (os != null) {
						// Closing the buffered stream also closes bos, which has no effect on
						// bytes already copied.
						os.close();
					}
				} catch (IOException ex) {
					throw new MarshallerException(
							"IOException caught during serialization of the DesignParameterPool. Unable to close output stream: "
									+ ex.getMessage());
				}
			}

			return bis;

		}

		private void accept(Element parentElement, BrowserSection browserSection) {

			Element browserSectionElement = doc.createElement(IDesignParameterPoolTagNames.BROWSER_SECTION);
			browserSectionElement.setAttribute(IDesignParameterPoolAttNames.BROWSER_ID, browserSection.getBrowserDescriptor().getId());
			parentElement.appendChild(browserSectionElement);

			/*****
			 * sort parameters by ids to get an consolidated output in the xml file
			 ****/
			GenericDesignParameter[] parameters = browserSection.getParameters(false);

			// Orders parameters by id. Two distinct objects with the same id are logged, and the
			// TreeSet keeps only the first, so two "p1" entries in one section produce one
			// element.
			SortedSet sortedParameters = new TreeSet(new Comparator() {
				public int compare(Object arg0, Object arg1) {
					int result = ((CssDeclarationParameter) arg0).getId().compareTo(((CssDeclarationParameter) arg1).getId());
					if (result == 0 && arg0 != arg1) {
						logger.error("Parameter \""
								+ ((CssDeclarationParameter) arg0).getId()
								+ "\" is contained twice in the same browser section within the parameterpool.");
					}
					return result;
				}
			});

			for (int i = 0; i < parameters.length; i++) {
				sortedParameters.add(parameters[i]);
			}

			for (Iterator iter = sortedParameters.iterator(); iter.hasNext();) {
				accept(browserSectionElement, (CssDeclarationParameter) iter.next());
			}

		}

		private void accept(Element parentElement, CssDeclarationParameter parameter) {

			dataManager.getDesignParameterPool().getVersion();

			Element designParameterElement = doc.createElement(IDesignParameterPoolTagNames.DESIGN_PARAMETER_DESCRIPTOR);
			designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_ID, parameter.getId());

			// An internal id of "-1" writes the id as the n attribute and no iid, so on reading
			// the cvtmode path assigns "-1" again unless conversion mode is on.
			if (parameter.getInternalId().equals("-1")) {
				designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_NAME, parameter.getId());
			} else {
				designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_INTERNAL_ID, parameter
						.getInternalId());
			}

			designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_CSS_PROPERTY, parameter.getCssProperty());
			designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_CONTEXT, parameter.getContext());
			designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_OWNER, parameter.getOwner());
			// imp is written only when true, which matches the reader treating a missing flag as
			// false.
			if (parameter.isImportant()) {
				designParameterElement.setAttribute(IDesignParameterPoolAttNames.IMPORTANT_FLAG, String.valueOf(parameter
						.isImportant()));
			}
			// e is omitted for UNKNOWN, so on reading the level stays as created.
			if (parameter.getEditabilityLevel() != EditabilityLevel.UNKNOWN) {
				designParameterElement.setAttribute(IDesignParameterPoolAttNames.EDITABLE_FLAG, String.valueOf(parameter
						.getEditabilityLevel().getLevel()));
			}

			String defaultValue = parameter.getCssValue();
			// d is omitted when the value is null or empty.
			if (defaultValue != null && defaultValue.length() != 0) {
				designParameterElement.setAttribute(IDesignParameterPoolAttNames.DESIGN_PARAMETER_DEFAULT_VALUE, defaultValue);
			}
			if (parameter instanceof CssDeclarationPortalImageParameter) {
				String designpartId = ((CssDeclarationPortalImageParameter) parameter).getDesignpartId();

				// Image parameters always get a dp attribute, written as empty when there is no
				// design part.
				if (designpartId == null) {
					designpartId = new String();
				}

				designParameterElement.setAttribute(IDesignParameterPoolAttNames.IMAGE_PARAMETER_DESIGN_PART, designpartId);
			}

			parentElement.appendChild(designParameterElement);
		}

		private void prepare() {

			// Gets a new document from the superclass for each serialization.
			doc = DesignParameterPoolXmlMarshaller.this.getNewDocument();
		}
	}

	/**
	 * Attribute names shared by reader and writer. "id" serves both the section's browser id and
	 * the parameter id, told apart by the element they sit on.
	 */
	interface IDesignParameterPoolAttNames {

		String BROWSER_ID = "id";

		String DESIGN_PARAMETER_NAME = "n";

		String DESIGN_PARAMETER_ID = "id";

		String DESIGN_PARAMETER_INTERNAL_ID = "iid";

		String DESIGN_PARAMETER_CSS_PROPERTY = "v";

		String DESIGN_PARAMETER_DEFAULT_VALUE = "d";

		String DESIGN_PARAMETER_OWNER = "o";

		String DESIGN_PARAMETER_CONTEXT = "c";

		String IMAGE_PARAMETER_DESIGN_PART = "dp";

		String DESIGN_PARAMETER_INFO = "i";

		String IMPORTANT_FLAG = "imp";

		String EDITABLE_FLAG = "e";

		String VERSION = "version";

	}

	/**
	 * Element names: root pool, browser section, and parameter.
	 */
	interface IDesignParameterPoolTagNames {

		String DESIGN_PARAMETER_POOL = "designParameters";

		String BROWSER_SECTION = "b";

		String DESIGN_PARAMETER_DESCRIPTOR = "p";

	}

	/**
	 * Lets the marshaller fetch the kernel from a handler held as a plain ContentHandler.
	 */
	interface IDesignParameterPoolSource {

		CssDeclarationParameterPoolKernel getDesignParameterPool();
	}
}
