package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.service.ServiceException;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.xml.soap.SOAPMessage;

/**
 * SOAPServiceException implements the exceptions for the prt.service.soap
 * package
 * 
 */
public class SOAPServiceException extends ServiceException {

	/**
	 * Stays null when only a message is given, and then printStackTrace prints no cause section.
	 */
	private Throwable mm_originalException;
	/**
	 * Null here; subclasses fill it in.
	 */
	protected SOAPMessage mm_msgFault = null;

	/**
	 * Constructs a SOAPServiceException for a specific reason
	 * 
	 * @param aMessage
	 *            excetion description
	 */
	public SOAPServiceException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Constructs a SOAPServiceException for a specific reason
	 * 
	 * @param aMessage
	 *            exception description
	 * @param anException
	 *            original exception
	 */
	public SOAPServiceException(String aMessage, Throwable anException) {
		super(aMessage, anException);
		mm_originalException = anException;
	}

	/**
	 * Constructs a SOAPServiceException for a specific original exception
	 * 
	 * @param anException
	 *            original exception
	 */
	public SOAPServiceException(Throwable anException) {
		// A fixed text is used as the message, so the cause's own message is not shown here.
		super("PortalServiceException", anException);
		mm_originalException = anException;
	}

	/**
	 * Returns the original exception that caught the SOAPServiceException for
	 * stack trace information
	 * 
	 * @return original Java Exception
	 */

	public Throwable getOriginalException() {
		return mm_originalException;
	}

	/**
	 * Prints only toString, with no stack frames and no cause.
	 */
	public void printStackTrace() {
		System.err.println(this);
	}

	public void printStackTrace(PrintStream aStream) {
		// Prints the cause's trace first, then "Transported by", then this exception's trace.
		if (mm_originalException != null) {
			aStream.println("Original Service Exception caught :");
			aStream.println(mm_originalException.getMessage());
			mm_originalException.printStackTrace(aStream);
			aStream.println("Transported by");

		}
		super.printStackTrace(aStream);
	}

	public void printStackTrace(PrintWriter aWriter) {
		if (mm_originalException != null) {
			aWriter.println("Original Service Exception caught :");
			aWriter.println(mm_originalException.getMessage());
			mm_originalException.printStackTrace(aWriter);
			aWriter.println("Transported by");
		}
		super.printStackTrace(aWriter);
	}

	public SOAPMessage getMsgFault() {
		return mm_msgFault;
	}

}
