package com.torberel.portal.design.valuepool;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.Configuration;
import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.CssValueParameter;
import com.torberel.portal.design.CssValueParameterPoolKernel;
import com.torberel.portal.design.DataManager;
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
import com.torberel.portal.design.persistency.IValuePoolPersistencyManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedInputStream;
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
 * Concrete implementation of the generic XML marshaller for design value pool persistency .
 */
public class DesignValuePoolXmlMarshaller extends XmlMarshaller implements IDesignValuePoolXmlMarshaller {

	/** DEBUG flag */
	private static final boolean DEBUG = false;

	/**
	 * Configuration resource passed to the generic XML marshaller at construction.
	 */
	private static final String CONFIG_FILE = "/META-INF/services/DesignValuePoolXmlMarshallerConfiguration.properties";

	 /** The content handler which shall be used during deserialization of a design value pool */
	private ContentHandler designValuePoolContentHandler;

	/** The serializer which shall be used during serialization of the design value pool */
	private DesignValuePoolSerializer designValuePoolSerializer;

	/** Not initialized upon construction; set on each call of getDesignValuePoolKernel */
	private CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel = null;

	/** A reference to the browser descriptor handler to be used by the designValuePoolContentHandler */
	private IBrowserDescriptorHandler browserDescriptorHandler;

	/** Data manager instance passed to the created css value parameters */
	private DataManager dataManager;

	/**
	 * The logger we use for logging here.
	 */
	private ILogger logger = LogManager.getLogger("designValuePoolMarshallerLogger");

	/**
	 * Creates the DesignValuePoolXmlMarshaller instance.
	 *
	 * @param browsers the browser descriptor handler
	 * @param dataManager data manager instance to be used during parsing of the value pool
	 * @throws MarshallerException when internal creation of the marshaller goes wrong
	 */
	public DesignValuePoolXmlMarshaller(IBrowserDescriptorHandler browsers, DataManager dataManager) throws MarshallerException {
		this((IValuePoolPersistencyManager) null, browsers, dataManager);
	}

	/**
	 * Creates the DesignValuePoolXmlMarshaller instance.
	 *
	 * @param persistencyManager the persistency manager for who the marshaller will act as a converter
	 * @param browsers the browser descriptor handler
	 * @param dataManager data manager instance to be used during parsing of the value pool
	 * @throws MarshallerException when internal creation of the marshaller goes wrong
	 */
	public DesignValuePoolXmlMarshaller(IValuePoolPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers, DataManager dataManager) throws MarshallerException {
		this(persistencyManager, browsers, dataManager, dataManager.getIdManager());
	}
	
	/**
	 * Creates the DesignValuePoolXmlMarshaller instance.
	 *
	 * @param persistencyManager the persistency manager for who the marshaller will act as a converter
	 * @param browsers the browser descriptor handler
	 * @param dataManager data manager instance to be used during parsing of the value pool
	 * @param idManager the id manager which registers the relations between ids and internal ids; must not be null
	 * @throws MarshallerException when internal creation of the marshaller goes wrong
	 */
	public DesignValuePoolXmlMarshaller(IValuePoolPersistencyManager persistencyManager, IBrowserDescriptorHandler browsers, DataManager dataManager, IdManager idManager) throws MarshallerException {
		// The configuration file path is handed to the generic marshaller.
		super(persistencyManager, browsers, CONFIG_FILE);
		
		this.dataManager = dataManager;

		// Set up the content handler and serializer once for all requests
		this.designValuePoolContentHandler = new DesignValuePoolContentHandler(idManager);
		// The single handler instance is reused for every parse of this marshaller, which is why
		// getDesignValuePoolKernel is synchronized.
		setContentHandler(this.designValuePoolContentHandler);

		this.logger.info("Content handler has been set.");

		this.designValuePoolSerializer = new DesignValuePoolSerializer();
		this.logger.info("Serializer has been set.");
		// The handler reads this field only while parsing, so assigning it after the handler is
		// created is enough.
		this.browserDescriptorHandler = browsers;
	}

