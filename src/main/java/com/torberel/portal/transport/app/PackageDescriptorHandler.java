package com.torberel.portal.transport.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Handles reading and writing of package descriptors.
 */
public class PackageDescriptorHandler {
	
	private final static String CLASSNAME = "[" + PackageDescriptorHandler.class.getName() + "]";

	public static final String E_PACKAGE = "package";

	public static final String E_HEAD = "head";
	public static final String E_PROPERTY = "property";

	public static final String E_BODY = "body";
	public static final String E_TRANSPORTOBJECT = "transportObject";
	public static final String E_DELETEDTRANSPORTOBJECT = "deletedTransportObject";
	public static final String E_OBJECTURL = "objectURL";
	public static final String E_OBJECTTYPE = "objectType";
	public static final String E_ORDERNUMBER = "transportOrder";
	public static final String E_IMPORTHANDLERFACTORY = "importHandlerFactory";
	public static final String E_TRANSPORTFILE = "transportFile";
	public static final String E_DEPENDENCIES = "dependencies";
	public static final String E_DEPENDENCY = "dependency";
	public static final String E_OBJECTTITLE = "objectTitle";
	public static final String E_LASTCHANGEDAT = "lastChangedAt";
	public static final String E_LASTCHANGEDBY = "lastChangedBy";
	public static final String E_ORIGINALLOCALE = "originalLocale";

	public static final String A_NAME = "name";
	public static final String A_FORMAT = "format";
	public static final String A_OBJECTTYPE = "objectType";
	public static final String A_VERSION = "version";

	public static final String A_KEY = "key";
	public static final String A_VALUE = "value";


	public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String LATIN1_ENCODING = "ISO-8859-1";

	public static final String VERSION_10 = "1.0";
	public static final String VERSION_20 = "2.0";
	public static final String VERSION_21 = "2.1";
	public static final String VERSION_30 = "3.0";
	public static final String VERSION_31 = "3.1";
	public static final String VERSION_32 = "3.2";
	public static final String CURRENT_VERSION = VERSION_32;


	private static final int INITIAL_LIST_CAPACITY = 100;


	protected List<IPackageEntry> objectList;
	protected Properties properties = new Properties();
	protected String version;

	protected Document document;
	private DocumentBuilderFactory documentBuilderFactory;
	private TransformerFactory transformerFactory;


	/**
	 * Describes a single package entry.
	 */
	public static class Entry implements IPackageEntry {

		private String objectUrl;
		private String objectType;
		private String importHandlerFactoryName;
		private String fileName;
		private Integer orderNumber;
		private boolean isForDeletion = false;
		private String lastModifiedBy;
		private long lastModifiedAt;
		private String title;
		private Locale originalLocale;

		public Entry(String aObjectUrl, String aObjectType, String aImportHandlerFactoryName, String aFileName) {
			objectUrl = aObjectUrl;
			objectType = aObjectType;
			importHandlerFactoryName = aImportHandlerFactoryName;
			fileName = aFileName;
		}

		public Entry(String objectUrl, String objectType, String importHandlerFactoryName, String fileName, Integer orderNumber, String lastModifiedBy, long lastModifiedAt, String title, Locale originalLocale) {
			this(objectUrl, objectType, importHandlerFactoryName, fileName);
			this.orderNumber = orderNumber;
			this.lastModifiedBy = lastModifiedBy;
			this.lastModifiedAt = lastModifiedAt;
			this.title = title;
			this.originalLocale = originalLocale;
		}

		/**
		 * Deletion entries carry no import handler or file name; both stay null.
		 */
		public Entry(String aObjectUrl, String aObjectType, boolean isForDeletion, String lastModifiedBy, long lastModifiedAt, String title, Locale originalLocale) {
			objectUrl = aObjectUrl;
			objectType = aObjectType;
			this.isForDeletion = isForDeletion;
			this.lastModifiedBy = lastModifiedBy;
			this.lastModifiedAt = lastModifiedAt;
			this.title = title;
			this.originalLocale = originalLocale;
		}

		public String getObjectUrl() {
			return objectUrl;
		}

		public String getObjectType() {
			return objectType;
		}

		public String getFileName() {
			return fileName;
		}

		public String getImportHandlerFactoryName() {
			return importHandlerFactoryName;
		}

