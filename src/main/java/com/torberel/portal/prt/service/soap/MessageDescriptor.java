/*
 * Holds what the serializator reads to build the body of an outgoing request: the parameter
 * handler, the method element's name and its namespace. It can also carry a web service method
 * configuration that is set after construction.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.util.IMessageDescriptor;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebServiceMethod;

/**
 * The body of an outgoing call: the method element's name and namespace and its parameters.
 */
public class MessageDescriptor implements IMessageDescriptor
{
    private final XMLAttributeHandler mm_elements;
    private final String mm_name;
    private final String mm_namespaceURI;
    private IPortalWebServiceMethod mm_configMethod;

    public MessageDescriptor(XMLAttributeHandler elements, String name, String namespaceURI)
    {
        // A null handler is replaced by an empty one, so getElements never returns null and a call
        // without parameters encodes an empty method element.
        mm_elements = elements != null ? elements : new XMLAttributeHandler();
        mm_name = name;
        mm_namespaceURI = namespaceURI;
    }

    public XMLAttributeHandler getElements()
    {
        return mm_elements;
    }

    public String getNameBodyElements()
    {
        return mm_name;
    }

    public String getNamespaceURI()
    {
        return mm_namespaceURI;
    }

    public IPortalWebServiceMethod getConfigMethod()
    {
        return mm_configMethod;
    }

    public void setConfigMethod(IPortalWebServiceMethod method)
    {
        mm_configMethod = method;
    }
}
