/*
 * Converts Java values of the XML Schema simple types, and Java arrays, to and from SOAP elements.
 * register() puts one shared instance into the SOAPRegistry for every pair in TYPES, as both
 * serializer and deserializer, and as the array handler. Writing looks up the value's schema type
 * and writes its toString() text; arrays become SOAP-ENC arrays of item elements, each written by
 * the serializer of its own class. Reading finds the Java class for the schema type and builds the
 * value from the element's text; arrays are rebuilt from their child elements.
 */
package com.torberel.portal.prt.service.soap.mapping;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;
import com.torberel.portal.prt.service.soap.SOAPParameter;
import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.encoding.SOAPSerializer;
import com.torberel.portal.prt.service.soap.exception.PRTFaultDataEnconding;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSerializator;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.types.NegativeInteger;
import com.torberel.portal.prt.service.soap.types.NonNegativeInteger;
import com.torberel.portal.prt.service.soap.types.NonPositiveInteger;
import com.torberel.portal.prt.service.soap.types.PositiveInteger;
import com.torberel.portal.prt.service.soap.types.UnsignedByte;
import com.torberel.portal.prt.service.soap.types.UnsignedInt;
import com.torberel.portal.prt.service.soap.types.UnsignedLong;
import com.torberel.portal.prt.service.soap.types.UnsignedShort;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.QNameURI;
import com.torberel.portal.prt.service.soap.util.XMLValueEncoder;
import com.torberel.portal.prt.service.soap.util.XMLValueExtractor;
import com.torberel.portal.prt.service.soap.wsdl.ITypes;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;

/**
 * Serializer and deserializer of the XML Schema simple types and of SOAP-encoded arrays, put into
 * the SOAPRegistry by register(). A simple value is the text of its element (with xsi:type unless
 * the style is literal) and is read back through the String constructor of its Java class.
 */
public class SimpleTypeMapping implements SOAPSerializer, SOAPDeserializer, ISOAPParamConstants
{
    /** Java class and schema type; for a type given twice the later class is the one read back. */
    private static final Object[][] TYPES = {
        { int.class, int2001QName }, { Integer.class, int2001QName },
        { long.class, long2001QName }, { Long.class, long2001QName },
        { short.class, short2001QName }, { Short.class, short2001QName },
        { byte.class, byte2001QName }, { Byte.class, byte2001QName },
        { float.class, float2001QName }, { Float.class, float2001QName },
        { double.class, double2001QName }, { Double.class, double2001QName },
        { boolean.class, boolean2001QName }, { Boolean.class, boolean2001QName },
        { String.class, string2001QName }, { BigDecimal.class, decimal2001QName },
        { NegativeInteger.class, NegativeInteger2001QName }, { NonNegativeInteger.class, NonNegativeInteger2001QName },
        { NonPositiveInteger.class, NonPositiveInteger2001QName }, { PositiveInteger.class, PositiveInteger2001QName },
        { UnsignedByte.class, UnsignedByte2001QName }, { UnsignedShort.class, UnsignedShort2001QName },
        { UnsignedInt.class, UnsignedInt2001QName }, { UnsignedLong.class, UnsignedLong2001QName } };

    public static void register()
    {
        SOAPRegistry registry = SOAPRegistry.getInstance();
        SimpleTypeMapping mapping = new SimpleTypeMapping();
        for (int i = 0; i < TYPES.length; i++)
            registry.addMappings(NS_URI_2001_SCHEMA_XSD, (Class) TYPES[i][0], (QName) TYPES[i][1], mapping, mapping);
        // The SOAP-ENC array type has no single Java class, so it is registered with null and with
        // the instance in only one of the two handler places. setArraySerializer makes it the
        // serializer used for arrays.
        registry.addMappings(NS_URI_SOAP_ENC, null, SOAP_ARRAY, mapping, null);
        registry.setArrayQName(SOAP_ARRAY);
        registry.setArraySerializer(mapping);
    }

