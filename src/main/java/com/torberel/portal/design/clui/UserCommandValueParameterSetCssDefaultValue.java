/*
 * Sets the CSS default value of the current value parameter to the first argument. If no argument
 * is given, args is replaced by a single empty string, so the default becomes empty; extra
 * arguments are ignored.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

public class UserCommandValueParameterSetCssDefaultValue extends UserCommand {

	
	
	public UserCommandValueParameterSetCssDefaultValue(CommandLineUserInterface c)
	{
   super("chgvalpardefval", "Changes the css default value of a value parameter.", c);		
	}
	
	void execute(String[] args)
	{
		
		// Set new value
		if (args.length == 0)
		  args = new String[] {""};
			
	   IPortalCssValueParameter param = c.getCurrentCssValueParameter();
	   			
     if (param == null)
     {
       System.out.println("No current value parameter set !");
       return;
     }
     
     try
     {
		  param.setDefaultCssValue(args[0]);
		  System.out.println("New css default value has been set");
		 }
		 catch (RuntimeException ex)
		 {
			// Only runtime exceptions are caught, and they print a stack trace without a user
			// message.
			ex.printStackTrace();			 
		 }		 
		  
  }
	
}
