package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;

/**
 * User command that sets the selector of the current sequence. The arguments are joined with
 * blanks, so a selector may hold spaces.
 */
public class UserCommandSetSelector extends UserCommand
{

	public UserCommandSetSelector(final CommandLineUserInterface c)
	{
		super("setselector", "Sets the css selector of the current sequence.", c);
	}

	void execute(final String[] args)
	{
		// Only an empty argument list is rejected here; every argument becomes part of the
		// selector.
		if (args.length == 0)
		{
			System.out.println("No selector specified.");
			return;
		}
		final IPortalCssDeclarationSequence seq = c.getCurrentSequence();
		if (seq == null)
		{
			System.out.println("No current css declaration sequence set.");
			return;
		}
		// Example: the arguments "a", ".b" and "c" give the selector "a .b c". A single argument
		// is used as it is.
		final StringBuffer selector = new StringBuffer(args[0]);
		for (int i = 1; i < args.length; i++)
		{
			selector.append(' ').append(args[i]);
		}
		try
		{
			seq.setSelector(selector.toString());
			// The echoed selector is read back from the sequence after the call, not taken from
			// the joined arguments.
			System.out.println("Selector of sequence \"" + seq.getId() + "\" is now \"" + seq.getSelector() + "\".");
		}
		catch (final RuntimeException ex)
		{
			System.out.println("Exception caught while setting selector: " + ex.getMessage());
		}
	}
}
