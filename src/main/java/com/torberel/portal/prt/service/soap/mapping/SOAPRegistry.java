/*
 * Holds one lazily created set of SOAP type mappings. Java classes map to schema QNames and
 * serializers, and QNames map to Java classes and deserializers. It also keeps specialized
 * registries and methods-authorized processors. addMappings fills the tables. The getters look
 * entries up by keys built from a namespace plus a class, or from a QName alone, and some fall
 * back by scanning ISOAPParamConstants.NS_URIS_SCHEMAS in order. Arrays bypass the tables and use
 * the QName and serializer set through setArrayQName and setArraySerializer. destroy empties the
 * instance, so the next getInstance builds a fresh one.
 */
package com.torberel.portal.prt.service.soap.mapping;

import com.torberel.portal.prt.service.soap.ISOAPParamConstants;
import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.encoding.SOAPSerializer;
import com.torberel.portal.prt.service.soap.processor.IMethodsAuthorizedProcessor;
import com.torberel.portal.prt.service.soap.processor.ISOAPHeaderProcessor;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.QNameURI;
import com.torberel.portal.prt.util.RecyclableStringBuffer;
import com.torberel.portal.prt.util.StringBufferPool;

import java.util.Hashtable;
import java.util.Map;

public class SOAPRegistry {

	private static SOAPRegistry mm_instance = null;

	/**
	 * Namespace for which getElementType(Class, String) answers arrays with the array QName;
	 * destroy sets it to null.
	 */
	private static String soapEncURI = "http://schemas.xmlsoap.org/soap/encoding/";

	/* Hashtables to control the serializers and declared schemas. */
	private Hashtable mm_listSerializer = new Hashtable();
	/**
	 * Deserializers and QName-to-class entries are keyed by the QName text alone; serializers and
	 * class-to-QName entries are keyed by namespace plus class text.
	 */
	private Hashtable mm_listDeserializer = new Hashtable();
	private Hashtable mm_listXml2Java = new Hashtable();
	private Hashtable mm_listJava2Xml = new Hashtable();
	/**
	 * Specialized registries, keyed by namespace.
	 */
	private Hashtable mm_listeRegistry = new Hashtable();
	private Hashtable mm_listMethodsAutorized = new Hashtable();
	/**
	 * Class name to the namespace most recently registered for it by addMappings.
	 */
	private Hashtable mm_listJava2Namespace = new Hashtable();

	private Hashtable mm_listHeaderProcessor = new Hashtable();

	/**
	 * Classes that isPrimitive accepts, filled once at construction.
	 */
	private Hashtable hashPrimitives = new Hashtable();
	
	private QName mm_arrayQName = null;
	private SOAPSerializer mm_arraySerializer = null;

	private RecyclableStringBuffer mm_bufferGenerateKey = new RecyclableStringBuffer(); 
	
	private SOAPRegistry() {
		super();
		init();
	}

	/**
	 * Created on the first call; later calls return the same object until destroy.
	 */
	public static SOAPRegistry getInstance() {
		if (mm_instance == null) {
			mm_instance = new SOAPRegistry();
		}
		return mm_instance;
	}
	
	private void destroyLocal() {
		if (mm_instance != null) {
			mm_listDeserializer = null;
			mm_listMethodsAutorized = null;
			mm_listeRegistry = null;
			mm_listHeaderProcessor = null;
			mm_listJava2Xml = null;
			mm_listSerializer = null;
			mm_listXml2Java = null;
		}
	}
	/**
	 * Clears the current instance's tables and drops it. A later getInstance builds an empty
	 * registry with no array mappings, and soapEncURI stays null.
	 */
	public static  void destroy(){
		if (mm_instance != null) {
			mm_instance.destroyLocal();
		}
		mm_instance = null;
		soapEncURI = null;
	}
	public SOAPDeserializer getDeserializer(QName qname, String targetNamespace) {
		String key = null;
		// qname must not be null. Since the element-type key depends on the QName alone, both
		// branches yield qname.toString().
		if (qname.getNamespaceURI().equals("http://prt.java.soap/schemas")) {
			key = generateKeyForElementType(qname.getNamespaceURI(), qname);
		} else {
			key = generateKeyForElementType(targetNamespace, qname);
		}
		return (SOAPDeserializer) mm_listDeserializer.get(key);
	}

