package com.torberel.portal.prt.deployment.descriptor;

import com.torberel.portal.prt.deployment.DeploymentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A class which responsible for reading and parsing the deployment descriptor
 * and creating structures representing the descriptor in hierarchical fashion.
 * 
 */
public class Descriptor extends DefaultHandler implements IDescriptor {

	private String mm_applicationName = null;

	private Application mm_application = null;
	private Stack<Object> mm_currProperties = null;
	private Component mm_currComponent = null;
	private Service mm_currService = null;
	private XMLReader mm_xmlReader = null;

	/**
	 * Constructor for the Descriptor object
	 * 
	 * @param applicationName
	 * @exception DeploymentException
	 */

	public Descriptor(String applicationName) throws DeploymentException {
		try{
			try{
				// Prefers the JDK's built-in Xerces parser and falls back to the platform default
				// reader if that class cannot be loaded.
				mm_xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
			}
			catch(Exception e){
				mm_xmlReader = XMLReaderFactory.createXMLReader();
			}

			// do not resolve external entities
			try {
				mm_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mm_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// feature not supported by this parser
			}
			
			mm_xmlReader.setContentHandler(this);
			mm_xmlReader.setErrorHandler(this);
		}
		catch (Exception e) {
			throw new DeploymentException(e);
		}
		mm_applicationName = applicationName;

	}

	/**
	 * Gets the applicationName attribute of the Descriptor object
	 * 
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return mm_applicationName;
	}

	/**
	 * Resets parse state; mm_currService is not cleared here, unlike in load.
	 */
	public void clean() {
		if (mm_currProperties != null) {
			mm_currProperties.clear();
		}
		mm_application = null;
		mm_currComponent = null;
		mm_applicationName = "";
	}

