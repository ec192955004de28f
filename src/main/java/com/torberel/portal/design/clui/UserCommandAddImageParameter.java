/*
 * Adds an image parameter to the design parameter pool for the current browser and current
 * designpart, after parsing the CSS property and accepting it only if it is an image property.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.CssProperty;
import com.torberel.portal.design.ImageCssProperty;

public class UserCommandAddImageParameter extends UserCommand {

	UserCommandAddImageParameter(CommandLineUserInterface master) {
		super("addImageParam", "Adds a new Image Parameter.", master);
	}

	void execute(String [] args) {
		if (args.length != 2) {
			System.out.println("Usage: paramId,  cssProperty");
			return;
		}

		try {
			CssProperty cssProp = CssProperty.parse(args[1]);
			if (!ImageCssProperty.isImageCssProperty(cssProp)) {
				System.out.println("cssProperty \"" + cssProp + "\" is no image parameter.");
				return;
			}

			// The cast relies on the check above, and a missing current designpart fails here and
			// is reported by the catch below.
			master.getDataManager().getDesignParameterPool().addImageParameter(
				master.getCurrentBrowser(), args[0], 
				master.getCurrentDesignpart().getDesignpartInfo().getId(),
				(ImageCssProperty)cssProp);
			System.out.println("ImageParameter added.");

		} catch (Exception ex) {
			System.err.println("Exception caught while creating image parameter: " + ex);
			ex.printStackTrace();
		}
	}

}
