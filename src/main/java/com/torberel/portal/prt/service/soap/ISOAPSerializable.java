/*
 * Declares an empty interface with no methods, so implementing it requires no code.
 */
package com.torberel.portal.prt.service.soap;

public interface ISOAPSerializable {
}
