/*
 * Lists the declarations of a sequence, one line each, labelled by kind. Items show property and
 * value, nested sequences show only their id, and design parameters show id, property and value.
 * The string-argument entry point works on the current sequence and requires both it and a current
 * design. The overload taking a sequence can be called directly with any sequence.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationItem;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandDisplayCssDeclarations
	extends UserCommand
{
	public UserCommandDisplayCssDeclarations(CommandLineUserInterface c) {
		super("dispdecl", "displays the declarations that are contained in the current sequence.", c);
	}

	void execute(String[] args) {
		IPortalCssDeclarationSequence seq = c.getCurrentSequence();
		if (seq == null) {
			System.out.println("No current sequence set.");
			return;
		}
		if (c.getCurrentDesignInfo() == null) {
			System.out.println("No current design set.");
			return;
		}
		execute(seq);
	}



	void execute(IPortalCssDeclarationSequence seq) {
		if (seq == null) {
			System.out.println("No sequence available.");
			return;
		}

		IPortalCssDeclaration[] decl = seq.getDeclarations();

		// Only the sequence's direct declarations are printed, and nested sequences are not
		// expanded. A declaration type matching none of the three cases prints nothing.
		for (int i = 0; i < decl.length; i++) {
			switch (decl[i].getType()) {
				case IPortalCssDeclaration.PORTAL_CSS_DECLARATION_ITEM :
					System.out.print("PortalCssDeclarationItem: ");
					System.out.print(((IPortalCssDeclarationItem) decl[i]).getCssProperty());
					System.out.print(": ");
					System.out.println(((IPortalCssDeclarationItem) decl[i]).getCssValue());
					break;

				case IPortalCssDeclaration.PORTAL_CSS_DECLARATION_SEQUENCE :
					System.out.print("PortalCssDeclarationSequence: ");
					System.out.println(((IPortalCssDeclarationSequence) decl[i]).getId());
					break;

				case IPortalCssDeclaration.PORTAL_CSS_DESIGN_PARAMETER :
					System.out.print("PortalDesignParameter: ");
					System.out.print(((IPortalCssDeclarationParameter) decl[i]).getId());
					System.out.print(" ");
					System.out.print(((IPortalCssDeclarationParameter) decl[i]).getCssProperty());
					System.out.print(": ");
					// Through execute(String[]) a design is always set. The default-value branch
					// is reached only when the sequence overload is called directly without a
					// current design.
					if (c.getCurrentDesignInfo() != null) {
						System.out.println(((IPortalCssDeclarationParameter) decl[i]).getCssValue(c.getCurrentDesignInfo()).toString());
					}
					else {
						System.out.println(((IPortalCssDeclarationParameter) decl[i]).getDefaultCssValue().toString());
					}
					break;
			}
		}
	}
}
