package com.torberel.portal.prt.service.soap.webserviceconfig.description;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The interface is representing a service exposed by the portal.
 */

public interface IPortalWebService {
    /**
     * Each web service has several methods, serializers and an interface mapping
     */
    public IPortalWebServiceMethod createPortalWebServiceMethod(String methodName);

    /**
     * Serializers describe Java types that need a custom serializer, looked up by name.
     */
    public IPortalWebServiceSerializer createPortalWebServiceSerializer(String serializerName);

    /**
     * A service holds a single mapping interface that pairs interface names with implementation
     * class names.
     */
    public IPortalWebServiceMappingInterface createPortalWebServiceMappingInterface();

    /**
     * Enumeration of IPortalWebServiceSerializer objects.
     */
    public Enumeration getAllPortalWebServiceSerializers();

    public IPortalWebServiceSerializer getPortalWebServiceSerializers(String serializerName);

    public IPortalWebServiceMappingInterface getPortalWebServiceMappingInterface();

    /**
     * The name identifies the service.
     */
    public void setName(String name);

    public String getName();

    /**
     * Returns a Vector, since several overloaded methods can share one name.
     */
    public Vector getPortalWebServiceMethod(String methodName);

    public Vector getPortalWebServiceMethods();

    /**
     * Methods are also found by SOAP action, and more than one may match.
     */
    public Vector getPortalWebServiceMethodBySOAPAction(String soapAction);
}
