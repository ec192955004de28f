/*
 * Builds the outgoing SOAP tree for serialization: it creates child elements, adds encoding type
 * attributes, marks null values, and formats qualified type strings for the message context.
 * Document style or literal style, as reported by the context, decides whether elements are
 * namespace-qualified, whether type attributes are written, and how nulls appear. The type-string
 * builders look up or declare a namespace prefix through the context before formatting. Failures
 * while creating names or elements are wrapped in PRTFaultDataEnconding.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.exception.PRTFaultDataEnconding;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

public class XMLValueEncoder
{
	/**
	 * Returns the element that should receive the value; it is either a new child of parent or
	 * parent itself. The type attribute is taken from prefixOfElement and typeOfElement, and its
	 * value is typeValue. objectToSerialize is not read here.
	 */
	public static SOAPElement addSOAPElement(SOAPEnvelope envelope, SOAPElement parent, String nameOfElement, String prefixOfElement,
			String typeOfElement, String typeValue, Object objectToSerialize, ISOAPMessageContext context) throws SOAPServiceException
	{
		try
		{
			Name childName = null;
			// The element name is namespace-qualified with the method's target namespace when
			// document style is on or a target namespace is set. Otherwise it is unqualified.
			if (context.isDocumentStyleEncoding())
			{
				childName = envelope.createName(nameOfElement, context.getPrefixForNamespace(context.getTargetNamespaceMethod()), context
						.getTargetNamespaceMethod());
			}
			else if (context.getTargetNamespaceMethod() != null)
			{
				childName = envelope.createName(nameOfElement, context.getPrefixForNamespace(context.getTargetNamespaceMethod()), context
						.getTargetNamespaceMethod());
			}
			else
			{
				childName = envelope.createName(nameOfElement);
			}

			SOAPElement elementToCreate = null;
			// In document style, a simple-type value is written straight into parent, so no
			// wrapper child is created. Any type attribute is then set on parent itself.
			if (context.isDocumentStyleEncoding() && context.isSimpleTypeCurrentProcess())
			{
				elementToCreate = parent;
			}
			else
			{
				elementToCreate = parent.addChildElement(childName);
			}
			// The name is built even when no attribute is written, so a prefix with no known
			// namespace still fails here.
			Name typeName = generateName(envelope, typeOfElement, prefixOfElement, context);
			// Type attributes are written only outside literal style, and only when a value is
			// given.
			if (!context.isLitteralStyleEncoding() && typeValue != null)
			{
				elementToCreate.addAttribute(typeName, typeValue);
			}

			return elementToCreate;
		}
		catch (Exception ex)
		{
			throw new PRTFaultDataEnconding(null, ex);
		}
	}

	/**
	 * Outside document style, a null becomes xsi:nil="true" on the element. In document style, the
	 * element is removed from its parent, so a null value appears as an absent element.
	 */
	public static void AddNullAttribute(SOAPEnvelope envelope, SOAPElement element, ISOAPMessageContext context) throws SOAPException
	{
		if (!context.isDocumentStyleEncoding())
		{
			Name attr = envelope.createName("nil", "xsi", "http://www.w3.org/2001/XMLSchema-instance");
			element.addAttribute(attr, "true");
		}
		else
		{
			element.detachNode();
		}
	}

	private static Name generateName(SOAPEnvelope env, String name, String prefix, ISOAPMessageContext context) throws SOAPServiceException
	{
		try
		{

			// The namespace is resolved from the prefix through the context.
			return env.createName(name, prefix, context.getNamespaceFromPrefix(prefix));

		}
		catch (Exception ex)
		{
			throw new PRTFaultDataEnconding(null, ex);
		}
	}

	public static String constructValueForArrayOfArray(String TargetNamespace, String typeName, int size, ISOAPMessageContext context)
	{
		// If the namespace has no prefix yet, one is declared first. Example: prefix ns1, typeName
		// string and size 3 give "ns1:string[][3]".
		String prefix = context.getPrefixForNamespace(TargetNamespace);
		if (prefix == null)
		{
			prefix = context.addNamespaceDeclaration(TargetNamespace);
		}
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(":");
		buf.append(typeName);
		buf.append("[]");
		buf.append("[");
		buf.append(size);
		buf.append("]");
		return buf.toString();
	}

	public static String contructValueForArray(String TargetNamespace, String typeName, int size, ISOAPMessageContext context)
	{
		// Same prefix lookup as above. Example: prefix ns1, typeName int and size 3 give
		// "ns1:int[3]".
		String prefix = context.getPrefixForNamespace(TargetNamespace);
		if (prefix == null)
		{
			prefix = context.addNamespaceDeclaration(TargetNamespace);
		}
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(":");
		buf.append(typeName);
		buf.append("[");
		buf.append(size);
		buf.append("]");
		return buf.toString();
	}

	public static String contructValueForArray(String TargetNamespace, String typeName, int sizeRaws, int sizeColumns, ISOAPMessageContext context)
	{
		// Two-dimensional form. Example: prefix ns1, typeName int, sizeRaws 2 and sizeColumns 4
		// give "ns1:int[2,4]".
		String prefix = context.getPrefixForNamespace(TargetNamespace);
		if (prefix == null)
		{
			prefix = context.addNamespaceDeclaration(TargetNamespace);
		}
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(":");
		buf.append(typeName);
		buf.append("[");
		buf.append(sizeRaws);
		buf.append(",");
		buf.append(sizeColumns);
		buf.append("]");
		return buf.toString();
	}

	public static String constructValueforType(String TargetNamespace, String typeName, ISOAPMessageContext context)
	{
		// Formats a plain prefixed type, for example "ns1:Person", declaring the prefix if needed.
		String prefix = context.getPrefixForNamespace(TargetNamespace);
		if (prefix == null)
		{
			prefix = context.addNamespaceDeclaration(TargetNamespace);
		}
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(":");
		buf.append(typeName);
		return buf.toString();
	}

	/**
	 * Tests whether a value of the given type could be serialized as a null element.
	 */
	public static boolean isNullable(Class type)
	{
		// Throwables, primitives and arrays of primitives count as not nullable. Every other
		// class, including arrays of objects, counts as nullable.
		if (Throwable.class.isAssignableFrom(type))
		{
			return false;
		}
		if ((type.isPrimitive()) || ((type.isArray() && type.getComponentType().isPrimitive())))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public static ByteArrayOutputStream convertFromException(Exception target)
	{
		// Returns the printed stack trace as bytes. The stream is closed first, so the output is
		// flushed.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		PrintStream ps = new PrintStream(stream);

		target.printStackTrace(ps);
		ps.close();

		return stream;
	}

	public static ByteArrayOutputStream convertFromException(Throwable target)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		PrintStream ps = new PrintStream(stream);

		target.printStackTrace(ps);
		ps.close();

		return stream;
	}

	/**
	 * Gives a display type name. For arrays, shorname is ignored and the element class keeps its
	 * full name.
	 */
	public static String cleanNameClass(Class clazz, boolean shorname)
	{
		// Array support
		if (clazz == null)
		{
			System.out.println();
		}
		String type = clazz.getName();
		String newtype = "";
		if (clazz.isArray())
		{

			// The JVM name of an array has one '[' per dimension followed by a type code. For
			// "[[I", the code after the last '[' is 'I', which gives "int". For
			// "[Ljava.lang.String;", the name between 'L' and ';' is taken.
			int indexChar = type.lastIndexOf("[") + 1;
			switch (type.charAt(indexChar))
			{
			case 'V':
				newtype += "void";
				break;
			case 'Z':
				newtype += "boolean";
				break;
			case 'C':
				newtype += "char";
				break;
			case 'B':
				newtype += "byte";
				break;
			case 'S':
				newtype += "short";
				break;
			case 'I':
				newtype += "int";
				break;
			case 'F':
				newtype += "float";
				break;
			case 'J':
				newtype += "long";
				break;
			case 'D':
				newtype += "double";
				break;
			case 'L':
				newtype = type.substring(indexChar + 1, type.length() - 1);
				break;
			default:
				newtype += "Object";
				break;
			}


			// nested Array support
			for (int i = 0; i < type.length(); i++)
			{
				// One "[]" is added per '[' in the JVM name, so "[[I" becomes "int[][]".
				if (type.charAt(i) == '[')
				{
					newtype += "[]";
				}
			}
		}
		else
		{
			// The last dot-separated token is kept, and '$' is then replaced with '.'. Example:
			// "java.util.Map$Entry" becomes "Map.Entry".
			if (shorname)
			{
				StringTokenizer ps = new StringTokenizer(type, ".");

				if (ps.countTokens() > 1)
				{
					while (ps.hasMoreElements())
					{
						newtype = ps.nextToken();
					}
				}
				else
				{
					newtype = type;
				}
			}
			else
			{
				newtype = type;
			}
		}
		// clean nested classes name
		return newtype.replace('$', '.');
	}

	/**
	 * Declares tnsElement as the default namespace on every child of parentBodyElement named nameElement.
	 */
	public static void addXMLNSDocumentForNode(String nameElement, String tnsElement, SOAPElement parentBodyElement) throws SOAPException
	{
		// Only direct children are checked, matched by local name.
		Iterator iterator = parentBodyElement.getChildElements();
		while (iterator.hasNext())
		{
			SOAPElement element = (SOAPElement) iterator.next();
			if (element.getElementName().getLocalName().equals(nameElement))
			{
				element.addNamespaceDeclaration("", tnsElement);
			}
		}
	}

	public static boolean testNillableInDocument(Object objectToSerialize, ISOAPMessageContext context, Class elementType)
	{
		// True only in document style, for a null value whose declared type is nullable.
		return context.isDocumentStyleEncoding() && objectToSerialize == null && isNullable(elementType);
	}
}
