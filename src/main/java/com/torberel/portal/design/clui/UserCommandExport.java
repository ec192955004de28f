/*
 * Writes the exported bytes of a named design to a file. The design is looked up by id and its
 * data is obtained from exportDesign. The bytes are then copied one at a time through buffered
 * streams into the target path. An existing file is kept unless a third argument reads as true.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserCommandExport extends UserCommand {
public UserCommandExport(CommandLineUserInterface c) {
	super("export", "exports a design.", c);
}

void execute(String[] args) {
	// Two arguments are required, the design id and the file path; the overwrite flag is optional.
	if (args.length < 2) {
		System.out.println("Usage: designId, filePath, overwriteFile");
		return;
	}
	
	IPortalDesignDataManager dataManager = this.c.getDataManager();
	IPortalDesignInfo designInfo = dataManager.getDesignInfo(args[0]);

	if (designInfo == null) {
		System.out.println("Design \"" + args[0] + "\" is not available.");
		return;
	}
	
	byte[] designData = dataManager.exportDesign(designInfo);
	
	boolean overwriteFile = false;
	File file = new File(args[1]);
	
	if (args.length >= 3) {
		// Boolean.valueOf means only "true", in any letter case, allows overwriting; "yes" or "1"
		// still refuses an existing file.
		overwriteFile = Boolean.valueOf(args[2]).booleanValue();
	}

	if (file.exists() && !overwriteFile) {
		System.out.println("File \"" + args[1] + "\" exists.");
		return;
	}
	
	try {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(designData));

		int c;

		while ((c = is.read()) != -1) {
			os.write(c);
		}
		
		is.close();
		os.flush();
		os.close();
		
		System.out.println("Design \"" + args[0] + "\" exported.");
	} catch (Exception ex) {
		System.out.println("Exception caught while exporting design: " + ex.getMessage());
	}
}
}
