/*
 * Describes a message body: its element attributes, body element name, namespace URI, and a
 * replaceable web-service method configuration.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebServiceMethod;

public interface IMessageDescriptor
{
     public XMLAttributeHandler getElements();
     public String getNameBodyElements();
     public String getNamespaceURI();
     public IPortalWebServiceMethod getConfigMethod();
     public void setConfigMethod(IPortalWebServiceMethod method);
}
