package com.torberel.portal.prt.service.soap.mapping;

import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.encoding.SOAPSerializer;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.QNameURI;
import com.torberel.portal.prt.service.soap.webserviceconfig.IPortalSOAPConfig;

import java.util.Hashtable;

/**
 * Registry for one namespace, linking Java classes with XML schema types and their serializers and
 * deserializers.
 */
public interface ISpecializedRegistry {

	/*
	 * It takes from the XMLSchemas the name space that a schema element
	 * represents together with its identifier that determines the SOAPDeserializer
	 * that have to be used
	 */
	public SOAPDeserializer getDeserializer(QName elementType, String namespace);

	/*
	 * It takes from the programming language the type and the URI to determine
	 * SOAPSerializer that has to be used
	 */
	public SOAPSerializer getSerializer(Class methodReturn, String uriServer);
	/**
	 * Same as getSerializer, but does not fall back to superclass lookups, judging by the name.
	 */
	public SOAPSerializer getSerializerWihoutInheritance(Class methodReturn, String uriServer);
	/*
	 * It takes from the programming language the type of a method parameter and it
	 * returns a 'QNameURI' that has the name space of the identificateur of the
	 * schema that her name identifies.
	 */
	public QName getElementType(Class type, String nameSpaceElemento);
	/**
	 * Returns the element type together with the schema URI it was found under.
	 */
	public QNameURI getElementType(Class type);
	public QName getElementTypeWithouInheritance(Class type, String nameSpaceElemento);
	public QNameURI getElementTypeWithouInheritance(Class type);
	/*
	 * It takes from the XMLSchemas the name space that a schema element represents
	 * together with its identifier that determines the Java type
	 * that has to be used
	 */
	public Class getJavaType(QName elementType, String nameSpaceElemento);
	/**
	 * Fills the registry from a mapping XML file checked against the given schema, loading classes
	 * through loader.
	 */
	public void initXMLBased(String mappingXMLURL, String mappingSchemaURL, ClassLoader loader) throws Exception;
	public boolean isPrimitive(Class methodReturnClass);	
	public Object createIntance(Class aClass);
	public ClassLoader getRegistryClassLoader();
	public String getDefaultNamespace(Class aJavaClass);
	public Hashtable getListSerializers();
	public Hashtable getListUnSerializers();
	public Hashtable getListJavaTypes();
	public Hashtable getListQName();
	public IPortalSOAPConfig getSOAPConfig();
	public Class loadClassInRegistry(String className);
}
