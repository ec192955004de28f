/*
 * Holds the per-message state shared by the SOAP encoding and decoding code as a chain of
 * contexts. Each child made by getChildSOAPMessageContext has its own prefix table and falls back
 * to its parent's table for lookups. It also shares the root's multiref table by reference. The
 * root starts with the envelope, encoding and two schema prefixes, and with the given style, or
 * rpc_enc when none is given. The per-element flags and values (attribute encoding, default value,
 * array settings, simple-type marker) are plain fields set and read through their accessors.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.processor.MethodContainer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;

/**
 * The context of one SOAP message: its namespace prefixes, the style asked by the request
 * ("style" URL parameter: rpc_enc, rpc_lit or doc_lit), the multiref values and the state of the
 * element being encoded or decoded. A child context sees the prefixes of its parent.
 */
public class SOAPMessageContext implements ISOAPMessageContext, ISOAPParamConstants
{
    /**
     * Null only for the root context; getEncodingStyle and the prefix lookups climb this link.
     */
    private final SOAPMessageContext mm_parent;
    private final Hashtable mm_prefixToURI = new Hashtable();
    /**
     * One table per message: the child constructor copies the parent's reference, so ids recorded
     * through any context of the chain are found through all of them.
     */
    private final Hashtable mm_multirefs;
    private IServiceDescriptor mm_serviceDescriptor;
    private String mm_style;
    private String mm_soapAction;
    private String mm_targetNamespaceMethod;
    private MethodContainer mm_methodContainer;
    private Object mm_faultObject;
    private boolean mm_response;
    private boolean mm_encodedAsAttribute;
    private String mm_valueOfAttribute;
    private String mm_defaultValue;
    private String mm_arrayChildsName;
    private boolean mm_arrayList;
    private boolean mm_simpleTypeCurrentProcess;

    /**
     * @param style one of the "style" values; null means rpc_enc
     */
    public SOAPMessageContext(IServiceDescriptor descriptor, String style, String soapAction)
    {
        mm_parent = null;
        mm_multirefs = new Hashtable();
        mm_serviceDescriptor = descriptor;
        mm_style = style == null ? RPC_ENCODED_STYLE_ENCODING : style;
        mm_soapAction = soapAction;
        mm_prefixToURI.put(NSPREFIX_SOAP_ENV, NS_URI_SOAP_ENV);
        mm_prefixToURI.put(NSPREFIX_SOAP_ENC, NS_URI_SOAP_ENC);
        mm_prefixToURI.put(NSPREFIX_SCHEMA_XSI, NS_URI_2001_SCHEMA_XSI);
        mm_prefixToURI.put(NSPREFIX_SCHEMA_XSD, NS_URI_2001_SCHEMA_XSD);
    }

    /**
     * Copies the message-wide values, including the response flag and the method's target
     * namespace as they are at this moment, so later changes in the parent are not seen. The
     * per-element fields and the method container are not copied and start as false or null. The
     * prefix table starts empty, so prefix lookups reach the parent.
     */
    private SOAPMessageContext(SOAPMessageContext parent)
    {
        mm_parent = parent;
        mm_multirefs = parent.mm_multirefs;
        mm_serviceDescriptor = parent.mm_serviceDescriptor;
        mm_style = parent.mm_style;
        mm_soapAction = parent.mm_soapAction;
        mm_targetNamespaceMethod = parent.mm_targetNamespaceMethod;
        mm_response = parent.mm_response;
    }

    public String getEncodingStyle()
    {
        // Every context asks the root, so the answer follows the root's style: the SOAP-ENC URI
        // for rpc_enc, null for rpc_lit and doc_lit.
        return mm_parent != null ? mm_parent.getEncodingStyle() : getEncodingStyleNotDelegate();
    }

    public String getEncodingStyleNotDelegate()
    {
        return RPC_ENCODED_STYLE_ENCODING.equals(mm_style) ? NS_URI_SOAP_ENC : null;
    }

    public String getNamespaceFromPrefix(String prefix)
    {
        String uri = (String) mm_prefixToURI.get(prefix);
        // A prefix bound in this context wins over the same prefix further up; the result is null
        // only when no context of the chain binds it.
        return uri == null && mm_parent != null ? mm_parent.getNamespaceFromPrefix(prefix) : uri;
    }

    public void addNamespaceDeclaration(String prefix, String URI)
    {
        // Replaces any earlier binding of the prefix in this context only; a parent's binding is
        // hidden, not changed.
        mm_prefixToURI.put(prefix, URI);
    }

    public String addNamespaceDeclaration(String URI)
    {
        String prefix;
        // Tries ns1, ns2 and so on until it finds a prefix unbound in the whole chain; with ns1
        // and ns2 already known the URI gets ns3. The loop has no body because the assignment in
        // the condition does the work.
        for (int i = 1; getNamespaceFromPrefix(prefix = "ns" + i) != null; i++)
            ;
        addNamespaceDeclaration(prefix, URI);
        return prefix;
    }

    /**
     * Declares on the element the prefix of its own namespace; it must be known to this context.
     */
    public void addNamespaceDeclarationInElement(SOAPElement el) throws SOAPServiceException
    {
        String uri = el.getElementName().getURI();
        // An element without a namespace needs no declaration and is left alone.
        if (uri == null || uri.length() == 0)
            return;
        // Looked up without generating, so an unknown namespace is an error here rather than a new
        // nsN prefix.
        String prefix = getPrefixForNamespace(uri);
        if (prefix == null)
            throw new SOAPServiceException("no prefix declared for the namespace " + uri);
        try {
            el.addNamespaceDeclaration(prefix, uri);
        } catch (Exception e) {
            throw new SOAPServiceException("cannot declare " + prefix, e);
        }
    }

