/*
 * Copies an existing design under a new id and name, looking up the source by id first so that a
 * missing one gets a plain message.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;

public class UserCommandCopyDesign extends UserCommand {

	public UserCommandCopyDesign(CommandLineUserInterface master) {
		super("copydesign", "Copies a source design into a new design", master);
	}
	
	void execute(String [] args) {
		// Exactly three tokens are required, so the new design name can't contain spaces.
		if (args.length != 3) {
			System.out.println("Usage: sourceDesignId newDesignId newDesignName");
			return;
		}
		try {
			IPortalDesignDataManager dataManager = master.getDataManager();
			IPortalDesignInfo templateDesign = dataManager.getDesignInfo(args[0]);
			if (templateDesign == null) {
				System.out.println("templateDesign \"" + args[0] + "\" is not available.");
				return;
			}
			dataManager.copyDesign(templateDesign, args[1], args[2]);
			System.out.println("Design \"" + args[1] + "\" created.");
		} catch (Exception ex) {
			System.out.println("Exception caught while copying design: " + ex);
			ex.printStackTrace();
		}
	}
}