		public Integer getTransportOrder() {
			return orderNumber;
		}

		public void setTransportOrder(Integer orderNumber) {
			this.orderNumber = orderNumber;
		}

		public boolean isForDeletion() {
			return isForDeletion;
		}

		public long getLastChangedAt() {
			return lastModifiedAt;
		}

		public String getLastChangedBy() {
			return lastModifiedBy;
		}

		public Locale getOriginalLocale() {
			return originalLocale;
		}

		public String getDisplayName(Locale locale) {
			return title;
		}
	}


	/**
	 * Constructs a new handler.
	 */
	public PackageDescriptorHandler() {
		objectList = new ArrayList<IPackageEntry>(INITIAL_LIST_CAPACITY);
	
		// Use the FactoryFinder to obtain the DocumentBuilderFactory
	    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
	    try {
	    	// The context class loader is switched so the JAXP factory lookup finds parser
	    	// implementations visible to this class's loader; the finally block restores the
	    	// caller's loader even on failure.
	    	Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of parsed descriptors
			try {
				// These features stop parsed descriptors from pulling in external entities or
				// DTDs; a parser that rejects one of them leaves the remaining ones unset and
				// still parses.
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException ex) {
				// parser does not support these features
			}
			transformerFactory = TransformerFactory.newInstance();
	    }
	    finally {
	    	Thread.currentThread().setContextClassLoader(oldClassLoader);
	    }
	}


	/**
	 * Adds an entry to this package descriptor.
	 *
	 * @param anEntry the entry to add.
	 */
	public void addEntry(IPackageEntry anEntry) {
		objectList.add(anEntry);
	}


	/**
	 * Adds a property to the head section of this package descriptor.
	 *
	 * @param aKey the property's key.
	 * @param aValue the property's value.
	 */
	public void setPackageProperty(String aKey, String aValue) {
		// Properties can be nulled through setPackageProperties, so a fresh set is created on
		// demand.
		if (properties == null) {
			properties = new Properties();
		}
		properties.setProperty(aKey, aValue);
	}


	/**
	 * Returns all properties defined in this package descriptor.
	 *
	 * @return all properties defined in this package descriptor.
	 */
	public Properties getPackageProperties() {
		return properties;
	}


	/**
	 * Returns the entries listed in this package descriptor.
	 *
	 * @return all entries listed in this package descriptor.
	 */
	public List<IPackageEntry> getEntries() {
		// The live list is returned, so changes by the caller alter what write() produces.
		return objectList;
	}


	/**
	 * Writes this package descriptor to the specified output stream.
	 *
	 * @param os the output stream to write to.
	 *
	 * @throws EpaException in case of failure.
	 */
	public void write(OutputStream os) throws EpaException {
		try {
			// create document, add root element, and write to specified output stream
			createDocument();
			Element packageElement = document.createElement(E_PACKAGE);
			packageElement.setAttribute(A_VERSION, CURRENT_VERSION);
			document.appendChild(packageElement);

			packageElement.appendChild(createHeadElement());
			packageElement.appendChild(createBodyElement());
			// The output is always UTF-8 and always tagged with the current version, regardless of
			// the version a descriptor was read from.
			writeDocument(os, DEFAULT_ENCODING);
		}
		catch (Exception ex) {
			// Any failure, including an IllegalStateException from writeDocument, is reported as a
			// single EpaException.
			throw new EpaException("Failed to create package descriptor.", ex);
		}
	}


	/**
	 * Reads this package descriptor from the specified input stream.
	 * The input stream is not closed by this method.
	 *
	 * @param is the input stream to read from.
	 *
	 * @throws EpaException in case of failure.
	 */
	public void read(InputStream is) throws EpaException {
		try {
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			// The stream is not closed here; the caller keeps ownership of it.
			document = builder.parse(is);

			parseVersion();
			parseDocumentHead();
			parseDocumentBody();
		}
		catch (EpaException tEx) {
			// Rethrown as is so parse exceptions keep their own type and message instead of being
			// wrapped again.
			throw tEx;
		}
		catch (Exception ex) {
			throw new EpaException("Failed to read package descriptor.", ex);
		}
	}


	/**
	 * Creates this package descriptor's DOM document.
	 */
	protected void createDocument() throws ParserConfigurationException {
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
		document = builder.newDocument();
	}


