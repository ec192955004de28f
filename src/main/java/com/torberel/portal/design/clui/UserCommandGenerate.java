/*
 * Triggers style sheet generation in the data manager and chooses the scope by the number of
 * arguments. With no arguments everything is generated. One argument is read as a text direction
 * and generates for that direction only. Two arguments name a design and a designpart and generate
 * just that pair, and three or more print the usage. Each branch reports the elapsed time or a
 * success line, or else prints the exception with its stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.TextDirection;

public class UserCommandGenerate extends UserCommand {
/**
 * Passed as the flag of the argument-less generate call; what it changes is decided by the data
 * manager.
 */
private static final boolean SINGLE_THREAD_MODE = false;

public UserCommandGenerate(CommandLineUserInterface c) {
	super("generate", "Generates all data that are used by the style editor.", c);
}

void execute(String[] args) {
	// Taken before any work, so the milliseconds printed by the first two branches cover the whole
	// generation call.
	long start = System.currentTimeMillis();
	IPortalDesignDataManager dataManager = c.getDataManager();
	if (args.length == 0) {
		try {
			dataManager.generate(SINGLE_THREAD_MODE);
			System.out.println("Generation performed in " + (System.currentTimeMillis() - start) + " milliseconds.");
		} catch (Exception ex) {
			System.out.println("Exception caught while generating: " + ex.getMessage());
			ex.printStackTrace();
		}
	} else {
		if (args.length > 2) {
			System.out.println("Usage generate <withoutparams> | RTL | LTR | design designpart");
			return;
		}
		
		if (args.length == 1) {
			TextDirection td = TextDirection.parse(args[0]);
			// A direction reported as UNKNOWN stops the command before any generation starts.
			if (td == TextDirection.UNKNOWN) {
				System.out.println("Unknow TextDirection: \"" + args[0] + "\""); 
				return;
			}

			try {
				dataManager.generate(new TextDirection[] { td });
				System.out.println("Designs generated for TextDirection \"" + td + "\" in " + (System.currentTimeMillis() - start) + " milliseconds.");
			} catch (Exception ex) {
				System.out.println("Exception caught while generating styleSheets: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			return;
		}

		if (args.length == 2) {
			IPortalDesignInfo designInfo = dataManager.getDesignInfo(args[0]);
			// Both ids are looked up first and then checked in order, so when both are missing
			// only the design is reported.
			IPortalDesignpart designpart = dataManager.getDesignpart(args[1]);
			
			if (designInfo == null) {
				System.out.println("Design \"" + args[0] + "\" not found.");
				return;
			}

			if (designpart == null) {
				System.out.println("Designpart \"" + args[1] + "\" not found.");
				return;
			}
			
			try {
				// The designpart is passed as its designpart info, and it and the design are each
				// wrapped in a one-element array.
				dataManager.generate(new IPortalDesignInfo[] {designInfo}, new IPortalDesignPartInfo[] {designpart.getDesignpartInfo()});
				System.out.println("CssFiles for design \"" + designInfo.getId() + "\" and designpart \"" + designpart.getDesignpartInfo().getId() + "\" has been generated.");
			} catch (Exception ex) {
				System.out.println("Exception caught while generating styleSheets: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
}
