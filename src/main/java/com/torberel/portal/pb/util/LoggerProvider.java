/*
 * Holds one logger for the page-builder classes, handed out by getLogger.
 */
package com.torberel.portal.pb.util;

import com.torberel.common.PPLogger;

public class LoggerProvider {
	
	private static final PPLogger LOGGER = new PPLogger("/Server", "com.sap.portal.pagebuilder");

	public static PPLogger getLogger() {
		return LOGGER;
	}
}
