/*
 * Prints, one per line, the browser descriptor id of each parameter returned by the design
 * parameter pool's getCascade for the current CSS declaration parameter. A current parameter is
 * required. An empty result prints "Parameter not found." instead.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandDisplayCascade extends UserCommand {

	public UserCommandDisplayCascade(CommandLineUserInterface c) {
		super("displaycascade", "Displays the different parameters with the same id in different fallback sections", c);
	}


	void execute(String[] args) {
		if (c.getCurrentCssDeclarationParameter() == null) {
			System.out.println("No current parameter set. Unable to display cascade.");
			return;
		}

		IPortalCssDeclarationParameter[] params = c.getDataManager().getDesignParameterPool().getCascade(c.getCurrentCssDeclarationParameter());

		StringBuffer sb = new StringBuffer(256);
		String lineSeparator = System.getProperty("line.separator");
		if(params.length == 0) 	sb.append("Parameter not found.");
		for (int i = 0 ; i < params.length ; i++) {
			sb.append(params[i].getBrowserDescriptor().getId());
			sb.append(lineSeparator);
		}

		System.out.println(sb);
	}
}
