/*
 * Turns server-side throwables into SOAP fault messages for the SOAP service, logging each fault
 * first. One shared handler is held statically: getInstance returns null until constructInstance
 * runs, and each call to constructInstance replaces the handler. The handler keeps the service, to
 * read its debug setting and message factory, and the SOAPLogger taken when it was created.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.soap.ISOAPService;

import javax.xml.soap.SOAPMessage;

/**
 * 
 * The FaultHandler class should consume the exceptions thrown by the service.
 * 
 */
public class SoapFaultHandler {

	private static SoapFaultHandler faultHandler = null;
	private ILogger mm_logger = null;
	private ISOAPService mm_soapService = null;

	private SoapFaultHandler(ISOAPService aSoapService) {
		mm_logger = PortalRuntime.getLogger("SOAPLogger");
		mm_soapService = aSoapService;
	}

	public static SoapFaultHandler getInstance() {
		return faultHandler;
	}

	public static SoapFaultHandler constructInstance(ISOAPService aSoapService) {
		faultHandler = new SoapFaultHandler(aSoapService);
		return faultHandler;
	}

	public ILogger getLogger() {
		return mm_logger;
	}

	/**
	 * Reads the debugmode boolean from the service configuration; any failure is logged and the
	 * result is false.
	 */
	public boolean isDebugMode() {
		boolean debug = false;
		try {
			debug = mm_soapService.getConfigurationSOAPService().readPropertieBoolean("debugmode");
		} catch (Exception e) {
			ILogger loggerSOAP = PortalRuntime.getLogger("SOAPLogger");
			if ((loggerSOAP != null) && (loggerSOAP.isActive())) {
				loggerSOAP.warning(this, e, "isDebugMode Method failed");
			}
		}
		return debug;
	}

	/**
	 * This method consume the exceptions that happened into java server side and
	 * after that it construct a SOAP fault message representation.
	 * 
	 * @param throwable
	 * @return SOAPMessage
	 */
	public SOAPMessage consumeSOAPPRTMessageFault(Throwable throwable) {
		// This tests the static handler, not this instance, so faults are consumed only once
		// constructInstance has run; otherwise the result is null.
		if (faultHandler != null) {
			SOAPMessage messageFault = null;
			try {
				PRTFault soapFault = PRTFault.makePrtFault(this, throwable);
				if ((mm_logger != null) && mm_logger.isActive()) {
					// fillInStackTrace returns the fault itself with its trace reset to this
					// point, and the fault's own level sets the log severity.
					mm_logger.log(soapFault.fillInStackTrace(), soapFault.getFaultString(), soapFault.getLevelError());
				}
				messageFault = soapFault.getMsgFault();
			} catch (Exception e) {
				ILogger loggerSOAP = PortalRuntime.getLogger("SOAPLogger");
				if ((loggerSOAP != null) && (loggerSOAP.isActive())) {
					loggerSOAP.warning(this, e, "consumeSOAPPRTMessageFault Method failed");
				}
			}
			// Null here means building the fault failed and the failure was logged.
			return messageFault;
		} else {
			return null;
		}
	}

	/**
	 * Returns a new empty message from the service's factory, or null if creating it fails.
	 */
	public SOAPMessage constructSOAPMessage() {
		try {
			return mm_soapService.getMsgFactory().createMessage();
		} catch (Exception e) {
			ILogger loggerSOAP = PortalRuntime.getLogger("SOAPLogger");
			if ((loggerSOAP != null) && (loggerSOAP.isActive())) {
				loggerSOAP.warning(this, e, "consumeSOAPPRTMessageFault Method failed");
			}
		}
		return null;
	}

}