	/**
	 * Creates the head section.
	 */
	protected Element createHeadElement() {
		Element el = document.createElement(E_HEAD);
		if (properties != null) {
			String key = null;
			Element propertyEl = null;
			// Keys are sorted before writing so the head section comes out in the same order every
			// time, independent of hash order; a non-String key would fail the cast below.
			SortedSet sortedKeySet = new TreeSet();
			Enumeration propEnum = properties.keys();
			while (propEnum.hasMoreElements()) {
				sortedKeySet.add(propEnum.nextElement());
			}
			Iterator it = sortedKeySet.iterator();
			while (it.hasNext()) {
				key = (String) it.next();
				propertyEl = document.createElement(E_PROPERTY);
				propertyEl.setAttribute(A_KEY, key);
				propertyEl.setAttribute(A_VALUE, properties.getProperty(key));
				el.appendChild(propertyEl);
			}
		}
		return el;
	}


	/**
	 * Creates the body section.
	 */
	protected Element createBodyElement() {
		Element bodyEl = document.createElement(E_BODY);
		Iterator it = objectList.iterator();
		Element entryElement;
		while (it.hasNext()) {
			IPackageEntry entry = (IPackageEntry) it.next();
			entryElement = createEntryElement(entry);
			bodyEl.appendChild(entryElement);
		}
		return bodyEl;
	}


	/**
	 * Creates an object list entry element.
	 */
	protected Element createEntryElement(IPackageEntry entry) {
		if (entry.isForDeletion()) {
			return createDeletionPackageEntry(entry);
		}
		else {
			return createPackageEntry(entry);
		}
	}


	/**
	 * Creates a deletion package entry.
	 */
	private Element createDeletionPackageEntry(IPackageEntry entry) {

		Element transportObjectElement = document.createElement(E_DELETEDTRANSPORTOBJECT);

		// object url
		Element singleValueElement = createSingleValueElement(E_OBJECTURL, entry.getObjectUrl());
		transportObjectElement.appendChild(singleValueElement);
		// object type
		singleValueElement = createSingleValueElement(E_OBJECTTYPE, entry.getObjectType());
		transportObjectElement.appendChild(singleValueElement);

		// Zero means "not set": such entries omit lastChangedAt, and reading a missing element
		// gives back zero.
		if (entry.getLastChangedAt() != 0) {
			singleValueElement = createSingleValueElement(E_LASTCHANGEDAT, String.valueOf(entry.getLastChangedAt()));
			transportObjectElement.appendChild(singleValueElement);
		}

		if (entry.getLastChangedBy() != null) {
			singleValueElement = createSingleValueElement(E_LASTCHANGEDBY, entry.getLastChangedBy());
			transportObjectElement.appendChild(singleValueElement);
		}

		// The title is looked up under the entry's original locale; a null title leaves out the
		// element.
		if (entry.getDisplayName(entry.getOriginalLocale()) != null) {
			singleValueElement = createSingleValueElement(E_OBJECTTITLE, entry.getDisplayName(entry.getOriginalLocale()));
			transportObjectElement.appendChild(singleValueElement);
		}
		
		if (entry.getOriginalLocale() != null) {
			singleValueElement = createSingleValueElement(E_ORIGINALLOCALE, entry.getOriginalLocale().toString());
			transportObjectElement.appendChild(singleValueElement);
		}

		return transportObjectElement;
	}

