/*
 * Writes the image behind the current image parameter to a file under an output directory. It
 * needs an output directory and a text direction as arguments, plus a current design and a current
 * parameter that is an image parameter. The data manager supplies the image as a stream for that
 * design and direction. The stream is copied byte by byte into a path built from the directory,
 * the design id, a designpart segment and the parameter's image location.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.TextDirection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserCommandGetImageResource extends UserCommand {
public UserCommandGetImageResource(CommandLineUserInterface c) {
	super("getImage", "Gets the Image for the current design parameter.", c);
}

void execute(String[] args) {
	IPortalDesignDataManager dataManager = c.getDataManager();
	IPortalCssDeclarationParameter param = c.getCurrentCssDeclarationParameter();
	IPortalDesignInfo design = c.getCurrentDesignInfo();

	// Both arguments are checked here; args[1] is read further down as the text
	// direction.
	if (args.length == 0) {
		System.out.println("No outputDir specified.");
		return;
	}
	
	if (args.length < 2) {
		System.out.println("No text direction specified.");
		return;
	}
	
	if (design == null) {
		System.out.println("No current design set.");
		return;
	}
	
	if (param == null) {
		System.out.println("No current parameter set.");
		return;
	}
	
	IPortalCssDeclarationImageParameter iParam = null;
	try {
		// A parameter of another type throws ClassCastException here, which leaves iParam null;
		// that case is reported just below.
		iParam = (IPortalCssDeclarationImageParameter)param;
	} catch (ClassCastException ex) {
		// ignore ...
	}
	if (iParam == null) {
		System.out.println("Current parameter is no image parameter.");
		return;
	}
	
	TextDirection textDirection = TextDirection.parse(args[1]);
	InputStream resource = dataManager.getImageResource(design, textDirection, iParam);
	
	if (resource == null) {
		System.out.println("Image not found for imageParameter \"" + iParam.getId() + "\" and text direction \"" + textDirection + "\".");
		return;
	}
	
	OutputStream os = null;

	try {
		IPortalDesignpart designpart = null;
		String designpartId = "common";
		if (designpart != null) {
			designpartId = designpart.getDesignpartInfo().getId();
		}
		// For output directory "out", design "d1" and image location "img/a.gif" with a Unix
		// separator, this builds "out/d1/common/img/a.gif".
		String imagePath =
			new StringBuffer(256)
			.append(args[0])
			.append(File.separator)
			.append(design.getId())
			.append(File.separator)
			.append(designpartId)
			.append(File.separator)
			.append(iParam.getImageLocation())
			.toString();
		
		File parentFile = new File(imagePath).getParentFile();
		
		// Missing directories along the path are created before the file is opened, because
		// FileOutputStream fails when the parent directory does not exist.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		
		os = new BufferedOutputStream(new FileOutputStream(imagePath));
		int i;
		
		while ((i = resource.read()) != -1) {
			os.write(i);
		}

		os.flush();
		System.out.println(new StringBuffer(128).append("Image served to \"").append(imagePath).append("\"."));
	} catch (Exception ex) {
		System.out.println("Unable to serve image. Exception caught: " + ex.getMessage());
		ex.printStackTrace();
	} finally {
		try {
			if (os != null) os.close();
		} catch (Exception ex) {
			// ignore ...
		}
	}
}
}
