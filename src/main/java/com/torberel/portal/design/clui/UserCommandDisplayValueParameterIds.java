/*
 * Prints the ids of the value parameters that rule for the current browser, sorted by id and one
 * per line. The single argument goes through Boolean.valueOf, so only "true" in any letter case
 * includes the fallback section, and any other word excludes it.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class UserCommandDisplayValueParameterIds extends UserCommand {
	public UserCommandDisplayValueParameterIds (CommandLineUserInterface c) {
		super("dspvalparids", "Displays the ids of the value parameters belonging to the current browser section.", c);
	}

	void execute(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: dspvalparids <includeFallbackSection>");
			return;
		}
		
		if (c.getCurrentBrowser() == null) {
			System.out.println("No current browser set.");
			return;
		}
		
		IPortalCssValueParameter[] params;
		params = c.getDataManager().getDesignValueParameterPool().getRulingParameters(c.getCurrentBrowser(), Boolean.valueOf(args[0]));

		// The comparator orders by id, and a TreeSet keeps only one of any elements that compare
		// as equal, so two parameters sharing an id print once: ids "b", "a", "b" give "a" then
		// "b".
		Collection result = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((IPortalCssValueParameter)o1).getId().compareTo(((IPortalCssValueParameter)o2).getId());
			}
		});
		
		for (int ii = 0; ii < params.length; ii++) {
			result.add(params[ii]);
		}

		StringBuffer sb = new StringBuffer(2048);
		String lineSeparator = System.getProperty("line.separator");
		
		Iterator it = result.iterator();
		if (!it.hasNext()) {
			sb.append("No matching value parameter found.");
		}
		while (it.hasNext()) {
			sb.append(((IPortalCssValueParameter)it.next()).getId());
			sb.append(lineSeparator);
		}

		System.out.println(sb);
	}
}