	private Element createPackageEntry(IPackageEntry entry) {

		Element transportObjectElement = document.createElement(E_TRANSPORTOBJECT);

		// object url
		Element singleValueElement = createSingleValueElement(E_OBJECTURL, entry.getObjectUrl());
		transportObjectElement.appendChild(singleValueElement);
		// object type
		singleValueElement = createSingleValueElement(E_OBJECTTYPE, entry.getObjectType());
		transportObjectElement.appendChild(singleValueElement);
		// order number (optional)
		Integer orderNumber = entry.getTransportOrder();
		if (orderNumber != null) {
			singleValueElement = createSingleValueElement(E_ORDERNUMBER, orderNumber.toString());
			transportObjectElement.appendChild(singleValueElement);
		}
		// import handler factory name
		singleValueElement = createSingleValueElement(E_IMPORTHANDLERFACTORY, entry.getImportHandlerFactoryName());
		transportObjectElement.appendChild(singleValueElement);
		// transport file
		singleValueElement = createSingleValueElement(E_TRANSPORTFILE, entry.getFileName());
		transportObjectElement.appendChild(singleValueElement);

		if (entry.getLastChangedAt() != 0) {
			singleValueElement = createSingleValueElement(E_LASTCHANGEDAT, String.valueOf(entry.getLastChangedAt()));
			transportObjectElement.appendChild(singleValueElement);
		}

		if (entry.getLastChangedBy() != null) {
			singleValueElement = createSingleValueElement(E_LASTCHANGEDBY, entry.getLastChangedBy());
			transportObjectElement.appendChild(singleValueElement);
		}

		if (entry.getDisplayName(entry.getOriginalLocale()) != null) {
			singleValueElement = createSingleValueElement(E_OBJECTTITLE, entry.getDisplayName(entry.getOriginalLocale()));
			transportObjectElement.appendChild(singleValueElement);
		}
		
		if (entry.getOriginalLocale() != null) {
			singleValueElement = createSingleValueElement(E_ORIGINALLOCALE, entry.getOriginalLocale().toString());
			transportObjectElement.appendChild(singleValueElement);
		}

		return transportObjectElement;
	}


	/**
	 * Serializes the document to the specified output stream.
	 *
	 * @param os output stream
	 * @param encoding optional encoding
	 */
	protected void writeDocument(OutputStream os, String encoding) throws TransformerException {
		// write() always creates the document first, so this guard only triggers for subclasses
		// calling writeDocument directly.
		if (document != null) {
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (encoding != null) {
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			}

			// Prepare the DOM document for writing
			Source source = new DOMSource(document);

			// Prepare the output stream
			Result result = new StreamResult(os);

			// Write the DOM document to the stream
			transformer.transform(source, result);
		} else {
			throw new IllegalStateException(CLASSNAME + " writeDocument: document is null.");
		}
	}


	/**
	 * Produces a single-valued element for literal attribute values.
	 */
	protected Element createSingleValueElement(String elementName, String value) {
		Element el = document.createElement(elementName);
		// A null value still yields a text node; the transformer's handling of that decides what
		// ends up in the file.
		Text textNode = document.createTextNode(value);
		el.appendChild(textNode);
		return el;
	}


	/**
	 * Extracts the schema version.
	 */
	protected void parseVersion() {
		version = document.getDocumentElement().getAttribute(A_VERSION);
		// getAttribute returns an empty string, not null, for a missing attribute, so an
		// unversioned document leaves version empty rather than 1.0.
		if (version == null) {
			// Document is of older version, which did not support versions.
			version = VERSION_10;
		}
	}


	/**
	 * Parses the head section of the package descriptor.
	 *
	 * @throws PackageDescriptorParseException in case of parsing errors.
	 */
	protected void parseDocumentHead() throws PackageDescriptorParseException {
		NodeList headNodes = document.getDocumentElement().getElementsByTagName(E_HEAD);
		if (headNodes == null || headNodes.getLength() == 0) {
			// tolerate a missing 'head' element
			return;
		}

		Element headEl = (Element) headNodes.item(0);
		NodeList propertyNodes = headEl.getElementsByTagName(E_PROPERTY);
		Element propertyEl = null;
		for (int i = 0; i < propertyNodes.getLength(); i++) {
			// Properties are read in document order, so a key repeated in the head keeps its last
			// value.
			propertyEl = (Element) propertyNodes.item(i);
			properties.setProperty(propertyEl.getAttribute(A_KEY), propertyEl.getAttribute(A_VALUE));
		}

	}


	/**
	 * Parses the body section of the package descriptor.
	 *
	 * @throws PackageDescriptorParseException in case of parsing errors.
	 */
	protected void parseDocumentBody() throws PackageDescriptorParseException {
		NodeList bodyNodes = document.getDocumentElement().getElementsByTagName(E_BODY);
		// The body element is required: without it item(0) is null and the next line throws, which
		// read() reports as a read failure, unlike a missing head.
		Element bodyEl = (Element) bodyNodes.item(0);
		// getElementsByTagName searches all descendants, so nested elements with this name are
		// also picked up as entries.
		NodeList entryNodes = bodyEl.getElementsByTagName(E_TRANSPORTOBJECT);

		int length = entryNodes.getLength();

		for (int i = 0; i < length; i++) {
			IPackageEntry entry = parseEntryElement((Element) entryNodes.item(i));
			objectList.add(entry);
		}
		
		// Deletion entries are appended after all regular entries, so after a read the list order
		// differs from the written order when the two kinds were mixed.
		NodeList deletionEntryNodes = bodyEl.getElementsByTagName(E_DELETEDTRANSPORTOBJECT);
		length = deletionEntryNodes.getLength();

		for (int i = 0; i < length; i++) {
			IPackageEntry entry = parseDeletionEntryElement((Element) deletionEntryNodes.item(i));
			objectList.add(entry);
		}
	}

