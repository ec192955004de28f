/*
 * Read-only view of a signature's digest value and its digest method algorithm namespace.
 */
package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.types.Base64;

public interface IPRTSOAPSignedInfo {
	public Base64 getDigestValue();
	public String getDigestMethodAlgorithmNamespace();
}
