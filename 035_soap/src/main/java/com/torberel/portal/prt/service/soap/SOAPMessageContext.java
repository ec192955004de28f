package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.processor.MethodContainer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * The state of one SOAP message while it is read or written: the namespace prefixes in scope
 * (a child context sees its parent's), the encoding style, multi-reference values by id, the
 * method called and the flags the encoders and decoders set.
 */
public class SOAPMessageContext implements ISOAPMessageContext
{
	private final SOAPMessageContext mm_parent;
	private final Hashtable mm_namespaces = new Hashtable(); // prefix -> URI
	private final Hashtable mm_multirefs;
	private final IServiceDescriptor mm_serviceDescriptor;
	private final String mm_soapAction;
	private String mm_encodingStyle;
	private boolean mm_documentStyle;
	private String mm_literalAsked;
	private String mm_valueOfAttribute;
	private String mm_defaultValue;
	private boolean mm_encodedAsAttribute;
	private boolean mm_response;
	private Object mm_faultObject;
	private MethodContainer mm_methodContainer;
	private String mm_targetNamespaceMethod;
	private String mm_arrayChildsName;
	private boolean mm_arrayList;
	private boolean mm_simpleTypeCurrentProcess;
	private int mm_generated;

	public SOAPMessageContext(IServiceDescriptor descriptor, String soapAction, String encodingStyle)
	{
		mm_parent = null;
		mm_multirefs = new Hashtable();
		mm_serviceDescriptor = descriptor;
		mm_soapAction = soapAction;
		mm_encodingStyle = encodingStyle;
		mm_namespaces.put(ISOAPParamConstants.NSPREFIX_SOAP_ENV, ISOAPParamConstants.NS_URI_SOAP_ENV);
		mm_namespaces.put(ISOAPParamConstants.NSPREFIX_SOAP_ENC, ISOAPParamConstants.NS_URI_SOAP_ENC);
		mm_namespaces.put(ISOAPParamConstants.NSPREFIX_SCHEMA_XSI, ISOAPParamConstants.NS_URI_2001_SCHEMA_XSI);
		mm_namespaces.put(ISOAPParamConstants.NSPREFIX_SCHEMA_XSD, ISOAPParamConstants.NS_URI_CURRENT_SCHEMA_XSD);
	}

	private SOAPMessageContext(SOAPMessageContext parent)
	{
		mm_parent = parent;
		mm_multirefs = parent.mm_multirefs;
		mm_serviceDescriptor = parent.mm_serviceDescriptor;
		mm_soapAction = parent.mm_soapAction;
		mm_documentStyle = parent.mm_documentStyle;
		mm_literalAsked = parent.mm_literalAsked;
		mm_response = parent.mm_response;
		mm_methodContainer = parent.mm_methodContainer;
		mm_targetNamespaceMethod = parent.mm_targetNamespaceMethod;
	}

	/** The encoding style of this context or, when it sets none, of its parents. */
	public String getEncodingStyle()
	{
		return mm_encodingStyle != null || mm_parent == null ? mm_encodingStyle : mm_parent.getEncodingStyle();
	}

	public String getEncodingStyleNotDelegate()
	{
		return mm_encodingStyle;
	}

	public String getNamespaceFromPrefix(String prefix)
	{
		String uri = (String) mm_namespaces.get(prefix);
		return uri != null || mm_parent == null ? uri : mm_parent.getNamespaceFromPrefix(prefix);
	}

	public void addNamespaceDeclaration(String prefix, String URI)
	{
		mm_namespaces.put(prefix, URI);
	}

	/** Declares the namespace under a new prefix unless one is in scope; returns the prefix. */
	public String addNamespaceDeclaration(String URI)
	{
		return getPrefixForNamespace(URI, true);
	}

	/** Declares every prefix in scope on the element. */
	public void addNamespaceDeclarationInElement(SOAPElement el) throws SOAPServiceException
	{
		for (Enumeration prefixes = getPrefixes(); prefixes.hasMoreElements();) {
			String prefix = (String) prefixes.nextElement();
			try {
				el.addNamespaceDeclaration(prefix, getNamespaceFromPrefix(prefix));
			} catch (SOAPException e) {
				throw new SOAPServiceException(e.toString());
			}
		}
	}

	/** Takes the namespace declarations of the element into this context. */
	public void addNamespaceElementInContext(SOAPElement el)
	{
		for (Iterator prefixes = el.getNamespacePrefixes(); prefixes.hasNext();) {
			String prefix = (String) prefixes.next();
			mm_namespaces.put(prefix, el.getNamespaceURI(prefix));
		}
	}

	public Enumeration getPrefixes()
	{
		Hashtable all = new Hashtable();
		for (SOAPMessageContext context = this; context != null; context = context.mm_parent)
			for (Enumeration e = context.mm_namespaces.keys(); e.hasMoreElements();) {
				Object prefix = e.nextElement();
				if (!all.containsKey(prefix))
					all.put(prefix, prefix);
			}
		return all.keys();
	}

	public String getPrefixForNamespace(String URI)
	{
		return getPrefixForNamespace(URI, false);
	}

	public String getPrefixForNamespace(String URI, boolean generate)
	{
		for (Enumeration prefixes = getPrefixes(); prefixes.hasMoreElements();) {
			String prefix = (String) prefixes.nextElement();
			if (URI.equals(getNamespaceFromPrefix(prefix)))
				return prefix;
		}
		if (!generate)
			return null;
		String prefix;
		do {
			prefix = "ns" + (++mm_generated);
		} while (getNamespaceFromPrefix(prefix) != null);
		mm_namespaces.put(prefix, URI);
		return prefix;
	}

	public IServiceDescriptor getServiceDescriptor() { return mm_serviceDescriptor; }

	public SOAPBodyElement getId(String id)
	{
		return (SOAPBodyElement) mm_multirefs.get(id.startsWith("#") ? id.substring(1) : id);
	}

	/** Keeps a multi-reference value under its id attribute. */
	public void addMultirefValues(SOAPBodyElement multiref)
	{
		String id = multiref.getAttribute("id");
		if (id != null && id.length() > 0)
			mm_multirefs.put(id, multiref);
	}

	/** A context for the element's content, with the element's namespaces and encoding style. */
	public ISOAPMessageContext getChildSOAPMessageContext(ISOAPMessageContext soapMsgContext, SOAPElement el)
	{
		SOAPMessageContext child = new SOAPMessageContext((SOAPMessageContext) soapMsgContext);
		if (el != null) {
			child.addNamespaceElementInContext(el);
			String style = el.getEncodingStyle();
			if (style != null && style.length() > 0)
				child.mm_encodingStyle = style;
		}
		return child;
	}

	public boolean isDocumentStyleEncoding() { return mm_documentStyle; }

	public void setDocumentStyleEncoding(boolean documentStyle) { mm_documentStyle = documentStyle; }

	/** Literal when no encoding style is in scope. */
	public boolean isLitteralStyleEncoding()
	{
		String style = getEncodingStyle();
		return style == null || style.length() == 0;
	}

	public String isLitteralStyleEncodingAsked() { return mm_literalAsked; }

	public String getValueOfAttribute() { return mm_valueOfAttribute; }

	public void addValueOfAttribute(String value) { mm_valueOfAttribute = value; }

	public boolean isEncodedAsAttribute() { return mm_encodedAsAttribute; }

	public void setEncodedAsAttribute(boolean isEncoded) { mm_encodedAsAttribute = isEncoded; }

	public String getDefaultValue() { return mm_defaultValue; }

	public void addDefaultValue(String value) { mm_defaultValue = value; }

	public boolean isResponse() { return mm_response; }

	public void setResponse(boolean isResponse) { mm_response = isResponse; }

	public Object getFaultObjectInstance() { return mm_faultObject; }

	public void setFaultObjectInstance(Object obj) { mm_faultObject = obj; }

	public void setMethodContainer(MethodContainer container) { mm_methodContainer = container; }

	public MethodContainer getMethodContainer() { return mm_methodContainer; }

	public String getSOAPAction() { return mm_soapAction; }

	public String getTargetNamespaceMethod() { return mm_targetNamespaceMethod; }

	public void setTargetNamespaceMethod(String targetNamespaceMethod) { mm_targetNamespaceMethod = targetNamespaceMethod; }

	public void setArrayChildsName(String arrayChildsName) { mm_arrayChildsName = arrayChildsName; }

	public String getArrayChildsName() { return mm_arrayChildsName; }

	public void setArrayList(boolean isArrayList) { mm_arrayList = isArrayList; }

	public boolean isArrayList() { return mm_arrayList; }

	public boolean isSimpleTypeCurrentProcess() { return mm_simpleTypeCurrentProcess; }

	public void setSimpleTypeCurrentProcess(boolean currentProcess) { mm_simpleTypeCurrentProcess = currentProcess; }
}
