/*
 * Deletes the design whose id equals the single argument, confirming first that the id is among
 * the data manager's design ids and then fetching its info.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;

public class UserCommandDeleteDesign extends UserCommand {
	public UserCommandDeleteDesign(CommandLineUserInterface master) {
		super("deletedesign", "Deletes a design from system.", master);
	}
	void execute(String [] args) {
		if (args.length != 1) {
			System.out.println("Usage: designToDelete");
			return;
		}

		IPortalDesignDataManager dataManager = master.getDataManager();
		String [] designIds = dataManager.getDesignIds();
		IPortalDesignInfo designToDelete = null;
		for (int i=0; i<designIds.length; i++) {
			if (designIds[i].equals(args[0])) {
				// Info is fetched only for an id found in the list, and if getDesignInfo returns
				// null, the not-found message is printed.
				designToDelete = dataManager.getDesignInfo(designIds[i]);
				break;
			}
		}
		if (designToDelete != null) {
			dataManager.deleteDesign(designToDelete);
			System.out.println("Design \"" + designToDelete.getId() + "\" has been deleted");
		} else {
			System.out.println("Unable to delete design \"" + args[0] + "\". Design not found.");
		}
		
	}
}
