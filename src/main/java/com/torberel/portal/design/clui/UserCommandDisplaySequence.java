/*
 * Prints the current sequence as a tree: first its id and selector, then every declaration, with
 * nested sequences expanded recursively by displaySequence. Each level is indented by two spaces.
 * Design parameters are shown with their value for the current design, which is why a current
 * design is required before anything is printed. Items end with "(declaration item)" and
 * parameters with their id in brackets, to tell them apart.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationItem;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandDisplaySequence
	extends UserCommand
{
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String BLANK = " ";

	public UserCommandDisplaySequence(CommandLineUserInterface c) {
		super("displaysequence", "Displays the current sequence.", c);
	}

	void execute(String[] args) {
		IPortalCssDeclarationSequence seq = c.getCurrentSequence();
		System.getProperty("line.separator");
		if (seq == null) {
			System.out.println("Sequencs can not be displayed (was null).");
			return;
		}
		if (c.getCurrentDesignInfo() == null) {
			System.out.println("No design set. Please set a design.");
			return;
		}
		String selector = seq.getSelector();
		// A null or empty selector is replaced by a placeholder text.
		if (selector == null || selector.length() == 0) selector = "<no selector available>";

		StringBuffer sb = new StringBuffer(512);

		sb.append("id      : ");
		sb.append(seq.getId());
		sb.append(LINE_SEPARATOR);

		sb.append("Selector: ");
		sb.append(selector);
		sb.append(LINE_SEPARATOR);

		if (seq.getDeclarations().length == 0) {
			sb.append("No declarations contained in this declaration.");
		}
		else {
			// Starting at offset 0 skips the top sequence's own header line, since its id was
			// already printed above. Its children are then printed at offset 1.
			displaySequence(sb, seq, 0);
		}

		System.out.println(sb.toString());
	}



	private void displaySequence(StringBuffer sb, IPortalCssDeclaration decl, int offset) {
		short type = decl.getType();

		// Each level adds two spaces: a declaration at offset 2, such as an item inside a nested
		// sequence, gets four.
		for (int i = 0; i < 2 * offset; i++) {
			sb.append(BLANK);
		}

		switch (type) {
			case IPortalCssDeclaration.PORTAL_CSS_DECLARATION_ITEM :
				IPortalCssDeclarationItem declItem = (IPortalCssDeclarationItem) decl;
				sb.append(declItem.getCssProperty());
				sb.append(": ");
				sb.append(declItem.getCssValue());
				sb.append(" (declaration item)");
				sb.append(LINE_SEPARATOR);
				break;
			case IPortalCssDeclaration.PORTAL_CSS_DECLARATION_SEQUENCE :
				IPortalCssDeclarationSequence seq = (IPortalCssDeclarationSequence) decl;
				// Nested sequences get a header line with their id and browser descriptor id.
				// Their children are then indented one level further.
				if (offset > 0) {
					sb.append("sequence: ");
					sb.append(seq.getId());
					sb.append(" (browser: ");
					sb.append(seq.getBrowserDescriptor().getId());
					sb.append(")");
					sb.append(LINE_SEPARATOR);
				}
				IPortalCssDeclaration[] seqDecl = seq.getDeclarations();
				for (int i = 0 ; i < seqDecl.length ; i++) {
					displaySequence(sb, seqDecl[i], offset+1);
				}
				break;


			case IPortalCssDeclaration.PORTAL_CSS_DESIGN_PARAMETER :
				IPortalCssDeclarationParameter param = (IPortalCssDeclarationParameter) decl;
				sb.append(param.getCssProperty());
				sb.append(": ");
				sb.append(param.getCssValue(c.getCurrentDesignInfo()));
				sb.append(" (");
				sb.append(param.getId());
				sb.append(")");
				sb.append(LINE_SEPARATOR);
				break;
		}


	}

}
