/*
 * Reads named configuration properties as text or as booleans; either read may throw.
 */
package com.torberel.portal.prt.service.soap.util;

public interface IConfigurationSOAPService {
	public boolean readPropertieBoolean(String namePropertie) throws Exception;

	public String readPropertie(String namePropertie) throws Exception;
}
