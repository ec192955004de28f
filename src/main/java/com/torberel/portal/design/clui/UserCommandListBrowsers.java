/*
 * Prints every browser the data manager knows, one per line as "id / name / family".
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalDesignDataManager;

public class UserCommandListBrowsers extends UserCommand {

	public UserCommandListBrowsers (CommandLineUserInterface c) {
		super("listbrowsers", "Displays all available browsers.", c);
	}

	void execute (String[] args) {
		IPortalDesignDataManager dataManager = c.getDataManager();

		IBrowserDescriptor[] browsers = dataManager.getBrowsers();
		StringBuffer sb = new StringBuffer(512);
		String lineSeparator = System.getProperty("line.separator");

		// Each line ends with the platform separator, so println adds one more empty line after
		// the last browser.
		for (int i=0; i < browsers.length; i++) {
			sb.append(browsers[i].getId());
			sb.append(" / ");
			sb.append(browsers[i].getBrowserName());
			sb.append(" / ");
			sb.append(browsers[i].getBrowserFamily());
			sb.append(lineSeparator);
		}

		System.out.println(sb);
	}
}
