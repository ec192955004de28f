/*
 * Marker interface with no methods; IPRTSOAPSecuredMessage.getEncryptElement returns this type.
 */
package com.torberel.portal.prt.service.soap.security;

public interface IPRTSOAPEncryptionData{
}