	protected IPackageEntry parseEntryElement(Element entryEl) throws PackageDescriptorParseException {
		Element el = null;

		// parse object URL
		el = (Element) entryEl.getElementsByTagName(E_OBJECTURL).item(0);
		String objectUrl = parseSingleValueElement(el);
		// parse object type
		el = (Element) entryEl.getElementsByTagName(E_OBJECTTYPE).item(0);
		String objectType = parseSingleValueElement(el);
		// parse optional order number
		Integer orderNumber = null;
		el = (Element) entryEl.getElementsByTagName(E_ORDERNUMBER).item(0);
		if (el != null) {
			String orderNumberStr = parseSingleValueElement(el);
			try {
				// An unparsable order number is dropped to null rather than failing the import;
				// the entry is then written back without a transportOrder element.
				orderNumber = new Integer(orderNumberStr);
			}
			catch (NumberFormatException nfe) {
				// silently ignoring this error to avoid import failures.
				// after all, we're only talking about the order number of this transport object.
				orderNumber = null;
			}
		}
		// parse import handler factory, and fall back to hard coded mapping to object type in case the element is not set
		String importHandlerFactoryName = null;
		NodeList nodeList = entryEl.getElementsByTagName(E_IMPORTHANDLERFACTORY);
		if (nodeList != null && nodeList.getLength() > 0) {
			el = (Element) nodeList.item(0);
			importHandlerFactoryName = parseSingleValueElement(el);
		} else {
			// Descriptors without an importHandlerFactory element get a handler picked from the
			// object type; any type other than the archive type maps to the generic layer handler.
			importHandlerFactoryName = getImportHandlerFactoryByObjectType(objectType);
		}

		// parse transport file
		el = (Element) entryEl.getElementsByTagName(E_TRANSPORTFILE).item(0);
		String fileName = parseSingleValueElement(el);
		// make sure that there are no backslashes
		if (fileName != null) {
			// Trimming and turning backslashes into forward slashes means "dir\\file.xml" is read
			// as "dir/file.xml", so paths written on any platform resolve the same way.
			fileName = fileName.trim().replace('\\', '/');
		}

		// parse lastChangedBy and lastChangedAt if supported
		String lastChangedBy = null;
		el = (Element) entryEl.getElementsByTagName(E_LASTCHANGEDBY).item(0);
		if (el != null) {
			lastChangedBy = parseSingleValueElement(el);
		}
		long lastChangedAt = 0;
		el = (Element) entryEl.getElementsByTagName(E_LASTCHANGEDAT).item(0);
		if (el != null) {
			String lastChangedAtStr = parseSingleValueElement(el);
			// A present but non-numeric or empty value throws here, and read() wraps it as a
			// failure to read the whole descriptor, unlike a bad order number.
			lastChangedAt = Long.parseLong(lastChangedAtStr);					
		}
		
		// parse title and originallocale
		String title = null;
		el = (Element) entryEl.getElementsByTagName(E_OBJECTTITLE).item(0);
		if (el != null) {
			title = parseSingleValueElement(el);
		}
		
		Locale origLocale = null;
		el = (Element) entryEl.getElementsByTagName(E_ORIGINALLOCALE).item(0);
		if (el != null) {
			String originalLocaleStr = parseSingleValueElement(el);
			// An element with no text gives null here, which becomes "" and then a one-part split
			// producing a locale with an empty language.
			if (originalLocaleStr == null) {
				originalLocaleStr = "";
			}
			// Splitting on underscore maps "de" to one part, "en_US" to two and "en_US_POSIX" to
			// three; four or more parts fall through to an empty locale.
			String[] localeParts = originalLocaleStr.split("_");
			switch (localeParts.length) {
			case 1 : 
				origLocale = new Locale(localeParts[0]);
				break;
			case 2 : 
				origLocale = new Locale(localeParts[0], localeParts[1]);
				break;
			case 3 : 
				origLocale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
				break;
			default :
				origLocale = new Locale("");
			}
		}

		
		
		return new Entry(objectUrl, objectType, importHandlerFactoryName, fileName, orderNumber, lastChangedBy, lastChangedAt, title, origLocale);
	}

