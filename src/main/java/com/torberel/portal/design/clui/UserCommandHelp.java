/*
 * Prints help: with no argument it gives the summary of each known command, and with a command
 * name it gives that command's own detailed help.
 */
package com.torberel.portal.design.clui;

class UserCommandHelp extends UserCommand {
    UserCommandHelp (CommandLineUserInterface c) {
    	super("help", "displays help.", c);
    }

    void execute (String[] args) {

    	if (args.length == 0) {
			UserCommand[] uCommands = c.getKnownUserCommands();
			for (int i=0; i < uCommands.length; i++) {
				// Each command is printed through its string form, which supplies the one-line
				// summary.
				System.out.println(uCommands[i]);
			}
			System.out.println();
    	} else {
    		UserCommand uCommand = c.getUserCommand(args[0]);
    		if (uCommand != null) {
    			uCommand.displayHelp();
    		} else {
    			// For an unknown name the command calls itself with an empty array, so the full
    			// list is shown, and this recursion ends after one step.
    			this.execute(new String[0]);
    		}
    	}
    }

    void displayHelp() {
    	System.out.println("Displays help dialog for the available commands. Using help \"commandName\".");
    }
}
