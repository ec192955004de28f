package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;

import java.io.IOException;

/**
 * Start of the persistence layer editor: args[0] is the tool's configuration properties file,
 * args[1] the PCD startup properties file.
 */
public class PlBrowser extends AbstractAdminTool {

	public static void main(String[] args) throws IOException {
		PlBrowser browser = new PlBrowser();
		// Both arguments are required; with fewer than two, an ArrayIndexOutOfBoundsException is
		// thrown before any window is created.
		browser.init(args[0], args[1]);
		new BaseFrame(browser).setVisible(true);
	}
}
