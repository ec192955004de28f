/*
 * Prints a report of one design parameter: either the current one, or one looked up by id in the
 * current browser section. Each field is one row whose label is padded to a fixed width by
 * insertLabel. CSS values are rendered by displayCssValue, which shows an item by its value and a
 * value parameter by its default. After the parameter's own fields comes one row per design id
 * known to the data manager, showing the parameter's design-specific value for that design.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalCssValue;
import com.torberel.portal.design.IPortalCssValueItem;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesignDataManager;

public class UserCommandDisplayDesignParameter
	extends UserCommand
{
	/**
	 * Width that labels are padded to before the ": " separator, so the values line up in one
	 * column.
	 */
	private static final int MAX_LENGTH = 32;

	public UserCommandDisplayDesignParameter(CommandLineUserInterface c) {
		super("displayparam", "Displays a design parameter.", c);
	}

	void execute(String[] args) {
		IPortalDesignDataManager dataManager = c.getDataManager();
		IPortalCssDeclarationParameter p;
		// With no argument the current parameter is shown and no browser is needed. A current
		// browser is required only for a lookup by id.
		if (args.length == 0) {
			if ((p = c.getCurrentCssDeclarationParameter()) == null) {
				System.out.println("No parameter specified.");
				return;
			}
		}
		else {
			IBrowserDescriptor browser = c.getCurrentBrowser();
			if (browser == null) {
				System.out.println("No browser specified.");
				return;
			}
			p = dataManager.getDesignParameterPool().getRulingParameter(browser, args[0], false);
			if (p == null) {
				System.out.println("Parameter \"" + args[0] + "\" not found in browser section \"" + browser.getBrowserName() + "\".");
				return;
			}
		}

		StringBuffer out = new StringBuffer(256);
		String lineSeparator = System.getProperty("line.separator");

		// parameter is image parameter ?
		if (p instanceof IPortalCssDeclarationImageParameter) {
			out.append("Parameter is imageParameter.");
			out.append(lineSeparator);
		}

		// id
		insertLabel("parameter", out);
		out.append(p.getId());
		out.append(lineSeparator);

		// designpart
		if (p instanceof IPortalCssDeclarationPortalImageParameter) {
			insertLabel("designpart", out);
			out.append((((IPortalCssDeclarationPortalImageParameter) p).getDesignpartInfo() == null) ? "<no designpart>" : (((IPortalCssDeclarationPortalImageParameter) p).getDesignpartInfo().getId()));
			out.append(lineSeparator);
		}

		// name
		insertLabel("name", out);
		out.append(p.getName());
		out.append(lineSeparator);

		// description
		insertLabel("description", out);
		out.append(p.getDescription());
		out.append(lineSeparator);

		// css property
		insertLabel("css property", out);
		out.append(p.getCssProperty());
		out.append(lineSeparator);

		// default
		insertLabel("css default value", out);
		displayCssValue(p.getDefaultCssValue(), out);
		out.append(lineSeparator);

		// important
		insertLabel("important", out);
		out.append(p.isImportant());
		out.append(lineSeparator);

		// edit type
		insertLabel("edit", out);
		out.append(p.getEditabilityLevel().getName());
		out.append(lineSeparator);

		// design specific values
		String[] designIds = dataManager.getDesignIds();
		// Each row is labelled with the design id itself. Designs for which
		// getDesignSpecificCssValue returns null show "<no value found.>".
		for (int i = 0; i < designIds.length; i++) {
			insertLabel(designIds[i], out);
			displayCssValue(p.getDesignSpecificCssValue(dataManager.getDesignInfo(designIds[i])), out);
			out.append(lineSeparator);
		}

		System.out.println(out);
	}

	private void displayCssValue(IPortalCssValue value, StringBuffer out) {
		// A null value prints "<no value found.>". A value whose type is neither item nor
		// parameter appends nothing, leaving the row empty after its label.
		if(value == null)
			out.append("<no value found.>");
		else if (value.getType() == IPortalCssValue.PORTAL_CSS_VALUE_ITEM)
			out.append(((IPortalCssValueItem) value).getCssValue());
		else if (value.getType() == IPortalCssValue.PORTAL_CSS_VALUE_PARAMETER)
			out.append(((IPortalCssValueParameter) value).getDefaultCssValue());

	}

	private void insertLabel(String label, StringBuffer out) {
		// Example: "name" has 4 characters, so 28 spaces follow it. A label of 32 or more
		// characters gets no padding, because the negative count is clamped to zero.
		int length = MAX_LENGTH - label.length();
		if (length < 0) length = 0;
		out.append(label);
		for (int i = 0; i < length; i++) {
			out.append(" ");
		}
		out.append(": ");
	}
}
