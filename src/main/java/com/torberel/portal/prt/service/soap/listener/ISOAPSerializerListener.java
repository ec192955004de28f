/*
 * Callback that receives a serializer object when it is destroyed.
 */
package com.torberel.portal.prt.service.soap.listener;

public interface ISOAPSerializerListener {
	public void destroy(Object aSerialiser);
}
