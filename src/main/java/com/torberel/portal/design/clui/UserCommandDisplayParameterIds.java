/*
 * Lists, sorted by id, the ids of the parameters ruling in the current browser section whose id
 * contains a case-insensitive filter, or all of them when the filter is "*". Exactly two arguments
 * are required, plus a current browser. The second argument is parsed with Boolean.valueOf, so
 * only "true" in any letter case passes true to getRulingParameters; anything else passes false.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class UserCommandDisplayParameterIds extends UserCommand {

	public UserCommandDisplayParameterIds(CommandLineUserInterface c) {
		super("displayparamids", "Displays the parameter ids of the parameter that are contained in the current browser section.", c);
	}


	void execute(String[] args) {
		if(args.length != 2) {
			System.out.println("Usage: filter includeFallbackSection");
			return;
		}

		if(c.getCurrentBrowser() == null) {
			System.out.println("No current browser set.");
			return;
		}

		IPortalCssDeclarationParameter[] params =c.getDataManager().getDesignParameterPool().getRulingParameters(c.getCurrentBrowser(), Boolean.valueOf(args[1]));

		// The TreeSet orders entries by id and treats two parameters with equal ids as one, so a
		// repeated id is listed once.
		Collection result = new TreeSet(
			new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((IPortalCssDeclarationParameter)o1).getId().compareTo(((IPortalCssDeclarationParameter)o2).getId());
				}
			});


		String filter = args[0].toLowerCase();
		System.out.println("Filter: " + filter);

		for (int i = 0 ; i < params.length ; i++) {
			// The "*" test uses the raw argument. Any other filter is a substring match: for
			// example, "Color" becomes "color" and matches the id "bgColor".
			if(!args[0].equals("*")) {
				if(params[i].getId().toLowerCase().indexOf(filter) != -1) {
					result.add(params[i]);
				}
			}
			else {
				result.add(params[i]);
			}
		}

		StringBuffer sb = new StringBuffer(2048);
		String lineSeparator = System.getProperty("line.separator");

		Iterator it = result.iterator();

		if(!it.hasNext()) sb.append("No matching parameter found.");

		while(it.hasNext()) {
			sb.append( ((IPortalCssDeclarationParameter )it.next()).getId());
			sb.append(lineSeparator);
		}

		System.out.println(sb);
	}
}