	/**
	 * Returns the design value kernel from the pool.
	 *
	 * @param cssDeclarationParameterPoolKernel the kernel of declaration parameters on which this particular value pool shall have
	 * 		  dependent parameters, so that pointers/references between those declaration and value parameters can be established.
	 * @throws MarshallerException, when parsing goes wrong.
	 */
	public synchronized CssValueParameterPoolKernel getDesignValuePoolKernel(CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel) throws MarshallerException {

		this.logger.info("Request for getting design value pool has been received.");

		// Stored in a field so the content handler can resolve each dp element against this kernel
		// during parse; it must be set before parse runs. The method is synchronized because this
		// field and the single shared content handler hold per-call state.
		this.cssDeclarationParameterPoolKernel = cssDeclarationParameterPoolKernel;

		// Get the input stream from persistency provider
		InputStream byteStream = ((IValuePoolPersistencyManager) this.getPersistencyManager()).getValuePool();

		// Parse the byte stream with SAX parser
		parse(byteStream);

		// The handler clears its kernel reference when handing it over, so each parse yields its
		// kernel exactly once; a second call without a new parse would get null.
		return ((ICssValuePoolSource) this.designValuePoolContentHandler).getValueParameterPoolKernel();
	}

	/**
	 * Save the design value pool via the persistency manager. Saving is only done in inhouse mode.
	 *
	 * @param designValuePool design value pool to be saved
	 * @param preview whether the repository for session or the one for design time shall be used
	 * @throws CannotPersistItemException declared for persistency failures
	 */
	public void putDesignValuePool(CssValueParameterPool designValuePool, boolean preview) throws CannotPersistItemException {
		this.logger.info("Request for saving css value pool has been received.");

		// An unmodified pool returns before the inhouse check, so no warning is logged for it even
		// outside inhouse mode.
		if (!designValuePool.hasModified()) {
			if (this.logger.doLog(LogLevel.DEBUG)) {
				this.logger.debug("Css value pool has not been modified. No save required.");
			}

			return;
		}

		if (Configuration.getInstance().getInhouse()) {
			try {
				// Get the serialized design value pool stream
				InputStream serializedValuePoolStream = this.designValuePoolSerializer.serialize(designValuePool);

				// Save the value pool using the applicable persistency manager
				((IValuePoolPersistencyManager) this.getPersistencyManager()).updateValuePool(serializedValuePoolStream, preview);

				// Only a non-preview save clears the modified flag. After a preview save the pool
				// still counts as modified, so a later design-time save still writes it instead of
				// returning early.
				if (!preview) {
					designValuePool.resetModified();
				}
			} catch (RuntimeException ex) {
				// Logged here and rethrown unchanged, so callers still see the original runtime
				// exception. Checked failures of serialize do not reach this point, because
				// serialize reports them by returning null.
				this.logger.error("Exception caught during persisting css value pool: " + ex.getMessage(), ex);
				throw ex;
			}

			this.logger.info("Css value pool has been transfered to persistencyManager");
		} else this.logger.warning("Unable to update css value pool. This is only allowed in inhouse mode.");
	}

	/**
	 * Content handler to used for deserialization of the design value pool.
	 */
	private class DesignValuePoolContentHandler implements ContentHandler, ICssValuePoolSource {

		/** The SAX document locator, used for obtaining line and column numbers. */
		private Locator locator; // See the setDocumentLocator method for more information

		/** The css pool which is being created from from this source */
		private CssValueParameterPoolKernel cssValueParamPoolKernel = null;

		private IBrowserDescriptor browser = null;
		private CssValueParameter cssValueParameter = null;
		
		private IdManager idManager = null;

