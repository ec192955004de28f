/*
 * Console command "setseq": looks up a css declaration sequence by id in the current designpart
 * for the current browser and makes it the current sequence, the one setselector later edits. The
 * designpart is checked before the browser, so when both are missing only the designpart message
 * appears.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignpart;

/**
 * User command that sets the current sequence of the current designpart and browser.
 */
public class UserCommandSetSequence extends UserCommand
{

	public UserCommandSetSequence(final CommandLineUserInterface c)
	{
		super("setseq", "Sets the css declaration sequence that is used for further operations.", c);
	}

	void execute(final String[] args)
	{
		if (args.length == 0)
		{
			System.out.println("No sequence id specified.");
			return;
		}
		final IPortalDesignpart dp = c.getCurrentDesignpart();
		if (dp == null)
		{
			System.out.println("No current designpart set.");
			return;
		}
		final IBrowserDescriptor b = c.getCurrentBrowser();
		if (b == null)
		{
			System.out.println("No current browser set.");
			return;
		}
		// Only args[0] is read; a null result from the lookup is the sole not-found case.
		final IPortalCssDeclarationSequence seq = dp.getCssDeclarationSequence(b, args[0], false);
		if (seq == null)
		{
			System.out.println("Sequence \"" + args[0] + "\" not found.");
			return;
		}
		c.setCurrentSequence(seq);
		System.out.println("Sequence \"" + seq.getId() + "\" will be used for further operations.");
	}
}
