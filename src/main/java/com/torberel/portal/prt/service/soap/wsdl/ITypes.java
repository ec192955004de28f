package com.torberel.portal.prt.service.soap.wsdl;

import com.torberel.portal.prt.service.soap.util.QName;

import javax.wsdl.Definition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the types information to be included in the definitions
 * section of a WSDL document. Holds the dom fragment of the complex
 * types being represented.
 *
 */
public interface ITypes extends WSDLConstants {

    /**
     * Registers the schema element for this qualified type so it becomes part of the types
     * fragment.
     */
    void writeSchemaElement(QName type, Element element);

    /**
     * Writes the schema for the class if it is needed and returns the qualified name to use for a
     * message part.
     */
    QName writePartType(Class type) throws Exception;

    /**
     * Returns the type name to use in WSDL; isParam is true when the type describes a method
     * parameter.
     */
    String writeType(Class type, boolean isParam) throws Exception;

    /**
     * @return a fragment of the wsdl document with the complex type definitions
     * that are currently registered
     */
    String insertTypesFragment();

    /**
     * Same as the overload without arguments, but prefixes are resolved through the given WSDL
     * definition.
     */
    String insertTypesFragment(Definition wsdl);

    /**
     * True when the class maps straight onto a SOAP-encoding simple type, so no complex type has
     * to be written.
     */
    public boolean isSimpleSoapEncodingType(Class clazz);

    public boolean isSimpleType(Class clazz);

    /**
     * Qualified name under which the class appears in the schema.
     */
    QName getTypeQName(Class clazz);

    /**
     * Document holding the types fragment
     */
    public Document getDocFragment();

    /**
     * Creates a schema attribute element; required sets whether it may be left out.
     */
    public Element createAttributeElement(String tagName, String namespace, boolean required, Document doc);

    /**
     * Creates a schema element with the given type and name; required sets whether it may be left
     * out.
     */
    public Element createElement(String typeName, String tagName, boolean required, Document doc);

    public Element createElementNS(String namespace, String nameWithPrefix);

    /**
     * Prefix under which the namespace is written in the fragment.
     */
    public String getPrefixForNameSpace(String namespace);
}
