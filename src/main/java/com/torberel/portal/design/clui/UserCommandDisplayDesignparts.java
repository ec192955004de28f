/*
 * Prints the id of every designpart reported by the data manager, one per line, in the order
 * getDesignpartIds returns them. With no ids, only an empty line is printed.
 */
package com.torberel.portal.design.clui;

public class UserCommandDisplayDesignparts extends UserCommand {
	public UserCommandDisplayDesignparts(CommandLineUserInterface c) {
		super("dispdpids", "Displays the ids of the available designparts.", c);
	}

	void execute(String[] args) {
		String[] designpartIds = c.getDataManager().getDesignpartIds();

		StringBuffer sb = new StringBuffer(512);
		String lineSeparator = System.getProperty("line.separator");

		for (int i = 0 ; i < designpartIds.length ; i++) {
			sb.append(designpartIds[i]);
			sb.append(lineSeparator);
		}

		System.out.println(sb);
	}
}