	public SOAPSerializer getSerializer(Class javaclass, String targetNamespace) {
		// Every array class gets the one array serializer, whatever the namespace.
		if (javaclass.isArray()) {
			return mm_arraySerializer;
		}
		String key = generateKeyForJavaClass(targetNamespace, javaclass);
		SOAPSerializer ser = (SOAPSerializer) mm_listSerializer.get(key);
		
		// When nothing is registered under the given namespace, retry under the namespace of the
		// class's QName as found by getElementType(Class).
		if (ser == null) {
			QNameURI qname = this.getElementType(javaclass);
			if (qname != null) {
				key = generateKeyForJavaClass(qname.getQName().getNamespaceURI(), javaclass);
				ser = (SOAPSerializer) mm_listSerializer.get(key);
			}
		}
		return ser;
	}

	public QName getElementType(Class javaclass, String namespace) {

		// Arrays get the array QName only when asked for the SOAP encoding namespace; otherwise
		// they go through the normal lookup.
		if ((javaclass != null) && javaclass.isArray()) {
			if ((namespace != null) && namespace.equals(soapEncURI)) {
				return mm_arrayQName;
			}
		}

		String key = generateKeyForJavaClass(namespace, javaclass);
		return (QName) mm_listJava2Xml.get(key);
	}

	/**
	 * Returns the first usable mapping found by scanning NS_URIS_SCHEMAS in order, paired with the
	 * namespace string being scanned.
	 */
	public QNameURI getElementType(Class javaclass) {
		if ((javaclass != null) && javaclass.isArray()) {
			// The QName is null here if setArrayQName has not been called.
			return new QNameURI(mm_arrayQName, "SOAP-ENC");
		}
		String key = null;
		QName qname = null;
		for (int i = 0; i < ISOAPParamConstants.NS_URIS_SCHEMAS.length; i++) {
			key = generateKeyForJavaClass(ISOAPParamConstants.NS_URIS_SCHEMAS[i], javaclass);
			qname = (QName) mm_listJava2Xml.get(key);
			if (qname != null) {
				// A QName in either of these two XML Schema namespaces is passed over, and the
				// scan moves to the next namespace.
				if (qname.getNamespaceURI().equals("http://www.w3.org/1999/XMLSchema")
						|| qname.getNamespaceURI().equals("http://www.w3.org/2000/10/XMLSchema")) {
					continue;
				} else {
					return new QNameURI(qname, ISOAPParamConstants.NS_URIS_SCHEMAS[i]);
				}
			}
		}
		return null;
	}

	public String getDefaultNamespace(Class javaclass) {
		if ((javaclass != null) && javaclass.isArray()) {
			// setArrayQName must have been called before an array class is passed in.
			return mm_arrayQName.getNamespaceURI();
		}
		String key = null;
		QName qname = null;
		// Unlike getElementType(Class), nothing is skipped here: the first QName found in scan
		// order supplies the namespace.
		for (int i = 0; i < ISOAPParamConstants.NS_URIS_SCHEMAS.length; i++) {
			if ((key = generateKeyForJavaClass(ISOAPParamConstants.NS_URIS_SCHEMAS[i], javaclass)) != null) {
				qname = (QName) mm_listJava2Xml.get(key);
				if (qname != null) {
					return qname.getNamespaceURI();
				}
			}
		}
		return null;
	}

	public Class getJavaType(QName qname, String nameSpaceElemento) {
		// A direct lookup comes first; the loop below tries again once per schema namespace and
		// stops at the first class found, else the result is null.
		String key = generateKeyForElementType(nameSpaceElemento, qname);
		Class javaType = (Class) mm_listXml2Java.get(key);
		if (javaType != null) {
			return javaType;
		}
		for (int i = 0; i < ISOAPParamConstants.NS_URIS_SCHEMAS.length; i++) {
			key = generateKeyForElementType(ISOAPParamConstants.NS_URIS_SCHEMAS[i], qname);
			javaType = (Class) mm_listXml2Java.get(key);
			if (javaType != null) {
				break;
			}
		}
		return javaType;
	}

	public boolean isPrimitive(Class aClass) {
		// Matching is by class equality: int.class is accepted but Integer.class is not, and
		// Map.class is accepted but HashMap.class is not.
		return hashPrimitives.containsKey(aClass);
	}

	private void init() {
		initPrimitives();
	}