    public Enumeration getPrefixes()
    {
        // Collects the keys into a set so a prefix bound at several levels is listed once; the
        // values are unused.
        Hashtable all = new Hashtable();
        for (SOAPMessageContext c = this; c != null; c = c.mm_parent)
            for (Enumeration e = c.mm_prefixToURI.keys(); e.hasMoreElements();)
                all.put(e.nextElement(), "");
        return all.keys();
    }

    public String getPrefixForNamespace(String URI)
    {
        return getPrefixForNamespace(URI, false);
    }

    public String getPrefixForNamespace(String URI, boolean generate)
    {
        for (Enumeration e = getPrefixes(); e.hasMoreElements();) {
            String prefix = (String) e.nextElement();
            // The empty prefix is skipped, and each prefix is resolved from this context, so a
            // prefix rebound by a child to another URI no longer matches its parent's URI. When
            // several prefixes match, the one returned follows the Hashtable's order.
            if (prefix.length() > 0 && URI != null && URI.equals(getNamespaceFromPrefix(prefix)))
                return prefix;
        }
        // A null URI never matches and never gets a generated prefix.
        return generate && URI != null ? addNamespaceDeclaration(URI) : null;
    }

    public IServiceDescriptor getServiceDescriptor()
    {
        return mm_serviceDescriptor;
    }

    public SOAPBodyElement getId(String id)
    {
        // Null when no multiref with that id was recorded.
        return (SOAPBodyElement) mm_multirefs.get(id);
    }

    /**
     * Takes over the namespace declarations of the element and of its ancestors.
     */
    public void addNamespaceElementInContext(SOAPElement el)
    {
        // Walks from the element to the top of its tree. Keys that are already present are kept,
        // so the nearest declaration of a prefix wins and bindings this context already has are
        // not replaced.
        for (javax.xml.soap.Node n = el; n instanceof SOAPElement; n = n.getParentElement()) {
            SOAPElement e = (SOAPElement) n;
            for (Iterator it = e.getNamespacePrefixes(); it.hasNext();) {
                String prefix = (String) it.next();
                if (!mm_prefixToURI.containsKey(prefix))
                    mm_prefixToURI.put(prefix, e.getNamespaceURI(prefix));
            }
        }
    }

    public void addMultirefValues(SOAPBodyElement multiref)
    {
        String id = multiref.getAttribute(ATTR_ID);
        // An element without an id is not stored, and a second element with the same id replaces
        // the first.
        if (id != null && id.length() > 0)
            mm_multirefs.put(id, multiref);
    }

    public ISOAPMessageContext getChildSOAPMessageContext(ISOAPMessageContext soapMsgContext, SOAPElement el)
    {
        // The parent is the given context, not this one; it must be a SOAPMessageContext, or the
        // cast throws ClassCastException.
        SOAPMessageContext child = new SOAPMessageContext((SOAPMessageContext) soapMsgContext);
        child.addNamespaceElementInContext(el);
        return child;
    }

    public boolean isDocumentStyleEncoding()
    {
        return DOCUMENT_LITERAL_STYLE_ENCODING.equals(mm_style);
    }

    public boolean isLitteralStyleEncoding()
    {
        // True for rpc_lit and doc_lit, and for any style other than rpc_enc.
        return !RPC_ENCODED_STYLE_ENCODING.equals(mm_style);
    }

    public String isLitteralStyleEncodingAsked()
    {
        // Returns the style string itself, e.g. doc_lit, not a flag.
        return mm_style;
    }

    public String getValueOfAttribute()
    {
        return mm_valueOfAttribute;
    }

    public boolean isEncodedAsAttribute()
    {
        return mm_encodedAsAttribute;
    }

    public void setEncodedAsAttribute(boolean isEncoded)
    {
        mm_encodedAsAttribute = isEncoded;
    }

    public String getDefaultValue()
    {
        return mm_defaultValue;
    }

    public void addValueOfAttribute(String value)
    {
        mm_valueOfAttribute = value;
    }

    public void addDefaultValue(String value)
    {
        mm_defaultValue = value;
    }

    public boolean isResponse()
    {
        return mm_response;
    }

    public void setResponse(boolean isResponse)
    {
        mm_response = isResponse;
    }

    public Object getFaultObjectInstance()
    {
        return mm_faultObject;
    }

    public void setFaultObjectInstance(Object obj)
    {
        mm_faultObject = obj;
    }

    public void setMethodContainer(MethodContainer container)
    {
        mm_methodContainer = container;
    }

    public MethodContainer getMethodContainer()
    {
        return mm_methodContainer;
    }

    public String getSOAPAction()
    {
        return mm_soapAction;
    }

    public String getTargetNamespaceMethod()
    {
        return mm_targetNamespaceMethod;
    }

    public void setTargetNamespaceMethod(String targetNamespaceMethod)
    {
        mm_targetNamespaceMethod = targetNamespaceMethod;
    }

    public void setArrayChildsName(String arrayChildsName)
    {
        mm_arrayChildsName = arrayChildsName;
    }

    public String getArrayChildsName()
    {
        return mm_arrayChildsName;
    }

    public void setArrayList(boolean isArrayList)
    {
        mm_arrayList = isArrayList;
    }

    public boolean isArrayList()
    {
        return mm_arrayList;
    }

    public boolean isSimpleTypeCurrentProcess()
    {
        return mm_simpleTypeCurrentProcess;
    }

    public void setSimpleTypeCurrentProcess(boolean currentProcess)
    {
        mm_simpleTypeCurrentProcess = currentProcess;
    }
}