		/**
		 * Creates the content handler; the id manager must not be null.
		 */
		public DesignValuePoolContentHandler(final IdManager idManager) {
			this.idManager = idManager;
			// The id manager is assigned first and then checked, so a null argument makes
			// construction fail with NullPointerException.
			if (this.idManager == null) throw new NullPointerException("Error ! Id manager is equal to null !");
		}

		/**
		 * Returns the deserialized value parameter pool kernel. After obtaining it, the cssValueParamPoolKernel instance variable is set to null.
		 */
		public CssValueParameterPoolKernel getValueParameterPoolKernel() {
			CssValueParameterPoolKernel cssValueParamPoolKernel = this.cssValueParamPoolKernel;
			// After this, a further call returns null until startDocument creates a new kernel on
			// the next parse.
			this.cssValueParamPoolKernel = null; // Preferably don't re-use this instance (of this content handler with this instance of cssValueParamPoolKernel)
			return cssValueParamPoolKernel;
		}

		/**
		 * This ContentHandler method is currently not in use.
		 *
		 * <p/>Receive notification of character data inside an element.
		 *
		 * @param ch the characters.
		 * @param start the start position in the character array.
		 * @param length the number of characters to use from the
		 * character array.
		 * @see org.xml.sax.ContentHandler#characters
		 */
		public void characters(char[] ch, int start, int length) {
		}

		/**
		 * Receive notification of a skipped entity. Does nothing.
		 *
		 * @param name the name of the skipped entity. If it is a
		 *        parameter entity, the name will begin with '%', and if
		 *        it is the external DTD subset, it will be the string
		 *        "[dtd]".
		 * @see org.xml.sax.ContentHandler#skippedEntity
		 */
		public void skippedEntity(String name) {
		}

		/**
		 * Receive notification of ignorable whitespace in element content. Does nothing.
		 *
		 * @param ch the whitespace characters.
		 * @param start the start position in the character array.
		 * @param length the number of characters to use from the
		 * character array.
		 * @see org.xml.sax.ContentHandler#ignorableWhitespace
		 */
		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		/**
		 * Receive notification of a processing instruction. Does nothing.
		 *
		 * @param target the processing instruction target.
		 * @param data the processing instruction data, or null if
		 * none is supplied.
		 * @see org.xml.sax.ContentHandler#processingInstruction
		 */
		public void processingInstruction(String target, String data) {
		}

		/**
		 * Receive an object for locating the origin of SAX document events.
		 *
		 * <p/>You can use the locator to ask the parser for the current line
		 * number if you need to store or report it. The locator is
		 * intended for use during the processing of the callback
		 * messages defined in this interface, but not for later use.
		 *
		 * @param locator a document locator
		 * @see org.xml.sax.ContentHandler#setDocumentLocator
		 * @see org.xml.sax.Locator
		 */
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		/**
		 * Receive notification of the beginning of a document.
		 *
		 * <p/>The SAX parser will invoke this method only once, before any
		 * other methods in this interface or in DTDHandler (except for
		 * setDocumentLocator).
		 */
		public void startDocument() {

			// Set up a fresh value parameter pool kernel
			this.cssValueParamPoolKernel = new CssValueParameterPoolKernel();
		}

		/**
		 * Receive notification of the end of a document. Does nothing.
		 */
		public void endDocument() {
		}

