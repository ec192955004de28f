/*
 * Creates a CSS declaration item from a property and a value, and adds it to the current sequence,
 * either at an optional position or at the end.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationItem;
import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandInsertDeclarationItem extends UserCommand {

	public UserCommandInsertDeclarationItem (CommandLineUserInterface c) {
		super("insdeclitem", "Inserts a new Declaration item into the current declaration sequence.", c);
	}

	void execute (String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: <command> cssProperty cssValue");
			return;
		}

		int position = -1;
		// The position is read only when exactly three arguments are given, so with four or more
		// arguments the item is appended.
		if (args.length == 3) {
			position = Integer.valueOf(args[2]).intValue();
		}

		IPortalCssDeclarationSequence seq = c.getCurrentSequence();

		if (seq == null) {
			System.out.println("No sequence set. Unable to set new declaration item.");
			return;
		}

		// The item is created for the info of the current designpart, so a current designpart must
		// be selected as well as a current sequence.
		IPortalCssDeclarationItem item = c.getDataManager().createCssDeclarationItem(args[0], args[1], c.getCurrentDesignpart().getDesignpartInfo());

		// Only positions above zero use the indexed add. For example, "insdeclitem color red 0"
		// appends the item, just as leaving the position out does.
		if (position > 0) {
			seq.add(item, position);
		} else {
			seq.add(item);
		}
	}

}