	private void initPrimitives() {
		hashPrimitives.put(int.class, int.class);
		hashPrimitives.put(float.class, float.class);
		hashPrimitives.put(long.class, long.class);
		hashPrimitives.put(short.class, short.class);
		hashPrimitives.put(byte.class, byte.class);
		hashPrimitives.put(double.class, double.class);
		hashPrimitives.put(boolean.class, boolean.class);
		hashPrimitives.put(void.class, void.class);
		// Map sits with the primitive types and void, so the Map interface itself also counts as
		// primitive.
		hashPrimitives.put(Map.class, Map.class);
	}

	/**
	 * A later call with the same keys overwrites earlier entries. Each of the deserializer and
	 * serializer is stored only when it is non-null. The two direction tables and the class-name
	 * namespace entry are stored only when both qname and javaclass are given.
	 */
	public void addMappings(String namespace, Class javaclass, QName qname, SOAPDeserializer des, SOAPSerializer ser) {

		String keyForXml = generateKeyForElementType(namespace, qname);
		String keyForJava = generateKeyForJavaClass(namespace, javaclass);

		if (des != null) {
			mm_listDeserializer.put(keyForXml, des);
		}

		if (ser != null) {
			mm_listSerializer.put(keyForJava, ser);
		}

		if ((qname != null) && (javaclass != null)) {
			mm_listJava2Xml.put(keyForJava, qname);
			mm_listXml2Java.put(keyForXml, javaclass);
			mm_listJava2Namespace.put(javaclass.getName(), namespace);
		}

	}

	/**
	 * Joins namespace and the class's toString with no separator, so namespace urn:a with
	 * String.class gives urn:aclass java.lang.String. The text is copied out before the pooled
	 * buffer is released for reuse.
	 */
	private final String generateKeyForJavaClass(String targetNamespace, Object javaclass) {
		if (javaclass == null) {
			return "";
		}
		RecyclableStringBuffer theKey = StringBufferPool.getInstance().get(255);
		theKey.getBuffer().append(targetNamespace);
		theKey.getBuffer().append(javaclass.toString());
		String key = theKey.toString();
		StringBufferPool.getInstance().release(theKey);
		return key;
	}

	/**
	 * The namespace is not part of this key; a null QName gives the empty key.
	 */
	private final String generateKeyForElementType(String targetNamespace, Object qname) {
		if (qname == null) {
			return "";
		}
		return qname.toString();
	}

	public void addSpecializedRegistry(String namespace, ISpecializedRegistry registry) {
		mm_listeRegistry.put(namespace, registry);
	}

	public ISpecializedRegistry getSpecializedRegistry(String namespace) {
		return (ISpecializedRegistry) mm_listeRegistry.get(namespace);
	}

	public Hashtable getAllSpecializedRegistry() {
		return mm_listeRegistry;
	}

	/* It takes of the list a schema according to the name space */
	public ISpecializedRegistry removeSpecializedRegistry(String namespace) {
		// Any methods-authorized processor stored under the same string is removed too.
		ISpecializedRegistry registry = (ISpecializedRegistry) mm_listeRegistry.remove(namespace);
		mm_listMethodsAutorized.remove(namespace);
		return registry;
	}

	public void addMethodsAuthorizedProcessor(String aApplicationName, IMethodsAuthorizedProcessor aMethodsAuthorized) {
		mm_listMethodsAutorized.put(aApplicationName, aMethodsAuthorized);
	}

	public IMethodsAuthorizedProcessor getMethodsAuthorizedProcessor(String anApplicationName) {
		return (IMethodsAuthorizedProcessor) mm_listMethodsAutorized.get(anApplicationName);
	}

	/**
	 * Must be set before array lookups.
	 */
	public void setArrayQName(QName arrayQName) {
		mm_arrayQName = arrayQName;
	}

	public QName getArrayQName() {
		return mm_arrayQName;
	}

	public void setArraySerializer(SOAPSerializer serializer) {
		mm_arraySerializer = serializer;
	}

	public ISOAPHeaderProcessor getHeaderProcessor(String aName) {
		return (ISOAPHeaderProcessor) mm_listHeaderProcessor.get(aName);
	}

	/**
	 * These getters return the live tables, so changes made by callers affect later lookups.
	 */
	public Hashtable getListSerializers(){
		return this.mm_listSerializer;
	}

	public Hashtable getListUnSerializers(){
		return this.mm_listDeserializer;
	}
	
	public Hashtable getListJavaTypes(){
		return this.mm_listXml2Java;
	}
	
	public Hashtable getListQName(){
		return this.mm_listJava2Xml;
	}
	
	public Hashtable getListSpecializedRegistry(){
		return this.mm_listeRegistry;
	}
}