		/**
		 * Receive notification of the beginning of an element.
		 *
		 * <p/>The Parser will invoke this method at the beginning of every
		 * element in the XML document; there will be a corresponding
		 * endElement() event for every startElement() event (even when the
		 * element is empty). All of the element's content will be
		 * reported, in order, before the corresponding endElement()
		 * event.
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @param atts The attributes attached to the element.  If
		 *        there are no attributes, it shall be an empty
		 *        Attributes object.
		 * @see org.xml.sax.ContentHandler#startElement
		 * @see org.xml.sax.Attributes
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) {

			// <designValuePool version="#">
			if (qName.equals(IValuePoolTagNames.DESIGN_VALUE_POOL)) {
				processValuePool(atts);

				// <b id="#">
			} else if (qName.equals(IValuePoolTagNames.BROWSER_SECTION)) {
				processBrowserSection(atts);

				// <p id="#" iid="#" dv="#">
			} else if (qName.equals(IValuePoolTagNames.VALUE_PARAMETER)) {
				processValueParameter(atts);

				// <dp pid="#" bid="#">
			} else if (qName.equals(IValuePoolTagNames.DEPENDANT_DECL_PARAMETER)) {
				processDependantDeclarationParameter(atts);
			}
		}

		/**
		 * Receive notification of the end of an element.
		 *
		 * <p/>The SAX parser will invoke this method at the end of every
		 * element in the XML document; there will be a corresponding
		 * startElement() event for every endElement() event (even when the
		 * element is empty).
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @see org.xml.sax.ContentHandler#endElement
		 */
		public void endElement(String uri, String localName, String qName) {
			// Closing tags reset the current context, so p and dp elements are only accepted while
			// nested in their parent elements. The root and dp closing tags need no reset.
			if (!qName.equals(IValuePoolTagNames.DESIGN_VALUE_POOL)) {

				if (qName.equals(IValuePoolTagNames.BROWSER_SECTION)) {
					this.browser = null;

				} else if (qName.equals(IValuePoolTagNames.VALUE_PARAMETER)) {
					this.cssValueParameter = null;

				} else if (qName.equals(IValuePoolTagNames.DEPENDANT_DECL_PARAMETER)) {

				}
			}
		}

		/**
		 * Begin the scope of a prefix-URI Namespace mapping. Does nothing.
		 *
		 * @param prefix The Namespace prefix being declared.
		 * @param uri The Namespace URI the prefix is mapped to.
		 * @see org.xml.sax.ContentHandler#startPrefixMapping
		 */
		public void startPrefixMapping(String prefix, String uri) {
		}

		/**
		 * End the scope of a prefix-URI mapping. Does nothing.
		 *
		 * @param prefix the prefix that was being mapped.
		 * @see org.xml.sax.ContentHandler#endPrefixMapping
		 */
		public void endPrefixMapping(String prefix) {
		}

		/**
		 * A missing version attribute gives null from getValue; that null is passed on to
		 * setVersion.
		 */
		private void processValuePool(Attributes atts) {
			// <!-- The version of the value pool -->
			// <!ATTLIST designValuePool version CDATA "0.0">
			this.cssValueParamPoolKernel.setVersion(atts.getValue(IValuePoolAttNames.VERSION));
		}
		
		private void processBrowserSection(Attributes atts) {
			// <!ATTLIST b
			//			id  CDATA #REQUIRED	> <!-- The internal id of the browser section -->

			String browserSectionId = atts.getValue(IValuePoolAttNames.BROWSER_SECTION_ID);

			// Returns without calling getBrowserSection, so browser stays null from the previous
			// closing b tag and every p in this section is rejected.
			if ((browserSectionId == null) || browserSectionId.length() == 0) {
				logger.error("Browser section without id reveiced.");
				return;
			}
			this.browser = DesignValuePoolXmlMarshaller.this.browserDescriptorHandler.getBrowserDescriptor(browserSectionId);
			if (this.browser == null) {
				DesignValuePoolXmlMarshaller.this.logger.error(new StringBuffer(256).append("Browser section with id \"").append(browserSectionId).append("\" received. There is no browser with this id known by the system. Unable to process this browser section.").toString());
			} else {
				DesignValuePoolXmlMarshaller.this.logger.info(new StringBuffer(256).append("Browser section with id \"").append(this.browser.getId()).append("\" processed.").toString());
			}

			// Create an entry with the participating / known by the system browser
			this.cssValueParamPoolKernel.getBrowserSection(this.browser);
		}
		
