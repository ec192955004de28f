/*
 * Reads type and reference information back from received SOAP elements. It turns xsi:type and
 * arrayType attributes into QName or QNameURI values, using the message context to resolve
 * prefixes to namespaces. In document style, the element-level type lookups return null. It also
 * follows href references to the elements they point to, detects nil markers, and reads attributes
 * by local name. Malformed array types and unresolved references raise PRT faults, and unknown
 * prefixes raise IllegalStateException.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSerializator;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

public class XMLValueExtractor
{
	/**
	 * Only attributes with local name type or arrayType are handled; any other name gives null.
	 * For arrayType, the trailing size is removed first, so "xsd:int[3]" resolves to the QName for
	 * namespace xsd and local part int.
	 */
	public static QName getQNameForAttribute(SOAPElement element, Name name, ISOAPMessageContext context)
	{
		if (name != null)
		{
			if (name.getLocalName().equals("type"))
			{
				String value = element.getAttributeValue(name);
				return getQNameForAttributeValue(value, context);
			}
			else if (name.getLocalName().equals("arrayType"))
			{

				// Builds the QName from the attribute value with the size removed.
				String value = element.getAttributeValue(name);
				return getQNameForAttributeValue(cutArray(value), context);
			}
		}
		return null;
	}

	public static QName getQNameForElement(SOAPElement element, ISOAPMessageContext context, boolean arrayType)
	{
		// Document style carries no encoding type attributes, so no type is derived.
		if (context.isDocumentStyleEncoding())
		{
			return null;
		}
		QName n = null;

		if (element != null)
		{

			// All attributes are scanned, and the last matching attribute wins. When arrayType is
			// true, type attributes are skipped.
			Iterator iter = element.getAllAttributes();

			while (iter.hasNext())
			{
				Name name = (Name) iter.next();
				if (name.getLocalName().equals("type") && arrayType == false)
				{
					String value = element.getAttributeValue(name);
					n = getQNameForAttributeValue(value, context);

				}
				if (name.getLocalName().equals("arrayType"))
				{
					// An arrayType attribute reports the generic Array type under the attribute's
					// own prefix, for example "SOAP-ENC:Array", not the item type.
					n = getQNameForAttributeValue(name.getPrefix() + ":Array", context);
				}
			}

		}
		return n;
	}

	public static QName getQNameForElement(SOAPElement element, ISOAPMessageContext context)
	{
		return getQNameForElement(element, context, false);
	}

	public static QNameURI getQNameURIForElement(SOAPElement element, ISOAPMessageContext context)
	{
		return getQNameURIForElement(element, context, false);
	}

	/**
	 * Works like getQNameForElement but pairs the type with the namespace URI of the attribute it
	 * came from.
	 */
	public static QNameURI getQNameURIForElement(SOAPElement element, ISOAPMessageContext context, boolean arrayType)
	{
		if (context.isDocumentStyleEncoding())
		{
			return null;
		}
		QNameURI n = null;

		if (element != null)
		{

			Iterator iter = element.getAllAttributes();

			while (iter.hasNext())
			{
				Name name = (Name) iter.next();
				if (name.getLocalName().equals("type") && arrayType == false)
				{
					String value = element.getAttributeValue(name);
					QName qname = getQNameForAttributeValue(value, context);
					if (qname != null)
					{
						n = new QNameURI(qname, name.getURI());
					}

				}
				if (name.getLocalName().equals("arrayType"))
				{
					QName qname = null;
					// When the caller asks for the array type, the item type is read from the
					// attribute value with its size removed. Otherwise the generic Array type is
					// reported.
					if (arrayType)
					{
						String value = element.getAttributeValue(name);
						value = cutArray(value);
						qname = getQNameForAttributeValue(value, context);
					}
					else
					{
						qname = getQNameForAttributeValue(name.getPrefix() + ":Array", context);
					}
					if (qname != null)
					{
						n = new QNameURI(qname, name.getURI());
					}
				}
			}

		}
		return n;
	}

	/**
	 * Returns the Name of the href attribute, or null if there is none. With several matches, the
	 * last one found is kept.
	 */
	public static Name getNameForReference(SOAPElement element, ISOAPMessageContext context)
	{
		Name value = null;
		if (element != null)
		{

			Iterator iter = element.getAllAttributes();

			while (iter.hasNext())
			{
				Name name = (Name) iter.next();
				String localName = name.getLocalName();
				if (localName.equals("href"))
				{
					value = name;
				}
			}

		}
		return value;
	}

	public static QName getQNameForAttributeValue(String value, ISOAPMessageContext context)
	{
		if (value != null)
		{
			// A value without a colon gives null. Example: "xsd:string" splits into prefix xsd and
			// local part string. An unknown prefix throws instead of returning null.
			int index = value.indexOf(':');
			if (index != -1)
			{
				String valuePrefix = value.substring(0, index);
				String valueLocalPart = value.substring(index + 1);
				String valueNamespaceURI = context.getNamespaceFromPrefix(valuePrefix);

				if (valueNamespaceURI != null)
				{
					return new QName(valueNamespaceURI, valueLocalPart);
				}
				else
				{
					throw new IllegalStateException("Namespace not found for the prefix " + valuePrefix);
				}
			}
		}
		return null;
	}

	/**
	 * The prefix is dropped and the given namespace is used instead. A null namespace or a value
	 * without a colon gives null.
	 */
	public static QName getQNameForAttributeValueFromConfig(String value, String namespace)
	{
		if (value != null)
		{
			int index = value.indexOf(':');
			if (index != -1)
			{
				String valueLocalPart = value.substring(index + 1);
                if (namespace != null)
				{
					return new QName(namespace, valueLocalPart);
				}
				
			}
		}
		return null;
	}

	private static String cutArray(String arrayTypeAndSize)
	{
		// Only the last bracket pair is removed, so "ns:string[][3]" becomes "ns:string[]". A
		// value without brackets raises a serializer fault.
		int leftBracketIndex = arrayTypeAndSize.lastIndexOf('[');
		int rightBracketIndex = arrayTypeAndSize.lastIndexOf(']');
		if ((leftBracketIndex != -1) && (rightBracketIndex != -1) && (rightBracketIndex >= leftBracketIndex))
		{
			return arrayTypeAndSize.substring(0, leftBracketIndex);
		}
		else
		{
			throw new PRTFaultSerializator("Malformed arrayTypeValue '" + arrayTypeAndSize + "'.", null, new IllegalArgumentException(
					"Malformed arrayTypeValue '" + arrayTypeAndSize + "'."));
		}
	}

	/**
	 * Follows href chains until an element without href is reached. Example: href "#id2" becomes
	 * key "id2", which is then looked up in the context. A missing href value or an unknown key
	 * raises PRTFaultInternalError. An element without href is returned unchanged.
	 */
	public static SOAPElement getSOAPElementFromRef(SOAPElement param, ISOAPMessageContext context) throws PRTFaultInternalError
	{
		Name nameRef = getNameForReference(param, context);
		if (nameRef != null)
		{
			String key = param.getAttributeValue(nameRef);
			if (key == null)
			{
				throw new PRTFaultInternalError(param, new IllegalArgumentException("The id is empty to find the ref"));
			}
			int index = key.indexOf("#");

			if (index != -1)
			{
				key = key.substring(index + 1);
			}

			SOAPElement multiref = context.getId(key);
			if (multiref != null)
			{
				Name nameRefFound = getNameForReference(multiref, context);
				if (nameRefFound == null)
				{
					return multiref;
				}
				else
				{
					return getSOAPElementFromRef(multiref, context);
				}
			}
			else
			{
				throw new PRTFaultInternalError(param, new IllegalArgumentException("The soap element is not found from the ref '"+key+"'"));
			}
		}
		else
		{
			return param;
		}
	}

	public static boolean isValueNull(SOAPElement element)
	{
		Iterator iter = element.getAllAttributes();

		while (iter.hasNext())
		{
			Name attr = (Name) iter.next();

			// An attribute named null, nillable or nil with the value "true" or "1" marks the
			// value as null, whatever its namespace.
			if ((attr.getLocalName().equals("null")) && ((element.getAttributeValue(attr).equals("true")) || (element.getAttributeValue(attr).equals("1"))))
			{
				return true;
			}
			if ((attr.getLocalName().equals("nillable")) && ((element.getAttributeValue(attr).equals("true")) || (element.getAttributeValue(attr).equals("1"))))
			{
				return true;
			}
			if ((attr.getLocalName().equals("nil")) && ((element.getAttributeValue(attr).equals("true")) || (element.getAttributeValue(attr).equals("1"))))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by local name only and returns the first match, or null if there is none.
	 */
	public static String getAttributeValue(SOAPElement element, String attribute_name)
	{
		Iterator iter = element.getAllAttributes();
		if (iter == null)
		{
			return null;
		}
		while (iter.hasNext())
		{
			Name attrName = (Name) iter.next();
			if (attrName.getLocalName().equals(attribute_name))
				return element.getAttributeValue(attrName);
		}
		return null;
	}
}
