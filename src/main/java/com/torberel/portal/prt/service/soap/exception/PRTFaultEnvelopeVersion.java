/*
 * Builds a version-mismatch SOAP fault that logs at warning level and adds an Upgrade header
 * listing two envelope versions to the fault message. Each constructor passes the version-mismatch
 * fault code, a message, the owner's class name (null when there is no owner), the owner and the
 * cause to the base class. It then sets the level and calls updateFaultMessage, which edits the
 * inherited fault message.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

public class PRTFaultEnvelopeVersion extends PRTFault {
	/**
	 * anException must not be null, because its message is read for the fault string before the
	 * base constructor runs.
	 */
	public PRTFaultEnvelopeVersion(Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_VERSION_MISMATCH, anException.getMessage(),
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public PRTFaultEnvelopeVersion(String aMessage, Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_VERSION_MISMATCH, aMessage,
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}
	
	public void updateFaultMessage() {
		try {
			SOAPEnvelope  soapEnv = mm_msgFault.getSOAPPart().getEnvelope();
			
			SOAPHeader header = soapEnv.getHeader();
			
			// The Upgrade element is qualified by the upgrade namespace, and each envelope child
			// below names one envelope version through its qname attribute.
			SOAPHeaderElement helement = header.addHeaderElement(soapEnv.createName("Upgrade", null,
					"http://www.w3.org/2001/12/soap-upgrade"));
			
			SOAPElement itemenv = helement.addChildElement("envelope", null,
					"http://www.w3.org/2001/12/soap-envelope");
			
			itemenv.addAttribute(soapEnv.createName("qname"), "ns1:Envelope");
						
			SOAPElement itemenv2 = helement.addChildElement("envelope", null,
					"http://www.w3.org/2001/12/soap-envelope");
			
			itemenv2.addAttribute(soapEnv.createName("qname"), "ns2:Envelope");
						
			// saveChanges makes the message reflect the added header. Any failure in this block is
			// only logged to SOAPLogger, so the fault survives with none or part of the Upgrade
			// header.
			mm_msgFault.saveChanges();
		} catch (Exception e) {
			ILogger loggerSOAP = PortalRuntime.getLogger("SOAPLogger");
			if ((loggerSOAP != null) && (loggerSOAP.isActive())) {
				loggerSOAP.warning(this, e, "updateFaultMessage Method failed");
			}
		}
	}
}