		private void processValueParameter(Attributes atts) {
			// browser is null outside a b element and after a b whose id was empty or unknown,
			// since endElement resets it. A p in that position aborts the whole parse.
			if (this.browser == null) {
				StringBuffer message = new StringBuffer(128);
				message.append("Error encountered during processing of a value parameter !").append("No browser descriptor specified !");
				DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
				throw new IllegalStateException(message.toString());
			}
				//<!ELEMENT p EMPTY>
				//	<!-- param children -->
				//	<!ATTLIST p
				//		iid CDATA #REQUIRED	> <!-- The internal id of the parameter -->
				//		id  CDATA #REQUIRED > <!-- The id of the parameter -->
				//		dv CDATA #IMPLIED > <!-- The default css value of the parameter -->
				String internalId = null;
				try {
					internalId = atts.getValue(IValuePoolAttNames.VALUE_PARAMETER_INTERNAL_ID);
				} catch (Exception e) {
					// If reading the attribute throws, the error is only logged; internalId stays
					// null and the check below rejects the element.
					LogManager.getLogger("designValuePoolMarshallerLogger").error(e.getMessage(), e);
				}

				if ((internalId == null) || internalId.length() == 0) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a value parameter !").append("No internal id provided !");
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new PortalDesignException(message.toString());
				}

				// The id relation is registered before the id is checked below, so it is
				// registered even for an element whose id turns out to be missing or empty. Moving
				// the check above this line changes which relations the id manager holds.
				idManager.registerRelation(atts.getValue(IValuePoolAttNames.VALUE_PARAMETER_ID), internalId);
				
				String id = atts.getValue(IValuePoolAttNames.VALUE_PARAMETER_ID);
				String defaultCssValue = atts.getValue(IValuePoolAttNames.VALUE_PARAMETER_DEFAULT_VALUE);

				// Returning here leaves cssValueParameter null, because it was reset at the
				// previous closing p tag. Any dp inside this p then fails with
				// IllegalStateException.
				if ((id == null) || id.length() == 0) {
					DesignValuePoolXmlMarshaller.this.logger.error(new StringBuffer(256).append("Parameter without id received in browser section \"").append(this.browser.getId()).append("\". Unable to process this parameter.").toString());
					return;
				}

				this.cssValueParameter = new CssValueParameter(this.browser, internalId, id, DesignValuePoolXmlMarshaller.this.dataManager);
				this.cssValueParameter.setDefaultCssValue(defaultCssValue);

				this.cssValueParamPoolKernel.addParameter(this.cssValueParameter);
		}

		private void processDependantDeclarationParameter(Attributes atts) {
				if (this.cssValueParameter == null) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a dependant declaration parameter !").append("No value parameter specified !");
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new IllegalStateException(message.toString());
				}

				String paramId = null;
				try {
					paramId = atts.getValue(IValuePoolAttNames.DESIGN_PARAMETER_ID);
				} catch (Exception e) {
				}
			