	protected IPackageEntry parseDeletionEntryElement(Element entryElement) throws PackageDescriptorParseException {
		Element singleValueElement = null;

		singleValueElement = (Element) entryElement.getElementsByTagName(E_OBJECTURL).item(0);
		String objectUrl = parseSingleValueElement(singleValueElement);
		
		singleValueElement = (Element) entryElement.getElementsByTagName(E_OBJECTTYPE).item(0);
		String objectType = parseSingleValueElement(singleValueElement);

		String lastChangedBy = null;
		singleValueElement = (Element) entryElement.getElementsByTagName(E_LASTCHANGEDBY).item(0);
		if (singleValueElement != null) {
			lastChangedBy = parseSingleValueElement(singleValueElement);;
		}

		long lastChangedAt = 0;
		singleValueElement = (Element) entryElement.getElementsByTagName(E_LASTCHANGEDAT).item(0);
		if (singleValueElement != null) {
			String lastChangedAtStr = parseSingleValueElement(singleValueElement);
			lastChangedAt = Long.parseLong(lastChangedAtStr);					
			
		}
		
		// parse title and originallocale
		String title = null;
		singleValueElement = (Element) entryElement.getElementsByTagName(E_OBJECTTITLE).item(0);
		if (singleValueElement != null) {
			title = parseSingleValueElement(singleValueElement);
		}
		
		Locale origLocale = null;
		singleValueElement = (Element) entryElement.getElementsByTagName(E_ORIGINALLOCALE).item(0);
		if (singleValueElement != null) {
			String originalLocaleStr = parseSingleValueElement(singleValueElement);
			if (originalLocaleStr == null) {
				originalLocaleStr = "";
			}
			String[] localeParts = originalLocaleStr.split("_");
			switch (localeParts.length) {
			case 1 : 
				origLocale = new Locale(localeParts[0]);
				break;
			case 2 : 
				origLocale = new Locale(localeParts[0], localeParts[1]);
				break;
			case 3 : 
				origLocale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
				break;
			default :
				origLocale = new Locale("");
			}
		}
		
		
		return new Entry(objectUrl, objectType, true, lastChangedBy, lastChangedAt, title, origLocale);
	}
	
	/**
	 * Extracts the value of a single-valued element. This method is used to retrieve literal attribute values.
	 *
	 * @param element the element to extract the value from.
	 */
	private String parseSingleValueElement(Element element) {
		// A missing element passed in as null throws NullPointerException here; the required
		// elements (objectURL, objectType, transportFile) therefore fail the read when absent.
		String value = null;
		// Only the first child node is read, so text split across several nodes, such as text and
		// a comment, yields just its first piece; an empty element yields null.
		if (element.hasChildNodes()) {
			value = element.getFirstChild().getNodeValue();
		}
		return value;
	}


	/**
	 * Retrieve the corresponding import handler factory for a given object type
	 * @param aObjectType the object type
	 * @return the name of the import handler factory
	 */
	protected String getImportHandlerFactoryByObjectType(String aObjectType) {
		String ocArchive = "com.torberel.portal.application.applicationrepository.Archive";
		String importHandlerArchive = "com.sap.portal.runtime.system.repository.application_repository";
		String importHandlerPcdGl = "com.sap.portal.pcd.glservice.generic_layer";
		// Calling equals on the argument means a null object type throws NullPointerException
		// rather than choosing the generic layer handler.
		if (aObjectType.equals(ocArchive)) {
			return importHandlerArchive;
		} else {
			return importHandlerPcdGl;
		}
	}
	
	/**
	 * Sets the properties of this descriptor.
	 * 
	 * @param pProperties	The package properties.
	 */
	public void setPackageProperties(Properties pProperties) {
		// Passing null is allowed: the head is then written empty until a property is set again.
		this.properties = pProperties;
	}

}