	/**
	 * Load and parse the deployment descriptor of the application
	 * 
	 * @param file
	 * @param applicationName
	 * @exception DeploymentException
	 */
	public void load(File file, String applicationName)
			throws DeploymentException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The stream is closed in finally regardless of outcome, and a failure to close is
			// ignored.
			load(fis, applicationName);
		} catch (IOException ioe) {
			throw new DeploymentException(
					"Loading of descriptor failed - application name: "
							+ mm_applicationName, ioe);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {
				;
			}
		}
	}

	/**
	 * Load and parse the deployment descriptor of the application
	 * 
	 * @param is
	 * @param applicationName
	 * @exception DeploymentException
	 */
	public void load(InputStream is, String applicationName)
			throws DeploymentException {
		// Re-registered on every load because the same reader is reused across calls.
		mm_xmlReader.setContentHandler(this);
		mm_xmlReader.setErrorHandler(this);

		// The element stack is reset before each parse so leftovers from a failed parse cannot be
		// popped into the new application.
		if (mm_currProperties == null) {
			mm_currProperties = new Stack<Object>();
		} else {
			mm_currProperties.clear();
		}
		mm_application = null;
		mm_currComponent = null;

		mm_applicationName = applicationName;

		try {
			// parse the descriptor
			mm_xmlReader.parse(new InputSource(is));
		} catch (IOException ioe) {
			throw new DeploymentException(
					"Error While Parsing the portalapp.xml descriptor of application: "
							+ mm_applicationName
							+ ". see nested IOException for details.", ioe);
		} catch (SAXException se) {
			throw new DeploymentException(
					"Error While Parsing the portalapp.xml descriptor of application: "
							+ mm_applicationName
							+ ", There is probably a structural problem of the descriptor. see nested SAXException for details.",
					se);
		}
		catch (Exception e) {
			throw new DeploymentException(
					"Error While Parsing the portalapp.xml descriptor of application: "
					+ mm_applicationName
					+ ". see nested Exception for details.", e);
		}
	}

	/**
	 * Gets the application attribute of the Descriptor object
	 * 
	 * @return the application
	 */
	public IApplication getApplication() {
		return mm_application;
	}

	/**
	 * The application object exists only from here on; startElement relies on it for alias and
	 * entry elements.
	 */
	public void startDocument() throws SAXException {
		// create a new internal application object
		mm_application = new Application(mm_applicationName);
	}

	/**
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @exception SAXException
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String attributeName = null;

		// Tags are matched on the local name ignoring case, so "Component" and "component" are
		// handled alike. Unknown elements are ignored.
		if (localName.equalsIgnoreCase("application")) { // <application
			// alias="..."> element

			mm_application.setAlias(attributes.getValue("alias"));

		} else if (localName.equalsIgnoreCase("application-config")) { // <application-config>
			// element

			// create an application configuration container and save it
			// in the elements stack
			mm_currProperties.push(new Configuration());

		} else if (localName.equalsIgnoreCase("property")) { // <property
			// name="..."
			// value="..."> element

			attributeName = attributes.getValue("name");
			if (attributeName != null) {
				// Property names are interned because the same few names repeat across many
				// descriptors.
				attributeName = attributeName.intern();
			}

			// create a property and save it in the elements stack
			mm_currProperties.push(new Property(attributeName, attributes
					.getValue("value")));

		} else if (localName.equalsIgnoreCase("component")) { // <component
			// name="...">
			// element

			// create a new component object
			mm_currComponent = new Component(attributes.getValue("name"));

		} else if (localName.equalsIgnoreCase("component-config")) { // <component-config>
			// element

			// create a component configuration container and save it in
			// the elements stack
			mm_currProperties.push(new Configuration());

		} else if (localName.equalsIgnoreCase("component-profile")) { // <component-profile>
			// element

			// create a component profile container and save it in the
			// elements stack
			mm_currProperties.push(new Configuration());

		} else if (localName.equalsIgnoreCase("service")) { // <service
			// name="...">
			// element

			// create a new service object
			mm_currService = new Service(attributes.getValue("name"));
			mm_currService.setAlias(attributes.getValue("alias"));
		} else if (localName.equalsIgnoreCase("service-config")) { // <service-config>
			// element

			// create a service configuration container and save it in
			// the elements stack
			mm_currProperties.push(new Configuration());

		} else if (localName.equalsIgnoreCase("service-profile")) { // <service-profile>

			// create a service profile container and save it in the
			// elements stack
			mm_currProperties.push(new Configuration());

		} else if (localName.equalsIgnoreCase("registry")) { // <registry>

			// the registry element itself carries no data

		} else if (localName.equalsIgnoreCase("entry")) { // <entry>
			// attribute path="..." type="..." rebind="..." />

			Entry entry = new Entry();
			// Every attribute is kept under its local name; the entry is added at once since entry
			// elements carry no nested content.
			for (int i = 0; i < attributes.getLength(); i++) {
				entry.addAttribute(attributes.getLocalName(i), attributes
						.getValue(i));
			}
			mm_application.addEntry(entry);
		}
	}

	/**
	 * Gets the end of a(n) element
	 * 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @exception SAXException
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("application-config")) { // </application-config>

			// Config and profile elements push a Configuration at start and pop it here; anything
			// else on top means the nesting was broken.
			Object o = mm_currProperties.pop();
			if (!(o instanceof Configuration)) {
				throw new SAXException(
						"parsing exception : malformed application-config tag on descriptor top level.");
			}
			mm_application.setConfiguration((Configuration) o);

		} else if (localName.equalsIgnoreCase("property")) { // </property>

			// On close, the property is on top and its parent below it. The property is attached
			// to the parent and the parent pushed back so siblings can be added. An empty stack
			// means the property had no container.
			try {
				Object property = mm_currProperties.pop();
				Object propertyParent = mm_currProperties.pop();

				if (!(property instanceof Property)) {
					String parsingElement = (mm_currComponent != null) ? mm_currComponent.getName(): ((mm_currService != null) ?mm_currService.getName() : null);
					throw new SAXException("parsing exception " + ((parsingElement!=null)?"while processing component or service named: "	+ parsingElement : "") + ".  expected " + "property" + " tag but recieved " + property.getClass().getName());
				}
				if (propertyParent instanceof Property) {
					
					((Property) propertyParent).addProperty((Property) property);
				} else if (propertyParent instanceof Configuration) {
					((Configuration) propertyParent)
							.addProperty((IProperty) property);
				} else {
					String parsingElement = (mm_currComponent != null) ? mm_currComponent
							.getName()
							: ((mm_currService != null) ? mm_currService.getName()
									: null);
					throw new SAXException("parsing exception "
							+ ((parsingElement != null) ? "while processing component or service named: "
									+ parsingElement
									: "")
							+ ". Found property directly under element "
							+ propertyParent.getClass().getName());
				}
				mm_currProperties.push(propertyParent);
			} catch (EmptyStackException ese) {
				String parsingElement = (mm_currComponent != null) ? mm_currComponent
						.getName()
						: ((mm_currService != null) ? mm_currService.getName()
								: null);
				throw new SAXException(
						"parsing exception "
								+ ((parsingElement != null) ? "while processing component or service named: "
										+ parsingElement
										: "")
								+ ". Encountered a property tag which is not nested under either a configuration, profile or another property");
			}

		} else if (localName.equalsIgnoreCase("component")) { // </component>

			mm_application.addComponent(mm_currComponent);
			mm_currComponent = null;

		} else if (localName.equalsIgnoreCase("component-config")) { // </component-config>

			Object o = mm_currProperties.pop();
			if (!(o instanceof Configuration)) {
				throw new SAXException(
						"parsing exception while processing component-config of the component named: "
						+ ((mm_currComponent != null) ? mm_currComponent.getName() : null));
			}
			mm_currComponent.setConfiguration((Configuration) o);

		} else if (localName.equalsIgnoreCase("component-profile")) { // </component-profile>

			Object o = mm_currProperties.pop();
			if (!(o instanceof Configuration)) {
				throw new SAXException(
						"parsing exception while processing component-profile of the component named: "
								+ ((mm_currComponent != null) ? mm_currComponent
								.getName() : null));
			}
			// getProperties() never returns null, so the profile is always set.
			if (((Configuration) o).getProperties() != null)
				mm_currComponent.setProfile((Configuration) o);

		} else if (localName.equalsIgnoreCase("service")) { // </service>
			// add the service to the application

			// wrap an empty profile in a storable configuration
			if (mm_currService.getProfile().getLength() == 0) {
				mm_currService.setProfile(new StorableConfiguration(mm_currService.getProfile(), mm_applicationName, mm_currService.getName()));
			}

			mm_application.addService(mm_currService);
			mm_currService = null;

		} else if (localName.equalsIgnoreCase("service-config")) { // </service-config>
			Object o = mm_currProperties.pop();
			if (!(o instanceof Configuration)) {
				throw new SAXException(
						"parsing exception while processing service-config of the service named: "
						+ ((mm_currService != null) ? mm_currService.getName() : null));
			}
			mm_currService.setConfiguration((Configuration) o);

		} else if (localName.equalsIgnoreCase("service-profile")) { // </service-profile>
			Object o = mm_currProperties.pop();
			if (!(o instanceof Configuration)) {
				throw new SAXException(
						"parsing exception while processing service-profile of the service named: "
						+ ((mm_currService != null) ? mm_currService.getName() : null));
			}
			// Every declared service profile is wrapped with the application and service name so
			// it can be persisted.
			mm_currService
					.setProfile(new StorableConfiguration((Configuration) o, mm_applicationName, mm_currService.getName()));

		}
	}

	/**
	 * Only the loads that take an application name are supported; these DOM-returning forms always
	 * throw.
	 */
	public Document load(File file) throws DeploymentException {
		throw new UnsupportedOperationException("use: public void load(File file,String applicationName) or public void load(InputStream is, String applicationName)");
	}

	public Document load(InputStream is) throws DeploymentException {
		throw new UnsupportedOperationException("use: public void load(File file,String applicationName) or public void load(InputStream is, String applicationName)");
	}

	public void saveAs(OutputStream os) {
		throw new UnsupportedOperationException("saving descriptor unsupported. only service profile can be persisted!");
	}

	public int getOriginalFormat() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Collects the "ResourceBundleName" and "AdminResourceBundleName" values of all components
	 * with duplicates removed; empty when nothing has been loaded yet.
	 */
	public Set getDeclaredResourceBundles() {
		Set result = new HashSet(); 
		IApplication application = getApplication();
		if (application != null) {
			IComponentList list = application.getComponents();
			int length = list.getLength();
			IComponent component;
			for (int i=0; i<length;++i) {
				component = list.item(i);
				if (component != null) {
					String value = component.getConfiguration().getPropertyValue("ResourceBundleName");
					if (value != null) result.add(value);
					value = component.getConfiguration().getPropertyValue("AdminResourceBundleName");
					if (value != null) result.add(value);
				}
			}
		}
		return result;
	}
}
