package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.mapping.ISpecializedRegistry;

/**
 * The service a SOAP message is meant for (its key), with the registry of its own types, if it has
 * one, and the context of the message.
 */
public class ServiceDescriptor implements IServiceDescriptor
{
    /**
     * The service key, used by SOAPService to look the service up.
     */
    private String mm_serviceName;
    private ISpecializedRegistry mm_registry;
    /**
     * When this holds a SOAPMessageContext, SOAPService.call reuses it for the message. Other
     * implementations are ignored there.
     */
    private ISOAPMessageContext mm_contextRequest;

    public ServiceDescriptor(String serviceName)
    {
        mm_serviceName = serviceName;
    }

    public String getServiceName()
    {
        return mm_serviceName;
    }

    public void setServiceName(String a_serviceName)
    {
        mm_serviceName = a_serviceName;
    }

    public ISpecializedRegistry getRegistry()
    {
        return mm_registry;
    }

    public void setRegistry(ISpecializedRegistry a_registry)
    {
        mm_registry = a_registry;
    }

    public ISOAPMessageContext getContextRequest()
    {
        return mm_contextRequest;
    }

    public void setContextRequest(ISOAPMessageContext a_contextRequest)
    {
        mm_contextRequest = a_contextRequest;
    }
}
