package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.mapping.ISpecializedRegistry;

/**
 * Class : IServiceDescriptor
 * Description: interface used by HttpServlet to instantiate a class corresponding to the XMLSchema contained in the request.
 */

public interface IServiceDescriptor
{
	/**
	 * Name of the service this descriptor resolves a request to.
	 */
	public String getServiceName();
	
	public void setServiceName(String a_serviceName);
	
   	/**
   	 * Type mapping registry consulted when instantiating classes from the request's schema.
   	 */
   	public ISpecializedRegistry getRegistry();
   	
   	public void setRegistry(ISpecializedRegistry a_registry);
   	
   	/**
   	 * Per-request message context shared with serializers and deserializers.
   	 */
   	public ISOAPMessageContext getContextRequest();
   	
	public void setContextRequest(ISOAPMessageContext a_contextRequest);
	
	
}