				if ((paramId == null) || paramId.length() == 0) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a dependant declaration parameter !").append("No internal id provided !");
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new PortalDesignException(message.toString());
				}

				String browserSectionId = null;
				try {
					browserSectionId = atts.getValue(IValuePoolAttNames.DESIGN_PARAMETER_BROWSER_ID);
				} catch (Exception ex) {
				}

				if ((browserSectionId == null) || browserSectionId.length() == 0 ) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a dependant declaration parameter !").append("No browser section id provided !");
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new PortalDesignException(message.toString());
				}

				IBrowserDescriptor bd = DesignValuePoolXmlMarshaller.this.browserDescriptorHandler.getBrowserDescriptor(browserSectionId);
				if (bd == null) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a dependant declaration parameter !").append ( new StringBuffer().append("No browser section with id \"").append(browserSectionId).append("\" provided !").toString() );
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new PortalDesignException(message.toString());
				}

				// The lookup uses the declaration kernel passed to getDesignValuePoolKernel. That
				// field is null if parsing happens by any other route, and it is not cleared
				// afterwards.
				CssDeclarationParameter cssDeclParam = DesignValuePoolXmlMarshaller.this.cssDeclarationParameterPoolKernel.getParameter(bd, paramId, false);

				// An unresolvable reference aborts the parse instead of being skipped, so one
				// stale dp entry makes the whole value pool unreadable.
				if (cssDeclParam == null) {
					StringBuffer message = new StringBuffer(128);
					message.append("Error encountered during processing of a dependant declaration parameter !").append("No dependant declaration parameter with browser section id \"").append(browserSectionId).append("\" and parameter id \"").append(paramId).append("\" provided !");
					DesignValuePoolXmlMarshaller.this.logger.error(message.toString());
					throw new PortalDesignException(message.toString());
				}

				// The link is made in both directions: the value parameter lists the declaration
				// parameter, and the declaration parameter points back to its value parameter.
				this.cssValueParameter.addToInternalList(cssDeclParam);
				cssDeclParam.setReference(this.cssValueParameter);
		}
	}

	/**
	 * Knows how to transform a design value pool to XML markup
	 */
	private class DesignValuePoolSerializer {

		Document doc = null;

		/**
		 * Translates the design value pool to XML markup and stores it in a newly created document.
		 * @param cssValuePool the value pool instance which shall be translated to XML markup
		 * @return the design value pool in an XML format, wrapped into a java.io.InputStream implementing instance,
		 * 		   or null if serialization failed
		 */
		synchronized InputStream serialize(CssValueParameterPool cssValuePool) {

			// The document is kept in a field only for the duration of one call so the accept
			// methods can create elements. It is cleared in finally, and the method is
			// synchronized because the field is shared.
			this.doc = getNewDocument();

			// doc's root will contain the value pool info
			accept(cssValuePool);

			// Serialize the document
        	byte[] bytes = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                BufferedOutputStream buffOs = new BufferedOutputStream(bos);

                XMLSerializerWrapper.serialize(this.doc, buffOs);

                // Put the serialized document into a byte array
                buffOs.flush();
                // Closing flushes the buffered stream into bos; toByteArray must come after this
                // or the tail of the document would be missing.
                buffOs.close();

                bytes = bos.toByteArray();

                DesignValuePoolXmlMarshaller.this.logger.info("Design value pool has been serialized.");

            } catch (IOException ex) {
				// Only the message is logged. bytes stays null, so the method returns null instead
				// of throwing.
				DesignValuePoolXmlMarshaller.this.logger.error(new StringBuffer().append("IOException caught during serialization of value parameter pool: ").append(ex.getMessage()).toString());

    		} finally {
	    		// Runs on success and on failure, so no document is held between calls.
	    		this.doc = null;
    		}

            // Return the byte array wrapped into an InputStream impl
            return bytes != null ? new BufferedInputStream(new ByteArrayInputStream(bytes)) : null;
		}

		/**
		 * Creates the root element for this document (representing the design value pool).
		 * @param pool instance representing the value pool. It is used to create the root for
		 * 		  this document
		 */
		private void accept(CssValueParameterPool pool) {

			// Create the design value pool root element
			Element valuePoolElement = this.doc.createElement(IValuePoolTagNames.DESIGN_VALUE_POOL);
			// getVersion must not return null here, or toString throws and serialization stops.
			valuePoolElement.setAttribute(IValuePoolAttNames.VERSION, pool.getVersion().toString());
			this.doc.appendChild(valuePoolElement);

			BrowserSection[] browserSections = null;
			try {
				browserSections = pool.getBrowserSections();
			} catch (java.lang.ClassCastException ex) {
				DesignValuePoolXmlMarshaller.this.logger.fatalError(new StringBuffer().append("ClassCastException caught during serializing css value pool: ").append(ex.getMessage()).toString(), ex);
			}

			// If the sections are unavailable, the document holds only the root element with its
			// version.
			if (browserSections == null) return;

			// Sorting by browser id makes the output order independent of the array order. Because
			// TreeSet treats a compare result of 0 as equal, a second section with the same id is
			// dropped, not written; the comparator only logs this.
			SortedSet ss = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = ((BrowserSection) o1).getBrowserDescriptor().getId().compareTo(((BrowserSection) o2).getBrowserDescriptor().getId());
					if (result == 0 && o1 != o2) {
						DesignValuePoolXmlMarshaller.this.logger.error("Two browser sections with the same id detected during serialization of css value pool.");
					}
					return result;
				}
			});

			for (int i = 0; i < browserSections.length; i++) {
				ss.add(browserSections[i]);
			}

			Iterator iter = ss.iterator();
			while (iter.hasNext()) {
				// Create the corresponding child
				accept(valuePoolElement, (BrowserSection) iter.next());
			}
		}

		private void accept(Element parent, BrowserSection browserSection) {
			Element browserSectionElement = this.doc.createElement(IValuePoolTagNames.BROWSER_SECTION);
			browserSectionElement.setAttribute(IValuePoolAttNames.BROWSER_SECTION_ID, browserSection.getBrowserDescriptor().getId());

			parent.appendChild(browserSectionElement);

			// Now create the corresponding children
			GenericDesignParameter[] params = browserSection.getParameters(false);

			// Same rule for parameters: sorted by id, and a duplicate id within one section is
			// logged and dropped. For example, ids "b", "a", "b" are written as "a", "b".
			SortedSet ss = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = ((GenericDesignParameter) o1).getId().compareTo(((GenericDesignParameter) o2).getId());
					if (result == 0 && o1 != o2) {
						DesignValuePoolXmlMarshaller.this.logger.error("Two parameters with the same id in the same browser section deteced during serialization of css value pool.");
					}
					return result;
				}
			});

			for (int i = 0; i < params.length; i++) {
				ss.add(params[i]);
			}

			Iterator iter = ss.iterator();
			while (iter.hasNext()) {
				// A parameter that is not a CssValueParameter is logged and skipped; the remaining
				// parameters are still written.
				try {
  					accept(browserSectionElement, (CssValueParameter) iter.next());
				} catch (java.lang.ClassCastException ex) {
					DesignValuePoolXmlMarshaller.this.logger.fatalError(new StringBuffer().append("ClassCastException caught during serialization of value parameter pool: ").append(ex.getMessage()).toString(), ex);
				}
			}
		}

		private void accept(Element parent, CssValueParameter parameter) {
			Element parameterElement = this.doc.createElement(IValuePoolTagNames.VALUE_PARAMETER);
			parameterElement.setAttribute(IValuePoolAttNames.VALUE_PARAMETER_ID, parameter.getId());
			parameterElement.setAttribute(IValuePoolAttNames.VALUE_PARAMETER_INTERNAL_ID, parameter.getInternalId());
			// The default value is written as an attribute; on reading it is taken from dv and may
			// be absent.
			parameterElement.setAttribute(IValuePoolAttNames.VALUE_PARAMETER_DEFAULT_VALUE, parameter.getDefaultCssValue());

			parent.appendChild(parameterElement);

			// Now create the corresponding children
			CssDeclarationParameter[] cssDeclParams = (CssDeclarationParameter[]) parameter.getAllDependantParameters();

			// Dependant declaration parameters are sorted by id and then by browser id. Two
			// parameters with the same id from different browser sections are therefore both
			// written.
			SortedSet ss = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = ((CssDeclarationParameter) o1).getId().compareTo(((CssDeclarationParameter) o2).getId());
					if (result == 0) {
						result = ((CssDeclarationParameter) o1).getBrowserDescriptor().getId().compareTo(((CssDeclarationParameter) o2).getBrowserDescriptor().getId());
					}
					if (result == 0 && o1 != o2) {
						DesignValuePoolXmlMarshaller.this.logger.error("Two parameters with the same id in the same browser section deteced during serialization of css value pool.");
					}
					return result;
				}
			});

			for (int j = 0; j < cssDeclParams.length; j++) {
				ss.add(cssDeclParams[j]);
			}

			Iterator iter = ss.iterator();
			while (iter.hasNext()) {
				try {
					// A failing element is logged and skipped, so the rest of the list is still
					// written.
					accept(parameterElement, (CssDeclarationParameter) iter.next());
				} catch (java.lang.ClassCastException ex) {
					DesignValuePoolXmlMarshaller.this.logger.fatalError(new StringBuffer().append("ClassCastException caught during serialization of value parameter pool: ").append(ex.getMessage()).toString(), ex);
				}
			}
		}

		private void accept(Element parent, CssDeclarationParameter declarationParameter) {
			Element cssDeclParamElement = this.doc.createElement(IValuePoolTagNames.DEPENDANT_DECL_PARAMETER);
			// bid and pid together are what processDependantDeclarationParameter needs to find
			// this declaration parameter again when reading.
			cssDeclParamElement.setAttribute(IValuePoolAttNames.DESIGN_PARAMETER_BROWSER_ID, declarationParameter.getBrowserDescriptor().getId());
			cssDeclParamElement.setAttribute(IValuePoolAttNames.DESIGN_PARAMETER_ID, declarationParameter.getId());

			parent.appendChild(cssDeclParamElement);
		}
	}

	/**
	 * Tag names of the design value pool markup.
	 */
	private interface IValuePoolTagNames {

//		<!-- root, contains browser sections -->
		String DESIGN_VALUE_POOL = "designValuePool";
//		<!ELEMENT b ( p )* > <!-- parent is <designValuePool> -->
		String BROWSER_SECTION = "b";
//		<!ELEMENT p ( dp )* > <!-- parent is <b> -->
		String VALUE_PARAMETER = "p";
//		<!ELEMENT dp EMPTY> <!-- parent is <p> -->
		String DEPENDANT_DECL_PARAMETER = "dp";
	}

	/**
	 * Attribute names of the design value pool markup.
	 */
	private interface IValuePoolAttNames {
//		<!ATTLIST designValuePool 
//			version CDATA "0.0"> <!-- The version of the value pool -->
		String VERSION = "version";
//		<!ATTLIST b
//			id  CDATA #REQUIRED	> <!-- The internal id of the browser section -->
		String BROWSER_SECTION_ID = "id";
//		<!ATTLIST p
//			iid  CDATA #REQUIRED	> <!-- The internal id of the parameter -->
		String VALUE_PARAMETER_INTERNAL_ID = "iid";
//			id CDATA #REQUIRED> <!-- The id of the parameter -->
		String VALUE_PARAMETER_ID = "id";
//			n CDATA #REQUIRED > <!-- The name of the parameter -->
		String VALUE_PARAMETER_NAME = "n";
//			dv CDATA #IMPLIED > <!-- The default css value of the parameter -->
		String VALUE_PARAMETER_DEFAULT_VALUE = "dv";
//			d CDATA #IMPLIED > <!-- The description of the parameter -->
		String VALUE_PARAMETER_DESCRIPTION = "d";	// not used

//		<!ATTLIST dp
//			bid CDATA #REQUIRED > <!-- browser section id of the referenced parameter -->
		String DESIGN_PARAMETER_BROWSER_ID = "bid";
//			pid  CDATA #REQUIRED ><!-- id of the referenced parameter -->
		String DESIGN_PARAMETER_ID = "pid";
	}

	/**
	 * Used to retrieve the deserialized css value parameter pool. The reason we've used this interface is
	 * to limit the methods available to the user when they try to manipulate the DesignValuePoolContentHandler
	 * instance.
	 */
	private interface ICssValuePoolSource {
		/**
		 * Obtains the deserialized value parameter pool kernel.
		 */
		public CssValueParameterPoolKernel getValueParameterPoolKernel();
	}


}
