/*
 * Prints one comma-separated line for each design known to the data manager.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesign;

public class UserCommandListDesigns extends UserCommand {

	public UserCommandListDesigns(CommandLineUserInterface c) {
		super("listdesigns", "Lists all available designs.", c);
	}

	void execute(String[] args) {
		IPortalDesign[] designs = c.getDataManager().getDesigns();
		for (int i = 0; i < designs.length; i++) {
			// The field order is id, name, default flag, visibility and SAP flag. For example,
			// "d1,Standard,true,<visibility>,false".
			System.out.println(new StringBuffer(128).append(designs[i].getId()).append(",").append(designs[i].getName()).append(",").append(designs[i].isDefaultDesign()).append(",").append(designs[i].getVisibility()).append(",").append(designs[i].isSAPDesign()));
		}
	}

}
