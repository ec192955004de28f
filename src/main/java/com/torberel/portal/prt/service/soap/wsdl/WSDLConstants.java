package com.torberel.portal.prt.service.soap.wsdl;

/**
 * Constants shared by the WSDL writer's interfaces; ITypes extends it. None are read yet.
 */
public interface WSDLConstants {
}