    public void marshall(String methodName, Class paramsClass, SOAPEnvelope rootElement, SOAPElement parent, Object object, String name,
        ISOAPMessageContext context) throws SOAPServiceException
    {
        SOAPRegistry registry = SOAPRegistry.getInstance();
        // With a null object the declared class decides, so a null int[] is still written as an
        // array.
        Class type = object != null ? object.getClass() : paramsClass;
        try {
            if (type.isArray()) {
                SOAPElement array = XMLValueEncoder.addSOAPElement(rootElement, parent, name, NSPREFIX_SCHEMA_XSI, ATTR_TYPE,
                    XMLValueEncoder.constructValueforType(NS_URI_SOAP_ENC, SOAP_ARRAY.getLocalPart(), context), object, context);
                // A null array is written as the array element marked null, with no items.
                if (object == null) {
                    XMLValueEncoder.AddNullAttribute(rootElement, array, context);
                    return;
                }
                int size = Array.getLength(object);
                // The arrayType attribute is written only for rpc_enc; the literal styles get just
                // the items.
                if (!context.isLitteralStyleEncoding()) {
                    QName item = registry.getElementType(type.getComponentType(), NS_URI_2001_SCHEMA_XSD);
                    // A component class with no schema type is declared with the object type. For
                    // an int[] of length 3, the attribute is built from the int type and the size
                    // 3.
                    if (item == null)
                        item = object2001QName;
                    array.addAttribute(rootElement.createName(ATTR_ARRAY_TYPE, NSPREFIX_SOAP_ENC, NS_URI_SOAP_ENC),
                        XMLValueEncoder.contructValueForArray(item.getNamespaceURI(), item.getLocalPart(), size, context));
                }
                for (int i = 0; i < size; i++) {
                    Object value = Array.get(object, i);
                    // Each item is written by the serializer of its own class, so an Object[]
                    // holding an Integer and a String gets int and string items; a null item falls
                    // back to the component type.
                    Class itemClass = value != null ? value.getClass() : type.getComponentType();
                    SOAPSerializer serializer = registry.getSerializer(itemClass, NS_URI_2001_SCHEMA_XSD);
                    if (serializer == null)
                        throw new PRTFaultSerializator("no serializer for " + itemClass.getName(), this, new IllegalArgumentException(itemClass.getName()));
                    // Items are all named item, whatever the array's own name is.
                    serializer.marshall(methodName, itemClass, rootElement, array, value, "item", context);
                }
                return;
            }
            QName qname = registry.getElementType(type, NS_URI_2001_SCHEMA_XSD);
            if (qname == null)
                throw new PRTFaultSerializator("no XML type for " + type.getName(), this, new IllegalArgumentException(type.getName()));
            SOAPElement element = XMLValueEncoder.addSOAPElement(rootElement, parent, name, NSPREFIX_SCHEMA_XSI, ATTR_TYPE,
                XMLValueEncoder.constructValueforType(qname.getNamespaceURI(), qname.getLocalPart(), context), object, context);
            if (object == null)
                XMLValueEncoder.AddNullAttribute(rootElement, element, context);
            else
                element.addTextNode(object.toString());
        } catch (SOAPServiceException e) {
            // Service exceptions keep their own type; anything else, such as a failing SAAJ call,
            // is wrapped as a data-encoding fault.
            throw e;
        } catch (Exception e) {
            throw new PRTFaultDataEnconding(this, e);
        }
    }

    /** The simple types are those of XML Schema itself: nothing to add to a schema. */
    public boolean writeSchema(ITypes types) throws Exception
    {
        return false;
    }

    public SOAPParameter unmarshall(String methodName, QName qName, SOAPElement element, ISOAPMessageContext contextRequest)
    {
        SOAPRegistry registry = SOAPRegistry.getInstance();
        // The element is first replaced by the one getSOAPElementFromRef gives for it from the
        // context, so both branches below read that element.
        element = XMLValueExtractor.getSOAPElementFromRef(element, contextRequest);
        try {
            if (SOAP_ARRAY.equals(qName)) {
                // The item type comes from the array element itself; when it has no known Java
                // class, the result falls back to an Object array.
                QNameURI itemType = XMLValueExtractor.getQNameURIForElement(element, contextRequest, true);
                Class itemClass = itemType != null ? registry.getJavaType(itemType.getQName(), NS_URI_2001_SCHEMA_XSD) : null;
                Vector values = new Vector();
                for (Iterator it = element.getChildElements(); it.hasNext();) {
                    Object child = it.next();
                    // Text and other non-element children, such as whitespace between items, are
                    // skipped.
                    if (!(child instanceof SOAPElement))
                        continue;
                    SOAPElement item = (SOAPElement) child;
                    QName type = XMLValueExtractor.getQNameForElement(item, contextRequest);
                    // An item's own type wins over the array's item type.
                    if (type == null && itemType != null)
                        type = itemType.getQName();
                    SOAPDeserializer deserializer = type != null ? registry.getDeserializer(type, NS_URI_2001_SCHEMA_XSD) : null;
                    // An item with no usable type is kept as its raw text value.
                    values.add(deserializer != null ? deserializer.unmarshall(methodName, type, item, contextRequest).getValue() : item.getValue());
                }
                Object array;
                try {
                    // A typed array is tried first. If any value doesn't fit, e.g. a raw String
                    // among Integers, the ArrayStoreException leads to a plain Object array
                    // instead.
                    array = values.toArray((Object[]) Array.newInstance(itemClass != null ? itemClass : Object.class, values.size()));
                } catch (ArrayStoreException e) {
                    array = values.toArray();
                }
                return new SOAPParameter(qName, array.getClass(), array);
            }
            Class type = registry.getJavaType(qName, NS_URI_2001_SCHEMA_XSD);
            // An unknown schema type gives null rather than a fault, leaving the choice to the
            // caller.
            if (type == null)
                return null;
            // A value marked null becomes a parameter of the right type with a null value.
            if (XMLValueExtractor.isValueNull(element))
                return new SOAPParameter(qName, type, null);
            // Missing text reads as the empty string, which the number constructors then reject.
            String text = element.getValue() != null ? element.getValue() : "";
            // Strings keep their text untrimmed, and other types get the trimmed text, so " 42 "
            // for int becomes Integer 42. Boolean also takes 1 as true; its String constructor
            // gives true only for true in any case, so 0 gives false.
            Object value = type == String.class ? text : type == Boolean.class && "1".equals(text.trim()) ? Boolean.TRUE
                : type.getConstructor(new Class[] { String.class }).newInstance(new Object[] { text.trim() });
            return new SOAPParameter(qName, type, value);
        } catch (InvocationTargetException e) {
            // A constructor that rejects the text, e.g. Integer given abc, arrives wrapped; the
            // fault carries the constructor's own exception.
            throw new PRTFaultDataEnconding("cannot read " + qName.getLocalPart() + " from '" + element.getValue() + "'", this,
                e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e);
        } catch (RuntimeException e) {
            // Runtime faults pass through unwrapped, while a class with no String constructor
            // lands in the last branch.
            throw e;
        } catch (Exception e) {
            throw new PRTFaultDataEnconding(this, e);
        }
    }
}
