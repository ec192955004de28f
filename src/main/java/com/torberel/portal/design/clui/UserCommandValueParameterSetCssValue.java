/*
 * Sets the CSS value of the current value parameter for the current design, taking both from the
 * interface c. With no argument, the value is the empty string; extra arguments are ignored.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.DefaultValueExistsException;

public class UserCommandValueParameterSetCssValue extends UserCommand {

	public UserCommandValueParameterSetCssValue(CommandLineUserInterface c)
	{
   super("chgvalparval", "Changes the css value of a value parameter for a certain design.", c);		
	}
	
	void execute(String[] args)
	{
		
		// Set new value
		if (args.length == 0)
		  args = new String[] {""};
		
		// Both the current design and the current value parameter must be set, because the value
		// is stored per design.
		if (c.getCurrentDesignInfo() == null)
		{
			System.out.println("No current design set. Unable to change value.");
			return;
		}

    if (c.getCurrentCssValueParameter() == null)
		{
			System.out.println("No current value parameter set. Unable to change value.");
			return;
		}
		
		try
		{
		
		  // The current value parameter is fetched again here, after it was checked for null
		  // above.
		  c.getCurrentCssValueParameter().setCssValue(c.getCurrentDesignInfo(), args[0]);
		  System.out.println("New css value has been set");
		 }
		 catch (DefaultValueExistsException ex)
		 {
				// The setter refuses a design-specific value while a default value exists, so
				// clear the default first.
				System.out.println("There is a default value defined for this parameter. Cannot set design specific value if default value is set.");
		 }
		 catch (RuntimeException ex)
		 {
			 System.out.println("Exception caught while setting css value: " + ex);
			 ex.printStackTrace();
		 }
  }
  
}
