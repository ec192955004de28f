/*
 * Lists the ids of the current designpart's subdesignparts under a heading naming the designpart
 * by its info id, or prints a message when there are none. Any exception while building the list
 * is caught and reported by its message only, without a stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.IPortalSubdesignpart;

public class UserCommandDisplaySubdesignpartsForDesignpart
	extends UserCommand
{

	public UserCommandDisplaySubdesignpartsForDesignpart(CommandLineUserInterface c) {
		super("displaysubdesignpartsfordesignpart", "Displays all subdesignparts from the current designpart.", c);
	}


	void execute(String[] args) {
		try {
			IPortalDesignpart dp = c.getCurrentDesignpart();
			if (dp == null) {
				System.out.println("No designpart set.");
				return;
			}

			StringBuffer sb = new StringBuffer(256);
			String NEWLINE = System.getProperty("line.separator");

			IPortalSubdesignpart[] subdesignparts = dp.getSubdesignparts();
			if (subdesignparts.length == 0) {
				sb.append("No subdesignparts are availabler in designpart \"").append(dp.getDesignpartInfo().getId()).append("\".").append(NEWLINE);
			}
			else {
				sb.append("The following subdesignpart are available in designpart \"").append(dp.getDesignpartInfo().getId()).append("\":").append(NEWLINE);
				// The loop counts down from the last index, so the ids print in reverse array
				// order; for example, three entries print index 2, then 1, then 0.
				for (int i = subdesignparts.length; --i >= 0 ;) {
					sb.append("    ").append(subdesignparts[i].getId()).append(NEWLINE);
				}
			}

			System.out.println(sb);
		}
		catch (Exception ex) {
			System.out.println("Exception caught while displaying subdesignparts: " + ex.getMessage());
		}
	}
}
