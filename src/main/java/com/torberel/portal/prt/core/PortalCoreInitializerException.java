package com.torberel.portal.prt.core;

import com.torberel.portal.prt.dispatcher.DispatcherException;

/**
 * Used for exceptional states during the initialization of the portalcore.
 */
public class PortalCoreInitializerException	extends DispatcherException	{
	
	/**
	 * Creates the exception with its cause and message.
	 */
	public PortalCoreInitializerException(Throwable e, String formatString) {
		// Cause comes first and the message second, the reverse of the usual order.
		super(e, formatString);
	}

	public PortalCoreInitializerException(String formatString) {
		// Message only, without a cause.
		super(formatString);
	}
	
}
