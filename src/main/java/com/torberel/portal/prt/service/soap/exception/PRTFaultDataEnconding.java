/*
 * Specializes the fault for unknown data-encoding errors: it passes that fault code and the
 * exception message, or an explicit message, to the base constructor, and then calls an
 * overridable hook.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;

public class PRTFaultDataEnconding extends PRTFault
{
  public PRTFaultDataEnconding(Object clientMessage, Exception ex)
  {
  	super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_DATA_ENCONDING_UNKNOWN,ex.getMessage(),clientMessage != null ? clientMessage.getClass().getName() : null,clientMessage,ex);
  	mm_levelError = Level.WARNING;
  	// Runs after the base constructor has built the fault message, so an override can adjust it;
  	// here the hook does nothing.
  	updateFaultMessage();
  }
  
  public PRTFaultDataEnconding(String message,Object clientMessage,Exception ex)
  {
  	super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_DATA_ENCONDING_UNKNOWN,message,clientMessage != null ? clientMessage.getClass().getName() : null,clientMessage,ex);
  	mm_levelError = Level.WARNING;
  	updateFaultMessage();
  }
  
  public void updateFaultMessage()
  {
  }
}
